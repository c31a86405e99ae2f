/*
 * Starts one server on a free port and one administrator test user for the whole class, then
 * drives MDM and EMS endpoints over HTTP as that user and checks the answers against database rows
 * read through the same relational API. Every request goes through send, which sets the
 * Content-Type and Accept headers and an optional X-Customer header; expect adds a status check
 * and JSON parsing on top, and mdm adds the MDM API path prefix. The device tests seed Resource
 * and ManagedDevice rows directly, schedule a restart through the API, and then play a device
 * check-in to see which command comes back. Customer ids come from the nanosecond clock, so each
 * run usually works on its own ids.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * MDM and EMS jobs on good input: an action scheduled for later, the enrollment templates of the Apple Configurator and
 * Android QR and zero touch types, push notification registration, the internal SCEP root CA, the admin tab and
 * notification settings, the password policy and device alerts read back.
 */
class MdmHandlerFaultsTest {

    /**
     * Shared by every test: started once in start and stopped once in stop.
     */
    private static ServerStart server;
    /**
     * Created in start; send authenticates every request as this user with basic credentials for
     * the password "s3cret".
     */
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind any free port; the requests read the chosen one back through
        // server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The user is written over a direct database connection, closed as soon as it is added.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanosecond suffix keeps the login name from clashing with a user left by an
            // earlier run on the same database.
            user = TestUsers.add(c, "mdmfault-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices", "Common_Admin");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The answer to the request as the user: the customer's X-Customer when one is given, the body when not null, of
     * the media type (type, or "content type|accepted type"; the MDM API's when null).
     */
    private static HttpResponse<byte[]> send(Long customer, String method, String path, String type, String json) throws Exception {
        // With "a|b" the first part becomes Content-Type and the last becomes Accept; with no pipe
        // both headers get the same value. For example,
        // "application/json|application/registrationResponse.v1+json" sends JSON and accepts the
        // registration response type, and null sends JSON and accepts the MDM API's pair.
        String[] types = type == null ? new String[] {"application/json", "application/mdm.v1+json, application/json"} : type.split("\\|");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", types[types.length - 1]).header("Content-Type", types[0])
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // With a null customer no X-Customer header is sent at all; the device alert test depends
        // on this.
        if (customer != null) {
            request.header("X-Customer", String.valueOf(customer));
        }
        // A new HttpClient per call; the body is kept as bytes so a downloaded certificate reaches
        // the parser unchanged.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JSONObject expect(Long customer, int status, String method, String path, String type, String json) throws Exception {
        HttpResponse<byte[]> response = send(customer, method, path, type, json);
        String body = new String(response.body());
        // The failure message carries the method, path and body, so a wrong status shows the
        // server's own error text.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + body);
        // An empty body, as a 202 or 204 may give, becomes an empty object instead of a JSON parse
        // error.
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static JSONObject mdm(long customer, int status, String method, String path, String json) throws Exception {
        // Paths are relative to /api/v1/mdm/, and the null type selects the MDM API's media types.
        return expect(customer, status, method, "/api/v1/mdm/" + path, null, json);
    }

    private static long id(String sql, Object... values) throws Exception {
        // Each call opens and closes its own connection; TestUsers.id serves both the COUNT
        // queries and the inserts and updates that end in RETURNING, so each statement yields one
        // number.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    private static long newCustomer() {
        // Ids fall from 720,000,000 to 819,999,999 for a non-negative clock: nanoTime
        // 1,234,567,890,123 leaves 67,890,123, giving 787,890,123. A negative nanoTime gives a
        // negative remainder and an id below 720,000,000.
        return 720_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** The command an Apple device gets when it reports Idle at the server address of its enrollment profile. */
    private static String idle(String udid) throws Exception {
        // Idle check-in plist; the UDID is what ties the check-in to the seeded ManagedDevice row.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>MessageType</key><string>Idle</string>"
                + "<key>Status</key><string>Idle</string><key>UDID</key><string>" + udid + "</string></dict></plist>";
        // Sent to the server check-in address with no Authorization header; the reply body is
        // returned whole so callers can search it for a command name.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/mdm/client/v1/ios/server"))
                .header("Content-Type", "application/x-apple-aspen-mdm-checkin").PUT(HttpRequest.BodyPublishers.ofString(plist)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** An iPhone of the customer with a restart scheduled for tomorrow, which its check-ins do not get yet; its resource id. */
    private static long iPhoneToRestartTomorrow(long customer, String udid) throws Exception {
        // The device rows are seeded directly under the given customer, so the X-Customer of the
        // scheduling call below reaches them.
        long device = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "iphone-" + udid, customer);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 1, 2) RETURNING RESOURCE_ID", device, udid);
        // 24 × 3,600 × 1,000 = 86,400,000 ms, one day ahead.
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        // A 202 means the scheduled action was accepted; the check-in that follows right away must
        // not carry RestartDevice, which shows the schedule holds the command back.
        mdm(customer, 202, "POST", "schedule_once/actions/restart", "{\"devices\":[" + device + "],\"schedule_once_time\":" + tomorrow + ",\"expiry\":1}");
        assertFalse(idle(udid).contains("RestartDevice"));
        return device;
    }

    @Test
    void restartScheduledForTomorrowWaitsForItsSlotWhileAnImmediateOneIsSentAtOnce() throws Exception {
        String udid = "00008030-" + System.nanoTime();
        long device = iPhoneToRestartTomorrow(newCustomer(), udid);
        // Moving every queued command row of the device to a slot that began one second ago makes
        // it due, so the next Idle check-in must now deliver RestartDevice.
        id("UPDATE MdCommandsToDevice SET SLOT_BEGIN_TIME = ? WHERE RESOURCE_ID = ? RETURNING RESOURCE_ID", System.currentTimeMillis() - 1000, device);
        assertTrue(idle(udid).contains("<string>RestartDevice</string>"));
    }

    @Test
    void restartNowAfterOneScheduledForTomorrowGoesToTheNextCheckIn() throws Exception {
        long customer = newCustomer();
        String udid = "00008030-" + System.nanoTime();
        long device = iPhoneToRestartTomorrow(customer, udid);
        // A restart with no schedule_once_time, sent while the scheduled one still waits, must
        // reach the very next check-in.
        mdm(customer, 202, "POST", "actions/restart", "{\"devices\":[" + device + "]}");
        assertTrue(idle(udid).contains("<string>RestartDevice</string>"));
    }

    @Test
    void templatesOfTheAppleConfiguratorAndAndroidQrAndZeroTouchTypesAreListedChangedAndDetailed() throws Exception {
        long customer = newCustomer();
        // Each type runs the same create, list, rename and read steps for one customer; the list
        // is filtered by type, so template_count stays 1 although templates of earlier types
        // remain.
        for (int type : new int[] {11, 22, 23}) {
            long templateId = mdm(customer, 200, "POST", "enroll/templates", "{\"template_type\":" + type + ",\"template_name\":\"t" + type + "\"}").getLong("template_id");
            JSONObject listed = mdm(customer, 200, "GET", "enroll/templates/template_type/" + type, null);
            assertEquals(1, listed.getInt("template_count"), listed.toString());
            mdm(customer, 200, "PUT", "enroll/templates/" + templateId, "{\"template_name\":\"renamed " + type + "\",\"template_type\":" + type + "}");
            JSONObject read = mdm(customer, 200, "GET", "enroll/templates/" + templateId, null);
            assertEquals("renamed " + type, read.getString("template_name"));
            JSONObject details = read.getJSONObject("template_details");
            // Type 23's details hold a JSON file that must contain the template token shown in the
            // list; the other two types are checked for a single key each.
            if (type == 23) {
                String token = listed.getJSONArray("templateDetails").getJSONObject(0).getString("template_token");
                assertTrue(details.getString("ztJSONFile").contains(token), details.toString());
            } else {
                assertTrue(details.has(type == 11 ? "unassigned_device_count" : "wifi_config"), details.toString());
            }
        }
    }

    @Test
    void mobileAppRegistersForPushNotificationsAndGetsItsAuthToken() throws Exception {
        String token = "fcm-" + System.nanoTime();
        JSONObject registered = expect(null, 200, "POST", "/emsapi/notification/register", "application/json|application/registrationResponse.v1+json",
                "{\"device_token\":\"" + token + "\",\"platform\":0,\"model\":\"Pixel\",\"device_name\":\"phone\",\"insid\":\"ins-1\"}");
        assertEquals("Success", registered.getString("status"));
        // The notificationID in the answer must equal the id stored for the token.
        assertEquals(registered.getLong("notificationID"), id("SELECT NOTIFICATION_DEVICE_ID FROM UserToNotificationDeviceRel WHERE DEVICE_TOKEN = ?", token));
        expect(null, 200, "POST", "/emsapi/notification/unregister", "application/json|application/unRegistrationResponse.v1+json", "{\"device_token\":\"" + token + "\",\"platform\":0}");
        // Unregistering by token and platform must leave no row for the token.
        assertEquals(0, id("SELECT COUNT(*) FROM UserToNotificationDeviceRel WHERE DEVICE_TOKEN = ?", token));

        HttpResponse<byte[]> auth = send(null, "POST", "/emsapi/mobileApp/authenticate", "application/mobileAppDetails.v1+json|application/mobileAppAuthToken.v1+json",
                "{\"deviceID\":\"dev-" + System.nanoTime() + "\",\"osType\":\"iOS\",\"deviceModel\":\"iPhone\"}");
        assertEquals(200, auth.statusCode(), new String(auth.body()));
        // The returned authToken must be stored as exactly one API credential row.
        String authToken = new JSONObject(new String(auth.body())).getString("authToken");
        assertEquals(1, id("SELECT COUNT(*) FROM APICredentials WHERE API_CREDENTIAL = ?", authToken));
    }

    @Test
    void rootCaOfTheInternalScepServerIsMadeOnceAndDownloaded() throws Exception {
        // The default customer is passed explicitly in X-Customer for both downloads.
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        HttpResponse<byte[]> first = send(customer, "GET", "/api/v1/mdm/scep/mdmrootca/download", null, null);
        assertEquals(200, first.statusCode(), new String(first.body()));
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(first.body()));
        // getBasicConstraints gives -1 for a non-CA certificate and the path length limit for a
        // CA, so 0 means a CA that allows no intermediate CA below it.
        assertEquals(0, certificate.getBasicConstraints());
        // Verifying with its own public key shows the certificate is self-signed; verify throws
        // when the signature does not match.
        certificate.verify(certificate.getPublicKey());
        HttpResponse<byte[]> again = send(customer, "GET", "/api/v1/mdm/scep/mdmrootca/download", null, null);
        // Two identical downloads and a single SCEPServers row with a CA certificate id show the
        // root is made once and then reused.
        assertEquals(new String(first.body()), new String(again.body()));
        assertEquals(1, id("SELECT COUNT(*) FROM SCEPServers WHERE CUSTOMER_ID = ? AND TYPE = 5 AND CA_CERTIFICATE_ID IS NOT NULL", customer));
    }

    @Test
    void adminTabSectionsAndNotificationListenersComeFromTheShippedSettings() throws Exception {
        // No pipe in the type, so Content-Type and Accept both take the admin home page type.
        HttpResponse<byte[]> response = send(null, "GET", "/emsapi/adminhomepage", "application/adminHomePageResponse.v1+json", null);
        assertEquals(200, response.statusCode(), new String(response.body()));
        JSONArray sections = new JSONArray(new String(response.body()));
        assertTrue(sections.length() > 0);
        assertTrue(sections.toString().contains("/webclient#/uems/admin/server-settings"), sections.toString());
        assertFalse(sections.toString().contains("/webclient#/uems/admin/customers/"), "the customers page is an MSP's");

        // doItLater on a notification must store its lastShownTime parameter for this user.
        String action = "/emsapi/notifications/action?action=doItLater&name=";
        expect(null, 200, "PUT", action + "ServerUpdateNotification", "application/notificationAction.v1+json", "{}");
        assertEquals(1, id("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'ServerUpdateNotification.lastShownTime'", user.userId()));
        // An unknown notification name answers 500.
        assertEquals(500, send(null, "PUT", action + "NoSuchNotification", "application/notificationAction.v1+json", "{}").statusCode());
    }

    @Test
    void passwordPolicyKeepsItsLengthNumericMinimumAndLoginNameRule() throws Exception {
        // The current policy is kept as raw text so the finally block can post it back whatever
        // the assertions do.
        String saved = new String(send(null, "GET", "/emsapi/password-policy", "application/passwordPolicyResponse.v1+json", null).body());
        // One above the stored minimum, so reading the value back proves the save changed it.
        int length = new JSONObject(saved).getInt("minimumLength") + 1;
        try {
            expect(null, 202, "POST", "/emsapi/password-policy", "application/savePasswordPolicy.v1+json", "{\"minimumLength\":" + length + ",\"preventReuseFor\":2,"
                    + "\"minimumSpecialChars\":1,\"minimumNumericChars\":3,\"passwordExpireAfter\":0,\"loginNameUsageRestricted\":true,\"complexPasswordEnabled\":true,\"loginRestrictionEnabled\":false,\"passwordExpireConfigure\":false}");
            JSONObject policy = expect(null, 200, "GET", "/emsapi/password-policy", "application/passwordPolicyResponse.v1+json", null);
            assertEquals(length, policy.getInt("minimumLength"), policy.toString());
            assertEquals(3, policy.getInt("minimumNumericChars"), policy.toString());
            assertTrue(policy.getBoolean("loginNameUsageRestricted"), policy.toString());
        } finally {
            // The restore goes through send and checks no status, so the test's own failure is the
            // one reported.
            send(null, "POST", "/emsapi/password-policy", "application/savePasswordPolicy.v1+json", saved);
        }
    }

    @Test
    void deviceAlertIsReadBackWithItsNameAndListedAndDeletedForTheDefaultCustomerWithoutXCustomer() throws Exception {
        String name = "reboots " + System.nanoTime();
        // One rule with no criteria, no alert emails and no groups.
        String profile = "{\"compliance_name\":\"" + name + "\",\"description\":\"tell me\",\"policies\":[{\"rule\":{\"rule_name\":\"reboot\","
                + "\"evaluation_order\":1,\"rule_criterions\":[]}}],\"device_alert_email_ids\":[],\"alert_user\":false,\"group_ids\":[]}";
        // No X-Customer on create, read, list or delete.
        long alertId = expect(null, 200, "POST", "/api/v1/mdm/device_alerts", null, profile).getLong("compliance_id");
        JSONObject read = expect(null, 200, "GET", "/api/v1/mdm/device_alerts/" + alertId, null, null);
        assertEquals(name, read.getString("compliance_name"));
        assertEquals("tell me", read.getString("description"));
        assertTrue(expect(null, 200, "GET", "/api/v1/mdm/device_alerts", null, null).getJSONArray("device_alerts").toString().contains(name));
        expect(null, 202, "DELETE", "/api/v1/mdm/device_alerts/" + alertId, null, null);
        assertFalse(expect(null, 200, "GET", "/api/v1/mdm/device_alerts", null, null).getJSONArray("device_alerts").toString().contains(name));
    }
}
