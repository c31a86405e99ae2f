package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs data that may hold personal or secret values, with the class and method that logged it.
 */
public class DMSecurityLogger {

    public static void info(Logger logger, String className, String methodName, String message, Object param) {
        if (logger == null || !logger.isLoggable(Level.INFO)) {
            return;
        }
        logger.logp(Level.INFO, className, methodName, message, new Object[]{param});
    }
}
