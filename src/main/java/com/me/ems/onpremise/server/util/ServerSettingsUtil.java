package com.me.ems.onpremise.server.util;

import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.Properties;

/**
 * The server's general settings kept in its own settings files: whether the web console is opened
 * in the default browser when the server starts (conf/productSettings.conf), whether the server is
 * started when the machine boots (same file), and whether HTTPS is enabled (conf/server_info.props).
 */
public class ServerSettingsUtil {

    static final String LAUNCH_DEFAULT_BROWSER = "launch_default_browser";
    static final String START_SERVER_ON_BOOTUP = "start_server_on_bootup";

    private static String productSettingsFile() {
        return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "productSettings.conf";
    }

    private static boolean getSetting(String key, boolean defaultValue) {
        return Boolean.parseBoolean(SyMUtil.getProductSettingsProperty(key, String.valueOf(defaultValue)).trim());
    }

    private static void setSetting(String key, boolean value) {
        Properties props = new Properties();
        props.setProperty(key, String.valueOf(value));
        StartupUtil.storeProperties(props, productSettingsFile());
    }

    /** Whether the web console opens in the default browser when the server starts; on unless turned off. */
    public static boolean getDefaultClientSettings() {
        return getSetting(LAUNCH_DEFAULT_BROWSER, true);
    }

    public static void clientSettings(boolean launchDefaultBrowser) {
        setSetting(LAUNCH_DEFAULT_BROWSER, launchDefaultBrowser);
    }

    /** Whether the server starts when the machine boots; on unless turned off. */
    public static boolean isStartServerOnBootup() {
        return getSetting(START_SERVER_ON_BOOTUP, true);
    }

    public static void setServerStartOnBootup(boolean startOnBootup) {
        setSetting(START_SERVER_ON_BOOTUP, startOnBootup);
    }

    /** Records ENABLE_HTTPS in conf/server_info.props, keeping the other values there. */
    public static void updateHttpsEnabledStatus(boolean isEnabled) {
        Properties props = new Properties();
        props.setProperty("ENABLE_HTTPS", String.valueOf(isEnabled));
        SyMUtil.updateServerInfoProps(props, true);
    }
}
