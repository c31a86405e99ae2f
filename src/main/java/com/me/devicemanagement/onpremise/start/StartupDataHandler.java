package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the server notes about its starts and its console's first use (conf/startupdata.conf under the server
 * home), for the usage details it reports.
 */
public class StartupDataHandler {
    private static final Logger LOGGER = Logger.getLogger(StartupDataHandler.class.getName());

    private static String getStartupDataFile() {
        return WebServerUtil.getServerHomeCanonicalPath() + File.separator + "conf" + File.separator + "startupdata.conf";
    }

    public static Properties getStartupData() {
        return StartupUtil.getProperties(getStartupDataFile());
    }

    public static synchronized void addStartupTrackingDetails(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        try {
            StartupUtil.storeProperties(props, getStartupDataFile());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to note " + key, ex);
        }
    }

    /** Notes whether the web console has been opened (WebConsoleOpened). */
    public static void addWebConsoleOpenedStatus(String status) {
        addStartupTrackingDetails("WebConsoleOpened", status);
    }

    /** Notes how often a sign-in failed for the given reason. */
    public static void addLoginFailureDetails(String loginStatus, String count) {
        addStartupTrackingDetails(loginStatus, count);
    }

    /** Notes how often a sign-in failed in all (LA_Count). */
    public static void incrementLoginFailureCount(String count) {
        addStartupTrackingDetails("LA_Count", count);
    }
}
