/*
 * Four level methods (FINE, INFO, WARNING, SEVERE) all pass into one private writer, which drops
 * the call when the logger is null or the level is off and otherwise picks one of three logp forms
 * by the parameters given. The two log overloads skip that writer: they look the logger up by name
 * on each call and leave the record's source class and method for java.util.logging to infer.
 */
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging with the calling class and method named. The message may hold {0}-style
 * placeholders filled from the parameters; a single Throwable parameter is logged as the thrown exception.
 */
public class SyMLogger {

    /**
     * One logger instance, shared by every caller of getCustomerLogger.
     */
    private static final Logger CUSTOMER_LOGGER = Logger.getLogger("CustomerLogger");

    public static Logger getCustomerLogger() {
        return CUSTOMER_LOGGER;
    }

    /**
     * Logged at FINE, so it shows only where the logger is configured for FINE or finer.
     */
    public static void debug(Logger logger, String sourceClass, String sourceMethod, String message, Object... params) {
        write(logger, Level.FINE, sourceClass, sourceMethod, message, params);
    }

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message, Object... params) {
        write(logger, Level.INFO, sourceClass, sourceMethod, message, params);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message, Object... params) {
        write(logger, Level.WARNING, sourceClass, sourceMethod, message, params);
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Object... params) {
        write(logger, Level.SEVERE, sourceClass, sourceMethod, message, params);
    }

    public static void log(String loggerName, Level level, String message) {
        Logger.getLogger(loggerName).log(level, message);
    }

    public static void log(String loggerName, Level level, String message, Throwable thrown) {
        Logger.getLogger(loggerName).log(level, message, thrown);
    }

    private static void write(Logger logger, Level level, String sourceClass, String sourceMethod, String message, Object[] params) {
        // The isLoggable check returns before any record is built when the level is off.
        if (logger == null || !logger.isLoggable(level)) {
            return;
        }
        // With no parameters the message is logged as it stands, so braces in it are not filled.
        if (params == null || params.length == 0) {
            logger.logp(level, sourceClass, sourceMethod, message);
        } else if (params.length == 1 && params[0] instanceof Throwable) {
            logger.logp(level, sourceClass, sourceMethod, message, (Throwable) params[0]);
        } else {
            // Parameters fill the placeholders in order: "Count {0}" with 5 gives "Count 5".
            logger.logp(level, sourceClass, sourceMethod, message, params);
        }
    }
}
