/*
 * Checks both halves of sensitive-data masking. SensitiveDataUtil reads conf/logger_params.conf
 * under server.home to decide whether the filter is on, which handler classes to load and where
 * masked output goes. SensitiveDataHandler, once sources are registered and initiate() has run,
 * replaces their values in log records with *****. Secrets and Failing are instantiated from their
 * class names, as named handlers are.
 */
package com.me.devicemanagement.onpremise.server.sensitive.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensitiveDataHandlerTest {

    /** A source the settings name, as the post-start handler loads them. */
    public static class Secrets implements SensitiveData {
        @Override
        public HashSet collectDataList() {
            // Values chosen for edge cases: ab is under three characters and stays visible, and
            // db-passw0rd contains passw0rd, so the longer value must be masked whole.
            return new HashSet<>(Arrays.asList("s3cr3t-token", "ab", "passw0rd", "db-passw0rd"));
        }
    }

    public static class Failing implements SensitiveData {
        @Override
        public HashSet collectDataList() {
            // Registered before Secrets; the masking assertions still pass, so this exception does
            // not stop later sources from being used.
            throw new IllegalStateException("table missing");
        }
    }

    @Test
    void settingsTurnTheFilterOnAndNameTheSources(@TempDir Path home) throws Exception {
        String saved = System.getProperty("server.home");
        // server.home is pointed at an empty temp directory and restored in finally, since other
        // tests read it.
        System.setProperty("server.home", home.toString());
        try {
            assertFalse(SensitiveDataUtil.isSensitiveLogger(), "no settings file: filter off");
            Files.createDirectories(home.resolve("conf"));
            Files.writeString(home.resolve("conf/logger_params.conf"),
                    "enable.sensitive.filter=true\nlogged.sensitive.path=masked.txt\nsensitive.data.handlers= a.B , ,c.D\n");
            assertTrue(SensitiveDataUtil.isSensitiveLogger());
            assertEquals(List.of("a.B", "c.D"), SensitiveDataUtil.handlerList());
            // The masked file name from the settings is resolved under logs inside server.home.
            assertEquals(home + File.separator + "logs" + File.separator + "masked.txt", SensitiveDataUtil.getSensitiveLoggedPath());
        } finally {
            System.setProperty("server.home", saved);
        }
    }

    @Test
    void initiatedHandlerMasksSecretsInLogRecords() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Handler handler = new StreamHandler(out, new SimpleFormatter());
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        try {
            SensitiveDataHandler sensitive = SensitiveDataHandler.getInstance();
            for (String name : List.of(Failing.class.getName(), Secrets.class.getName())) {
                sensitive.addSensitiveDataListener((SensitiveData) Class.forName(name).getDeclaredConstructor().newInstance());
            }
            sensitive.initiate();
            // The first message contains ab as plain text, which tests the length threshold.
            Logger.getLogger("test.sensitive").info("token {0} sent to ab host");
            // Here the secret arrives as a format parameter, so masking must act on the formatted
            // text, not only on the pattern.
            Logger.getLogger("test.sensitive").log(java.util.logging.Level.INFO, "token {0} sent", "s3cr3t-token");
            Logger.getLogger("test.sensitive").info("password db-passw0rd used");
            // StreamHandler buffers its output, so it is flushed before the bytes are read.
            handler.flush();
            String logged = out.toString();
            assertFalse(logged.contains("s3cr3t-token"), logged);
            assertTrue(logged.contains("token ***** sent"), logged);
            assertTrue(logged.contains("ab host"), "values under 3 characters stay: " + logged);
            assertTrue(logged.contains("password ***** used"), "a value holding another is masked whole: " + logged);
        } finally {
            root.removeHandler(handler);
        }
    }
}
