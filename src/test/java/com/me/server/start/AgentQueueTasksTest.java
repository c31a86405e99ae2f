/*
 * Starts one server for the class and checks work done after an agent or a schedule acts. The
 * cases are a logon reported through the imaged computer check, the daily MDM task moving old
 * location rows into backup files, the version values of the shared device app, and the task that
 * removes app icon folders on request. Database helpers come from AgentQueueAgent, and
 * MDMGlobalTask is run once through ScheduledJobsTest.runOnce. Tests that create rows, files or
 * folders remove them in finally blocks. The file tests first note whether the parent folder
 * existed, so they delete only what they made.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.computer;
import static com.me.server.start.AgentQueueAgent.id;
import static com.me.server.start.AgentQueueAgent.post;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.files.ExpiredAppIconsDeletionAsyncTask;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Status the agents post to the agents' status queue, and the scheduled steps that feed or read the queues and files of MDM. */
class AgentQueueTasksTest {

    /**
     * Started once in start and stopped once in stop; every test of the class uses this one
     * instance.
     */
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
    void logonTheImagedComputerReportsIsRecorded() throws Exception {
        String name = "aqimg-" + System.nanoTime();
        long resourceId = computer(name);
        // Each AgentParams element carries one parameter; LOGON_TIME 1700000000000 is the value
        // the assert below looks for in UserLogonInfo.
        String params = "<DATA><AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"RESOURCE_ID\" PARAM_VALUE=\"" + resourceId + "\"/>"
                + "<AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"CUSTOMER_ID\" PARAM_VALUE=\"1\"/><AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"LOGONSERVER\" PARAM_VALUE=\"DC1\"/>"
                + "<AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"USER_NAME\" PARAM_VALUE=\"" + name + "-user\"/>"
                + "<AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"LOGON_TIME\" PARAM_VALUE=\"1700000000000\"/></DATA>";
        assertEquals(200, post(server, "/ImagedComputerCheckServlet?computerName=" + name + "&domainName=agentq&customerId=1&isVMware=true&resourceId=" + resourceId,
                "application/xml", params, false));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM UserLogonInfo WHERE COMPUTER_RESOURCE_ID = ? AND LOGON_TIME = 1700000000000", resourceId));
    }

    @Test
    void dailyMdmTaskBacksUpTheCustomersOldLocations() throws Exception {
        // RETURNING hands back the generated RESOURCE_ID, which id returns as the device's id.
        long device = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, 1) RETURNING RESOURCE_ID", "aqdev-" + System.nanoTime());
        // ADDED_TIME 1000 puts the row far in the past; LATITUDE holds a text unique to this
        // device, which is what the backup files are searched for.
        long old = id("INSERT INTO MdDeviceLocationDetails (RESOURCE_ID, LATITUDE, ADDED_TIME) VALUES (?, ?, 1000) RETURNING LOCATION_DETAIL_ID", device, "lat-" + device);
        // Backups are looked for under server.home; whether the parent folder already existed
        // decides the cleanup below.
        File backups = new File(System.getProperty("server.home"), "mdm/history-backup/1");
        boolean existed = backups.getParentFile().exists();
        try {
            ScheduledJobsTest.runOnce(com.adventnet.sym.server.mdm.task.MDMGlobalTask.class);
            assertEquals(0, awaited(0, "SELECT COUNT(*) FROM MdDeviceLocationDetails WHERE LOCATION_DETAIL_ID = ?", old));
            boolean backedUp = false;
            // Every file is read and the results OR-ed together, so the row may land in any backup
            // file of the folder.
            for (File file : backups.listFiles()) {
                backedUp |= Files.readString(file.toPath()).contains("lat-" + device);
            }
            assertTrue(backedUp);
        } finally {
            // Location rows are deleted before their resource, whether or not the asserts passed.
            sql("DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = ?", device);
            sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", device);
            // Only a folder that did not exist before the test is removed, so backups from other
            // runs stay.
            if (!existed) {
                FileUtils.deleteDirectory(backups.getParentFile());
            }
        }
    }

    @Test
    void sharedDeviceAgentIsDescribedByTheDescriptorThisServerServes() throws Exception {
        // Called directly on a new handler with the argument 1L, without going through HTTP.
        org.json.JSONObject app = new com.me.mdm.agent.handlers.android.SharedDeviceAppHandler().getAgentAppDetails(1L);
        assertEquals("1.0", app.get("APP_VERSION"));
        assertEquals("1", app.get("APP_NAME_SHORT_VERSION"));
    }

    @Test
    void expiredAppIconFoldersAreDeletedOnceAsked() throws Exception {
        File folder = new File(System.getProperty("server.home"), "webapps/DesktopCentral/mdm");
        boolean existed = folder.exists();
        File upload = new File(folder, "apprepository/1/appupload");
        // nanoTime suffixes keep both folder names unique; only the one starting with AppIcon is
        // expected to be deleted.
        File icons = new File(upload, "AppIcon" + System.nanoTime());
        File app = new File(upload, "app" + System.nanoTime());
        assertTrue(icons.mkdirs() && app.mkdirs());
        try {
            // Setting the parameter to true asks the task to delete; the last assert checks that
            // the task sets it back to false.
            SyMUtil.updateSyMParameter("deleteUnwantedAppIconsFolder", "true");
            new ExpiredAppIconsDeletionAsyncTask().initExpiredAppIconsDeletionAsyncTask();
            // Waits at most 200 × 100 ms, 20 seconds, and stops as soon as the icon folder is
            // gone, since the task runs asynchronously.
            for (int i = 0; i < 200 && icons.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(icons.exists());
            assertTrue(app.exists());
            assertEquals("false", SyMUtil.getSyMParameter("deleteUnwantedAppIconsFolder"));
        } finally {
            // If the mdm folder existed before, only the app folder this test made is removed;
            // otherwise the whole folder goes.
            FileUtils.deleteDirectory(existed ? app : folder);
        }
    }
}
