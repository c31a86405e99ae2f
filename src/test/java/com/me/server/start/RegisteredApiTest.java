/*
 * Reads endpoints of the EMS API, the DC and patch controllers and the MDM API as one signed-in
 * Technician, against a server started on a free port. start() fixes the technician's name and
 * login id, and the user-meta and favourite-dashboard checks compare against those two values.
 * Most tests first write or clear database rows over JDBC, through execute() or TestUsers.id. They
 * then fetch one endpoint through read(), which asserts a 200 answer, and check the parsed JSON.
 * Several tests empty a table before seeding it, so the endpoint sees only the rows the test
 * wrote.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** Reads of the EMS API (/emsapi), the on-premise DC and patch controllers (/dcapi) and the MDM API (/api/v1/mdm) the start registers, by a signed-in user. */
class RegisteredApiTest {

    private static ServerStart server;
    private static String userName;
    /**
     * The id TestUsers.add returns for the technician; it is the LOGIN_ID of the favourite
     * dashboard row and the loginID that userMeta must report.
     */
    private static long loginId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The nanoTime suffix keeps the login name unique when the database is reused.
        userName = "api-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            loginId = TestUsers.add(c, userName, "s3cret", "Technician").loginId();
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }
    /**
     * Runs the statements in the given order on one connection, so callers can delete child rows
     * before their parents and clear a table before inserting into it.
     */
    private static void execute(String... statements) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /** The body of a GET by the signed-in user, asking for the endpoint's media type; fails unless it answers 200. */
    private static String read(String path, String mediaType) throws Exception {
        // Basic credentials are built by hand: "name:s3cret" is encoded as UTF-8 and then Base64
        // for every call.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", basic).header("Accept", mediaType).build();
        // Each call uses a new HttpClient, so no cookie or session carries over between reads;
        // every request is signed in by its header alone.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void userMetaNamesTheSignedInUser() throws Exception {
        JSONObject meta = new JSONObject(read("/emsapi/uac/userMeta", "application/userMeta.v1+json"));
        assertEquals(userName, meta.getString("name"));
        assertEquals(loginId, meta.getLong("loginID"));
    }

    @Test
    void notificationPolicyListsTheRecipientsOfTheActivePolicy() throws Exception {
        // The three child tables are emptied before the policy table, so the policy inserted next
        // is the only one the endpoint can find.
        execute("DELETE FROM UserNotification", "DELETE FROM UserNotificationMail", "DELETE FROM UserNotificationMobile",
                "DELETE FROM UserNotificationPolicy");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // TestUsers.id runs the INSERT ... RETURNING and gives back the returned id, which
            // links the notification, mail and mobile rows to this policy.
            long policyId = TestUsers.id(c, "INSERT INTO UserNotificationPolicy (IS_ACTIVE) VALUES (TRUE) RETURNING NOTIFICATION_ID");
            TestUsers.id(c, "INSERT INTO UserNotification (NOTIFICATION_ID, NOTIFICATION_TYPE, NOTIFICATION_VALUE) VALUES (?, 'RESET_PASSWORD_BY_USER', 'ENABLE') RETURNING NOTIFICATION_ID", policyId);
            TestUsers.id(c, "INSERT INTO UserNotificationMail (NOTIFICATION_ID, EMAIL_ADDRESS) VALUES (?, 'admin@example.org') RETURNING NOTIFICATION_ID", policyId);
            TestUsers.id(c, "INSERT INTO UserNotificationMobile (NOTIFICATION_ID, USER_ID) VALUES (?, 77) RETURNING NOTIFICATION_ID", policyId);
        }
        JSONObject policy = new JSONObject(read("/emsapi/notificationPolicy", "application/notificationPolicyResponse.v1+json"));
        assertEquals("[\"admin@example.org\"]", policy.getJSONArray("notificationMails").toString());
        assertEquals("[77]", policy.getJSONArray("appNotifyUserIDs").toString());
        // The RESET_PASSWORD_BY_USER row with value ENABLE is expected to show up as
        // resetPasswordByUser = 1.
        assertEquals(1, policy.getJSONObject("notificationEvents").getInt("resetPasswordByUser"));
    }

    @Test
    void favouriteDashboardNamesTheDashboardTheUserChose() throws Exception {
        String dashboard = "dash-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A unique dashboard name, which the favourite row then ties to the default customer
            // and the technician's login.
            long dashboardId = TestUsers.id(c, "INSERT INTO SecurityPatchDashboards (DASHBOARD_NAME) VALUES (?) RETURNING DASHBOARD_ID", dashboard);
            TestUsers.id(c, "INSERT INTO SecurityPatchFavDashboard (CUSTOMER_ID, LOGIN_ID, DASHBOARD_ID) VALUES (?, ?, ?) RETURNING LOGIN_ID",
                    CustomerInfoUtil.getInstance().getDefaultCustomer(), loginId, dashboardId);
        }
        JSONObject favourite = new JSONObject(read("/emsapi/dashboards/favourite", "application/favouriteDashboard.v1+json"));
        assertEquals(dashboard, favourite.getString("dashboardName"));
    }

    @Test
    void auditLogsListTheEventLogNewestFirst() throws Exception {
        long eventLogId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The timestamp is one day (86 400 000 ms) in the future, so this row sorts first in
            // the newest-first list even when EventLog holds other rows; its remarks key and
            // argument are expected to render as the English sentence asserted below.
            eventLogId = TestUsers.id(c, "INSERT INTO EventLog (EVENT_ID, LOGON_USER_NAME, EVENT_REMARKS, EVENT_REMARKS_ARGS, EVENT_TIMESTAMP)"
                    + " VALUES (1306, ?, 'dc.tools.common.rds_settings', ?, ?) RETURNING EVENT_LOG_ID", userName, userName, System.currentTimeMillis() + 86_400_000L);
        }
        JSONObject logs = new JSONObject(read("/emsapi/server/auditLogs", "application/auditlogsdata.v1+json"));
        assertEquals("success", logs.getString("status"), logs.toString());
        JSONObject newest = logs.getJSONArray("messageResponse").getJSONObject(0);
        assertEquals(eventLogId, newest.getLong("eventLogId"));
        assertEquals(userName, newest.getString("userName"));
        assertEquals("Remote control settings modified by " + userName, newest.getString("remarks"));
    }

    @Test
    void auditLogsNextLinkCarriesTheOtherParametersEncoded() throws Exception {
        // The note decodes to "a b&c=d"; the next link must carry it re-encoded, with the space as
        // "+" and the "&" and "=" still escaped, so it doesn't split into extra parameters.
        JSONObject logs = new JSONObject(read("/emsapi/server/auditLogs?page=1&pageLimit=100&note=a%20b%26c%3Dd", "application/auditlogsdata.v1+json"));
        assertEquals("success", logs.getString("status"), logs.toString());
        String next = logs.getJSONObject("metadata").getJSONObject("links").getString("next");
        assertEquals(true, next.contains("&note=a+b%26c%3Dd"), next);
    }

    @Test
    void auditLogsRefusingAPageLimitCarryTheErrorStatus() throws Exception {
        // A page limit of 50 is refused while 100 is accepted, yet the answer still passes
        // read()'s 200 check: the refusal is carried only in the body's error code and status.
        JSONObject refused = new JSONObject(read("/emsapi/server/auditLogs?page=1&pageLimit=50", "application/auditlogsdata.v1+json"));
        assertEquals("IAM0023", refused.getString("errorcode"), refused.toString());
        assertEquals("No Content", refused.optString("status"), refused.toString());
    }

    @Test
    void maintenanceWindowAnswersWhenNoUserIsToBeNotified() throws Exception {
        // Removing every MaintenanceWindow push row leaves no user to notify; the endpoint must
        // still answer, and its list comes back as one empty string.
        execute("DELETE FROM PushNotificationDetails WHERE MODULE_NAME = 'MaintenanceWindow'");
        JSONObject details = new JSONObject(read("/dcapi/maintenance", "application/maintenanceDetails.v1+json"));
        JSONArray users = details.getJSONArray("pushNotifyUsers");
        assertEquals("[\"\"]", users.toString(), "an empty user list splits into one empty string");
    }

    @Test
    void agentCommunicationGivesThePortTheServerAnswersOnAndTheHttpsPortOfItsWebSettings() throws Exception {
        Properties web = new Properties();
        // Reads the same home directory the server was started with, so the expected HTTPS port is
        // the one configured in its web settings.
        try (InputStream in = new FileInputStream("home/conf/websettings.conf")) {
            web.load(in);
        }
        JSONObject status = new JSONObject(read("/dcapi/postPPMConsent/agentCommunication", "application/currentAgentStatus.v1+json"));
        // The HTTP port must be the free port the server actually bound, not a configured value.
        assertEquals(server.getPort(), status.getInt("httpPort"));
        assertEquals(Integer.parseInt(web.getProperty("https.port").trim()), status.getInt("httpsPort"));
    }

    @Test
    void mdmApnsDetailsTellWhetherAppleDevicesAreManaged() throws Exception {
        // The fixed resource 996001 is deleted first, the device row before its resource, so
        // reruns can insert it again; it is seeded as one managed device of the default customer.
        execute("DELETE FROM ManagedDevice WHERE RESOURCE_ID = 996001", "DELETE FROM Resource WHERE RESOURCE_ID = 996001",
                "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (996001, 'iPhone-1', 120, " + CustomerInfoUtil.getInstance().getDefaultCustomer() + ")",
                "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (996001, 'udid-996001', 1, 2)");
        // A request without an Authorization header must be refused with 401 before the signed-in
        // read is tried.
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apns")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode(), anonymous.body());
        JSONObject apns = new JSONObject(read("/api/v1/mdm/apns", "application/json"));
        assertEquals(true, apns.getBoolean("apple_devices_enrolled"), apns.toString());
        assertEquals(false, apns.getBoolean("allowed_to_upload_apns_pem_file"), apns.toString());
    }

    @Test
    void patchDownloadWindowReadsTheDownloadSettings() throws Exception {
        // Emptying DownloadSettings and inserting a single row means the endpoint can only report
        // these values.
        execute("DELETE FROM DownloadSettings", "INSERT INTO DownloadSettings (DOWNLOAD_APPROVED_MISSING_PATCHES, DOWNLOAD_ALL_MISSING_PATCHES, NOTIFY_ENABLE, EMAIL_ADDR) VALUES (TRUE, FALSE, TRUE, 'patch@example.org')");
        JSONObject settings = new JSONObject(read("/dcapi/patch/downloadWindow", "application/downloadSettings.v1+json"));
        assertEquals(true, settings.getBoolean("downloadApprovedMissingPatches"), settings.toString());
        assertEquals(false, settings.getBoolean("downloadAllMissingPatches"), settings.toString());
        assertEquals("patch@example.org", settings.getString("email"), settings.toString());
    }
}
