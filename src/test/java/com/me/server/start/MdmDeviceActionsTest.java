/*
 * Starts the server on a free port once for the class, adds a user with administrator and
 * mobile-device roles, and then drives the MDM API over HTTP with that user's basic credentials
 * and the default customer in an X-Customer header. Each test makes its own device rows straight
 * in the database through id, calls the API through expect, and checks the outcome either in the
 * JSON answer or with a count query on the tables the API writes to. Names and logins carry
 * System.nanoTime so tests and reruns do not collide on unique columns. The server, user and
 * customer id are static and set in start, so every helper relies on start having run first.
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
import java.sql.Connection;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** Device actions, query reports and threat-detection tags of the MDM API (/api/v1/mdm), by a signed-in user of the default customer. */
class MdmDeviceActionsTest {

    private static ServerStart server;
    private static TestUsers.User user;
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port; send reads the chosen one back through
        // getPort, so the URL is only known after start.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The login is unique per run so a user left from an earlier run cannot clash; send
            // authenticates with the same password given here.
            user = TestUsers.add(c, "mdm2-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        // Read after the server has started; every request and every inserted Resource row uses
        // this id, so the rows fall under the customer the API is asked about.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The status and body of a request of the MDM API with the JSON body (none when null), for the default customer. */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // The JSON content type is sent on every request, even a GET or DELETE with no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customerId)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        // A new client per call; the status is not checked here, which is left to expect.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request that must answer the status. */
    private static JSONObject expect(int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(method, path, json);
        // The message holds method, path and body so a wrong status shows what the server
        // answered.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body, as with the 204 of a cancel, becomes an empty object instead of a parse
        // error.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /**
     * Runs one statement on a fresh connection and returns the single long TestUsers.id reads from
     * it; both INSERT ... RETURNING and SELECT COUNT(*) go through here.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A managed (status 2) Android device of the customer. */
    private static long device() throws Exception {
        // The Resource row comes first because its generated id is the key of the ManagedDevice
        // row.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customerId);
        // The UDID is built from the resource id, so it is unique per device.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId);
        return resourceId;
    }

    /**
     * Counts this device's command rows of the given COMMAND_UUID whose RESOURCE_COMMAND_STATUS is
     * 12; the tests expect exactly 1 after a queueing call.
     */
    private static long queued(long deviceId, String command) throws Exception {
        return id("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID"
                + " WHERE d.RESOURCE_ID = ? AND c.COMMAND_UUID = ? AND d.RESOURCE_COMMAND_STATUS = 12", deviceId, command);
    }

    @Test
    void lostModeActionsQueueTheLostModeCommandsForTheDevice() throws Exception {
        long deviceId = device();
        expect(202, "POST", "actions/enable_lost_mode", "{\"devices\":[" + deviceId + "],\"lock_message\":\"lost\",\"phone_number\":\"123\"}");
        // The 202 only says the request was accepted; the count shows a command row really exists
        // for this device.
        assertEquals(1, queued(deviceId, "EnableLostMode"));
        expect(202, "POST", "actions/disable_lost_mode", "{\"devices\":[" + deviceId + "]}");
        assertEquals(1, queued(deviceId, "DisableLostMode"));
    }

    @Test
    void restartScheduledForLaterIsListedForTheDeviceUntilCancelled() throws Exception {
        long deviceId = device();
        // An expiry of 2 is expected to put the slot end two days past the begin time:
        // 4102444800000 + 2 × 86,400,000 = 4102617600000.
        expect(202, "POST", "schedule_once/actions/restart", "{\"devices\":[" + deviceId + "],\"schedule_once_time\":4102444800000,\"expiry\":2}");
        // Reading only the first listed action holds because the device is new and has just this
        // one schedule.
        JSONObject action = expect(200, "GET", "scheduled_actions/devices/" + deviceId, null).getJSONArray("scheduled_actions").getJSONObject(0);
        assertEquals("RestartDevice", action.getString("command_name"), action.toString());
        assertEquals(4102444800000L, action.getLong("slot_begin_time"));
        assertEquals(4102444800000L + 2 * 24 * 3600 * 1000L, action.getLong("slot_end_time"));
        // The command id comes from the listing; the body names the device whose schedule is
        // dropped.
        expect(204, "DELETE", "scheduled_commands/" + action.getLong("command_id"), "{\"devices\":[" + deviceId + "]}");
        // An empty list after the DELETE shows the cancel reached the listing, not just the 204.
        assertEquals(0, expect(200, "GET", "scheduled_actions/devices/" + deviceId, null).getJSONArray("scheduled_actions").length());
    }

    @Test
    void queryReportShowsAndDownloadsTheRowsOfItsQueryUntilItsOwnerDeletesIt() throws Exception {
        long deviceId = device();
        // The saved query selects only this device's row, so the report has one row and page_count
        // must be 1.
        long reportId = id("INSERT INTO CRSaveViewDetails (CRVIEWNAME, QR_QUERY, NUM_OF_RECORDS, USER_ID) VALUES ('phones', ?, 20, ?) RETURNING CRSAVEVIEW_ID",
                "select RESOURCE_ID, NAME from Resource where RESOURCE_ID = " + deviceId, user.userId());
        // Links the report to the default customer, the one the X-Customer header names.
        id("INSERT INTO CRToCustomerRel (CR_VIEW_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING CR_VIEW_ID", reportId, customerId);
        JSONObject report = expect(200, "GET", "query_report/" + reportId, null);
        assertEquals(1, report.getInt("page_count"), report.toString());
        // The id is compared as text so the check holds whether the JSON carries it as a number or
        // a string.
        assertEquals(String.valueOf(deviceId), report.getJSONArray("data").getJSONObject(0).get("resource_id").toString());
        JSONObject file = expect(200, "GET", "query_report/" + reportId + "/download?type=csv", null);
        // The download comes back as JSON with the CSV Base64-encoded in file_content; decoding as
        // UTF-8 gives the text to search.
        String csv = new String(Base64.getDecoder().decode(file.getString("file_content")), StandardCharsets.UTF_8);
        assertTrue(csv.contains(String.valueOf(deviceId)), csv);
        assertEquals(true, expect(200, "DELETE", "query_report/" + reportId, null).getBoolean("status"));
        // After deletion the GET still answers 200, but with a failure_code in the body instead of
        // the report.
        assertTrue(expect(200, "GET", "query_report/" + reportId, null).has("failure_code"));
    }

    @Test
    void threatDetectionTagIsGivenToAndTakenFromTheDevice() throws Exception {
        long deviceId = device();
        String tag = "tag-" + System.nanoTime();
        // The tag is a Resource row of type 101 with a CustomGroup row of type 11 and category 1;
        // the request sends its unique name, not its id.
        long tagId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", tag, customerId);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 11, 1) RETURNING RESOURCE_ID", tagId);
        String body = "{\"devices\":[" + deviceId + "],\"tags\":[\"" + tag + "\"]}";
        expect(200, "POST", "mtd/device/tag/add", body);
        String members = "SELECT COUNT(*) FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? AND MEMBER_RESOURCE_ID = ?";
        assertEquals(1, id(members, tagId, deviceId));
        // The same body removes it, so add and remove are matched by tag name and device.
        expect(200, "POST", "mtd/device/tag/remove", body);
        assertEquals(0, id(members, tagId, deviceId));
    }

    @Test
    void threatDetectionTagThatHoldsAnotherDeviceIsGivenToTheDevice() throws Exception {
        // This device is put in the tag before the call, so the add runs against a tag that
        // already has a member.
        long member = device();
        long deviceId = device();
        String tag = "tag-" + System.nanoTime();
        long tagId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", tag, customerId);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 11, 1) RETURNING RESOURCE_ID", tagId);
        id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", tagId, member);
        expect(200, "POST", "mtd/device/tag/add", "{\"devices\":[" + deviceId + "],\"tags\":[\"" + tag + "\"]}");
        // Only the new device's membership is counted; the first member's row is not part of this
        // check.
        assertEquals(1, id("SELECT COUNT(*) FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? AND MEMBER_RESOURCE_ID = ?", tagId, deviceId));
    }
}
