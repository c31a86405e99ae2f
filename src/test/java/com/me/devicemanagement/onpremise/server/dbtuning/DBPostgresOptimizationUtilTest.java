/*
 * Exercises the PostgreSQL memory setting through PostgresOptimizationService against a copy of
 * the server home. Setup copies the conf files and postgres_ext.conf into a temporary directory,
 * points server.home at it and calls deletePostgresServer; teardown makes the same call and
 * restores server.home. One test saves a 50 percent share, checks shared_buffers in the copied
 * file and the reported details, then resets. The other expects 51 to be refused with error code
 * DBO003.
 */
package com.me.devicemanagement.onpremise.server.dbtuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.server.api.v1.service.PostgresOptimizationService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The memory given to the bundled PostgreSQL, through the settings service: saved, shown, refused out of range, reset. */
class DBPostgresOptimizationUtilTest {

    @TempDir
    static Path home;
    /**
     * Value of server.home before the run, possibly null, so teardown can either clear it or put
     * it back.
     */
    private static String savedHome;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        savedHome = System.getProperty("server.home");
        Files.createDirectories(home.resolve("conf"));
        // The File::isFile filter copies only plain files; subfolders of home/conf are skipped.
        for (File conf : new File("home/conf").listFiles(File::isFile)) {
            Files.copy(conf.toPath(), home.resolve("conf").resolve(conf.getName()));
        }
        Files.createDirectories(home.resolve("pgsql/ext_conf"));
        Files.copy(new File("home/pgsql/ext_conf/postgres_ext.conf").toPath(), home.resolve("pgsql/ext_conf/postgres_ext.conf"));
        // Switched only after the copies, so the reads above use the real home and everything
        // after works on the temporary one.
        System.setProperty("server.home", home.toString());
        DBPostgresOptimizationUtil.getInstance().deletePostgresServer("postgres", 0f, 0f, 0f, 0f);
    }

    @AfterAll
    static void tearDown() {
        DBPostgresOptimizationUtil.getInstance().deletePostgresServer("postgres", 0f, 0f, 0f, 0f);
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    /**
     * Loads postgres_ext.conf as a properties file, so shared_buffers comes back as the raw text
     * after the key, such as 512MB.
     */
    private static String sharedBuffers() throws Exception {
        Properties props = new Properties();
        try (java.io.InputStream in = Files.newInputStream(home.resolve("pgsql/ext_conf/postgres_ext.conf"))) {
            props.load(in);
        }
        return props.getProperty("shared_buffers");
    }

    @Test
    void memoryIsSavedShownAndReset() throws Exception {
        PostgresOptimizationService service = new PostgresOptimizationService();
        // The expected size is derived from the RAM the utility itself reports, so it holds on any
        // machine.
        float ramGB = Float.parseFloat(DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails().get("systemRamMemInGB"));
        // 50f / 100 is 0.5, so with 16 GB of RAM newValue is 8.0.
        float newValue = 50f / 100 * ramGB;

        assertEquals(201, service.updateDBPostgresOptimization(1L, "50").getStatus());
        // Worked case: 8.0 GB times 1024 is 8192, Math.round keeps 8192, and integer division by 4
        // gives 2048, so the file must read 2048MB.
        assertEquals((Math.round(newValue * 1024) / 4) + "MB", sharedBuffers());
        Map details = service.getPostgresOptimizationDetails();
        assertEquals(50f, (Float) details.get("currentMemoryPercent"), 0.01f);
        assertEquals(Boolean.TRUE, details.get("showReset"));

        assertEquals(202, service.resetDBPostgresOptimization().getStatus());
        // 512MB is the value expected once the reset has been applied.
        assertEquals("512MB", sharedBuffers());
        assertEquals(Boolean.FALSE, service.getPostgresOptimizationDetails().get("showReset"));
    }

    @Test
    void aShareAboveTheMaximumIsRefused() throws Exception {
        // 51 parses as a number and is one above the accepted 50, so the refusal comes from the
        // range check.
        APIException refused = assertThrows(APIException.class, () -> new PostgresOptimizationService().updateDBPostgresOptimization(1L, "51"));
        assertEquals("DBO003", refused.getErrorCode());
    }
}
