package com.me.mdm.uem.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MDM side's log of modern management device events: one line an event,
 * "event | serial number | UDID | computer resource id | managed device id", on the logger
 * UemMdmOneLineLogger. An id that is not known is passed as -1.
 */
public class UemMdmOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("UemMdmOneLineLogger");

    private static final String SEPARATOR = " | ";

    public static void logDeviceEvent(UemMdmLogDeviceEvent event, Level level, String serialNumber, String udid,
            Long resourceId, Long managedDeviceId) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, event + SEPARATOR + serialNumber + SEPARATOR + udid + SEPARATOR + resourceId
                    + SEPARATOR + managedDeviceId);
        }
    }
}
