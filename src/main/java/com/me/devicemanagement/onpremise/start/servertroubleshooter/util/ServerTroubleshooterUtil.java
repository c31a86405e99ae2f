package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the server runs under, at start and when the disk space monitor stops it. The free space the
 * server needs on the disk of its home is set in conf/troubleshooter.conf (free.space.required.mb).
 */
public class ServerTroubleshooterUtil {

    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooter");

    /** The server home (System property server.home). */
    public static String serverHome = System.getProperty("server.home", "home");

    private static final long DEFAULT_FREE_SPACE_REQUIRED_MB = 5120;

    private static ServerTroubleshooterUtil instance;

    public static synchronized ServerTroubleshooterUtil getInstance() {
        if (instance == null) {
            instance = new ServerTroubleshooterUtil();
        }
        return instance;
    }

    /** The free disk space the server needs for its safe operations (backups, updates, logs), in bytes. */
    public static long getFreeSpaceRequiredInBytes() {
        Properties props = new Properties();
        File file = new File(serverHome, "conf" + File.separator + "troubleshooter.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        String megabytes = props.getProperty("free.space.required.mb", String.valueOf(DEFAULT_FREE_SPACE_REQUIRED_MB));
        return Long.parseLong(megabytes.trim()) * 1024 * 1024;
    }

    /**
     * Reports that the disk of the server home has less free space than the server needs; the server is
     * stopped (exit status 1) when a shutdown is needed.
     */
    public void diskSpaceTooLow(boolean isShutdownNeeded) {
        long freeMB = new File(serverHome).getFreeSpace() / (1024 * 1024);
        long requiredMB = getFreeSpaceRequiredInBytes() / (1024 * 1024);
        LOGGER.log(Level.SEVERE, "Disk space too low: {0} MB free on the disk of {1}, {2} MB needed", new Object[]{freeMB, serverHome, requiredMB});
        if (isShutdownNeeded) {
            LOGGER.log(Level.SEVERE, "Stopping the server for low disk space");
            Runtime.getRuntime().exit(1);
        }
    }
}
