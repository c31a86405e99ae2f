/*
 * Starts one server for the class and checks its scheduled tasks, one listener and one servlet
 * against rows and files that each test makes. runOnce registers a one-time schedule for a task
 * class and polls until the schedule has no next execution time. number and sql read and change
 * the database on fresh connections. backups and takeNewBackups take and compare listings of a
 * cleanup module's backup folder, to show that removed rows were written out. Ids come from
 * System.nanoTime so reruns do not collide, and several tests put changed settings back in finally
 * blocks.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's tasks run through its scheduler, and its queue processors fed as their producers feed them. */
class ScheduledJobsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the start; the servlet post builds its URL from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Schedules the task once, now, and waits until the scheduler has run it. */
    static void runOnce(Class<?> task) throws Exception {
        // The scheduler is reached through the factory once the server has started.
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // The simple class name plus nanoTime gives each call its own schedule, so running one
        // task twice in a test never reuses a name.
        String name = task.getSimpleName() + System.nanoTime();
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("className", task.getName());
        props.put("schType", "Once");
        // Registers the schedule; the loop below then watches it by name.
        scheduler.createScheduler(props);
        // Up to 300 checks 100 ms apart, about 30 seconds. The loop ends early once the schedule
        // reports no next execution time, which is taken to mean the single run has happened.
        for (int i = 0; i < 300 && scheduler.getNextExecutionTimeForSchedule(name) != null; i++) {
            Thread.sleep(100);
        }
        // Fails with "the task has not run" when a next run is still reported after the 300
        // checks.
        assertNull(scheduler.getNextExecutionTimeForSchedule(name), "the task has not run");
        // Reached only after the assertion passes; removing the schedule keeps the scheduler from
        // holding one entry per call.
        scheduler.removeScheduler(name);
    }

    /**
     * Binds the values in order to the ? placeholders, counting from 1, and discards any result.
     */
    static void sql(String statement, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement st = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    /** The backup files of the cleanup module now there, by name. */
    static java.util.Set<java.nio.file.Path> backups(String module) throws Exception {
        // The path is relative to the working directory, like the home the server was started
        // with.
        java.nio.file.Path dir = java.nio.file.Paths.get("home", "Backup", "CleanUp", module);
        // A missing folder gives an empty mutable set. If the task creates the folder later, every
        // file found there counts as new.
        if (!java.nio.file.Files.isDirectory(dir)) {
            return new java.util.HashSet<>();
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            // Full paths are collected, so takeNewBackups compares files by path.
            return files.collect(java.util.stream.Collectors.toSet());
        }
    }

    /** What the backup files written since the given ones hold; they are removed. */
    static String takeNewBackups(String module, java.util.Set<java.nio.file.Path> before) throws Exception {
        StringBuilder text = new StringBuilder();
        for (java.nio.file.Path file : backups(module)) {
            // Files present before are skipped. Each new file is read whole and appended without a
            // separator, then deleted so a later listing starts from the earlier state.
            if (!before.contains(file)) {
                text.append(java.nio.file.Files.readString(file));
                java.nio.file.Files.delete(file);
            }
        }
        return text.toString();
    }

    static long number(String query, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Returns the first column of the first row as a long, or -1 when there is no row;
                // an SQL NULL reads as 0 through getLong. executeQuery also runs INSERT ...
                // RETURNING, so the same helper returns generated keys. For example, a missing
                // SSPPackagewiseSummary row gives -1 rather than 0.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void inventoryCleanupKeepsOneAlertOfEachRemarkWithItsComputers() throws Exception {
        // For a non-negative nanoTime this lies between 990,000 and 999,999, an alert type used
        // only by this run.
        long type = 990_000 + System.nanoTime() % 10_000;
        String remark = "cleanup-" + System.nanoTime();
        String insert = "INSERT INTO DCAlert (ALERT_TYPE_ID, ALERT_TIMESTAMP, ALERT_REMARKS, ALERT_REMARKS_ARGS) VALUES (?, ?, ?, ?) RETURNING ALERT_ID";
        // Three alerts share one type and remark, at timestamps 1, 2 and 3. The first two share
        // the args "a" and are equal; the third differs by its args "b".
        long first = number(insert, type, 1L, remark, "a");
        long second = number(insert, type, 2L, remark, "a");
        number(insert, type, 3L, remark, "b");
        // The first alert is linked to computer 1 and the second to computer 2.
        sql("INSERT INTO DCAlertsToComputerRel (ALERT_ID, RESOURCE_ID) VALUES (?, 1), (?, 2)", first, second);
        // Dropping any earlier cleanup status makes the INVCLEANUP_SUCCESS read afterwards the one
        // written by this run.
        sql("DELETE FROM InvParams WHERE PARAM_NAME = 'DCALERT_CLEANUP_STATUS'");
        runOnce(com.adventnet.sym.server.inventory.InventoryCleanupTask.class);
        // Two stay: the kept alert of the equal "a" pair and the "b" alert.
        assertEquals(2, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_REMARKS = ?", remark));
        assertEquals(0, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_ID = ?", first), "the newest of the two equal alerts stays");
        assertEquals(1, number("SELECT COUNT(*) FROM DCAlertsToComputerRel WHERE ALERT_ID IN (?, ?)", first, second), "only the kept alert's computers stay");
        assertEquals("INVCLEANUP_SUCCESS", com.adventnet.sym.server.inventory.InvDBUtil.getInvParameter("DCALERT_CLEANUP_STATUS"));
        // Removes the alerts this run left.
        sql("DELETE FROM DCAlert WHERE ALERT_REMARKS = ?", remark);
    }

    @Test
    void selfServicePortalUsagePostIsRecordedAndOldUsageIsCleanedUp() throws Exception {
        // Offsets of 700,000,000, 800,000,000 and 900,000,000 on the same id give this run its own
        // customer, computer and package numbers.
        long id = System.nanoTime() % 1_000_000_000L;
        long customer = 700_000_000L + id;
        long computer = 800_000_000L + id;
        long pkg = 900_000_000L + id;
        // The user resource is named ssp<id> in domain corp, matching the USERNAME and DOMAINNAME
        // of the posted action. Its generated id is what USER_RESOURCE_ID is expected to hold.
        long user = number("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('ssp" + id
                + "', 'corp', 2, " + customer + ") RETURNING RESOURCE_ID");
        String body = "{\"RESOURCE_ID\":" + computer + ",\"DATA\":[{\"CUSTOMERID\":" + customer + ",\"PACKAGEID\":" + pkg
                + ",\"USERNAME\":\"ssp" + id + "\",\"DOMAINNAME\":\"corp\",\"ACTIONTYPE\":0,\"ACTIONLAUNCHTIME\":"
                + System.currentTimeMillis() + ",\"ACTIONDURATION\":1800}]}";
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/SSPUsageReportServlet?IsValid=true&ResourceID=" + computer))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).statusCode());
        String usage = "SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer + " AND USER_RESOURCE_ID = " + user;
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the usage row shows up.
        for (int i = 0; i < 100 && number(usage) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, number(usage));
        // One action gives a TICKET_COUNT of 1 for the package, and 1800 saved for the customer,
        // which is the action's ACTIONDURATION.
        assertEquals(1, number("SELECT TICKET_COUNT FROM SSPPackagewiseSummary WHERE CUSTOMER_ID = " + customer + " AND PACKAGE_ID = " + pkg));
        assertEquals(1800, number("SELECT TOTAL_TIME_SAVED FROM SSPCustomerwiseSummary WHERE CUSTOMER_ID = " + customer));

        // usage older than seven months goes; the recent usage stays
        sql("INSERT INTO SSPUsageReport (PACKAGE_ID, COMPUTER_RESOURCE_ID, USER_RESOURCE_ID, ACTION_TYPE, ACTION_DURATION, ACTION_LAUNCH_TIME)"
                + " VALUES (" + pkg + ", " + computer + ", " + user + ", 0, 60, now() - interval '9 months')");
        // The inserted nine-month-old row and the posted recent row.
        assertEquals(2, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer));
        runOnce(com.me.dc.softwaredeployment.core.SSPUsageReportCleanupScheduler.class);
        // The row left is the recent posted one.
        assertEquals(1, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer
                + " AND ACTION_LAUNCH_TIME > now() - interval '1 day'"));
        assertEquals(1, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer));
    }

    @Test
    void pendingDataRetryScheduleStaysOnWhilePostsToTheHelpDeskArePendingAndStopsAfter() throws Exception {
        com.me.integration.sdp.software.SDPSoftwareReqDBUtil util = com.me.integration.factory.IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil();
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // The retry schedule, whose enabled state is expected to follow the pending rows.
        String retry = "FailedDataPostToSDPRetryScheduler";
        // Between 1,000,000 and 1,999,999 for a non-negative nanoTime.
        int task = (int) (System.nanoTime() % 1_000_000) + 1_000_000;
        try {
            // One pending post for the task, which the row shows as PENDINGCOUNT 1.
            util.incrementPendingData(task, "{}");
            assertEquals(1, number("SELECT PENDINGCOUNT FROM PendingDataPostingtoSDP WHERE TASK_ID = " + task));
            // While data is pending, the retry schedule is enabled both before and after
            // PendingDataPostScheduler runs.
            assertEquals(false, scheduler.isSchedulerDisabled(retry));
            runOnce(com.me.integration.sdp.software.schedulers.PendingDataPostScheduler.class);
            assertEquals(false, scheduler.isSchedulerDisabled(retry));

            // With no pending data left, the next run of PendingDataPostScheduler is expected to
            // disable the retry schedule.
            util.decrementPendingData(task);
            runOnce(com.me.integration.sdp.software.schedulers.PendingDataPostScheduler.class);
            assertEquals(true, scheduler.isSchedulerDisabled(retry));
        } finally {
            // Removes the pending row even when an assertion fails.
            sql("DELETE FROM PendingDataPostingtoSDP WHERE TASK_ID = " + task);
        }
    }

    @Test
    void systemManagerExportCleanupRemovesExportsOlderThanTheCustomersDays() throws Exception {
        // A customer id between 600,000,000 and 699,999,999 used only by this run.
        long customer = 600_000_000L + System.nanoTime() % 100_000_000L;
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        // Real files in a temp directory let the task's file removal be checked on disk.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("smexport");
        java.nio.file.Path old = java.nio.file.Files.writeString(dir.resolve("old.reg"), "old");
        java.nio.file.Path recent = java.nio.file.Files.writeString(dir.resolve("recent.reg"), "recent");
        // Only the days limit is enabled, at 10 days, with the space limit off, so age alone
        // decides.
        sql("INSERT INTO SystemManagerExportSettings (CUSTOMER_ID, IS_MAX_DAYS_ENABLED, IS_MAX_SPACE_ENABLED, MAX_SPACE, NUM_OF_DAYS, IS_NOTIFY_MAIL, RECEIVER_MAIL)"
                + " VALUES (" + customer + ", 1, 0, 1, 10, 0, '--')");
        // The old export is 20 days old, past the 10-day limit; the recent one is 1 day old.
        // FILE_LOCATION holds each file's full path.
        sql("INSERT INTO SystemManagerExportHistory (CUSTOMER_ID, RESOURCE_ID, EXPORT_TIME, FILE_LOCATION) VALUES (" + customer + ", 1, "
                + (now - 20 * day) + ", '" + old + "'), (" + customer + ", 1, " + (now - day) + ", '" + recent + "')");
        // The listing is taken before the run, so only this run's backups are read afterwards.
        java.util.Set<java.nio.file.Path> before = backups("SystemManagerExport");
        try {
            runOnce(com.adventnet.sym.server.tools.task.SystemManagerExportCleanUpTask.class);
            // The backup text must hold the removed row's file path.
            org.junit.jupiter.api.Assertions.assertTrue(takeNewBackups("SystemManagerExport", before).contains(old.toString()), "the removed rows are backed up first");
            assertEquals(1, number("SELECT COUNT(*) FROM SystemManagerExportHistory WHERE CUSTOMER_ID = " + customer));
            // The remaining row is the one exported within the last two days.
            assertEquals(1, number("SELECT COUNT(*) FROM SystemManagerExportHistory WHERE CUSTOMER_ID = " + customer + " AND EXPORT_TIME > " + (now - 2 * day)));
            assertEquals(false, java.nio.file.Files.exists(old));
            assertEquals(true, java.nio.file.Files.exists(recent));
        } finally {
            sql("DELETE FROM SystemManagerExportSettings WHERE CUSTOMER_ID = " + customer);
            sql("DELETE FROM SystemManagerExportHistory WHERE CUSTOMER_ID = " + customer);
        }
    }

    @Test
    void screenRecordingCleanupStopsOnceTheExcessIsCovered() throws Exception {
        long customer = 700_000_000L + System.nanoTime() % 100_000_000L;
        // Precedence makes this 700,000,000 + (nanoTime % 100,000,000) * 2, so ids are even and
        // one run's id + 1 is never another run's id. For example, a nanoTime of 5,000,000,123
        // gives 700,000,246.
        long id = 700_000_000L + System.nanoTime() % 100_000_000L * 2;
        long gigabyte = 1024L * 1024L * 1024L;
        // The recordings folder under the current customer's server data directory.
        java.nio.file.Path folder = java.nio.file.Paths.get(com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance()
                .getServerDataDir(com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId()), "rds", "scr-rec");
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Path used = folder.resolve("used-" + id + ".webm");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(used.toFile(), "rw")) {
            // setLength sizes the file to 1 GiB plus 100 bytes without writing its content.
            file.setLength(gigabyte + 100);
        }
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("scrrec");
        java.nio.file.Path oldest = java.nio.file.Files.writeString(dir.resolve("oldest.webm"), "rec");
        java.nio.file.Path next = java.nio.file.Files.writeString(dir.resolve("next.webm"), "rec");
        sql("INSERT INTO RCScrRecSettings (CUSTOMER_ID, REC_ERR_ACTION, REC_HIST_MAINTAIN_SIZE) VALUES (" + customer + ", 0, 1)");
        // Two recordings of FILE_SIZE 100, the older first by CONNECTION_ID. The test expects
        // removing the oldest to cover the excess, so the next one keeps its file and FILE_STATUS
        // 0.
        sql("INSERT INTO RCHistoryConnection (CONNECTION_ID, RESOURCE_ID, FILE_SIZE, FILE_PATH, FILE_STATUS) VALUES (" + id + ", 1, 100, '" + oldest + "', 0), ("
                + (id + 1) + ", 1, 100, '" + next + "', 0)");
        // Both connections belong to this run's customer, whose settings apply.
        sql("INSERT INTO RCHistoryResource (CONNECTION_ID, RESOURCE_ID, CUSTOMER_ID) VALUES (" + id + ", 1, " + customer + ")");
        sql("INSERT INTO RCHistoryResource (CONNECTION_ID, RESOURCE_ID, CUSTOMER_ID) VALUES (" + (id + 1) + ", 1, " + customer + ")");
        try {
            runOnce(com.adventnet.sym.server.tools.task.RCScrRecCleanupTask.class);
            assertEquals(false, java.nio.file.Files.exists(oldest));
            assertEquals(true, java.nio.file.Files.exists(next));
            assertEquals(0, number("SELECT FILE_STATUS FROM RCHistoryConnection WHERE CONNECTION_ID = " + (id + 1)));
        } finally {
            // The large file is removed first, so it does not stay in the measured folder.
            java.nio.file.Files.deleteIfExists(used);
            sql("DELETE FROM RCScrRecSettings WHERE CUSTOMER_ID = " + customer);
            sql("DELETE FROM RCHistoryConnection WHERE CONNECTION_ID IN (" + id + ", " + (id + 1) + ")");
        }
    }

    @Test
    void remoteControlHistoryCleanupRemovesSessionsOlderThanTheEventLogDays() throws Exception {
        String kept = SyMUtil.getSyMParameter("maintain_event_log");
        // Even, between 500,000,000 and 699,999,998, so id + 1 is this run's second connection.
        long id = 500_000_000L + System.nanoTime() % 100_000_000L * 2;
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        java.nio.file.Path recording = java.nio.file.Files.writeString(java.nio.file.Files.createTempDirectory("rchistory").resolve("old.webm"), "rec");
        // The second connection has FILE_PATH '--', so only the old one has a recording file.
        sql("INSERT INTO RCHistoryConnection (CONNECTION_ID, RESOURCE_ID, FILE_PATH) VALUES (" + id + ", 1, '" + recording + "'), (" + (id + 1) + ", 1, '--')");
        long oldHistory = number("INSERT INTO RCHistoryResource (CONNECTION_ID, RESOURCE_ID) VALUES (" + id + ", 1) RETURNING HISTORY_ID");
        long newHistory = number("INSERT INTO RCHistoryResource (CONNECTION_ID, RESOURCE_ID) VALUES (" + (id + 1) + ", 1) RETURNING HISTORY_ID");
        // The old session's viewer started 40 days ago and the new one's 1 day ago.
        sql("INSERT INTO RCHistoryViewer (HISTORY_ID, VIEWER_ID, START_TIME) VALUES (" + oldHistory + ", 1, " + (now - 40 * day) + "), ("
                + newHistory + ", 1, " + (now - day) + ")");
        try {
            // 30 days lies between those two ages, so only the old session is past it.
            SyMUtil.updateSyMParameter("maintain_event_log", "30");
            java.util.Set<java.nio.file.Path> before = backups("RCHistory");
            runOnce(com.adventnet.sym.server.tools.task.RCHistoryCleanupTask.class);
            // The backup text must hold the removed connection's id.
            org.junit.jupiter.api.Assertions.assertTrue(takeNewBackups("RCHistory", before).contains(String.valueOf(id)), "the removed rows are backed up first");
        } finally {
            // The setting is put back before any database assertion, whether the run succeeded or
            // not; a setting that was missing is deleted rather than set.
            if (kept == null) {
                SyMUtil.deleteSyMParameter("maintain_event_log");
            } else {
                SyMUtil.updateSyMParameter("maintain_event_log", kept);
            }
        }
        try {
            assertEquals(0, number("SELECT COUNT(*) FROM RCHistoryConnection WHERE CONNECTION_ID = " + id));
            assertEquals(0, number("SELECT COUNT(*) FROM RCHistoryViewer WHERE HISTORY_ID = " + oldHistory));
            assertEquals(1, number("SELECT COUNT(*) FROM RCHistoryViewer WHERE HISTORY_ID = " + newHistory));
            assertEquals(false, java.nio.file.Files.exists(recording));
        } finally {
            // Removes whatever rows remain of both connections.
            sql("DELETE FROM RCHistoryConnection WHERE CONNECTION_ID IN (" + id + ", " + (id + 1) + ")");
        }
    }

    @Test
    void wakeOnLanCleanupRemovesTheOldDownloadFiles() throws Exception {
        // Paths in WolXmlFileCleanUp are relative to this parent directory.
        String parent = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir();
        // A new folder under client-data for each run.
        String dir = "client-data" + File.separator + "wolcleanup" + System.nanoTime();
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get(parent, dir));
        String old = dir + File.separator + "wol1.xml";
        String recent = dir + File.separator + "wol2.xml";
        java.nio.file.Files.writeString(java.nio.file.Paths.get(parent, old), "<wol/>");
        java.nio.file.Files.writeString(java.nio.file.Paths.get(parent, recent), "<wol/>");
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        // The old file is recorded as created 5 days ago and the recent one now.
        sql("INSERT INTO WolXmlFileCleanUp (XML_PATH, CREATION_TIME) VALUES ('" + old + "', " + (now - 5 * day) + "), ('" + recent + "', " + now + ")");
        String kept = null;
        // The current cleanup period, or null when there is none, kept to restore afterwards.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT PARAM_VALUE FROM WolParams WHERE PARAM_NAME = 'XML_CLEANUP_PERIOD'")) {
            kept = rs.next() ? rs.getString(1) : null;
        }
        try {
            // Delete then insert sets the period to '2' whether or not a row existed.
            sql("DELETE FROM WolParams WHERE PARAM_NAME = 'XML_CLEANUP_PERIOD'");
            sql("INSERT INTO WolParams (PARAM_NAME, PARAM_VALUE) VALUES ('XML_CLEANUP_PERIOD', '2')");
            runOnce(com.adventnet.sym.server.tools.task.WolCleanUpTask.class);
            assertEquals(0, number("SELECT COUNT(*) FROM WolXmlFileCleanUp WHERE XML_PATH = '" + old + "'"));
            assertEquals(1, number("SELECT COUNT(*) FROM WolXmlFileCleanUp WHERE XML_PATH = '" + recent + "'"));
            assertEquals(false, java.nio.file.Files.exists(java.nio.file.Paths.get(parent, old)));
            assertEquals(true, java.nio.file.Files.exists(java.nio.file.Paths.get(parent, recent)));
        } finally {
            // Puts the earlier period back, or leaves none when there was none, and drops the
            // recent file's row.
            sql("DELETE FROM WolParams WHERE PARAM_NAME = 'XML_CLEANUP_PERIOD'");
            if (kept != null) {
                sql("INSERT INTO WolParams (PARAM_NAME, PARAM_VALUE) VALUES ('XML_CLEANUP_PERIOD', '" + kept + "')");
            }
            sql("DELETE FROM WolXmlFileCleanUp WHERE XML_PATH = '" + recent + "'");
        }
    }

    @Test
    void deletedComputersLoseTheirToolsLogsThroughTheToolsQueue() throws Exception {
        // A resource id between 400,000,000 and 499,999,999 used only by this run.
        long resource = 400_000_000L + System.nanoTime() % 100_000_000L;
        String parent = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir();
        // The history row stores this relative path; the file on disk is at the same path under
        // the parent.
        String log = "client-data/toolslog" + resource + "/tool.log";
        java.nio.file.Path file = java.nio.file.Paths.get(parent, log);
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file, "log");
        long history = number("INSERT INTO AppliedConfigHistory (RESOURCE_ID) VALUES (" + resource + ") RETURNING HISTORY_ID");
        sql("INSERT INTO ToolStatusHistory (HISTORY_ID, LOG_FILE_PATH) VALUES (" + history + ", '" + log + "')");
        // The listener is called directly with one event for the resource, as if the computer had
        // been deleted.
        new com.adventnet.sym.server.tools.SoMListenerForToolsLog().computersDeleted(
                new com.me.devicemanagement.framework.server.admin.SoMEvent[] {new com.me.devicemanagement.framework.server.admin.SoMEvent(resource, 1L)});
        String rows = "SELECT COUNT(*) FROM AppliedConfigHistory WHERE RESOURCE_ID = " + resource;
        // The removal goes through the tools queue, so the test polls up to 100 times, 100 ms
        // apart, until the resource's history is gone.
        for (int i = 0; i < 100 && number(rows) > 0; i++) {
            Thread.sleep(100);
        }
        // After the poll, the history row, its tool status row and the log file on disk are all
        // expected to be gone.
        assertEquals(0, number(rows));
        assertEquals(0, number("SELECT COUNT(*) FROM ToolStatusHistory WHERE HISTORY_ID = " + history));
        assertEquals(false, java.nio.file.Files.exists(file));
    }

    @Test
    void collectionStatusTaskMarksACollectionDoneWhenAllItsTargetsSucceeded() throws Exception {
        long now = System.currentTimeMillis();
        long collection = number("INSERT INTO Collection (COLLECTION_NAME) VALUES ('status" + System.nanoTime() + "') RETURNING COLLECTION_ID");
        long config = number("INSERT INTO ConfigData (CONFIG_ID) VALUES (1) RETURNING CONFIG_DATA_ID");
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (" + config + ", " + collection + ")");
        // The collection starts at STATUS 3 and is marked computable.
        sql("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS, IS_STATUS_COMPUTABLE) VALUES (" + collection + ", 3, TRUE)");
        // Two targets, computers 1 and 2, both at STATUS 6 and applied now.
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS, APPLIED_TIME) VALUES (" + collection + ", 1, 6, " + now + "), ("
                + collection + ", 2, 6, " + now + ")");
        // the agents' status reports of both targets
        sql("INSERT INTO UpdatedConfigHistory (RESOURCE_ID, CONFIG_DATA_ID, HISTORY_ID) VALUES (1, " + config + ", 1), (2, " + config + ", 2)");
        // Sets the last status update to ten minutes (600,000 ms) before now.
        SyMUtil.updateSyMParameter("STATUS_UPDATE_LAST_UPDATED_TIME", String.valueOf(now - 600_000L));
        runOnce(com.adventnet.sym.server.status.CollectionStatusHandler.class);
        // With reports from both targets, the collection is expected to move from STATUS 3 to 4.
        assertEquals(4, number("SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = " + collection));
    }

    @Test
    void usbCleanupRemovesDeviceEventsPastTheCustomersDaysToMaintain() throws Exception {
        // The smallest customer id. MIN over an empty table yields one NULL row, so number would
        // return 0 here, not -1.
        long customer = number("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
        long computer = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('usb" + System.nanoTime() + "', 1, " + customer
                + ") RETURNING RESOURCE_ID");
        long now = System.currentTimeMillis();
        // One event is 1000 days old and one is stamped now.
        sql("INSERT INTO InvUSBDeviceEvents (RESOURCE_ID, USB_DEVICE_ID, DEVICE_EVENT_TIME) VALUES (" + computer + ", 1, " + (now - 1000 * 86_400_000L)
                + "), (" + computer + ", 1, " + now + ")");
        runOnce(com.adventnet.sym.server.admin.task.UsbCleanUpTask.class);
        assertEquals(1, number("SELECT COUNT(*) FROM InvUSBDeviceEvents WHERE RESOURCE_ID = " + computer));
        // The kept event is the one stamped now.
        assertEquals(1, number("SELECT COUNT(*) FROM InvUSBDeviceEvents WHERE RESOURCE_ID = " + computer + " AND DEVICE_EVENT_TIME = " + now));
        sql("DELETE FROM InvUSBDeviceEvents WHERE RESOURCE_ID = " + computer);
    }

    @Test
    void agentSetupCleanupRemovesSetupsOlderThanADay() throws Exception {
        java.nio.file.Path dir = java.nio.file.Paths.get(com.adventnet.sym.server.admin.SoMUtil.getInstance().getAgentSetupTempFolder());
        // Records whether the test creates the folder, so finally removes the folder only in that
        // case.
        boolean made = !java.nio.file.Files.exists(dir);
        java.nio.file.Files.createDirectories(dir);
        long id = System.nanoTime();
        java.nio.file.Path old = java.nio.file.Files.writeString(dir.resolve("agentSetup_" + id + "_old.zip"), "zip");
        java.nio.file.Path recent = java.nio.file.Files.writeString(dir.resolve("agentSetup_" + id + "_new.zip"), "zip");
        // This file is not named agentSetup_, so it is expected to stay although it is as old as
        // old.
        java.nio.file.Path other = java.nio.file.Files.writeString(dir.resolve("other_" + id + ".zip"), "zip");
        java.nio.file.attribute.FileTime twoDaysAgo = java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - 2 * 86_400_000L);
        java.nio.file.Files.setLastModifiedTime(old, twoDaysAgo);
        // old and other are set two days back; recent keeps the current time.
        java.nio.file.Files.setLastModifiedTime(other, twoDaysAgo);
        try {
            runOnce(com.me.galderel.server.task.AgentSetupCleanupTask.class);
            assertEquals(false, java.nio.file.Files.exists(old));
            assertEquals(true, java.nio.file.Files.exists(recent));
            assertEquals(true, java.nio.file.Files.exists(other));
        } finally {
            java.nio.file.Files.deleteIfExists(old);
            java.nio.file.Files.deleteIfExists(recent);
            java.nio.file.Files.deleteIfExists(other);
            if (made) {
                java.nio.file.Files.deleteIfExists(dir);
            }
        }
    }

    @Test
    void chatHistoryCleanupRemovesSessionsOlderThanTheCustomersChatHistoryDays() throws Exception {
        long customer = number("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
        // Even, so session + 1 is this run's second session.
        long session = 300_000_000L + System.nanoTime() % 100_000_000L * 2;
        long now = System.currentTimeMillis();
        String kept = null;
        // The customer's current chat history days, or null, kept to restore afterwards.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CHAT_HISTORY FROM ToolsHistorySettings WHERE CUSTOMER_ID = " + customer)) {
            kept = rs.next() ? rs.getString(1) : null;
        }
        sql("DELETE FROM ToolsHistorySettings WHERE CUSTOMER_ID = " + customer);
        // The customer keeps 30 days of chat history during the test.
        sql("INSERT INTO ToolsHistorySettings (CUSTOMER_ID, CHAT_HISTORY) VALUES (" + customer + ", '30')");
        // One session started 40 days ago and one started now.
        sql("INSERT INTO GatewaySession (SESSION_ID, START_TIME, INIT_PARTICIPANT_ID, CUSTOMER_ID, SESSION_PATH, CHAT_TYPE) VALUES (" + session + ", "
                + (now - 40 * 86_400_000L) + ", 1, " + customer + ", '--', 1), (" + (session + 1) + ", " + now + ", 1, " + customer + ", '--', 1)");
        try {
            runOnce(com.adventnet.sym.server.tools.task.ChatHistoryCleanupTask.class);
            assertEquals(0, number("SELECT COUNT(*) FROM GatewaySession WHERE SESSION_ID = " + session));
            assertEquals(1, number("SELECT COUNT(*) FROM GatewaySession WHERE SESSION_ID = " + (session + 1)));
        } finally {
            sql("DELETE FROM GatewaySession WHERE SESSION_ID IN (" + session + ", " + (session + 1) + ")");
            sql("DELETE FROM ToolsHistorySettings WHERE CUSTOMER_ID = " + customer);
            if (kept != null) {
                sql("INSERT INTO ToolsHistorySettings (CUSTOMER_ID, CHAT_HISTORY) VALUES (" + customer + ", '" + kept + "')");
            }
        }
    }

    @Test
    void toolsLogCleanupKeepsTheCustomersLatestHistoryCountPerComputer() throws Exception {
        // A customer id between 200,000,000 and 299,999,999 used only by this run.
        long customer = 200_000_000L + System.nanoTime() % 100_000_000L;
        long collection = number("INSERT INTO Collection (COLLECTION_NAME) VALUES ('toolslog" + customer + "') RETURNING COLLECTION_ID");
        long config = number("INSERT INTO ConfigData (CONFIG_ID) VALUES (1) RETURNING CONFIG_DATA_ID");
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (" + config + ", " + collection + ")");
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (" + collection + ", " + customer + ")");
        // The customer keeps one history entry per computer.
        sql("INSERT INTO ToolsLogHistorySettings (CUSTOMER_ID, MAX_HISTORY_COUNT) VALUES (" + customer + ", 1)");
        String parent = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir();
        long[] history = new long[2];
        java.nio.file.Path[] logs = new java.nio.file.Path[2];
        // Two runs of the same configuration on computer 7, each with its own log file. history[1]
        // is inserted later and is the one expected to stay.
        for (int i = 0; i < 2; i++) {
            String log = "client-data/toolslog" + customer + "/run" + i + ".log";
            logs[i] = java.nio.file.Paths.get(parent, log);
            java.nio.file.Files.createDirectories(logs[i].getParent());
            java.nio.file.Files.writeString(logs[i], "log");
            history[i] = number("INSERT INTO AppliedConfigHistory (CONFIG_DATA_ID, RESOURCE_ID) VALUES (" + config + ", 7) RETURNING HISTORY_ID");
            sql("INSERT INTO ToolStatusHistory (HISTORY_ID, LOG_FILE_PATH) VALUES (" + history[i] + ", '" + log + "')");
        }
        try {
            runOnce(com.adventnet.sym.server.tools.task.ToolsLogCleanupTask.class);
            // The older entry goes along with its file; the newer one keeps its rows and its file.
            assertEquals(0, number("SELECT COUNT(*) FROM AppliedConfigHistory WHERE HISTORY_ID = " + history[0]));
            assertEquals(1, number("SELECT COUNT(*) FROM ToolStatusHistory WHERE HISTORY_ID = " + history[1]));
            assertEquals(false, java.nio.file.Files.exists(logs[0]));
            assertEquals(true, java.nio.file.Files.exists(logs[1]));
        } finally {
            sql("DELETE FROM ToolsLogHistorySettings WHERE CUSTOMER_ID = " + customer);
        }
    }

    @Test
    void eventDeletionTaskRemovesTheDeviceEventsOnly() throws Exception {
        // Steps of 3 give each run three free ids. For example, nanoTime % 1,000,000 = 42 gives
        // 950,000,126, with 950,000,127 and 950,000,128 beside it.
        long id = 950_000_000L + System.nanoTime() % 1_000_000L * 3;
        // Only the first row has both event 2033 and 'device removed'. Each of the other two
        // differs in one of these and is expected to stay.
        sql("INSERT INTO EventLog (EVENT_LOG_ID, EVENT_ID, EVENT_REMARKS, EVENT_TIMESTAMP) VALUES (" + id + ", 2033, 'device removed', 1), ("
                + (id + 1) + ", 2033, 'user removed', 1), (" + (id + 2) + ", 2034, 'device removed', 1)");
        runOnce(com.me.mdm.server.audit.EventDeletionTask.class);
        assertEquals(2, number("SELECT COUNT(*) FROM EventLog WHERE EVENT_LOG_ID BETWEEN " + id + " AND " + (id + 2)));
        assertEquals(0, number("SELECT COUNT(*) FROM EventLog WHERE EVENT_LOG_ID = " + id));
    }

    @Test
    void alertsCleanupRemovesAlertsOlderThanTheDaysToKeep() throws Exception {
        // The current setting, restored in finally, or deleted if it was unset.
        String kept = SyMUtil.getSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS");
        String remark = "cleanup" + System.nanoTime();
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        // Two alerts under one remark, 40 and 2 days old.
        sql("INSERT INTO DCAlert (ALERT_TYPE_ID, ALERT_REMARKS, ALERT_TIMESTAMP) VALUES (1, '" + remark + "', " + (now - 40 * day)
                + "), (1, '" + remark + "', " + (now - 2 * day) + ")");
        try {
            // 30 days lies between the two ages, so only the older alert is past it.
            SyMUtil.updateSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS", "30");
            runOnce(com.adventnet.sym.server.alerts.DCAlertsCleanupTask.class);
        } finally {
            if (kept == null) {
                SyMUtil.deleteSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS");
            } else {
                SyMUtil.updateSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS", kept);
            }
        }
        assertEquals(1, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_REMARKS = '" + remark + "'"));
        assertEquals(1, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_REMARKS = '" + remark + "' AND ALERT_TIMESTAMP > " + (now - 3 * day)));
    }
    /** 150 requested custom group scopes: each gets its patch report, the last 50 too, before the requests are cleared. */
    @Test
    void summaryGenerationReportsEveryRequestedScopeBeyondTheFirstHundred() throws Exception {
        // Each run gets a block of 1000 ids from 9,000,000,000 up and uses 150 of them. For
        // example, nanoTime % 1,000,000 = 7 gives 9,000,007,000 to 9,000,007,149.
        long first = 9_000_000_000L + System.nanoTime() % 1_000_000 * 1000, last = first + 149;
        // generate_series gives one row per id from first to last inclusive, 150 rows in all.
        sql("INSERT INTO SummaryScopeDefn (SUMMARY_SCOPE_ID, SCOPE_TYPE) SELECT g, 2 FROM generate_series(?::bigint, ?::bigint) g", first, last);
        sql("INSERT INTO SummaryReqScopes (SUMMARY_SCOPE_ID) SELECT g FROM generate_series(?::bigint, ?::bigint) g", first, last);
        try {
            runOnce(com.me.uems.patch_mgmt.task.SummaryGenerationTask.class);
            // All 150 requests are expected to be cleared.
            assertEquals(0, number("SELECT COUNT(*) FROM SummaryReqScopes WHERE SUMMARY_SCOPE_ID BETWEEN ? AND ?", first, last));
            assertEquals(150, number("SELECT COUNT(DISTINCT SUMMARY_SCOPE_ID) FROM ScopePatchReports WHERE SUMMARY_SCOPE_ID BETWEEN ? AND ?", first, last));
        } finally {
            // Removes this run's rows, reports and requests before the scope definitions.
            sql("DELETE FROM SummaryReqScopes WHERE SUMMARY_SCOPE_ID BETWEEN ? AND ?", first, last);
            sql("DELETE FROM ScopePatchReports WHERE SUMMARY_SCOPE_ID BETWEEN ? AND ?", first, last);
            sql("DELETE FROM SummaryScopeDefn WHERE SUMMARY_SCOPE_ID BETWEEN ? AND ?", first, last);
        }
    }

    /** A computer whose differential patch scan failed is listed in its customer's file until it scans well again. */
    @Test
    void diffScanFailureFileDropsAComputerThatScansWellAgain() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // A resource id only this run uses.
        long resource = 9_100_000_000L + System.nanoTime() % 1_000_000;
        String key = String.valueOf(resource);
        // The customer's JSON file, an object keyed by resource ids as strings.
        java.nio.file.Path file = java.nio.file.Paths.get(com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataDir(),
                String.valueOf(customer), "failed-systems-diff-scan.json");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", resource, "diff" + resource, customer);
        // These scan times are the failed state the first run is expected to list; DB_UPDATED_TIME
        // is now.
        sql("INSERT INTO PatchClientScanStatus (RESOURCE_ID, LAST_SCAN_TIME_AGENT, LAST_SUCCESSFUL_SCAN, DB_UPDATED_TIME) VALUES (?, 5001, 42, ?)",
                resource, System.currentTimeMillis());
        try {
            runOnce(com.me.uems.patch_mgmt.task.DiffScanMismatchFileGenTask.class);
            org.junit.jupiter.api.Assertions.assertTrue(new org.json.JSONObject(java.nio.file.Files.readString(file)).has(key));
            // Zeroing LAST_SCAN_TIME_AGENT with a fresh DB_UPDATED_TIME stands for the good scan;
            // the second run is expected to rewrite the file without the key.
            sql("UPDATE PatchClientScanStatus SET LAST_SCAN_TIME_AGENT = 0, DB_UPDATED_TIME = ? WHERE RESOURCE_ID = ?", System.currentTimeMillis(), resource);
            runOnce(com.me.uems.patch_mgmt.task.DiffScanMismatchFileGenTask.class);
            org.junit.jupiter.api.Assertions.assertFalse(new org.json.JSONObject(java.nio.file.Files.readString(file)).has(key));
        } finally {
            sql("DELETE FROM PatchClientScanStatus WHERE RESOURCE_ID = ?", resource);
            sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", resource);
        }
    }

    /** The start makes the support type detection schedule (startup.conf's call step); its task records each detection's time. */
    @Test
    void supportTypeDetectionIsScheduledAtStartAndRecordsItsRun() throws Exception {
        // The schedule exists from the start alone, before any test schedules it.
        org.junit.jupiter.api.Assertions.assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SupportTypeDetectionScheduler"));
        // The time before the run, in milliseconds.
        long before = System.currentTimeMillis();
        runOnce(com.me.devicemanagement.framework.server.customersupport.task.SupportTypeDetectionTask.class);
        // st_lastRunTime holds a millisecond time. Long.parseLong throws when the parameter is
        // missing, which fails the test.
        org.junit.jupiter.api.Assertions.assertTrue(Long.parseLong(SyMUtil.getSyMParameter("st_lastRunTime")) >= before);
    }

    /**
     * The daily configurations task moves a customer's configuration that nobody changed or applied for longer than
     * the customer's idle days into the trash; a recently applied one stays.
     */
    @Test
    void configurationIdleLongerThanTheCustomersDaysIsTrashedDaily() throws Exception {
        long customer = 500_000_000L + System.nanoTime() % 100_000_000L;
        // 40 days ago, past the customer's 30 idle days.
        long old = System.currentTimeMillis() - 40L * 86_400_000L;
        long recent = System.currentTimeMillis();
        sql("INSERT INTO ConfigurationSettings (CUSTOMER_ID, MAX_IDLE_DAYS) VALUES (?, 30)", customer);
        // Each collection's ids are added as soon as the collection exists, so finally removes
        // what was made even if a later step fails.
        List<long[]> made = new ArrayList<>();
        try {
            // Modified and applied 40 days ago.
            long idle = collection(customer, old, old, made);
            // Modified 40 days ago but applied now, so not idle.
            long used = collection(customer, old, recent, made);
            runOnce(com.adventnet.sym.server.config.task.ConfigurationsDailyScheduler.class);
            // The idle collection is expected in COLLECTION_STATE 3 with a CollectionDeleted row.
            assertEquals(3, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", idle));
            assertEquals(1, number("SELECT COUNT(*) FROM CollectionDeleted WHERE COLLECTION_ID = ?", idle));
            // The used collection stays in COLLECTION_STATE 0.
            assertEquals(0, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", used));
        } finally {
            sql("DELETE FROM ConfigurationSettings WHERE CUSTOMER_ID = ?", customer);
            for (long[] ids : made) {
                // Every table that keys this test's rows by the collection.
                for (String table : new String[]{"Collection", "CollectionDeleted", "CollnToCustomerRel", "CfgDataToCollection", "CollnToResources"}) {
                    sql("DELETE FROM " + table + " WHERE COLLECTION_ID = ?", ids[0]);
                }
                sql("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = ?", ids[1]);
                sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", ids[2]);
            }
        }
    }

    /** A single-configuration collection of the customer, last modified and applied (to a computer of the customer) at the given times; its ids go to made. */
    private static long collection(long customer, long modified, long applied, List<long[]> made) throws Exception {
        // The collection starts in COLLECTION_STATE 0, with CREATION_TIME and MODIFIED_TIME both
        // at modified.
        long collection = number("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE, APPLY_TYPE, IS_CONFIG_COLLECTION,"
                + " IS_SINGLE_CONFIG, CREATION_TIME, MODIFIED_TIME) VALUES ('pmain-idle', 1, 0, 1, TRUE, TRUE, ?, ?) RETURNING COLLECTION_ID", modified, modified);
        // ids holds the collection, config data and resource ids. It joins made before the other
        // inserts fill slots 1 and 2.
        long[] ids = {collection, 0, 0};
        made.add(ids);
        ids[1] = number("INSERT INTO ConfigData (CONFIG_ID, LABEL, CREATION_TIME, MODIFIED_TIME) VALUES (101, 'pmain-idle', ?, ?) RETURNING CONFIG_DATA_ID", modified, modified);
        ids[2] = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('pmain-idle', 1, ?) RETURNING RESOURCE_ID", customer);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", ids[1], collection);
        // The collection is applied to the customer's new computer at STATUS 2, with APPLIED_TIME
        // set to applied.
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS, APPLIED_TIME) VALUES (?, ?, 2, ?)", collection, ids[2], applied);
        return collection;
    }

    /** The daily global task counts the recorded heap dumps (file type 1) of each build the server ran. */
    @Test
    void heapDumpsAreCountedPerBuildDaily() throws Exception {
        // A negative build number between -1,000,000,000 and -1 for a non-negative nanoTime; for
        // example, a remainder of 0 gives -1.
        int build = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
        sql("INSERT INTO DCServerBuildHistory (BUILD_NUMBER, BUILD_DETECTED_AT) VALUES (?, ?)", build, System.currentTimeMillis());
        // Two heap dumps of FILE_TYPE 1 and one file of type 2.
        sql("INSERT INTO ServerDebugInfo (FILE_NAME, FILE_TYPE, BUILD_NUMBER) VALUES ('a.hprof', 1, ?), ('b.hprof', 1, ?), ('c.log', 2, ?)", build, build, build);
        try {
            runOnce(com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask.class);
            // Only the two files of type 1 count.
            assertEquals(2, number("SELECT COUNT FROM ServerDebuggingFileSummary WHERE BUILD_NUMBER = ? AND FILE_TYPE = 1", build));
        } finally {
            // Removes the summary, the debug rows and the build row this test made.
            sql("DELETE FROM ServerDebuggingFileSummary WHERE BUILD_NUMBER = ?", build);
            sql("DELETE FROM ServerDebugInfo WHERE BUILD_NUMBER = ?", build);
            sql("DELETE FROM DCServerBuildHistory WHERE BUILD_NUMBER = ?", build);
        }
    }
    /** The monitoring task's log size step measures the server's log folder (logs/ of the home, which the start makes) with the logger settings. */
    @Test
    void monitoringTaskMeasuresTheServersLogFolder() throws Exception {
        runOnce(com.me.devicemanagement.onpremise.server.scalability.monitoring.MonitoringTask.class);
        // The result is read from LogSizeCalculator's instance, not from the task.
        org.json.JSONObject logs = com.me.devicemanagement.onpremise.server.logger.core.LogSizeCalculator.instance().getResultJson();
        // The JSON is included in the failure message to show what was measured.
        org.junit.jupiter.api.Assertions.assertTrue(logs.has("TOTAL_FILES_COUNT") && logs.has("FILE_METRICS"), logs.toString());
    }
}
