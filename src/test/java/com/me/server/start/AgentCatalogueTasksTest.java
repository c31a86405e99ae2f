/*
 * Creates eleven database lock report files with matching DbLockInfo rows, the first dated 40 days
 * back and the others now. It runs the global task once through the scheduler and checks that only
 * the old report's file is gone and its row marked deleted, while a new one stays. The finally
 * block deletes every file and row the test made, so reruns with a new prefix start clean.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The daily task that reads its settings rows, run through the scheduler: the database lock reports' cleanup. */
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
    void databaseLockReportsPastTheRetainedCountAreDeletedOnceOlderThanTheLimit() throws Exception {
        // The folder is relative to the working directory, under the same home the server starts
        // from.
        Path folder = Paths.get("home", "logs", "dblocks");
        Files.createDirectories(folder);
        // A nanoTime prefix keeps these files and rows apart from other runs and from the LIKE in
        // the cleanup.
        String prefix = "agc" + System.nanoTime();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 11; i++) {
            Files.createFile(folder.resolve(prefix + "-" + i + ".txt"));
            // the first report is 40 days old, past the 30 days kept; the others are new
            AgentServletsTest.run("INSERT INTO DbLockInfo (FILE_NAME, CREATED_TIME) VALUES ('" + prefix + "-" + i + ".txt', "
                    + (i == 0 ? now - 40L * 86_400_000L : now) + ")");
        }
        try {
            // Runs the task once and returns before the checks read the folder and table.
            ScheduledJobsTest.runOnce(com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask.class);
            assertFalse(Files.exists(folder.resolve(prefix + "-0.txt")));
            // The old report's row is kept, with IS_DELETED true, while its file is removed.
            assertEquals(true, AgentServletsTest.one("SELECT IS_DELETED FROM DbLockInfo WHERE FILE_NAME = '" + prefix + "-0.txt'"));
            assertTrue(Files.exists(folder.resolve(prefix + "-1.txt")));
        } finally {
            // Uses deleteIfExists, since the task may already have removed some files.
            for (int i = 0; i < 11; i++) {
                Files.deleteIfExists(folder.resolve(prefix + "-" + i + ".txt"));
            }
            AgentServletsTest.run("DELETE FROM DbLockInfo WHERE FILE_NAME LIKE '" + prefix + "-%'");
        }
    }
}
