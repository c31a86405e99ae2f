package com.me.mdm.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the data MDM exchanges with devices and outside services, each line naming the class and method it
 * comes from; the message is a MessageFormat pattern filled with the data.
 */
public class MDMSecurityLogger {

    public static void info(Logger logger, String className, String methodName, String message, Object param) {
        if (logger == null || !logger.isLoggable(Level.INFO)) {
            return;
        }
        logger.log(Level.INFO, "[" + className + "." + methodName + "] " + message, new Object[]{param});
    }
}
