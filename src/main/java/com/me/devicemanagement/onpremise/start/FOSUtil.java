package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.fos.FosUtil;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start's view of failover: whether this server is set up as one of the two failover nodes.
 * <p>
 * The user's failover settings are kept in conf/fos_user.conf (EnableFos, PrimaryServerIP, SecondaryServerIP,
 * written by the failover settings page); the failover module reads conf/fos.conf (enabled, ipaddr, peerIP).
 * checkAndStartAsFos carries the first into the second. The failover modules a start loads (the failover module
 * and its monitor, as FOSOperation.loadFOSModule loads them) are listed in conf/module-startstop-processors.conf
 * (key "processors", class names in load order); modifyModuleStartStopProcessor adds or removes them there.
 * Both forms are inferred from FOSOperation and the failover classes beside it; the maker's module list is not
 * in the tree.
 */
public class FOSUtil {

    private static final Logger LOGGER = Logger.getLogger("FailoverMonitorLogger");

    /** The failover module and its monitor, in the order FOSOperation.loadFOSModule starts them. */
    private static final String[] FOS_MODULES = {"com.adventnet.persistence.fos.FOS", "com.me.ems.onpremise.server.util.MonitorFailover"};

    private FOSUtil() {
    }

    /** Whether failover is configured: conf/fos.conf names this node (ipaddr) and its peer (peerIP), as FosUtil reads them. */
    public static boolean isFosFileConfigured() {
        Properties ips = FosUtil.getCurrentAndPeerIP();
        return !ips.getProperty("currentIP", "").isEmpty() && !ips.getProperty("peerIP", "").isEmpty();
    }

    private static String confFile(String name) {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + name;
    }

    /**
     * Adds (enable) or removes the failover modules in the module list that a start loads
     * (conf/module-startstop-processors.conf), keeping the other modules listed there.
     */
    public static void modifyModuleStartStopProcessor(boolean enable) throws Exception {
        String listFile = confFile("module-startstop-processors.conf");
        Properties props = FileAccessUtil.readProperties(listFile);
        Set<String> processors = new LinkedHashSet<>();
        for (String processor : props.getProperty("processors", "").split(",")) {
            if (!processor.trim().isEmpty()) {
                processors.add(processor.trim());
            }
        }
        for (String module : FOS_MODULES) {
            if (enable) {
                processors.add(module);
            } else {
                processors.remove(module);
            }
        }
        props.setProperty("processors", String.join(",", processors));
        FileAccessUtil.storeProperties(props, listFile, false);
        LOGGER.log(Level.INFO, "Failover modules {0} in {1}", new Object[]{enable ? "listed" : "removed", listFile});
    }

    /**
     * Carries the user's failover settings (conf/fos_user.conf) into the failover module's settings
     * (conf/fos.conf): with EnableFos=true this node's address (whichever of PrimaryServerIP and
     * SecondaryServerIP this server holds; the primary when it holds neither) becomes ipaddr, the other
     * one peerIP, and enabled=true; otherwise enabled=false. The other keys of fos.conf stay.
     */
    public static void checkAndStartAsFos() throws Exception {
        Properties userProps = FileAccessUtil.readProperties(confFile("fos_user.conf"));
        Properties fosProps = new Properties();
        boolean enable = Boolean.parseBoolean(userProps.getProperty("EnableFos", "false").trim());
        if (enable) {
            String primary = userProps.getProperty("PrimaryServerIP", "").trim();
            String secondary = userProps.getProperty("SecondaryServerIP", "").trim();
            boolean isSecondary = !secondary.isEmpty() && FailoverServerUtil.getStaticIPs().contains(secondary)
                    && !FailoverServerUtil.getStaticIPs().contains(primary);
            fosProps.setProperty("ipaddr", isSecondary ? secondary : primary);
            fosProps.setProperty("peerIP", isSecondary ? primary : secondary);
        }
        fosProps.setProperty("enabled", String.valueOf(enable));
        FileAccessUtil.storeProperties(fosProps, confFile("fos.conf"), true);
        LOGGER.log(Level.INFO, "Failover {0} in fos.conf", enable ? "enabled" : "disabled");
    }
}
