package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * The remote tools (/dcapi/tools): a remote shutdown and a wake-on-LAN task for a computer, saved, read back and deleted;
 * announcements, remote control settings and refusals, home page counters, and the maintenance window's conflicts.
 */
class ToolsJobsTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    private static String target;
    private static String domain;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        domain = "TJDOM" + System.nanoTime();
        String name = "tjpc-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "tools-" + System.nanoTime(), "s3cret", "Administrator", new String[]{"Common_Write", "All_Managed_Computer", "Tool_RDS_Write"});
            long domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
            JSONArray rows = new JSONArray()
                    .put(row(true, 4, new JSONObject().put("targetDisplayText", domain).put("enteredValue", domain).put("idValue", domainId)))
                    .put(row(false, 8, new JSONObject().put("targetDisplayText", name).put("enteredValue", domain + "/" + name).put("idValue", computer).put("domain", domain)));
            target = new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", rows))).toString();
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static JSONObject row(boolean main, int type, JSONObject value) {
        return new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", main).put("targetType", type).put("isExclude", false))
                .put("rowValues", new JSONArray().put(value.put("order", 1).put("isTargetValid", true))));
    }

    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static long taskId(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    @Test
    void shutdownTaskIsSavedOnceUnderItsNameForItsOwner() throws Exception {
        String name = "tjshut-" + System.nanoTime();
        String body = "{\"taskDetails\":{\"taskName\":\"" + name + "\",\"taskID\":\"-1\",\"operation\":\"2\",\"shutdownMode\":\"1\",\"shutdownTimeout\":\"30\","
                + "\"shutdownMessage\":\"Closing\",\"shutdownMessageTitle\":\"IT\",\"postPoneEnabled\":false,\"skipEnabled\":false,\"taskPlatformID\":\"1\","
                + "\"skipOrPostPone\":\"0\",\"postPoneCount\":\"1\"},\"targetData\":" + target + ",\"scheduleJsonObj\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}";
        HttpResponse<String> saved = send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", body);
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(new JSONObject(saved.body()).getBoolean("taskSaved"), saved.body());
        long id = taskId("SELECT t.TASK_ID FROM TaskDetails t JOIN RemoteShutdownTaskDetails r ON r.TASK_ID = t.TASK_ID WHERE t.TASKNAME = ? AND t.OWNER = ? AND r.OPERATION = 2",
                name, admin.name());
        assertTrue(id > 0);

        JSONObject exists = new JSONObject(send("GET", "/dcapi/tools/shutdown/tasks/taskExists?taskID=-1&taskName=" + name, "application/json", "").body());
        assertEquals(false, exists.getBoolean("isValidTaskName"), exists.toString());
        HttpResponse<String> again = send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", body);
        assertEquals(400, again.statusCode(), again.body());
    }

    @Test
    void wakeOnLanScheduleIsKeptAsTheOwnersWakeOnLanTask() throws Exception {
        String name = "tjwol-" + System.nanoTime();
        HttpResponse<String> saved = send("POST", "/dcapi/tools/wol/saveSchedule", "application/saveScheduleTaskInfo.v1+json",
                "{\"taskDetails\":{\"taskName\":\"" + name + "\",\"platform\":\"1\",\"timeInterval\":\"5\",\"port\":\"9\",\"resolveIP\":false,\"hiddenID\":\"\"},"
                        + "\"targetData\":" + target + ",\"scheduleDetails\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("Wake On Lan scheduled successfully", new JSONObject(saved.body()).getString("infoMessage"));
        long id = taskId("SELECT t.TASK_ID FROM TaskDetails t JOIN WakeOnConfiguration w ON w.TASK_ID = t.TASK_ID "
                + "WHERE t.TASKNAME LIKE ? AND t.OWNER = ? AND t.TYPE = 101 AND t.STATUS = 'SCHEDULED' AND w.PORT = 9", name + "\\_%", admin.name());
        assertTrue(id > 0);
    }
    /**
     * The remote control gateway's plain port (ws.port of websettings.conf) is a port of the server's web server, open when
     * the remote control service starts, which then marks the gateway started; a server that finds the port held by
     * another process marks it not started.
     */
    @Test
    void remoteControlGatewayPortAnswersAndTheGatewayIsMarkedStarted() throws Exception {
        java.util.Properties web = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream("home/conf/websettings.conf")) {
            web.load(in);
        }
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + web.getProperty("ws.port") + "/RDSActionServlet?osName=Windows")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        String started = null;
        for (int i = 0; i < 300 && !"true".equals(started); i++) {
            Thread.sleep(100);
            started = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("IS_GATEWAY_STARTED");
        }
        assertEquals("true", started);

        server.stop();
        started = "--";
        com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("IS_GATEWAY_STARTED", started);
        try (java.net.ServerSocket other = new java.net.ServerSocket(Integer.parseInt(web.getProperty("ws.port")), 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.port", "0");
            server = new ServerStart(new File("home"));
            server.start();
            for (int i = 0; i < 300 && "--".equals(started); i++) {
                Thread.sleep(100);
                started = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("IS_GATEWAY_STARTED");
            }
        }
        assertEquals("false", started);
    }

    private static String shutdownTask(String name) {
        return "{\"taskDetails\":{\"taskName\":\"" + name + "\",\"taskID\":\"-1\",\"operation\":\"2\",\"shutdownMode\":\"1\",\"shutdownTimeout\":\"30\","
                + "\"shutdownMessage\":\"Closing\",\"shutdownMessageTitle\":\"IT\",\"postPoneEnabled\":false,\"skipEnabled\":false,\"taskPlatformID\":\"1\","
                + "\"skipOrPostPone\":\"0\",\"postPoneCount\":\"1\"},\"targetData\":" + target
                + ",\"scheduleJsonObj\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\",\"dailyIntervalType\":\"everyDay\"}}";
    }

    @Test
    void deletedShutdownTaskLeavesNeitherItsTaskNorItsSettings() throws Exception {
        String name = "tjdel-" + System.nanoTime();
        assertEquals(200, send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", shutdownTask(name)).statusCode());
        long id = taskId("SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", name);

        HttpResponse<String> deleted = send("DELETE", "/dcapi/tools/shutdown/tasks", "application/json", "{\"taskIDs\":[\"" + id + "\"]}");
        assertEquals(204, deleted.statusCode(), deleted.body());
        assertEquals(0, taskId("SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ?", id));
        assertEquals(0, taskId("SELECT COUNT(*) FROM RemoteShutdownTaskDetails WHERE TASK_ID = ?", id));
        assertEquals(0, taskId("SELECT COUNT(*) FROM ScheduledTaskDetails WHERE TASK_ID = ?", id));
    }

    /** A maintenance window starting an hour before a daily shutdown task names the task among its conflicts. */
    @Test
    void maintenanceWindowNamesTheShutdownTaskItOverlaps() throws Exception {
        String name = "tjmw" + System.nanoTime();
        assertEquals(200, send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", shutdownTask(name)).statusCode());
        long id = taskId("SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", name);

        HttpResponse<String> conflicts = send("POST", "/dcapi/maintenance/conflicts", "application/conflictedMaintenanceTask.v1+json",
                "{\"time\":\"09:00:00\",\"day\":\"1\",\"weeksOfMaintenance\":[\"1\"]}");
        assertEquals(200, conflicts.statusCode(), conflicts.body());
        assertEquals(id, new JSONObject(conflicts.body()).getJSONObject("remoteShutdown").getLong(name + ",10:00:00"), conflicts.body());
    }

    /**
     * An announcement saved without an end time or a repeat duration reads back (it runs until stopped, once); one that
     * repeats more often than every 10 minutes is refused.
     */
    @Test
    void announcementWithoutEndTimeReadsBackAndATooFrequentOneIsRefused() throws Exception {
        String body = "{\"isModify\":false,\"collectionID\":\"\",\"label\":\"%1$s\",\"configType\":\"Computer\",\"targetDetails\":{\"targetType\":\"Domain\","
                + "\"targetValue\":\"" + domain + "\",\"envType\":\"2\"},\"configDetails\":[{\"configName\":\"ANNOUNCEMENT\",\"toolDetails\":{\"title\":\"%1$s\","
                + "\"message\":\"restart tonight\",\"startTime\":\"01-01-2030, 10:00\",\"endTime\":\"\",\"repeatFrequency\":\"%2$s\",\"repeatDuration\":\"%3$s\"}}]}";
        String title = "tjann-" + System.nanoTime();
        HttpResponse<String> saved = send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json", String.format(body, title, "1", ""));
        assertEquals(200, saved.statusCode(), saved.body());
        HttpResponse<String> read = send("GET", "/dcapi/tools/announcement/" + new JSONObject(saved.body()).getLong("collectionID"), "application/json", "");
        assertEquals(200, read.statusCode(), read.body());
        JSONObject details = new JSONObject(read.body());
        assertEquals(title, details.getString("title"));
        assertEquals(1, details.getInt("frequency"));
        assertTrue(details.isNull("expiryTime"), read.body());

        HttpResponse<String> tooOften = send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json", String.format(body, title + "-b", "2", "5"));
        assertEquals(412, tooOften.statusCode(), tooOften.body());
    }

    @Test
    void localOfficeRemoteControlPerformanceSettingsAreSaved() throws Exception {
        long office = taskId("SELECT BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'Local Office'");
        int quality = 8 + (int) (System.nanoTime() % 8);
        HttpResponse<String> saved = send("PUT", "/dcapi/tools/remoteControl/performanceSettings", "application/performanceSettingsInfo.v1+json",
                "{\"compressionType\":0,\"qualityType\":" + quality + ",\"remoteOffId\":" + office + ",\"remoteOffName\":\"Local Office\"}");
        assertEquals(204, saved.statusCode(), saved.body());
        assertEquals(quality, taskId("SELECT COLORQUALITY_TYPE FROM RCPerformanceSettings WHERE BRANCH_OFFICE_ID = ? AND COMPRESSION_TYPE = 0", office));
    }

    /** Remote control of a Mac whose agent is older than the server's is refused (1122), and the computer keeps the error. */
    @Test
    void remoteControlOfAMacWithAnOldAgentIsRefusedAndTheErrorKept() throws Exception {
        long mac;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            String name = "tjmac-" + System.nanoTime();
            mac = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (?, 1, ?, ?, ?) RETURNING RESOURCE_ID",
                    name, customerId, domain, "uv-" + name);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", mac, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 2) RETURNING RESOURCE_ID", mac);
            TestUsers.id(c, "INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) SELECT ?, BRANCH_OFFICE_ID FROM BranchOfficeDetails "
                    + "WHERE BRANCH_OFFICE_NAME = 'Local Office' RETURNING RESOURCE_ID", mac);
        }
        HttpResponse<String> refused = send("POST", "/dcapi/tools/remoteControl/" + mac + "/initiate", "application/rdsConnectComputer.v1+json", "{}");
        assertEquals(1122, new JSONObject(refused.body()).getInt("errorCode"), refused.body());
        assertEquals(3003, taskId("SELECT ERROR_CODE FROM RCConnectionError WHERE RESOURCE_ID = ?", mac));
    }

    /** The home page's actions count for the remote access tracker; an action it does not know counts nothing. */
    @Test
    void homePageActionsAreCounted() throws Exception {
        String count = "SELECT COALESCE((SELECT PARAM_VALUE::BIGINT FROM METrackParams WHERE PARAM_NAME = 'RDSHomeClickCount'), 0)";
        long before = taskId(count);
        assertEquals(204, send("POST", "/dcapi/tools/rap/trackHomePageActions", "application/json", "{\"actionToTrack\":\"ActionInvocation\",\"selectedAction\":\"RDS\"}").statusCode());
        assertEquals(before + 1, taskId(count));
        assertEquals(204, send("POST", "/dcapi/tools/rap/trackHomePageActions", "application/json", "{\"actionToTrack\":\"ActionInvocation\",\"selectedAction\":\"Fax\"}").statusCode());
        assertEquals(before + 1, taskId(count));
    }
}
