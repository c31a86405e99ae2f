package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daily tasks that read their settings rows, run through the scheduler: the generated reports' and the database lock
 * reports' cleanups.
 */
class AgentCatalogueTasksTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void generatedReportsOlderThanTheRetentionAreDeletedWithTheirFiles() throws Exception {
        Path folder = Files.createTempDirectory("agcreports");
        Path oldFile = Files.createFile(folder.resolve("old.pdf"));
        Files.createFile(folder.resolve("new.pdf"));
        long now = System.currentTimeMillis();
        long oldReport = ((Number) AgentServletsTest.one("INSERT INTO GeneratedReports (FILE_NAME, FILE_PATH, END_TIME) VALUES ('old.pdf', '" + folder
                + "', " + (now - 60L * 86_400_000L) + ") RETURNING GENERATION_ID")).longValue();
        long newReport = ((Number) AgentServletsTest.one("INSERT INTO GeneratedReports (FILE_NAME, FILE_PATH, END_TIME) VALUES ('new.pdf', '" + folder
                + "', " + now + ") RETURNING GENERATION_ID")).longValue();
        ScheduledJobsTest.runOnce(com.me.ems.report.scheduler.DeleteTemplateReportScheduler.class);
        assertNull(AgentServletsTest.one("SELECT GENERATION_ID FROM GeneratedReports WHERE GENERATION_ID = " + oldReport));
        assertFalse(Files.exists(oldFile));
        assertEquals(newReport, ((Number) AgentServletsTest.one("SELECT GENERATION_ID FROM GeneratedReports WHERE GENERATION_ID = " + newReport)).longValue());
        AgentServletsTest.run("DELETE FROM GeneratedReports WHERE GENERATION_ID = " + newReport);
    }

    @Test
    void databaseLockReportsPastTheRetainedCountAreDeletedOnceOlderThanTheLimit() throws Exception {
        Path folder = Paths.get("home", "logs", "dblocks");
        Files.createDirectories(folder);
        String prefix = "agc" + System.nanoTime();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 11; i++) {
            Files.createFile(folder.resolve(prefix + "-" + i + ".txt"));
            // the first report is 40 days old, past the 30 days kept; the others are new
            AgentServletsTest.run("INSERT INTO DbLockInfo (FILE_NAME, CREATED_TIME) VALUES ('" + prefix + "-" + i + ".txt', "
                    + (i == 0 ? now - 40L * 86_400_000L : now) + ")");
        }
        try {
            ScheduledJobsTest.runOnce(com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask.class);
            assertFalse(Files.exists(folder.resolve(prefix + "-0.txt")));
            assertEquals(true, AgentServletsTest.one("SELECT IS_DELETED FROM DbLockInfo WHERE FILE_NAME = '" + prefix + "-0.txt'"));
            assertTrue(Files.exists(folder.resolve(prefix + "-1.txt")));
        } finally {
            for (int i = 0; i < 11; i++) {
                Files.deleteIfExists(folder.resolve(prefix + "-" + i + ".txt"));
            }
            AgentServletsTest.run("DELETE FROM DbLockInfo WHERE FILE_NAME LIKE '" + prefix + "-%'");
        }
    }
}
