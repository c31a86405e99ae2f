/*
 * Starts one embedded server for the whole class, seeds a domain and two Windows computers
 * straight into the database, and drives the tools endpoints over HTTP as a newly created
 * administrator. Each test checks both the HTTP reply and the rows or files the server left
 * behind. start() must run first, because every test reuses the shared target JSON, domain,
 * computer names and admin user it fills in. send is the single path for authenticated requests,
 * and taskId reads one long from a query on a fresh connection. One test stops and restarts the
 * server, replacing the static server field that the tests after it use.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

/**
 * The remote tools (/dcapi/tools): a remote shutdown, a wake-on-LAN and a system tools task for two computers, saved, read
 * back and deleted; announcements, remote control settings and refusals, home page counters, and the maintenance window's conflicts.
 */
class ToolsJobsTest {

    /**
     * Shared by every test; the gateway test replaces it with a restarted instance, and stop()
     * shuts down whichever instance is current.
     */
    private static ServerStart server;
    /**
     * Created once in start(); send authenticates every request with this user's Basic credentials
     * and the fixed password "s3cret".
     */
    private static TestUsers.User admin;
    /**
     * The serialized target selection (the domain plus both computers), spliced unescaped into the
     * shutdown, wake-on-LAN and system tools bodies.
     */
    private static String target;
    private static String domain;
    /**
     * Names in insertion order: index 0 is searched in the system tools status view, and index 1
     * owns the seeded process in the user filter test.
     */
    private static final List<String> computers = new ArrayList<>();

    /** A domain and two of its Windows computers, which the target of the tasks names. */
    @BeforeAll
    static void start() throws Exception {
        // The server is started with this property at "0", and requests read the actual port from
        // server.getPort() rather than a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Every seeded Resource row belongs to this customer, so the server treats the domain and
        // computers as one customer's.
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The nanoTime suffix keeps the domain name distinct from any left in the database by
        // earlier runs; the computer and task names follow the same pattern.
        domain = "TJDOM" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "tools-" + System.nanoTime(), "s3cret", "Administrator", new String[]{"Common_Write", "All_Managed_Computer", "Tools_Read", "Tool_RDS_Write"});
            // TestUsers.id runs the insert and yields the RETURNING column, here the domain's new
            // RESOURCE_ID, which the ManagedDomain row and the target JSON reuse.
            long domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            JSONArray values = new JSONArray();
            // Each computer gets a Resource, a ManagedComputer and a Computer row sharing one
            // RESOURCE_ID, all in the seeded domain.
            for (String pc : new String[]{"tjpc-a", "tjpc-b"}) {
                String name = pc + System.nanoTime();
                long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
                TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
                TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
                computers.add(name);
                // "order" is computed before this put adds the entry, so the first computer gets 1
                // and the second 2; enteredValue takes the form domain/name.
                values.put(new JSONObject().put("targetDisplayText", name).put("enteredValue", domain + "/" + name).put("idValue", computer).put("domain", domain)
                        .put("order", values.length() + 1).put("isTargetValid", true));
            }
            // Two rows: a main row whose single value is the domain, and a non-main row listing
            // both computers with the ids just generated.
            JSONArray rows = new JSONArray()
                    .put(row(true, 4, new JSONArray().put(new JSONObject().put("targetDisplayText", domain).put("enteredValue", domain).put("idValue", domainId)
                            .put("order", 1).put("isTargetValid", true))))
                    .put(row(false, 8, values));
            // Wraps the rows as allTargets[0].singleTargetComponent and serializes once, so every
            // request sends identical target text.
            target = new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", rows))).toString();
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds one target row; isExclude is always false, so every listed value is included.
     */
    private static JSONObject row(boolean main, int type, JSONArray values) {
        return new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", main).put("targetType", type).put("isExclude", false))
                .put("rowValues", values));
    }

    /**
     * Every request carries the admin's Basic credentials, the given Content-Type and a body,
     * which is empty for GET and DELETE. A new HttpClient is built per call. Any status code is
     * returned as-is, and callers assert on it themselves.
     */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the single long the query yields, whether an id, a count or a stored setting,
     * through its own connection that closes after the read.
     */
    private static long taskId(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /**
     * Saves a shutdown task, finds it by name and owner, then checks that the name counts as taken
     * and that posting the same body again gets 400.
     */
    @Test
    void shutdownTaskIsSavedOnceUnderItsNameForItsOwner() throws Exception {
        String name = "tjshut-" + System.nanoTime();
        // The same body string is posted twice below, so both posts carry the same name and the
        // same taskID.
        String body = "{\"taskDetails\":{\"taskName\":\"" + name + "\",\"taskID\":\"-1\",\"operation\":\"2\",\"shutdownMode\":\"1\",\"shutdownTimeout\":\"30\","
                + "\"shutdownMessage\":\"Closing\",\"shutdownMessageTitle\":\"IT\",\"postPoneEnabled\":false,\"skipEnabled\":false,\"taskPlatformID\":\"1\","
                + "\"skipOrPostPone\":\"0\",\"postPoneCount\":\"1\"},\"targetData\":" + target + ",\"scheduleJsonObj\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}";
        HttpResponse<String> saved = send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", body);
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(new JSONObject(saved.body()).getBoolean("taskSaved"), saved.body());
        // The join requires a RemoteShutdownTaskDetails row whose OPERATION matches the "2" sent,
        // on a task owned by the admin's user name.
        long id = taskId("SELECT t.TASK_ID FROM TaskDetails t JOIN RemoteShutdownTaskDetails r ON r.TASK_ID = t.TASK_ID WHERE t.TASKNAME = ? AND t.OWNER = ? AND r.OPERATION = 2",
                name, admin.name());
        assertTrue(id > 0);

        // With taskID -1 and the saved name, the server reports the name as not valid, which is
        // what makes the second save below fail.
        JSONObject exists = new JSONObject(send("GET", "/dcapi/tools/shutdown/tasks/taskExists?taskID=-1&taskName=" + name, "application/json", "").body());
        assertEquals(false, exists.getBoolean("isValidTaskName"), exists.toString());
        HttpResponse<String> again = send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", body);
        assertEquals(400, again.statusCode(), again.body());
    }

    /**
     * Saves a wake-on-LAN schedule for the shared target and looks for the scheduled task it
     * creates.
     */
    @Test
    void wakeOnLanScheduleIsKeptAsTheOwnersWakeOnLanTask() throws Exception {
        String name = "tjwol-" + System.nanoTime();
        HttpResponse<String> saved = send("POST", "/dcapi/tools/wol/saveSchedule", "application/saveScheduleTaskInfo.v1+json",
                "{\"taskDetails\":{\"taskName\":\"" + name + "\",\"platform\":\"1\",\"timeInterval\":\"5\",\"port\":\"9\",\"resolveIP\":false,\"hiddenID\":\"\"},"
                        + "\"targetData\":" + target + ",\"scheduleDetails\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("Wake On Lan scheduled successfully", new JSONObject(saved.body()).getString("infoMessage"));
        // The pattern name + "\\_%" reaches SQL as name\_%, which matches the name, a literal
        // underscore, then anything, such as tjwol-123_abc; the query expects the stored name to
        // carry such a suffix. PORT 9 matches the port sent.
        long id = taskId("SELECT t.TASK_ID FROM TaskDetails t JOIN WakeOnConfiguration w ON w.TASK_ID = t.TASK_ID "
                + "WHERE t.TASKNAME LIKE ? AND t.OWNER = ? AND t.TYPE = 101 AND t.STATUS = 'SCHEDULED' AND w.PORT = 9", name + "\\_%", admin.name());
        assertTrue(id > 0);
    }
    /** A system tools task as the console sends it: check disk and defragmenter of the volume, run weekly on Mondays. */
    private static String systemToolsTask(String label, String volume) {
        // The three configs are always in the order CHECK_DISK, DISK_DEFRAGMENTER, ST_SCHEDULER.
        // The test reads them back by index 0, 1 and 2, and removes index 1 to drop the
        // defragmenter. label and volume are spliced unescaped, so they must not contain quotes.
        return "{\"label\":\"" + label + "\",\"description\":\"disk care\",\"deployAction\":\"deploy\",\"rebootClientComputers\":0,\"configDetails\":["
                + "{\"configName\":\"CHECK_DISK\",\"toolDetails\":{\"volume\":\"" + volume + "\",\"isVerboseMode\":true,\"isFixErrorOnDisk\":false,\"isQuickCheck\":true}},"
                + "{\"configName\":\"DISK_DEFRAGMENTER\",\"toolDetails\":{\"volume\":\"" + volume + "\",\"verboseMode\":false,\"checkDefragmentLevel\":true,"
                + "\"forceDefragmentation\":false,\"defragAllVolumes\":false,\"normalPriority\":false,\"runParallel\":false,\"spaceConsolidation\":false}},"
                + "{\"configName\":\"ST_SCHEDULER\",\"toolDetails\":{\"action\":\"create\",\"timePeriod\":\"weekly\",\"daysOfTheWeek\":[\"MON\"],"
                + "\"weekStartTime\":\"2030-01-07, 10:30:00\"}}],\"targetDetails\":" + target + "}";
    }

    /** The view's rows for the first computer's name searched. */
    private static JSONArray statusRows(String view, long collectionId, String search) throws Exception {
        // Filters the view on the res.name column and asserts 200 before parsing, so a failed
        // request stops the test here rather than as a JSON error.
        HttpResponse<String> rows = send("GET", "/view/" + view + "?collectionID=" + collectionId + "&SEARCH_COLUMN=res.name&SEARCH_VALUE=" + search, "text/plain", "");
        assertEquals(200, rows.statusCode(), rows.body());
        return new JSONObject(rows.body()).getJSONArray("rows");
    }

    /**
     * A check disk and defragmenter task is deployed to the two computers, read back with its options and schedule (the
     * agents' file runs both tools), modified, shows an agent's reported run in its status view (searched by name) and its
     * tools in the tasks' summary, loses the defragmenter's file once modified without it, and leaves no rows once deleted.
     */
    @Test
    void systemToolsTaskIsDeployedReadModifiedShowsItsRunAndIsDeleted() throws Exception {
        String label = "tjst-" + System.nanoTime();
        // The deploy reply carries the new collectionId, and every later read, modify, file path
        // and delete is keyed by it.
        HttpResponse<String> deployed = send("POST", "/dcapi/tools/systemTools/tasks/deploy", "application/collectionDetails.v1+json", systemToolsTask(label, "C:"));
        assertEquals(200, deployed.statusCode(), deployed.body());
        long collectionId = new JSONObject(deployed.body()).getLong("collectionId");
        JSONObject task = new JSONObject(send("GET", "/dcapi/tools/systemTools/" + collectionId, "application/json", "").body());
        JSONArray configs = task.getJSONArray("configDetails");
        // Index 0 is CHECK_DISK and index 1 is DISK_DEFRAGMENTER, following the order
        // systemToolsTask sends them in.
        assertEquals("C:", configs.getJSONObject(0).getJSONObject("toolDetails").getString("volume"), task.toString());
        assertTrue(configs.getJSONObject(0).getJSONObject("toolDetails").getBoolean("isQuickCheck"), task.toString());
        assertTrue(configs.getJSONObject(1).getJSONObject("toolDetails").getBoolean("checkDefragmentLevel"), task.toString());
        // The single "MON" sent comes back as a seven-slot array with MON in the second slot and
        // null everywhere else.
        assertEquals("[null,\"MON\",null,null,null,null,null]", configs.getJSONObject(2).getJSONObject("toolDetails").getJSONArray("daysOfTheWeek").toString());

        // Resubmits the task under a new label with volume D:, so the read below must reflect D:
        // rather than C:.
        HttpResponse<String> modified = send("PUT", "/dcapi/tools/systemTools/" + collectionId, "application/collectionDetails.v1+json", systemToolsTask(label + "-mod", "D:"));
        assertEquals(200, modified.statusCode(), modified.body());
        task = new JSONObject(send("GET", "/dcapi/tools/systemTools/" + collectionId, "application/json", "").body());
        // The scheduler config's applicationArgs holds the command lines for both tools; each must
        // name the D: volume given in the modification.
        String args = task.getJSONArray("configDetails").getJSONObject(2).getJSONObject("toolDetails").getString("applicationArgs");
        assertTrue(args.contains("-t \"chkdsk.exe\" \"D: /V /I/C \"") && args.contains("-t \"defrag.exe\" \"D: /A \""), args);
        // Scans every regular file in the collection folder for the chkdsk argument with its
        // quotes written as &quot;. The |= makes the flag true if any one file matches.
        boolean filed = false;
        // try-with-resources closes the directory stream that Files.list opens.
        try (java.util.stream.Stream<Path> files = Files.list(Path.of("home/webapps/DesktopCentral/client-data/1/collections/" + collectionId))) {
            // The cast turns the stream's iterator method into an Iterable, so the stream can be
            // walked with a for-each loop.
            for (Path file : (Iterable<Path>) files::iterator) {
                filed |= Files.isRegularFile(file) && Files.readString(file, StandardCharsets.UTF_8).contains("-t &quot;chkdsk.exe&quot; &quot;D: /V /I/C");
            }
        }
        assertTrue(filed);

        // The ConfigData row with CONFIG_ID 201 in this collection; its id is passed as
        // configDataID in the queued report and checked again after the delete.
        long checkDisk = taskId("SELECT cd.CONFIG_DATA_ID FROM ConfigData cd JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = cd.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ? AND cd.CONFIG_ID = 201", collectionId);
        // Simulates an agent's report: a semicolon-separated key=value string naming the first
        // computer, its domain, the config data row and a run sixty seconds long.
        DCQueueData run = new DCQueueData();
        run.queueDataType = 5;
        run.queueData = "machineName=" + computers.get(0) + ";domainName=" + domain + ";configDataID=" + checkDisk + ";status=6;schedulerStartTime=1700000000;"
                + "toolStartTime=1700000000;toolEndTime=1700000060;logFilePath=logs/chkdsk.log;OS_PLATFORM=1";
        // The queue is handled asynchronously, so the status view is polled below rather than read
        // once.
        DCQueueHandler.getQueue("config-status-data").addToQueue(run);
        String view = task.getString("viewName");
        JSONArray rows = statusRows(view, collectionId, computers.get(0));
        // Polls up to 300 times at 100 ms, about 30 seconds, until check_disk shows Success. The
        // first search must already return a row, because getJSONObject(0) throws on an empty
        // array.
        for (int i = 0; i < 300 && !rows.getJSONObject(0).getString("check_disk").contains("Success"); i++) {
            Thread.sleep(100);
            rows = statusRows(view, collectionId, computers.get(0));
        }
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(computers.get(0) + "@" + domain, rows.getJSONObject(0).get("res.name") + "@" + rows.getJSONObject(0).get("domain"));
        assertTrue(rows.getJSONObject(0).getString("check_disk").contains("Success"), rows.toString());
        // Only the check disk run was reported, so the defragmenter column shows "-".
        assertEquals("-", rows.getJSONObject(0).get("defragmenter"));
        // A name matching no seeded computer must yield an empty result, showing that the search
        // filters rows.
        assertEquals(0, statusRows(view, collectionId, "tjpc-none").length());
        // Any row whose collection_name equals the modified label overwrites tools; if none
        // matches, tools stays null and the assertion fails.
        JSONArray tasks = new JSONObject(send("GET", "/view/PMToolsSummaryView?_PL=1000", "text/plain", "").body()).getJSONArray("rows");
        String tools = null;
        for (int i = 0; i < tasks.length(); i++) {
            tools = (label + "-mod").equals(tasks.getJSONObject(i).get("collection_name")) ? tasks.getJSONObject(i).getString("tools") : tools;
        }
        assertEquals("Disk Defragmenter, Check Disk", tools);

        // Before the modification, the defragmenter's config file must exist, so its absence
        // afterwards comes from the modification itself.
        Path folder = Path.of("home/webapps/DesktopCentral/client-data/1/collections/" + collectionId);
        assertTrue(Files.exists(folder.resolve("disk-defragmenter-config.xml")));
        JSONObject checkDiskOnly = new JSONObject(systemToolsTask(label + "-mod", "D:"));
        // Removing index 1 drops DISK_DEFRAGMENTER; the scheduler shifts down to index 1 and check
        // disk stays first.
        checkDiskOnly.getJSONArray("configDetails").remove(1);
        modified = send("PUT", "/dcapi/tools/systemTools/" + collectionId, "application/collectionDetails.v1+json", checkDiskOnly.toString());
        assertEquals(200, modified.statusCode(), modified.body());
        // The dropped tool's file must be gone from both the folder and its applynow subfolder,
        // while check disk's file stays.
        assertTrue(!Files.exists(folder.resolve("disk-defragmenter-config.xml")) && !Files.exists(folder.resolve("applynow/disk-defragmenter-config.xml"))
                && Files.exists(folder.resolve("check-disk-config.xml")), "the dropped tool's files go");

        HttpResponse<String> deleted = send("DELETE", "/dcapi/tools/systemTools/" + collectionId, "application/json", "");
        assertEquals(200, deleted.statusCode(), deleted.body());
        // Sums five counts over the collection and the check disk config row, so any single
        // leftover row makes the total nonzero.
        assertEquals(0, taskId("SELECT (SELECT COUNT(*) FROM CollnToResources WHERE COLLECTION_ID = ?) + (SELECT COUNT(*) FROM ToolsCollection WHERE COLLECTION_ID = ?)"
                + " + (SELECT COUNT(*) FROM CollectionStatus WHERE COLLECTION_ID = ?) + (SELECT COUNT(*) FROM DCUsersCollectionMapping WHERE COLLECTION_ID = ?)"
                + " + (SELECT COUNT(*) FROM ConfigData WHERE CONFIG_DATA_ID = ?)", collectionId, collectionId, collectionId, collectionId, checkDisk));
    }

    /**
     * The remote control gateway's plain port (ws.port of websettings.conf) is a port of the server's web server, open when
     * the remote control service starts, which then marks the gateway started; a server that finds the port held by
     * another process marks it not started.
     */
    @Test
    void remoteControlGatewayPortAnswersAndTheGatewayIsMarkedStarted() throws Exception {
        // Reads ws.port from the server's websettings.conf, so the test follows whatever port is
        // configured.
        java.util.Properties web = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream("home/conf/websettings.conf")) {
            web.load(in);
        }
        // A plain unauthenticated GET straight to ws.port, bypassing send.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + web.getProperty("ws.port") + "/RDSActionServlet?osName=Windows")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        String started = null;
        // Polls up to 300 times at 100 ms for the parameter to become "true".
        for (int i = 0; i < 300 && !"true".equals(started); i++) {
            Thread.sleep(100);
            started = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("IS_GATEWAY_STARTED");
        }
        assertEquals("true", started);

        // The server is stopped before the port is taken, and the parameter is set to the marker
        // "--" so a later value written by the restarted server can be told apart.
        server.stop();
        started = "--";
        com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("IS_GATEWAY_STARTED", started);
        try (java.net.ServerSocket other = new java.net.ServerSocket(Integer.parseInt(web.getProperty("ws.port")), 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.port", "0");
            // Replaces the static server, so stop() and every later test use this instance.
            server = new ServerStart(new File("home"));
            server.start();
            // Waits while the marker is unchanged, that is, until the restarted server has written
            // a value.
            for (int i = 0; i < 300 && "--".equals(started); i++) {
                Thread.sleep(100);
                started = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("IS_GATEWAY_STARTED");
            }
        }
        assertEquals("false", started);
    }

    /**
     * The same shutdown body as the first test, plus dailyIntervalType everyDay in the schedule.
     */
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
        // The nanoTime name keeps this lookup to the one task just saved.
        long id = taskId("SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", name);
        // One relation row for each of the two seeded computers in the target.
        assertEquals(2, taskId("SELECT COUNT(*) FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = ?", id));

        // The ids to delete go in the body as an array of strings, and success answers 204 with no
        // content.
        HttpResponse<String> deleted = send("DELETE", "/dcapi/tools/shutdown/tasks", "application/json", "{\"taskIDs\":[\"" + id + "\"]}");
        assertEquals(204, deleted.statusCode(), deleted.body());
        assertEquals(0, taskId("SELECT COUNT(*) FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = ?", id), "nor its computers");
        assertEquals(0, taskId("SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ?", id));
        assertEquals(0, taskId("SELECT COUNT(*) FROM RemoteShutdownTaskDetails WHERE TASK_ID = ?", id));
        assertEquals(0, taskId("SELECT COUNT(*) FROM ScheduledTaskDetails WHERE TASK_ID = ?", id));
    }

    /** A maintenance window starting an hour before a daily shutdown task names the task among its conflicts. */
    @Test
    void maintenanceWindowNamesTheShutdownTaskItOverlaps() throws Exception {
        // The task runs daily at 10:00, as shutdownTask sets it.
        String name = "tjmw" + System.nanoTime();
        assertEquals(200, send("POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", shutdownTask(name)).statusCode());
        long id = taskId("SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", name);

        HttpResponse<String> conflicts = send("POST", "/dcapi/maintenance/conflicts", "application/conflictedMaintenanceTask.v1+json",
                "{\"time\":\"09:00:00\",\"day\":\"1\",\"weeksOfMaintenance\":[\"1\"]}");
        assertEquals(200, conflicts.statusCode(), conflicts.body());
        // Conflicts come back under remoteShutdown, keyed "taskName,HH:mm:ss" and mapped to the
        // task id, for example tjmw123,10:00:00 mapped to the id.
        assertEquals(id, new JSONObject(conflicts.body()).getJSONObject("remoteShutdown").getLong(name + ",10:00:00"), conflicts.body());
    }

    /**
     * An announcement saved without an end time or a repeat duration reads back (it runs until stopped, once); one that
     * repeats more often than every 10 minutes is refused.
     */
    @Test
    void announcementWithoutEndTimeReadsBackAndATooFrequentOneIsRefused() throws Exception {
        // A format template: %1$s fills both label and title, %2$s the repeat frequency and %3$s
        // the repeat duration; the end time is always empty.
        String body = "{\"isModify\":false,\"collectionID\":\"\",\"label\":\"%1$s\",\"configType\":\"Computer\",\"targetDetails\":{\"targetType\":\"Domain\","
                + "\"targetValue\":\"" + domain + "\",\"envType\":\"2\"},\"configDetails\":[{\"configName\":\"ANNOUNCEMENT\",\"toolDetails\":{\"title\":\"%1$s\","
                + "\"message\":\"restart tonight\",\"startTime\":\"01-01-2030, 10:00\",\"endTime\":\"\",\"repeatFrequency\":\"%2$s\",\"repeatDuration\":\"%3$s\"}}]}";
        String title = "tjann-" + System.nanoTime();
        // Frequency "1" with an empty duration must be accepted, and is read back below as
        // frequency 1 with a null expiryTime.
        HttpResponse<String> saved = send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json", String.format(body, title, "1", ""));
        assertEquals(200, saved.statusCode(), saved.body());
        HttpResponse<String> read = send("GET", "/dcapi/tools/announcement/" + new JSONObject(saved.body()).getLong("collectionID"), "application/json", "");
        assertEquals(200, read.statusCode(), read.body());
        JSONObject details = new JSONObject(read.body());
        assertEquals(title, details.getString("title"));
        assertEquals(1, details.getInt("frequency"));
        assertTrue(details.isNull("expiryTime"), read.body());

        // Frequency "2" with duration "5" must be refused with 412, before any further assertion
        // on the saved task.
        HttpResponse<String> tooOften = send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json", String.format(body, title + "-b", "2", "5"));
        assertEquals(412, tooOften.statusCode(), tooOften.body());
    }

    /** Another user's announcement is refused to a technician as unauthorized (401), not as an internal error. */
    @Test
    void announcementOfAnotherUserIsRefusedAsUnauthorized() throws Exception {
        // Only %1$s appears in this template, so a single format argument fills both label and
        // title.
        String body = "{\"isModify\":false,\"collectionID\":\"\",\"label\":\"%1$s\",\"configType\":\"Computer\",\"targetDetails\":{\"targetType\":\"Domain\","
                + "\"targetValue\":\"" + domain + "\",\"envType\":\"2\"},\"configDetails\":[{\"configName\":\"ANNOUNCEMENT\",\"toolDetails\":{\"title\":\"%1$s\","
                + "\"message\":\"restart tonight\",\"startTime\":\"01-01-2030, 10:00\",\"endTime\":\"\",\"repeatFrequency\":\"1\",\"repeatDuration\":\"\"}}]}";
        HttpResponse<String> saved = send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json", String.format(body, "tjown-" + System.nanoTime()));
        assertEquals(200, saved.statusCode(), saved.body());
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A technician given read and write tools roles but not owning the announcement, so
            // any refusal comes from ownership rather than a missing role.
            technician = TestUsers.add(c, "tjtech-" + System.nanoTime(), "s3cret", "Technician", "Tools_Read", "Tools_Write");
        }
        // Built by hand instead of through send so that it carries the technician's credentials;
        // it is a GET with no Content-Type, on the /details path.
        HttpResponse<String> details = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/tools/announcement/" + new JSONObject(saved.body()).getLong("collectionID") + "/details")).header("Authorization", technician.basic("s3cret"))
                .header("Accept", "*/*").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, details.statusCode(), details.body());
    }

    /** The user filter of a computer's process list offers the users its processes run as. */
    @Test
    void userFilterOfAComputersProcessesOffersTheirUsers() throws Exception {
        // Picks a view id within 10,000 of 970,000: for example, a nanoTime whose remainder modulo
        // 10,000 is 6,789 gives 976,789.
        long viewId = 970_000 + System.nanoTime() % 10_000;
        long pc = taskId("SELECT RESOURCE_ID FROM ManagedComputer WHERE FULL_NAME = ?", computers.get(1));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Maps a filter named userListFilter on page 1 to a fetch class for a new view, and
            // gives the second computer one process run by alice.
            TestUsers.update(c, "INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (?, 'RDSConnectionsView')", viewId);
            TestUsers.update(c, "INSERT INTO DCLiteFilterToView (PAGE_ID, VIEW_ID, FILTER_NAME, FETCH_CLASS) VALUES (1, ?, 'userListFilter', ?)",
                    viewId, "com.me.dc.tools.common.api.v1.service.ToolsLiteFilterFetchValueImpl");
            TestUsers.update(c, "INSERT INTO CurrentProcessesList (RESOURCE_ID, PROCESS_ID, PROCESS_NAME, USER_NAME) VALUES (?, 1, 'explorer.exe', 'alice')", pc);
        }
        try {
            HttpResponse<String> filters = send("GET", "/dcapi/dcLiteFilters?pageID=1&viewID=" + viewId + "&resourceID=" + pc, "application/json", "");
            assertEquals(200, filters.statusCode(), filters.body());
            assertTrue(new JSONObject(filters.body()).getJSONObject("userListFilter").getJSONArray("values").toString().contains("alice"), filters.body());
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "DELETE FROM DCLiteFilterToView WHERE VIEW_ID = ?", viewId);
                TestUsers.update(c, "DELETE FROM ViewParams WHERE VIEW_ID = ?", viewId);
            }
        }
    }

    @Test
    void localOfficeRemoteControlPerformanceSettingsAreSaved() throws Exception {
        // Relies on a branch office named Local Office already existing in the database.
        long office = taskId("SELECT BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'Local Office'");
        // Gives a quality that varies between runs, for example 8 + 5 = 13, so a value left by an
        // earlier run is unlikely to match by chance.
        int quality = 8 + (int) (System.nanoTime() % 8);
        HttpResponse<String> saved = send("PUT", "/dcapi/tools/remoteControl/performanceSettings", "application/performanceSettingsInfo.v1+json",
                "{\"compressionType\":0,\"qualityType\":" + quality + ",\"remoteOffId\":" + office + ",\"remoteOffName\":\"Local Office\"}");
        assertEquals(204, saved.statusCode(), saved.body());
        // Reads the stored row back by office and compression type 0, matching the two values
        // sent.
        assertEquals(quality, taskId("SELECT COLORQUALITY_TYPE FROM RCPerformanceSettings WHERE BRANCH_OFFICE_ID = ? AND COMPRESSION_TYPE = 0", office));
    }

    /** A managed computer of the default customer in the Local Office, named with the prefix, of the OS platform; its resource id. */
    private static long localOfficeComputer(String prefix, int platform) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            String name = prefix + System.nanoTime();
            // UNIQUE_VALUE is derived from the unique name, so each call inserts a value no other
            // row holds.
            long resourceId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (?, 1, ?, ?, ?) RETURNING RESOURCE_ID",
                    name, CustomerInfoUtil.getInstance().getDefaultCustomer(), domain, "uv-" + name);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", resourceId, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?) RETURNING RESOURCE_ID", resourceId, platform);
            // INSERT ... SELECT takes the branch office id from its name, with no separate lookup.
            TestUsers.id(c, "INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) SELECT ?, BRANCH_OFFICE_ID FROM BranchOfficeDetails "
                    + "WHERE BRANCH_OFFICE_NAME = 'Local Office' RETURNING RESOURCE_ID", resourceId);
            return resourceId;
        }
    }

    /** Remote control of a Mac whose agent is older than the server's is refused (1122), and the computer keeps the error. */
    @Test
    void remoteControlOfAMacWithAnOldAgentIsRefusedAndTheErrorKept() throws Exception {
        // Only errorCode in the body is asserted, not the HTTP status.
        long mac = localOfficeComputer("tjmac-", 2);
        HttpResponse<String> refused = send("POST", "/dcapi/tools/remoteControl/" + mac + "/initiate", "application/rdsConnectComputer.v1+json", "{}");
        assertEquals(1122, new JSONObject(refused.body()).getInt("errorCode"), refused.body());
        // The computer keeps an RCConnectionError row whose code differs from the errorCode in the
        // reply.
        assertEquals(3003, taskId("SELECT ERROR_CODE FROM RCConnectionError WHERE RESOURCE_ID = ?", mac));
    }

    /** Ending a remote control session that never connected still logs the disconnection, as of now. */
    @Test
    void disconnectingASessionThatNeverConnectedIsLogged() throws Exception {
        long pc = localOfficeComputer("tjrc-", 1);
        assertEquals(200, send("PUT", "/dcapi/tools/remoteControl/" + pc + "/disconnect", "application/json", "").statusCode());
        // Exactly one event with id 402 is linked to this computer, and its start and end times
        // are equal.
        assertEquals(1, taskId("SELECT COUNT(*) FROM EventLog e JOIN ResourceEventLogRel r ON r.EVENT_LOG_ID = e.EVENT_LOG_ID JOIN EventTimeDuration t"
                + " ON t.EVENT_LOG_ID = e.EVENT_LOG_ID WHERE r.RESOURCE_ID = ? AND e.EVENT_ID = 402 AND t.EVENT_START_TIME = t.EVENT_END_TIME", pc));
    }

    /** The home page's actions count for the remote access tracker; an action it does not know counts nothing. */
    @Test
    void homePageActionsAreCounted() throws Exception {
        // COALESCE yields 0 while no RDSHomeClickCount row exists, and the ::BIGINT cast turns the
        // stored text into a number.
        String count = "SELECT COALESCE((SELECT PARAM_VALUE::BIGINT FROM METrackParams WHERE PARAM_NAME = 'RDSHomeClickCount'), 0)";
        long before = taskId(count);
        assertEquals(204, send("POST", "/dcapi/tools/rap/trackHomePageActions", "application/json", "{\"actionToTrack\":\"ActionInvocation\",\"selectedAction\":\"RDS\"}").statusCode());
        // Exact counts assume nothing else raises the counter while this test runs.
        assertEquals(before + 1, taskId(count));
        assertEquals(204, send("POST", "/dcapi/tools/rap/trackHomePageActions", "application/json", "{\"actionToTrack\":\"ActionInvocation\",\"selectedAction\":\"Fax\"}").statusCode());
        // An unknown selectedAction still answers 204 but leaves the counter at before + 1.
        assertEquals(before + 1, taskId(count));
    }

    /** Reading event logs with a session the gateway does not know is refused as unauthorized. */
    @Test
    void eventLogsOfAnUnknownSessionAreRefusedAsUnauthorized() throws Exception {
        long pc = localOfficeComputer("tjev-", 1);
        // The session id is a fresh nanoTime value, so no earlier session can share it.
        HttpResponse<String> refused = send("PUT", "/dcapi/tools/systemManager/" + pc + "/eventViewer/eventLogs", "application/eventMessageInfo.v1+json",
                "{\"sessionID\":\"" + System.nanoTime() + "\",\"indexID\":\"1\",\"logsType\":\"System\"}");
        assertEquals(401, refused.statusCode(), refused.body());
    }
}
