package com.me.ems.onpremise.server.core;

import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the server talks only over its secure port.
 */
public class EnforceSecurePortUtil {

    private static final Logger LOGGER = Logger.getLogger(EnforceSecurePortUtil.class.getName());

    /**
     * Whether plain HTTP is turned off: the web server setting enforce.https.communication is
     * "true". False when the settings cannot be read.
     */
    public static boolean isInsecureCommDisabled() {
        try {
            return Boolean.parseBoolean(WebServerUtil.getWebServerSettings().getProperty("enforce.https.communication", "false"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the web server settings", ex);
            return false;
        }
    }
}
