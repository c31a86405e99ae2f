package com.me.dcop.maintenance.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance tool's "stop" (run as its own process, since it ends with System.exit): on the primary server it
 * asks the running maintenance to stop (bin/.stopmaintenanceLock) and, once the maintenance process is gone, releases
 * its lock (bin/.maintenanceLock); a secondary server refuses and leaves both alone.
 */
class MaintenanceWindowTest {

    /** A process id above Linux's largest, so the maintenance process counts as gone. */
    private static final String ENDED_PID = "99999999";

    @Test
    void stopOnThePrimaryMarksTheStopAndReleasesTheLock(@TempDir Path home) throws Exception {
        Path lock = prepare(home, false);
        assertEquals(0, runStop(home));
        assertTrue(Files.exists(home.resolve("bin/.stopmaintenanceLock")));
        assertFalse(Files.exists(lock));
    }

    @Test
    void stopOnASecondaryServerChangesNothing(@TempDir Path home) throws Exception {
        Path lock = prepare(home, true);
        assertEquals(0, runStop(home));
        assertFalse(Files.exists(home.resolve("bin/.stopmaintenanceLock")));
        assertTrue(Files.exists(lock));
    }

    private static Path prepare(Path home, boolean secondary) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("bin"));
        Files.write(home.resolve("conf/fos.conf"), ("isSecondaryServer=" + secondary + "\n").getBytes(StandardCharsets.UTF_8));
        Path lock = home.resolve("bin/.maintenanceLock");
        Files.write(lock, ("pid:" + ENDED_PID + "\ntime:0\nstopServerStartUp=true\n").getBytes(StandardCharsets.UTF_8));
        return lock;
    }

    private static int runStop(Path home) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), MaintenanceWindow.class.getName(), "stop")
                .directory(home.toFile()).inheritIO().start();
        return p.waitFor();
    }
}
