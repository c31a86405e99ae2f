/*
 * Runs one server for the class with two users holding the same roles, and drives the MDM API over
 * HTTP, checking status codes, JSON bodies and database rows. Fixtures go into the database
 * through id; send builds each request with basic authentication and an X-Customer header, and
 * expect checks the status and parses the body. Tests that compare the two users or need no other
 * data use a fresh customer from newCustomer, while the restriction test changes the default
 * customer's settings and undoes them in finally. Feature parameters switched on for one test are
 * switched back off the same way.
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
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

/**
 * Enrollment templates of several technicians, enrollment restrictions, invitations resent one by one, devices moved
 * into a group, app configuration files of profiles and blocklist candidates, through the MDM API (/api/v1/mdm).
 */
class MdmEnrollmentProfilesTest {

    private static ServerStart server;
    private static TestUsers.User user;
    /**
     * Same roles as user; tests use it to show data bound to one technician.
     */
    private static TestUsers.User other;
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Unlike the apps test's user, neither user here has the deprovision right.
            user = TestUsers.add(c, "mdm4-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
            other = TestUsers.add(c, "mdm4-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The answer to a request of the MDM API by the user for the customer, with the JSON body (none when null). */
    private static HttpResponse<String> send(TestUsers.User by, long customer, String accept, String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", by.basic("s3cret")).header("Accept", accept)
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request of the user for the customer that must answer the status. */
    private static JSONObject expect(TestUsers.User by, long customer, int status, String method, String path, String json) throws Exception {
        // Accepts the vendor media type or plain JSON, and the failure message shows method, path
        // and body.
        HttpResponse<String> response = send(by, customer, "application/mdm.v1+json, application/json", method, path, json);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body becomes an empty object.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /** The JSON body of a request of the user for the default customer that must answer the status. */
    private static JSONObject expect(int status, String method, String path, String json) throws Exception {
        return expect(user, customerId, status, method, path, json);
    }

    /**
     * Runs one statement on its own connection and returns the single number it yields.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A customer id no other test uses. */
    private static long newCustomer() {
        // Adds the nanoTime remainder to 700,000,000: nanoTime 5,000,000,042 gives 700,000,042;
        // for a non-negative nanoTime this stays below the apps test's 800,000,000 base.
        return 700_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** A managed personal Android device of the default customer, of the name. */
    private static long device(String name) throws Exception {
        long deviceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", name, customerId);
        // The UDID is udid- plus the id, so it can be matched later.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, 2, 2, 2) RETURNING RESOURCE_ID", deviceId, "udid-" + deviceId);
        return deviceId;
    }

    @Test
    void abmTemplateOfOneTechnicianIsReplicatedForAnotherWithItsServerCertificate() throws Exception {
        long customer = newCustomer();
        // The template is made by user; other sees none of type 10 until it replicates.
        long templateId = expect(user, customer, 200, "POST", "enroll/templates", "{\"template_type\":10}").getLong("template_id");
        assertEquals(0, expect(other, customer, 200, "GET", "enroll/templates/template_type/10", null).getJSONArray("templateDetails").length());
        // Replication by other answers 202 and then lists the very same template id, not a copy.
        expect(other, customer, 202, "POST", "enroll/templates/replicateTemplates", "{\"template_type\":10}");
        JSONArray templates = expect(other, customer, 200, "GET", "enroll/templates/template_type/10", null).getJSONArray("templateDetails");
        assertEquals(1, templates.length(), templates.toString());
        assertEquals(templateId, templates.getJSONObject(0).getLong("template_id"));
        // An unknown template type cannot be replicated: 404 with COM0008.
        assertEquals("COM0008", expect(other, customer, 404, "POST", "enroll/templates/replicateTemplates", "{\"template_type\":99}").getString("error_code"));

        // The download gives the certificate Base64 encoded in file_contents; decoded as UTF-8 it
        // is PEM text.
        String pem = new String(Base64.getDecoder().decode(expect(other, customer, 200, "GET", "enroll/templates/" + templateId + "/download", null)
                .getString("file_contents")), StandardCharsets.UTF_8);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);
    }

    @Test
    void qrCodeTemplateOfATechnicianIsNamedInTheUsersLanguage() throws Exception {
        long customer = newCustomer();
        // Creating the template links it to the creating technician.
        expect(user, customer, 200, "POST", "enroll/templates", "{\"template_type\":22}");
        // Asked with the user's id, the linked template's name is returned; asked with other's id,
        // the name is empty.
        JSONObject linked = expect(user, customer, 200, "POST", "enroll/templates/isLinkedWithTemplates", "{\"resource_ids\":[" + user.userId() + "],\"type\":2}");
        assertEquals("Android QR Code Template", linked.getString("template_name"));
        assertEquals("", expect(user, customer, 200, "POST", "enroll/templates/isLinkedWithTemplates", "{\"resource_ids\":[" + other.userId() + "],\"type\":2}").getString("template_name"));
    }

    @Test
    void manufacturerRestrictionsAreListedWithTheOtherRulesUntilCleared() throws Exception {
        // The restrictions belong to the shared default customer, so finally clears them even when
        // an assertion fails.
        try {
            restrict("{\"rule_type\":2,\"rules\":[{\"platform_type\":2,\"models\":[{\"model_type\":1,\"manufacturers\":[\"Samsung\",\"Google\"]}]}]}");
            JSONObject rule = null;
            // The loop keeps the last listed entry of rule type 2.
            for (Object listed : allRestrictions()) {
                if (((JSONObject) listed).getInt("rule_type") == 2) {
                    rule = (JSONObject) listed;
                }
            }
            // The manufacturers are expected in the order sent, inside the entry at index 1 of the
            // rule's list.
            assertEquals("[\"Samsung\",\"Google\"]", rule.getJSONArray("rules").getJSONObject(1).getJSONArray("models").getJSONObject(0).getJSONArray("manufacturers").toString(), String.valueOf(rule));
        } finally {
            restrict("{\"rule_type\":2,\"rules\":[]}");
        }
        // Once cleared, no listed entry has rule type 2.
        for (Object listed : allRestrictions()) {
            assertTrue(((JSONObject) listed).getInt("rule_type") != 2, listed.toString());
        }
    }

    /** Replaces the default customer's restrictions of a rule type. */
    private static void restrict(String json) throws Exception {
        HttpResponse<String> response = send(user, customerId, "application/mdm.v1+json, application/json", "PUT", "enrollment_restriction", json);
        // Status and body are compared as one string, so a failure shows both; the PUT answers the
        // body true.
        assertEquals("200 true", response.statusCode() + " " + response.body());
    }

    /** The enrollment restrictions of the default customer, one entry a rule type. */
    private static JSONArray allRestrictions() throws Exception {
        HttpResponse<String> response = send(user, customerId, "application/mdm.v1+json, application/json", "GET", "enrollment_restriction", null);
        assertEquals(200, response.statusCode(), response.body());
        // The body is a JSON array, so it is parsed here rather than through expect.
        return new JSONArray(response.body());
    }

    @Test
    void invitationIsResentAloneAndOnlyForItsCustomer() throws Exception {
        String body = "{\"user_name\":\"invitee\",\"email_id\":\"invitee-" + System.nanoTime() + "@example.org\",\"owned_by\":1,\"platform_type\":2,\"domain_name\":\"MDM\"}";
        long requestId = expect(200, "POST", "enrollment_requests", body).getLong("enrollment_request_id");
        // A requested time of 1 shows whether a resend touched the request.
        id("UPDATE DeviceEnrollmentRequest SET REQUESTED_TIME = 1 WHERE ENROLLMENT_REQUEST_ID = ? RETURNING ENROLLMENT_REQUEST_ID", requestId);
        // From a fresh customer the resend answers 404 and the time stays 1.
        expect(user, newCustomer(), 404, "PUT", "enrollment_requests/" + requestId, "{}");
        assertEquals(1, id("SELECT REQUESTED_TIME FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?", requestId));
        // Resending from the owning customer moves the time past 1.
        expect(200, "PUT", "enrollment_requests/" + requestId, "{}");
        assertTrue(id("SELECT REQUESTED_TIME FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?", requestId) > 1);
    }

    @Test
    void migratedDevicesAreAddedToTheNamedGroup() throws Exception {
        long deviceId = device("phone-" + System.nanoTime());
        String group = "moved-" + System.nanoTime();
        // Old and new customer are the same, so the device only moves into the new group.
        String name = CustomerInfoUtil.getInstance().getCustomerName(customerId);
        JSONObject moved = expect(200, "POST", "internal/customer_migration/device",
                "{\"old_customer_name\":\"" + name + "\",\"new_customer_name\":\"" + name + "\",\"new_group_name\":\"" + group + "\",\"device_ids\":[" + deviceId + "]}");
        // One device is reported migrated, and a membership row links it to the group of that
        // name.
        assertEquals(1, moved.getInt("no_of_devices_migrated"), moved.toString());
        assertEquals(1, id("SELECT COUNT(*) FROM CustomGroupMemberRel m JOIN Resource g ON g.RESOURCE_ID = m.GROUP_RESOURCE_ID WHERE g.NAME = ? AND m.MEMBER_RESOURCE_ID = ?", group, deviceId));
        // An unknown new customer name answers 404, as does an empty body.
        expect(404, "POST", "internal/customer_migration/device", "{\"old_customer_name\":\"" + name + "\",\"new_customer_name\":\"nobody-" + System.nanoTime() + "\"}");
        expect(404, "POST", "internal/customer_migration/device", "{}");
    }

    @Test
    void appConfigurationFileOfAProfileIsKeptAndDownloaded() throws Exception {
        long n = System.nanoTime();
        // Builds an app group with one release label and one app version in a collection, with a
        // configuration template and its extension row.
        long appGroupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Mail', ?, 1) RETURNING APP_GROUP_ID", customerId, "org.example.mail" + n);
        long labelId = id("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", customerId);
        long appCollectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('Mail') RETURNING COLLECTION_ID");
        id("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, appCollectionId, labelId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Mail', '3.1', 'org.example.mail', 1) RETURNING APP_ID");
        id("INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, appCollectionId);
        long templateId = id("INSERT INTO ManagedAppConfiguration (APP_ID, APP_CONFIG_FORM) VALUES (?, '{\"restrictions\": [{\"key\": \"server\"}]}') RETURNING APP_CONFIG_TEMPLATE_ID", appId);
        id("INSERT INTO AppConfigTemplateExtn (APP_CONFIG_TEMPLATE_ID) VALUES (?) RETURNING APP_CONFIG_TEMPLATE_ID", templateId);
        // A profile of the default customer, tied to its collection through both
        // ProfileToCollection and RecentProfileToColln.
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (?, 10, 1) RETURNING PROFILE_ID", "profile-" + n);
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customerId);
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('profile') RETURNING COLLECTION_ID");
        id("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        id("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        String path = "app_configurations/profiles/" + profileId + "/appconfigfile";
        // Before anything is saved the file download answers 404.
        assertEquals(404, send(user, customerId, "application/octet-stream", "GET", path, null).statusCode());
        // The profile gets an app configuration payload for the app group first; the file is saved
        // against the profile after it.
        expect(200, "POST", "app_configurations/profiles/" + profileId + "/payloads/appconfigpolicy",
                "{\"app_group_id\":" + appGroupId + ",\"app_configuration\":[{\"key\":\"server\",\"type\":\"string\",\"value\":\"mail.example.org\"}]}");
        String xml = "<?xml version=\"1.0\"?>\n<managedAppConfiguration><version>1</version><dict><string keyName=\"server\"/></dict></managedAppConfiguration>\n";
        Path folder = Files.createTempDirectory("mdm4");
        Path file = Files.writeString(folder.resolve("config.xml"), xml);
        file.toFile().deleteOnExit();
        folder.toFile().deleteOnExit();
        // The file record points at the temporary file and belongs to the default customer.
        long fileId = id("INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, CONTENT_TYPE, CONTENT_LENGTH, CUSTOMER_ID, MODULE_NAME) VALUES ('config.xml', ?, 'text/xml', ?, ?, 'MDM') RETURNING FILE_ID",
                file.toString(), xml.length(), customerId);

        assertEquals(true, expect(200, "POST", path, "{\"file_id\":" + fileId + "}").getBoolean("is_appconfig_saved"));
        HttpResponse<String> download = send(user, customerId, "application/octet-stream", "GET", path, null);
        assertEquals(200, download.statusCode(), download.body());
        // The download returns the saved XML unchanged.
        assertEquals(xml, download.body());
    }

    @Test
    void deviceAlertProfileWithoutGroupsIsDistributedToTheManagedDevicesAndYetToApplyToLaterOnes() throws Exception {
        String name = "phone-" + System.nanoTime();
        // This device exists before the alert is made and the second one after it; their shared
        // name prefix is the search term that limits the lists to these two.
        long before = device(name + "-before");
        long alertId = expect(200, "POST", "device_alerts", "{\"compliance_name\":\"reboots-" + System.nanoTime() + "\",\"policies\":[{\"rule\":{\"rule_name\":\"reboot\","
                + "\"evaluation_order\":1,\"rule_criterions\":[]}}],\"group_ids\":[],\"device_alert_email_ids\":[],\"alert_user\":false}").getLong("compliance_id");
        long later = device(name + "-later");
        String path = "distribute/compliance/" + alertId + "/devices";
        // List type 3 gives the devices the alert was distributed to: only the earlier device.
        JSONArray distributed = expect(200, "POST", path, "{\"list_type\":3,\"search\":\"" + name + "\"}").getJSONArray("distributed_list");
        assertEquals(1, distributed.length(), distributed.toString());
        assertEquals(before, distributed.getJSONObject(0).getLong("device_id"));
        // List type 1 gives those yet to apply: only the device added afterwards.
        JSONArray yetToApply = expect(200, "POST", path, "{\"list_type\":1,\"search\":\"" + name + "\"}").getJSONArray("yet_to_apply_list");
        assertEquals(1, yetToApply.length(), yetToApply.toString());
        assertEquals(later, yetToApply.getJSONObject(0).getLong("device_id"));
        // The alert is removed at the end, answering 202.
        expect(202, "DELETE", "device_alerts/" + alertId, null);
    }

    @Test
    void appDataIsClearedOnlyOnAndroidDevices() throws Exception {
        long android = device("phone-" + System.nanoTime());
        // A second device of the default customer, on platform 1 and owned by type 1.
        long iphone = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "iphone-" + System.nanoTime(), customerId);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, 1, 2, 1) RETURNING RESOURCE_ID", iphone, "udid-" + iphone);
        // One request covers both devices and answers 202.
        expect(202, "POST", "actions/clear_app_data", "{\"devices\":[" + android + "," + iphone + "]}");
        // Counts ClearAppData commands queued for a device with command status 12.
        String queued = "SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE d.RESOURCE_ID = ? AND c.COMMAND_UUID = 'ClearAppData' AND d.RESOURCE_COMMAND_STATUS = 12";
        assertEquals(1, id(queued, android));
        assertEquals(0, id(queued, iphone));
        // From a fresh customer the action answers 404 with COM0008 and queues no second command.
        assertEquals("COM0008", expect(user, newCustomer(), 404, "POST", "actions/clear_app_data", "{\"devices\":[" + android + "]}").getString("error_code"));
        assertEquals(1, id(queued, android));
    }

    @Test
    void managedGooglePlayAccountFileIsTakenInOnceAndGivenBack() throws Exception {
        long customer = newCustomer();
        Path folder = Files.createTempDirectory("mdm4");
        // The file carries an enterprise id tied to the fresh customer, so the download can be
        // matched to it.
        Path file = Files.writeString(folder.resolve("data.json"), "{\"ENTERPRISE_ID\":\"LC-" + customer + "\",\"ESA_EMAIL_ID\":\"esa@example.org\",\"ENTERPRISE_TYPE\":1}");
        file.toFile().deleteOnExit();
        folder.toFile().deleteOnExit();
        long fileId = id("INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, CONTENT_TYPE, CONTENT_LENGTH, CUSTOMER_ID, MODULE_NAME) VALUES ('data.json', ?, 'application/json', 1, ?, 'MDM') RETURNING FILE_ID",
                file.toString(), customer);
        // These feature parameters are shared by the whole server, so finally switches them back
        // off.
        MDMFeatureParamsHandler.updateMDMFeatureParameter("AfwUploadOption", true);
        MDMFeatureParamsHandler.updateMDMFeatureParameter("AfwDownloadOption", true);
        try {
            // The first upload is taken with 202, the second refused with 412.
            assertEquals(202, send(user, customer, "application/json", "POST", "afwmigration/upload", "{\"file_id\":" + fileId + "}").statusCode());
            assertEquals(412, send(user, customer, "application/json", "POST", "afwmigration/upload", "{\"file_id\":" + fileId + "}").statusCode());
            HttpResponse<String> download = send(user, customer, "application/json", "GET", "afwmigration/download", null);
            assertEquals(200, download.statusCode(), download.body());
            // The download body is a JSON string holding the account, so it is read as a string
            // and parsed a second time.
            JSONObject account = new JSONObject((String) new JSONTokener(download.body()).nextValue());
            assertEquals("LC-" + customer, account.getString("ENTERPRISE_ID"), account.toString());
            assertEquals("esa@example.org", account.getString("ESA_EMAIL_ID"));
        } finally {
            MDMFeatureParamsHandler.updateMDMFeatureParameter("AfwUploadOption", false);
            MDMFeatureParamsHandler.updateMDMFeatureParameter("AfwDownloadOption", false);
        }
        // With the options off, the download answers 401.
        assertEquals(401, send(user, customer, "application/json", "GET", "afwmigration/download", null).statusCode());
    }

    @Test
    void criticalAppsAreTheAskedAppGroupsOfTheCustomer() throws Exception {
        // One app group of the default customer and one of a fresh customer, each given a package.
        long own = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Maps', ?, 2) RETURNING APP_GROUP_ID", customerId, "org.example.maps" + System.nanoTime());
        long foreign = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Maps', ?, 2) RETURNING APP_GROUP_ID", newCustomer(), "org.example.maps" + System.nanoTime());
        for (long group : new long[]{own, foreign}) {
            // Both packages are recorded under the default customer; only the app group's own
            // customer differs.
            long packageId = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customerId);
            id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, group);
        }
        // Of the two ids asked for, only the default customer's group is returned.
        JSONArray apps = expect(200, "POST", "blocklist/criticalapps", "{\"app_group_ids\":[" + own + "," + foreign + "]}").getJSONArray("critical_apps");
        assertEquals(1, apps.length(), apps.toString());
        assertEquals(own, apps.getJSONObject(0).getLong("app_group_id"));
        // An empty list is refused with COM0005.
        assertEquals("COM0005", expect(400, "POST", "blocklist/criticalapps", "{\"app_group_ids\":[]}").getString("error_code"));
    }
}
