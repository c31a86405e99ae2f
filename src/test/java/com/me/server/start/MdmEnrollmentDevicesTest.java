/*
 * Starts the server once on a free port, adds an administrator user and reads the default customer
 * id, then drives the MDM REST API over HTTP. Results are checked both in the JSON answers and
 * directly in the database. send builds a signed-in request, expect asserts its status and parses
 * the body, and id runs one SQL statement that yields a number. device and managedUser insert the
 * rows each test then acts on, and every name or e-mail they use carries System.nanoTime() so
 * repeated runs against the same database don't collide.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** A device's user, name and temporary group membership set through the MDM API (/api/v1/mdm), by a signed-in user of the default customer. */
class MdmEnrollmentDevicesTest {

    private static ServerStart server;
    /**
     * Created in start; send signs every request in with its basic credentials, so the password it
     * passes must match the one given to TestUsers.add.
     */
    private static TestUsers.User user;
    /**
     * Sent as the X-Customer header and written into every inserted Resource row, so the API and
     * the test rows refer to the same customer.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; send reads the chosen one through
        // server.getPort(), so the server must be started before any request.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the user name unique across runs; try-with-resources
            // closes the connection once the user exists.
            user = TestUsers.add(c, "mdmdev-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        // Read only after the server has started.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The status and body of a request of the MDM API with the JSON body (none when null), for the default customer. */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // A null json gives a request with no body, as the GET and DELETE calls below need; the
        // Accept header offers the MDM versioned media type before plain JSON.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customerId)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        // A new client per call keeps no session between requests, so each one is authorized by
        // its own Authorization header alone.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request that must answer the status. */
    private static JSONObject expect(int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(method, path, json);
        // The failure message carries method, path and the server's body, so a wrong status shows
        // the server's answer.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body, such as that of a 204, becomes an empty object instead of a parse error,
        // so callers may ignore the result.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /**
     * Inserts end in RETURNING so the same helper gives back the new key, while SELECT COUNT(*)
     * queries give back the count.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A managed (status 2) Android device of the customer, enrolled through an enrollment request. */
    private static long device() throws Exception {
        // The Resource row comes first because ManagedDevice and the enrollment link reuse its
        // RESOURCE_ID.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customerId);
        // The UDID is derived from the resource id so the enrollment request below can name the
        // same device; e.g. resource 42 gets "udid-42".
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId);
        long requestId = id("INSERT INTO DeviceEnrollmentRequest (PLATFORM_TYPE, REQUEST_STATUS, UDID) VALUES (2, 3, ?) RETURNING ENROLLMENT_REQUEST_ID", "udid-" + resourceId);
        // Linking the request to the device is what lets the rename test find an
        // EnrollmentRequestDeviceName row for it; RETURNING is there only to fit the id helper.
        id("INSERT INTO EnrollmentRequestToDevice (ENROLLMENT_REQUEST_ID, MANAGED_DEVICE_ID) VALUES (?, ?) RETURNING ENROLLMENT_REQUEST_ID", requestId, resourceId);
        return resourceId;
    }

    /** A managed user of the customer with the e-mail address. */
    private static long managedUser(String email) throws Exception {
        // The Resource row's id is reused as MANAGED_USER_ID, joining the user to the customer.
        long userId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 2, ?, 'MDM') RETURNING RESOURCE_ID", "user-" + System.nanoTime(), customerId);
        id("INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS, DISPLAY_NAME, STATUS) VALUES (?, ?, 'user', 0) RETURNING MANAGED_USER_ID", userId, email);
        return userId;
    }

    @Test
    void userAssignedToTheDeviceIsItsUserUntilAnotherIsReassigned() throws Exception {
        long deviceId = device();
        // Both addresses are unique per run, so a lookup by e-mail can only find the users made
        // here.
        String first = "first-" + System.nanoTime() + "@example.org", second = "second-" + System.nanoTime() + "@example.org";
        long firstId = managedUser(first), secondId = managedUser(second);
        // Assigning answers 204 with no body; the GET below then reads the assigned user back by
        // id.
        expect(204, "PUT", "devices/" + deviceId + "/assign_user", "{\"email_address\":\"" + first + "\"}");
        assertEquals(firstId, expect(200, "GET", "devices/" + deviceId + "/reassign_user", null).getJSONObject("user").getLong("managed_user_id"));
        // Reassigning uses POST on reassign_user and answers 200, unlike the first assignment.
        expect(200, "POST", "devices/" + deviceId + "/reassign_user", "{\"email_address\":\"" + second + "\"}");
        JSONObject user = expect(200, "GET", "devices/" + deviceId + "/reassign_user", null).getJSONObject("user");
        assertEquals(secondId, user.getLong("managed_user_id"), user.toString());
        assertEquals(second, user.getString("email_address"));
        // The address belongs to no managed user, so assigning it is refused with 404.
        expect(404, "PUT", "devices/" + deviceId + "/assign_user", "{\"email_address\":\"nobody-" + System.nanoTime() + "@example.org\"}");
    }

    @Test
    void renamedDeviceKeepsTheNewNameForItsEnrollmentRequest() throws Exception {
        long deviceId = device();
        // The new name must land both in ManagedDeviceExtn and, flagged by IS_MODIFIED, in the
        // name kept for the device's enrollment request.
        expect(200, "POST", "enrollment/update_device_name", "{\"device_name\":\"renamed-" + deviceId + "\",\"managed_device_id\":" + deviceId + "}");
        assertEquals(1, id("SELECT COUNT(*) FROM ManagedDeviceExtn WHERE MANAGED_DEVICE_ID = ? AND NAME = ?", deviceId, "renamed-" + deviceId));
        assertEquals(1, id("SELECT COUNT(*) FROM EnrollmentRequestDeviceName WHERE MANAGED_DEVICE_ID = ? AND NAME = ? AND IS_MODIFIED", deviceId, "renamed-" + deviceId));
    }

    @Test
    void devicesSelectedForAGroupAreHeldOnceAsTemporaryMembers() throws Exception {
        long deviceId = device();
        // The same id twice in one body, posted twice (here and two lines down), checks that
        // duplicates within a request and across requests both leave one row.
        String body = "{\"member_ids\":[" + deviceId + "," + deviceId + "]}";
        assertEquals(true, expect(200, "POST", "groups/tempmember", body).getBoolean("success"));
        expect(200, "POST", "groups/tempmember", body);
        assertEquals(1, id("SELECT COUNT(*) FROM MdTempGroupMember WHERE MEMBER_RESOURCE_ID = ? AND TEMP_GROUP_TYPE = 0", deviceId));
    }

    @Test
    void removingDeprovisionedDevicesRemovesTheRetiredOneAndKeepsTheManagedOne() throws Exception {
        long managed = device(), retired = device();
        // Status 11 turns this device into the deprovisioned one; the other stays at 2 from
        // device().
        id("UPDATE ManagedDevice SET MANAGED_STATUS = 11 WHERE RESOURCE_ID = ? RETURNING RESOURCE_ID", retired);
        JSONObject removed = expect(200, "DELETE", "devices/deprovisioned", "{\"devices\":[" + retired + "," + managed + "]}");
        // Only the still-managed id is reported as not removed.
        assertEquals("Devices not removed (not found or not deprovisioned): " + managed, removed.getString("remarks"));
        assertEquals(0, id("SELECT COUNT(*) FROM ManagedDevice WHERE RESOURCE_ID = ?", retired));
        assertEquals(1, id("SELECT COUNT(*) FROM ManagedDevice WHERE RESOURCE_ID = ?", managed));
    }

    @Test
    void enrollmentRequestByMyselfIsTheSignedInUsersOwnPendingRequestUntilDeleted() throws Exception {
        // The first POST makes a pending request for the signed-in user; a second POST must return
        // that same request rather than a new one.
        String path = "enrollment_requests/fetch_enrollment_request_by_myself";
        JSONObject made = expect(200, "POST", path, "{\"platform_type\":2}");
        assertEquals(user.name(), made.getString("user_name"), made.toString());
        long requestId = made.getLong("enrollment_request_id");
        assertEquals(requestId, expect(200, "POST", path, "{\"platform_type\":2}").getLong("enrollment_request_id"));
        // After deleting it, the next POST has to create a different request.
        expect(200, "DELETE", "enrollment_requests/" + requestId, null);
        assertNotEquals(requestId, expect(200, "POST", path, "{\"platform_type\":2}").getLong("enrollment_request_id"));
    }
}
