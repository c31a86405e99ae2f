package com.me.devicemanagement.onpremise.start.metrack;

import com.me.devicemanagement.onpremise.server.metrack.MEInstallationDetails;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Run by the uninstaller, outside the server: tells the tracking service that this installation was removed, by
 * updating the installation's record (its base form) with the time of the removal. The service's address is the
 * tracker's setting upload.url (METrack); without it nothing is sent, and that is logged.
 */
public class MEDCUninstallationTracker {

    protected static Logger logger = Logger.getLogger("METrackLog");

    /** args[0], where given, is the server home, unless the server.home property names it. */
    public static void main(String[] args) {
        if (System.getProperty("server.home") == null && args != null && args.length > 0) {
            System.setProperty("server.home", args[0]);
        }
        Properties uninstallationProps = new MEInstallationDetails().getDID();
        uninstallationProps.setProperty("Uninstallation_Time", String.valueOf(System.currentTimeMillis()));
        addOrUpdateBaseForm(getProxyProperties(), uninstallationProps);
    }

    /** Sends the values to the installation's record at the tracking service. */
    protected static void addOrUpdateBaseForm(Properties proxyProps, Properties additionalProps) {
        try {
            METrack.upload(new JSONObject().put("installation", new JSONObject(additionalProps)), proxyProps);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception On addOrUpdateBaseForm() ", e);
        }
    }

    /** The server's proxy (conf/proxy.conf: proxyHost, proxyPort, proxyUser, proxyPass); empty when it has none. */
    protected static Properties getProxyProperties() {
        return StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "proxy.conf");
    }

    /**
     * Whether the server never came as far as its licence: the licence type (install detail lt) is written once the
     * licence is known, so an installation without it failed to start before that.
     */
    protected static boolean isStartupFailedBeforeLicenseGenerated() {
        String licenseType = SyMUtil.getInstallationProperty("lt");
        return licenseType == null || licenseType.trim().isEmpty();
    }
}
