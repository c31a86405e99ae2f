// Stand-in for the maker's failover service (two servers sharing one database); no registry serves it.
// Plain stand-in: it runs no failover monitoring of another machine; it reports the settings of
// conf/fos.conf and the nodes' status kept in the database.
package com.adventnet.persistence.fos;

import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * The failover module. It is enabled when ${server.home}/conf/fos.conf has enabled=true. As a
 * module it loads the settings and records this node as serving.
 */
public class FOS implements ModuleStartStopProcessor {
    private FOSConfig config;

    static Properties readConf() {
        Properties p = new Properties();
        File f = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "fos.conf");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                return new Properties();
            }
        }
        return p;
    }

    public static boolean isEnabled() {
        return "true".equalsIgnoreCase(readConf().getProperty("enabled", "false").trim());
    }

    @Override
    public void initialize() {
        config = new FOSConfig(readConf());
    }

    @Override
    public void preStartProcess() {
    }

    @Override
    public void postStartProcess() throws Exception {
        if (isEnabled()) {
            DBUtil.updateStatus(getFOSConfig().ipaddr(), "serving");
        }
    }

    @Override
    public void stopProcess() throws Exception {
        if (isEnabled()) {
            DBUtil.updateStatus(getFOSConfig().ipaddr(), "down");
        }
    }

    public FOSConfig getFOSConfig() {
        if (config == null) {
            initialize();
        }
        return config;
    }

    /** The other node's address; null when none is configured. */
    public String getOtherNode() {
        return getFOSConfig().peerIpaddr();
    }

    /**
     * For a standalone tool on this node: true when the other node is recorded as serving, so
     * this one must not act as the master.
     */
    public static boolean standAloneMasterHealthCheck() {
        String peer = new FOSConfig(readConf()).peerIpaddr();
        if (!isEnabled() || peer == null) {
            return false;
        }
        try {
            List<String> status = DBUtil.getHealthStatus(peer);
            return status.size() > 2 && "serving".equalsIgnoreCase(status.get(2));
        } catch (java.sql.SQLException e) {
            // the database that holds the nodes' status cannot be read: no healthy master is known
            return false;
        }
    }
}
