package com.me.mdm.server.onelinelogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records MDM operations an audit reads, one line an operation: the operation's name and its details (a JSON
 * object or a text), line breaks taken out so that each record stays on one line.
 */
public class MDMOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("MDMOneLineLogger");

    public static void log(Level level, String operation, Object details) {
        if (!LOGGER.isLoggable(level)) {
            return;
        }
        String text = details == null ? "" : details.toString().replaceAll("[\\r\\n]+", " ");
        LOGGER.log(level, "{0} | {1}", new Object[]{operation, text});
    }
}
