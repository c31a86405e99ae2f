package com.me.dc.integration.mdm.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of modern management device events: one line an event,
 * "event | serial number | UDID | resource id | managed device id", on the logger
 * UemEcOneLineLogger. An id that is not known is passed as -1 and a text as "--".
 */
public class UemEcOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("UemEcOneLineLogger");

    private static final String SEPARATOR = " | ";

    public static void logDeviceEvent(UemEcLogDeviceEvent event, Level level, String serialNumber, String udid,
            Long resourceId, Long managedDeviceId) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, event + SEPARATOR + serialNumber + SEPARATOR + udid + SEPARATOR + resourceId
                    + SEPARATOR + managedDeviceId);
        }
    }
}
