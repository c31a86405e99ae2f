package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server set up by moving an earlier server's installation here: when it was moved (the server parameter
 * servermigration_time, ms), which the system requirement checks also read.
 */
public class MigratedServerUtil {

    private static final Logger LOGGER = Logger.getLogger(MigratedServerUtil.class.getName());

    /** When this server was moved here (ms); 0 for a server that was not moved. */
    public static long getServerMigrationTime() {
        String time = SyMUtil.getServerParameter("servermigration_time");
        if (time == null || time.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(time.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The server migration time is not a number: {0}", time);
            return 0L;
        }
    }

    private MigratedServerUtil() {
    }
}
