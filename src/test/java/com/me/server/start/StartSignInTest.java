/*
 * Starts one server on a fresh database for the whole class and checks sign-in and session rules,
 * the edition's REST resources and what scheduled tasks read once they fire. The BeforeAll step
 * starts the server on a port the system picks and adds an administrator straight into the
 * database; every test then calls the server through send with that administrator's HTTP Basic
 * credentials, or through onSession when the result depends on a session cookie. Tests that change
 * shared state (the shipped administrator's password, the account policy, the maintenance schedule
 * and its file) put it back in finally blocks, because the server and database are shared by all
 * tests in the class.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/** The start on a fresh database: who signs in, the edition's parts that come up, and what the scheduler hands the tasks. */
class StartSignInTest {

    private static ServerStart server;
    /**
     * Holds the administrator roles that the policy, user, maintenance and shutdown calls below
     * need; it is added once and used by several tests.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 leaves the choice of port to the system, so send and onSession ask the server for
        // it on each request.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "startadm-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read", "All_Managed_Computer",
                    "Settings_Write", "Tools_Write", "Tools_Read", "PatchMgmt_Admin");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A null authorization sends the request with no Authorization header at all; every test here
     * passes one.
     */
    private static HttpResponse<String> send(String authorization, String method, String path, String mediaType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Content-Type", mediaType).header("Accept", "*/*").method(method, HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void shippedAdministratorSignsInWithItsFirstPasswordAndHoldsTheAdministratorsRoles() throws Exception {
        // The shipped administrator's first credentials, encoded as HTTP Basic requires: Base64 of
        // the UTF-8 bytes of name, colon and password.
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> meta = send(basic, "GET", "/emsapi/uac/userMeta", "application/json", "");
        assertEquals(200, meta.statusCode(), meta.body());
        JSONObject user = new JSONObject(meta.body());
        assertTrue(user.getBoolean("adminUser"), meta.body());
        List<Object> roles = user.getJSONArray("allRoles").toList();
        // The role list must hold roles of several modules, and must not hold RESTRICT_USER_TASKS.
        assertTrue(roles.contains("All_Managed_Computer") && roles.contains("All_Managed_Mobile_Devices") && roles.contains("MDM_Deprovision_Write")
                && roles.contains("SecUSB_Epr") && !roles.contains("RESTRICT_USER_TASKS"), meta.body());
        String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
        // The same user with a wrong password must get 401 on a plain resource.
        assertEquals(401, send(wrong, "GET", "/dcapi/i18N", "application/json", "").statusCode());
    }

    @Test
    void disabledUserIsRefusedUntilReactivated() throws Exception {
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The first 200 below shows this new user can sign in, so the later 401 can only come
            // from the disable call.
            technician = TestUsers.add(c, "starttech-" + System.nanoTime(), "pa55", "Administrator", "Common_Read");
        }
        assertEquals(200, send(technician.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode());

        HttpResponse<String> disabled = send(admin.basic("s3cret"), "POST", "/emsapi/users/" + technician.loginId() + "/disable",
                "application/disableuser.v1+json", "{}");
        // The disable call's JSON must report status 2.
        assertEquals(2, new JSONObject(disabled.body()).getInt("status"), disabled.body());
        assertEquals(401, send(technician.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode());

        // The reactivate call's reply is not checked; the 200 that follows shows whether it
        // worked.
        send(admin.basic("s3cret"), "POST", "/emsapi/users/" + technician.loginId() + "/reactivate", "application/reactivateuser.v1+json", "{}");
        assertEquals(200, send(technician.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode());
    }

    @Test
    void accountPolicySuspendsOnlyAccountsIdleSinceTheirCreationOrLastSignIn() throws Exception {
        TestUsers.User signedIn;
        TestUsers.User idle;
        long shippedAdmin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            signedIn = TestUsers.add(c, "startold-" + System.nanoTime(), "pa55", "Technician", "Common_Read");
            idle = TestUsers.add(c, "startidle-" + System.nanoTime(), "pa55", "Technician", "Common_Read");
            // Setting CREATEDTIME to 0 makes both accounts look created long ago, so only a
            // sign-in can tell them apart under the idle rule.
            TestUsers.update(c, "UPDATE AaaUser SET CREATEDTIME = 0 WHERE USER_ID IN (?, ?)", signedIn.userId(), idle.userId());
            shippedAdmin = TestUsers.id(c, "SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'");
        }
        // signedIn signs in before the policy is saved, so it has a recent sign-in and idle has
        // none.
        assertEquals(200, send(signedIn.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode());
        String path = "/emsapi/userAccountPolicy";
        // The current policy is read first so the finally block can post it back unchanged.
        JSONObject restore = new JSONObject(send(admin.basic("s3cret"), "GET", path, "application/json", "").body());
        restore.remove("inactiveAfterConfigure");
        try {
            HttpResponse<String> saved = send(admin.basic("s3cret"), "POST", path, "application/saveUserAccountPolicy.v1+json",
                    new JSONObject(restore.toString()).put("inactiveAfter", 60).toString());
            assertEquals(202, saved.statusCode(), saved.body());
            assertEquals(401, send(idle.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode(), "created long ago, never signed in");
            assertEquals(200, send(signedIn.basic("pa55"), "GET", "/dcapi/i18N", "application/json", "").statusCode(), "its sign-in opened a session");
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // The shipped administrator must still be ACTIVE once the policy is saved.
                assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM AaaUserStatus WHERE USER_ID = ? AND STATUS = 'ACTIVE'", shippedAdmin), "created when the database was set up");
            }
        } finally {
            // Posts the saved policy back and forces the shipped administrator to ACTIVE, so the
            // policy leaves no suspended shipped administrator behind.
            send(admin.basic("s3cret"), "POST", path, "application/saveUserAccountPolicy.v1+json", restore.toString());
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "UPDATE AaaUserStatus SET STATUS = 'ACTIVE' WHERE USER_ID = ?", shippedAdmin);
            }
        }
    }

    @Test
    void newPasswordOfTheShippedAdministratorEndsTheDefaultPasswordsBlockOnItsSessions() throws Exception {
        // The flag's value before the test, which may be null; the finally block uses it to decide
        // between deleting the flag and writing it back.
        String before = SyMUtil.getSyMParameter("IS_PASSWORD_CHANGED");
        String fresh = "n3w-" + System.nanoTime();
        // the help desk's password change (DCOperationsServlet modifyUser, with a key of scope Common)
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        String modify = "/DCOperationsServlet?operation=modifyUser&userName=admin&roleId=Administrator&newpassword=";
        // Marks the password as never changed, so the block on the first password applies to
        // sessions from the start.
        SyMUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "false");
        try {
            // 423 on a session opened with the first password: signing in works, later requests on
            // that session are refused.
            assertEquals(423, onSession("admin:admin"), "the first password is in force");
            assertTrue(send(key, "POST", modify + "admin", "application/json", "").body().contains("Success"));
            // Giving the first password again as the new password must keep the block.
            assertEquals(423, onSession("admin:admin"), "the first password given again");
            assertTrue(send(key, "POST", modify + fresh, "application/json", "").body().contains("Success"));
            // After a real change the old password no longer signs in, and a session opened with
            // the new one answers 200.
            assertEquals(401, send("Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)), "GET", "/dcapi/i18N", "application/json", "").statusCode());
            assertEquals(200, onSession("admin:" + fresh));
        } finally {
            // Sets the password back to the shipped one, so other tests that sign in with the
            // first password still work.
            send(key, "POST", modify + "admin", "application/json", "");
            if (before == null) {
                SyMUtil.deleteSyMParameter("IS_PASSWORD_CHANGED");
            } else {
                SyMUtil.updateSyMParameter("IS_PASSWORD_CHANGED", before);
            }
        }
    }

    /** The status of a request on the session that a sign-in with HTTP Basic opened, sent without the Authorization. */
    private static int onSession(String userAndPassword) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        URI uri = URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/uac/userMeta");
        String basic = "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, client.send(HttpRequest.newBuilder(uri).header("Authorization", basic).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void patchServiceStartsItsControllersAndSchedulesAndTheEditionsResourcesAnswer() throws Exception {
        HttpResponse<String> redhat = send(admin.basic("s3cret"), "GET", "/dcapi/patch/settings/redhat", "application/json", "");
        assertEquals(200, redhat.statusCode(), redhat.body());
        assertTrue(new JSONObject(redhat.body()).has("showNewFlowTransition"), redhat.body());
        // Both schedules must already exist by the time the test runs, so the patch service
        // created them during the start.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("AutoUpdateDBScheduler"));
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("PatchProductZipGenerationScheduler"));

        assertEquals(200, send(admin.basic("s3cret"), "GET", "/dcapi/compliance", "application/compliance.v1+json", "").statusCode(), "an enterprise edition resource");
        // 404 here shows that a resource of another edition is not registered.
        assertEquals(404, send(admin.basic("s3cret"), "GET", "/dcapi/customers", "application/customerDetails.v1+json", "").statusCode(), "an MSP resource");
    }

    @Test
    void maintenanceTaskReadsTheNameOfTheScheduleThatFiredIt() throws Exception {
        // Clearing the parameter first means any value found while polling was written by this
        // test's maintenance run.
        SyMUtil.deleteServerParameter("LastMaintenanceTime");
        java.nio.file.Path tasks = java.nio.file.Path.of("home", "conf", "MaintenanceWindow.xml");
        // The file's bytes are kept so the finally block can write them back, whatever the
        // schedule call changes in it.
        byte[] settings = java.nio.file.Files.readAllBytes(tasks);
        ZonedDateTime at = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(3);
        // The day is counted from Sunday as 1: getValue gives Monday 1 to Sunday 7, and % 7 + 1
        // turns Monday into 2, Saturday (6) into 7 and Sunday (7) into 1. The time is 3 seconds
        // ahead in UTC, and weeks 1 to 5 cover every week of a month, so the schedule fires
        // shortly after it is created.
        String schedule = new JSONObject().put("time", at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).put("day", String.valueOf(at.getDayOfWeek().getValue() % 7 + 1))
                .put("weeksOfMaintenance", new JSONArray(List.of("1", "2", "3", "4", "5"))).put("timezone", "UTC")
                .put("databaseMaintenanceTask", false).put("emailPreference", false).toString();
        try {
            HttpResponse<String> created = send(admin.basic("s3cret"), "POST", "/dcapi/maintenance/scheduler", "application/createMaintenanceSchedule.v1+json", schedule);
            assertEquals(201, created.statusCode(), created.body());
            String ran = null;
            // Polls every 100 ms for at most 300 rounds, about 30 seconds, until the maintenance
            // writes its time.
            for (int i = 0; i < 300 && ran == null; i++) {
                Thread.sleep(100);
                ran = SyMUtil.getServerParameter("LastMaintenanceTime");
            }
            assertNotNull(ran, "the maintenance schedule's task started the maintenance");
            java.nio.file.Path page = java.nio.file.Path.of("home", "webapps", "DesktopCentral", "maintenance.html");
            String shown = "";
            // Waits for the closing tag as well as the file, so the check doesn't read a page that
            // is only partly written.
            for (int i = 0; i < 300 && !shown.contains("</html>"); i++) {
                Thread.sleep(100);
                shown = java.nio.file.Files.exists(page) ? java.nio.file.Files.readString(page) : "";
            }
            assertTrue(shown.contains("Server maintenance is scheduled to take place every week on"), "the maintenance page from its template: " + shown);
        } finally {
            // Undoes everything the maintenance run leaves: the page, the schedule, both server
            // parameters and the settings file.
            java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("home", "webapps", "DesktopCentral", "maintenance.html"));
            send(admin.basic("s3cret"), "DELETE", "/dcapi/maintenance/scheduler", "application/removeMaintenanceSchedule.v1+json", "");
            SyMUtil.deleteServerParameter("isMaintenanceTriggered");
            SyMUtil.deleteServerParameter("LastMaintenanceTime");
            java.nio.file.Files.write(tasks, settings);
        }
    }

    @Test
    void scheduledShutdownTaskResolvesItsComputerTarget() throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String domain = "STDOM" + System.nanoTime();
        String name = "stpc-" + System.nanoTime();
        long computer;
        long domainId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Adds a domain and a computer in it straight into the database; ManagedDomain,
            // ManagedComputer and Computer rows let the task's target resolve to this computer.
            domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
        }
        // One target row that names the computer by display text, domain/name and resource ID.
        JSONObject value = new JSONObject().put("targetDisplayText", name).put("enteredValue", domain + "/" + name).put("idValue", computer)
                .put("domain", domain).put("order", 1).put("isTargetValid", true);
        JSONObject row = new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", true).put("targetType", 8).put("isExclude", false))
                .put("rowValues", new JSONArray().put(value)));
        String task = "stshut-" + System.nanoTime();
        String body = new JSONObject().put("taskDetails", new JSONObject().put("taskName", task).put("taskID", "-1").put("operation", "2").put("shutdownMode", "1")
                        .put("shutdownTimeout", "30").put("shutdownMessage", "Closing").put("shutdownMessageTitle", "IT").put("postPoneEnabled", false)
                        .put("skipEnabled", false).put("taskPlatformID", "1").put("skipOrPostPone", "0").put("postPoneCount", "1"))
                .put("targetData", new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", new JSONArray().put(row)))))
                .put("scheduleJsonObj", new JSONObject().put("scheduleType", "Daily").put("dailyTime", "10:00")).toString();
        HttpResponse<String> saved = send(admin.basic("s3cret"), "POST", "/dcapi/tools/shutdown/tasks", "application/shutdownTaskParams.v1+json", body);
        assertEquals(200, saved.statusCode(), saved.body());
        long taskId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The task is looked up by the unique name it was saved with, since the save's reply
            // is only checked for 200.
            taskId = TestUsers.id(c, "SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", task);
        }
        // Reads the target list the way the scheduled task does when it fires; it must hold
        // exactly the inserted computer.
        assertEquals(List.of(computer), ToolsCommonUtil.getInstance().getTargetListForTask(taskId, admin.loginId(), customerId, 1),
                "the target the scheduled task reads when it fires");
    }
}
