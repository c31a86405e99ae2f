package com.me.integration.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMSIntegrationLoggerUtil {

    /**
     * Stays empty when no prefix constant is given, so messages then pass through unchanged.
     */
    private String prefixMessage = "";

    private Logger logger = null;

    /**
     * Every getSDPLogger wrapper writes to this one Logger, told apart only by prefix.
     */
    private static final Logger sdpLogger = Logger.getLogger("SDPLogger");
    private static final Logger snowLogger = Logger.getLogger("ServiceNowIntegrationLogger");

    private UEMSIntegrationLoggerUtil(Logger logger, UEMSIntegLoggerConstants loggerPrefix) {
        if (loggerPrefix != null) {
            this.prefixMessage = loggerPrefix.toString();
        }
        this.logger = logger;
    }

    /**
     * Use this method to get the logger, if u r not using the SDP or SNOW logger
     * @param loggerName
     * @param loggerPrefix
     * @return
     */
    public static UEMSIntegrationLoggerUtil getLogger(String loggerName, UEMSIntegLoggerConstants loggerPrefix) {
        // A new wrapper each call, though Logger.getLogger gives the same Logger for the same
        // name.
        return new UEMSIntegrationLoggerUtil(Logger.getLogger(loggerName), loggerPrefix);
    }

    /**
     * If u r using the combined SDP Logger in your class
     * @param loggerPrefix
     * @return
     */
    public static UEMSIntegrationLoggerUtil getSDPLogger(UEMSIntegLoggerConstants loggerPrefix) {
        return new UEMSIntegrationLoggerUtil(sdpLogger, loggerPrefix);
    }

    /**
     * If u r using the combined SNOW Logger in your class
     * @param loggerPrefix
     * @return
     */
    public static UEMSIntegrationLoggerUtil getSNOWLogger(UEMSIntegLoggerConstants loggerPrefix) {
        return new UEMSIntegrationLoggerUtil(snowLogger, loggerPrefix);
    }

    public void log(Level level, String message, Object[] params) {
        // Example: prefix SDP_PROHIBITSW, level INFO, "Done {0}" gives "SDP_PROHIBITSW_INFO : Done
        // {0}"; placeholders are filled later by the formatter.
        message = prefixMessage.isEmpty() ? message : prefixMessage + "_" + level.getName() + " : " + message;
        logger.log(level, message, params);
    }

    /**
     * A single value binds to {0}; an Object[] argument selects the overload above at compile
     * time.
     */
    public void log(Level level, String message, Object params) {
        message = prefixMessage.isEmpty() ? message : prefixMessage + "_" + level.getName() + " : " + message;
        logger.log(level, message, params);
    }

    public void log(Level level, String message) {
        message = prefixMessage.isEmpty() ? message : prefixMessage + "_" + level.getName() + " : " + message;
        logger.log(level, message);
    }

    public void log(Level level, String message, Throwable thrown) {
        message = prefixMessage.isEmpty() ? message : prefixMessage + "_" + level.getName() + " : " + message;
        logger.log(level, message, thrown);
    }


}
