package com.me.devicemanagement.onpremise.start.util;

import java.io.File;

/**
 * Moving the server to a new machine: the settings of the move (the old and new server's names, addresses and
 * ports, as ServerMigrationApiUtil writes and reads them) are kept in one properties file of the server's conf
 * folder until the move is done or reverted.
 */
public class ServerMigrationUtil {

    private static final String MIGRATE_CONF = "migrate.conf";

    /** The path of the move's settings file. */
    public static String getMigrateConfFile() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + MIGRATE_CONF;
    }

    private ServerMigrationUtil() {
    }
}
