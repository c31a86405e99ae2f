package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The security audit log: one line an operation, "module | operation | details", on the logger
 * SecurityOneLineLogger.
 */
public class SecurityOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    /**
     * Logs the operation with its details (text, or a JSON object or map shown as text).
     */
    public static void log(String module, String operation, Object details, Level level) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, module + " | " + operation + " | " + String.valueOf(details).replace('\n', ' '));
        }
    }

    /**
     * Logs the operation with the message, its {0}-style placeholders filled from the parameters.
     */
    public static void log(String module, String operation, String message, Object[] params, Level level) {
        if (LOGGER.isLoggable(level)) {
            log(module, operation, params == null ? message : MessageFormat.format(message, params), level);
        }
    }
}
