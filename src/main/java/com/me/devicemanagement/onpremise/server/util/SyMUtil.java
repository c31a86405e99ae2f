package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's helpers with what the on-premise server adds: its install details (conf/install.conf under the
 * server home), its logs and temporary folders, and its web server's ports and name.
 */
public class SyMUtil extends com.me.devicemanagement.framework.server.util.SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    private static SyMUtil onPremiseSyMUtil = null;

    public static synchronized SyMUtil getInstance() {
        if (onPremiseSyMUtil == null) {
            onPremiseSyMUtil = new SyMUtil();
        }
        return onPremiseSyMUtil;
    }

    private static File installPropsFile() {
        return new File(getInstallationDir(), "conf" + File.separator + "install.conf");
    }

    /**
     * A value written at install time (it: the install time, and the like); null when not written.
     */
    public static String getInstallationProperty(String key) {
        Properties props = new Properties();
        File file = installPropsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props.getProperty(key);
    }

    /**
     * Adds the values to the install details, keeping the ones already written.
     */
    public static void writeInstallProps(Properties newProps) {
        Properties props = new Properties();
        File file = installPropsFile();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            props.putAll(newProps);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "Install details");
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to write " + file, ex);
        }
    }

    public static String getLogsDir() {
        return getInstallationDir() + File.separator + "logs";
    }

    public static String getDCTempDirectory() {
        return getInstallationDir() + File.separator + "temp";
    }

    public static int getWebServerPort() {
        return ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
    }

    public static int getSSLPort() {
        return ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
    }

    /**
     * The port of the server's plain web connector, the same as its web server's.
     */
    public static int getNioWebServerPort() {
        return getWebServerPort();
    }

    public static String getServerName() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerName();
    }

    public static String getServerFQDNName() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerFQDNName();
    }

    public static String getServerBaseUrlForMail() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
    }

    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }
}
