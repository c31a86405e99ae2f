/*
 * Checks that FOSOperation.loadFOSModule writes the failover processors into
 * conf/module-startstop-processors.conf under server.home, or under home when that property is
 * unset, as one comma-separated processors property. The file is backed up first and restored
 * afterwards, or deleted if it did not exist, so the run leaves the home as it found it.
 */
package com.me.devicemanagement.onpremise.server.fos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.server.start.ServerStart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Without dynamic loading, loading the failover module lists it and its monitor for the next start. */
class FOSOperationTest {

    @Test
    void theFailoverModulesAreListedForTheNextStart() throws Exception {
        ServerStart.applySchema(new File("home"));
        File list = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "module-startstop-processors.conf");
        // The nanoTime suffix gives a backup name that does not clash with an earlier backup.
        File backup = new File(list.getPath() + ".bak" + System.nanoTime());
        boolean existed = list.isFile();
        if (existed) {
            Files.copy(list.toPath(), backup.toPath());
        }
        try {
            FOSOperation.loadFOSModule();
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(list)) {
                props.load(in);
            }
            // The whole string is compared, so the order counts: FOS must come before
            // MonitorFailover.
            assertEquals("com.adventnet.persistence.fos.FOS,com.me.ems.onpremise.server.util.MonitorFailover", props.getProperty("processors"));
        } finally {
            if (existed) {
                Files.move(backup.toPath(), list.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                list.delete();
            }
        }
    }
}
