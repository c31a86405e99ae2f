/*
 * Starts one server for the class, adds a user holding the deprovision right, and drives the MDM
 * API over HTTP, checking status codes, JSON bodies and database rows. Fixtures are written
 * straight into the database through id, while send and expect build each request with basic
 * authentication and an X-Customer header, so a test picks its customer per call. Tests that must
 * not see the default customer's data take a fresh id from newCustomer. Collections made by app
 * are kept in a shared list and deleted after all tests, before the server stops.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** Enrollment requests and templates, app versions and configurations, stores, threat detection and deprovisioning through the MDM API (/api/v1/mdm). */
class MdmEnrollmentAppsTest {

    /**
     * Shared by every test; set once in start and stopped in stop.
     */
    private static ServerStart server;
    private static TestUsers.User user;
    /**
     * The default customer's id, used by expect when no customer is given and by file for every
     * file record it makes.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // send reads the port back from server.getPort(), so no fixed port is assumed here.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the name unique per run; the last right,
            // MDM_Deprovision_Write, is what the wipe options test relies on, and the user it
            // builds without it is refused.
            user = TestUsers.add(c, "mdm3-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices", "MDM_Deprovision_Write");
        }
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    /** The app collections the tests made, deleted after the class. */
    private static final java.util.List<Long> collections = new java.util.ArrayList<>();

    @AfterAll
    static void stop() throws Exception {
        // Only collections made through app are listed, so rows added any other way stay.
        for (long collection : collections) {
            // Rows pointing at a collection are removed before the Collection row itself, so no
            // link outlives its target.
            for (String table : new String[]{"MdAppToCollection", "AppGroupToCollection", "Collection"}) {
                // The DELETE sits in a CTE whose SELECT yields a count, so the statement returns a
                // value like every other statement passed to id.
                id("WITH d AS (DELETE FROM " + table + " WHERE COLLECTION_ID = ? RETURNING 1) SELECT COUNT(*) FROM d", collection);
            }
        }
        server.stop();
    }

    /** The answer to a request of the MDM API by the user for the customer, with the JSON body (none when null). */
    private static HttpResponse<String> send(TestUsers.User by, long customer, String accept, String method, String path, String json) throws Exception {
        // The path is relative to /api/v1/mdm/, the X-Customer header picks the customer, and
        // Content-Type is sent even when there is no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", by.basic("s3cret")).header("Accept", accept)
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        // A new client is built per call, and a default client keeps no cookies, so every request
        // authenticates on its own headers.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request of the user for the default customer that must answer the status. */
    private static JSONObject expect(int status, String method, String path, String json) throws Exception {
        return expect(customerId, status, method, path, json);
    }

    /** The JSON body of a request of the user for the customer that must answer the status. */
    private static JSONObject expect(long customer, int status, String method, String path, String json) throws Exception {
        // Both the vendor media type and plain JSON are accepted.
        HttpResponse<String> response = send(user, customer, "application/mdm.v1+json, application/json", method, path, json);
        // The failure message carries method, path and body, so a wrong status shows what the
        // server answered.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body becomes an empty object, so callers need no null check.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /**
     * Runs one statement on its own connection and returns the single number it yields; every
     * statement given here ends in RETURNING or selects one value.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A customer id no other test uses. */
    private static long newCustomer() {
        // Adds the nanoTime remainder to a base: nanoTime 1,234,567,890,123 leaves 67,890,123 and
        // gives 867,890,123; for a non-negative nanoTime the id stays in 800,000,000 to
        // 899,999,999, apart from the 700,000,000 base of the profiles test.
        return 800_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** A device of the customer on the platform, with the managed status and owner type. */
    private static long device(long customer, int platform, int status, int ownedBy) throws Exception {
        // The Resource row comes first because its generated RESOURCE_ID is the key of the
        // ManagedDevice row.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customer);
        // The UDID is derived from the id, so tests can check it as udid- plus the device id.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, ?, ?, ?) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId, platform, status, ownedBy);
        return resourceId;
    }

    /** An Android app (package, app group) of the customer, with a version (app) in each release label made; {package, app group, label, app, ...}. */
    private static long[] app(long customer, String... versions) throws Exception {
        // All versions share one identifier, which ties them to the one app group; nanoTime keeps
        // it unique per call.
        String identifier = "org.example.app" + System.nanoTime();
        // Two fixed slots plus a label and app pair per version: for versions 2.0 and 3.1 the
        // array has 6 entries, labels at 2 and 4 and apps at 3 and 5.
        long[] ids = new long[2 + 2 * versions.length];
        ids[0] = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customer);
        ids[1] = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Notes', ?, 2) RETURNING APP_GROUP_ID", customer, identifier);
        // Links the package to the app group, the pair the tests address as ids[0] and ids[1].
        id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", ids[0], ids[1]);
        for (int i = 0; i < versions.length; i++) {
            // Each version gets its own release label, named by its index, so version i is reached
            // through label ids[2 + 2i].
            long labelId = id("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, ?) RETURNING RELEASE_LABEL_ID", customer, "label-" + i);
            long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, APP_NAME_SHORT_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Notes', ?, ?, ?, 2) RETURNING APP_ID", versions[i], versions[i], identifier);
            id("INSERT INTO MdAppToGroupRel (APP_GROUP_ID, APP_ID) VALUES (?, ?) RETURNING APP_ID", ids[1], appId);
            // A collection per version ties the label, the app group and the version together; it
            // is recorded for removal in stop.
            long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('Notes') RETURNING COLLECTION_ID");
            collections.add(collectionId);
            id("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", ids[1], collectionId, labelId);
            id("INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, collectionId);
            // Every version is recorded as package data pointing at the same file location.
            id("INSERT INTO MdPackageToAppData (PACKAGE_ID, APP_ID, APP_FILE_LOC) VALUES (?, ?, 'apps/notes.apk') RETURNING APP_ID", ids[0], appId);
            ids[2 + 2 * i] = labelId;
            ids[3 + 2 * i] = appId;
        }
        return ids;
    }

    /** An uploaded file of the customer, of the content type, holding the text. */
    private static long file(String name, String contentType, String text) throws Exception {
        // A new temporary folder per call lets two files of the same name coexist.
        Path folder = Files.createTempDirectory("mdm3");
        Path path = Files.writeString(folder.resolve(name), text);
        // deleteOnExit removes paths in reverse order of registration, so the file, registered
        // after its folder, goes first and the folder is empty when its turn comes.
        folder.toFile().deleteOnExit();
        path.toFile().deleteOnExit();
        // The record points the server at the file on disk and always belongs to the default
        // customer; CONTENT_LENGTH is the character count, equal to the byte count for the ASCII
        // texts used here.
        return id("INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, CONTENT_TYPE, CONTENT_LENGTH, CUSTOMER_ID, MODULE_NAME) VALUES (?, ?, ?, ?, ?, 'MDM') RETURNING FILE_ID",
                name, path.toString(), contentType, text.length(), customerId);
    }

    @Test
    void enrollmentRequestsAreResentAndRemovedTogether() throws Exception {
        // The nanoTime in the address makes the invitee unique per run.
        String body = "{\"user_name\":\"invitee\",\"email_id\":\"invitee-" + System.nanoTime() + "@example.org\",\"owned_by\":1,\"platform_type\":2,\"domain_name\":\"MDM\"}";
        long requestId = expect(200, "POST", "enrollment_requests", body).getLong("enrollment_request_id");
        // A new request is expected to report status 1 and no enrolled device.
        JSONObject status = expect(200, "GET", "devices/enrollment_status?erid=" + requestId, null);
        assertEquals(1, status.getInt("request_status"), status.toString());
        assertEquals(false, status.getBoolean("is_enrolled"));
        // Pushing the requested time back to 1 lets the resend be seen as the time moving past 1.
        id("UPDATE DeviceEnrollmentRequest SET REQUESTED_TIME = 1 WHERE ENROLLMENT_REQUEST_ID = ? RETURNING ENROLLMENT_REQUEST_ID", requestId);
        expect(200, "PUT", "enrollment_requests", "{\"enrollment_request_ids\":[" + requestId + "]}");
        assertTrue(id("SELECT REQUESTED_TIME FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?", requestId) > 1);
        // An empty id list is refused with COM0005.
        assertEquals("COM0005", expect(400, "PUT", "enrollment_requests", "{\"enrollment_request_ids\":[]}").getString("error_code"));
        // A DELETE under a fresh customer answers 404; the owner's DELETE below still succeeding
        // shows the request survived it.
        expect(newCustomer(), 404, "DELETE", "enrollment_requests", "{\"enrollment_request_ids\":[" + requestId + "]}");
        expect(200, "DELETE", "enrollment_requests", "{\"enrollment_request_ids\":[" + requestId + "]}");
        // After the owner's DELETE the request itself is not found.
        expect(404, "GET", "enrollment_requests/" + requestId, null);
    }

    @Test
    void anInvitationToMailAUserWithoutAnAddressAddsNoRequest() throws Exception {
        String name = "nomail-" + System.nanoTime();
        String body = "{\"user_name\":\"" + name + "\",\"owned_by\":1,\"platform_type\":2,\"domain_name\":\"MDM\",\"send_email\":true}";
        // send_email without email_id is refused, and the count of requests for that user name
        // shows no request was stored.
        assertEquals("COM0005", expect(400, "POST", "enrollment_requests", body).getString("error_code"));
        assertEquals(0, id("SELECT COUNT(*) FROM DeviceEnrollmentRequest r JOIN Resource u ON u.RESOURCE_ID = r.MANAGED_USER_ID WHERE u.NAME = ?", name));
    }

    @Test
    void manualEnrollmentTemplateIsTheOnlyOneOfItsTypeAndIsListedRenamedAndDeleted() throws Exception {
        // A fresh customer starts without templates, so the first of type 25 is created and the
        // second conflicts with ET001.
        long customer = newCustomer();
        long templateId = expect(customer, 200, "POST", "enroll/templates", "{\"template_type\":25}").getLong("template_id");
        assertEquals("ET001", expect(customer, 409, "POST", "enroll/templates", "{\"template_type\":25}").getString("error_code"));
        expect(customer, 200, "PUT", "enroll/templates/" + templateId, "{\"template_type\":25,\"template_name\":\"warehouse\"}");
        // The listing holds one template with the new name, which shows the PUT renamed it in
        // place rather than adding one.
        JSONArray templates = expect(customer, 200, "GET", "enroll/templates/template_type/25", null).getJSONArray("templateDetails");
        assertEquals(1, templates.length(), templates.toString());
        assertEquals(templateId, templates.getJSONObject(0).getLong("template_id"));
        assertEquals("warehouse", templates.getJSONObject(0).getString("template_name"));
        expect(customer, 200, "DELETE", "enroll/templates/" + templateId, null);
        // After the DELETE the type lists nothing.
        assertEquals(0, expect(customer, 200, "GET", "enroll/templates/template_type/25", null).getJSONArray("templateDetails").length());
    }

    @Test
    void appVersionsInTheOtherReleaseLabelsAreTheHigherAndLowerOnes() throws Exception {
        // Versions 2.0 and 3.1 land in labels app[2] and app[4].
        long[] app = app(customerId, "2.0", "3.1");
        // From the 2.0 label, the only higher version is 3.1, reported with the other label's id.
        JSONArray higher = expect(200, "GET", "apps/" + app[0] + "/higher_versions?label_id=" + app[2], null).getJSONArray("app_versions");
        assertEquals(1, higher.length(), higher.toString());
        assertEquals("3.1", higher.getJSONObject(0).getString("app_version"));
        assertEquals(app[4], higher.getJSONObject(0).getLong("release_label_id"));
        // 3.1 is the top, so its label has nothing higher, while the lower list from it holds 2.0.
        assertEquals(0, expect(200, "GET", "apps/" + app[0] + "/higher_versions?label_id=" + app[4], null).getJSONArray("app_versions").length());
        assertEquals("2.0", expect(200, "GET", "apps/" + app[0] + "/lower_versions?label_id=" + app[4], null).getJSONArray("app_versions").getJSONObject(0).getString("app_version"));
        // Without label_id the lookup is refused.
        expect(400, "GET", "apps/" + app[0] + "/higher_versions", null);
    }

    @Test
    void appConfigurationOfAReleaseLabelIsStoredAndRemoved() throws Exception {
        long[] app = app(customerId, "2.0");
        // The configuration form is stored directly for version app[3], the app in label app[2];
        // the GETs below read its restriction key back.
        id("INSERT INTO ManagedAppConfiguration (APP_ID, APP_CONFIG_FORM) VALUES (?, '{\"restrictions\":[{\"key\":\"server\",\"restrictionType\":\"string\"}]}') RETURNING APP_ID", app[3]);
        String path = "apps/" + app[0] + "/labels/" + app[2] + "/configuration";
        // Before the POST the label has no configuration values.
        assertEquals(0, expect(200, "GET", path, null).getJSONArray("app_config_data").length());
        expect(200, "POST", path, "{\"app_configuration\":[{\"key\":\"server\",\"type\":\"string\",\"value\":\"mail.example.org\"}]}");
        JSONObject config = expect(200, "GET", path, null);
        assertEquals("mail.example.org", config.getJSONArray("app_config_data").getJSONObject(0).getString("value"), config.toString());
        assertEquals("server", config.getJSONObject("app_config_form").getJSONArray("restrictions").getJSONObject(0).getString("key"));
        // The same form is reachable by the app group id, app[1], as the configuration template.
        assertEquals("server", expect(200, "GET", "app_configurations/apps/" + app[1] + "/configuration_template", null)
                .getJSONObject("app_config_form").getJSONArray("restrictions").getJSONObject(0).getString("key"));
        // Removal answers 202, after which the values list is empty again.
        expect(202, "DELETE", path, null);
        assertEquals(0, expect(200, "GET", path, null).getJSONArray("app_config_data").length());
    }

    @Test
    void appConfigurationFileOfAReleaseLabelIsKeptAndDownloaded() throws Exception {
        long[] app = app(customerId, "2.0");
        // Adds a configuration template for the version, with an extension row, before a file is
        // saved against its label.
        long templateId = id("INSERT INTO ManagedAppConfiguration (APP_ID, APP_CONFIG_FORM) VALUES (?, '{\"restrictions\":[]}') RETURNING APP_CONFIG_TEMPLATE_ID", app[3]);
        id("INSERT INTO AppConfigTemplateExtn (APP_CONFIG_TEMPLATE_ID) VALUES (?) RETURNING APP_CONFIG_TEMPLATE_ID", templateId);
        String xml = "<?xml version=\"1.0\"?>\n<managedAppConfiguration><version>1</version><dict><string keyName=\"server\"/></dict></managedAppConfiguration>\n";
        long fileId = file("config.xml", "text/xml", xml);
        String path = "app_configurations/apps/" + app[0] + "/labels/" + app[2] + "/appconfigfile";
        // Saving by file id reports is_appconfig_saved.
        assertEquals(true, expect(200, "POST", path, "{\"file_id\":" + fileId + "}").getBoolean("is_appconfig_saved"));
        // The label's configuration now reports that an XML file is attached.
        assertEquals(true, expect(200, "GET", "apps/" + app[0] + "/labels/" + app[2] + "/configuration", null).getBoolean("app_config_xml_file"));
        // Asking for octet-stream on the same path returns the stored file unchanged.
        HttpResponse<String> download = send(user, customerId, "application/octet-stream", "GET", path, null);
        assertEquals(200, download.statusCode(), download.body());
        assertEquals(xml, download.body());
    }

    @Test
    void plistFileIsReadAsConfigurationEntriesOnlyWhenAskedAsPlist() throws Exception {
        // A property list with one string entry and one integer entry.
        long fileId = file("config.plist", "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>server</key><string>mail.example.org</string><key>port</key><integer>993</integer></dict></plist>\n");
        // Entries come back in document order, and the integer keeps its numeric type.
        JSONArray entries = expect(200, "GET", "files/" + fileId + "/parse?format=plist", null).getJSONArray("app_config_data");
        assertEquals(2, entries.length(), entries.toString());
        assertEquals("mail.example.org", entries.getJSONObject(0).getString("value"));
        assertEquals(993, entries.getJSONObject(1).getInt("value"));
        // The same file is refused with COM0014 when parsed as plain XML.
        assertEquals("COM0014", expect(400, "GET", "files/" + fileId + "/parse?format=xml", null).getString("error_code"));
    }

    @Test
    void appleStoreTokenIsShownAndHandedToMigrationUntilTheStoreIsRemoved() throws Exception {
        // The store is a Resource row whose id also keys the ManagedBusinessStore row.
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('store', 1201, ?) RETURNING RESOURCE_ID", customerId);
        id("INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 1, ?) RETURNING BUSINESSSTORE_ID", storeId, "location-" + storeId);
        String token = "token-" + System.nanoTime();
        // The token row carries the value the migration call must hand back.
        long tokenId = id("INSERT INTO MdVPPTokenDetails (CUSTOMER_ID, ORGANISATION_NAME, LOCATION_NAME, ORG_TYPE, EXPIRY_DATE, S_TOKEN) VALUES (?, 'Example', 'Main office', 1, 4102444800000, ?) RETURNING TOKEN_ID", customerId, token);
        id("INSERT INTO MdBusinessStoreToVppRel (BUSINESSSTORE_ID, TOKEN_ID) VALUES (?, ?) RETURNING TOKEN_ID", storeId, tokenId);
        // The store view exposes the token's location and id under upper-case keys.
        JSONObject store = expect(200, "GET", "businessstore/ios/" + storeId, null);
        assertEquals("Main office", store.getString("LOCATION_NAME"), store.toString());
        assertEquals(tokenId, store.getLong("TOKEN_ID"));
        // The migration answer holds a JSON string in data, parsed a second time to reach sToken.
        assertEquals(token, new JSONObject(expect(200, "POST", "uemmigration/vpp", "{\"business_store_id\":" + storeId + "}").getString("data")).getString("sToken"));
        // Another customer cannot delete the store; the 200 that follows shows it was still there.
        expect(newCustomer(), 404, "DELETE", "businessstore/ios/" + storeId, null);
        // The DELETE returns the removed store's details, after which the store is not found.
        assertEquals("Main office", expect(200, "DELETE", "businessstore/ios/" + storeId, null).getString("LOCATION_NAME"));
        expect(404, "GET", "businessstore/ios/" + storeId, null);
    }

    @Test
    void threatDetectionListsTheDevicesOfAGroupWithTheAppsOnThem() throws Exception {
        // The device is put into a custom group and given one installed app before the API is
        // asked.
        long deviceId = device(customerId, 2, 2, 1);
        long groupId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "group-" + System.nanoTime(), customerId);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 6, 1) RETURNING RESOURCE_ID", groupId);
        id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", groupId, deviceId);
        long[] app = app(customerId, "3.1");
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", app[3], deviceId);
        // Listing by group returns the one member, with the UDID device gave it.
        JSONArray devices = expect(200, "GET", "mtd/devices?group=" + groupId, null).getJSONArray("devices");
        assertEquals(1, devices.length(), devices.toString());
        assertEquals(deviceId, devices.getJSONObject(0).getLong("id"));
        assertEquals("udid-" + deviceId, devices.getJSONObject(0).getString("udid"));
        // The device's app list holds the installed version 3.1.
        JSONArray apps = expect(200, "GET", "mtd/device/" + deviceId + "/apps", null).getJSONArray("apps");
        assertEquals(1, apps.length(), apps.toString());
        assertEquals("3.1", apps.getJSONObject(0).getString("version"));
    }

    @Test
    void acmeTemplatesDeletedFromTheirServerAreNoLongerFound() throws Exception {
        // A server row is added directly; templates are then created and removed through the API.
        long serverId = id("INSERT INTO SCEPServers (CUSTOMER_ID, SERVER_NAME, SERVER_URL, TYPE) VALUES (?, 'acme', 'https://127.0.0.1/acme/directory', 101) RETURNING SERVER_ID", customerId);
        long configId = expect(200, "POST", "scep/servers/acme/" + serverId + "/templates",
                "{\"name\":\"acme-" + System.nanoTime() + "\",\"key_type\":0,\"key_size\":0,\"subject\":\"CN=%udid%\",\"key_usage\":1}").getLong("acme_config_id");
        expect(202, "DELETE", "scep/servers/acme/" + serverId + "/templates", "{\"template_ids\":[" + configId + "]}");
        // Removal answers 202 and drops the server-to-template link rows for the config.
        assertEquals(0, id("SELECT COUNT(*) FROM SCEPServerToTemplate WHERE SCEP_CONFIG_ID = ?", configId));
        // Reading the removed config answers 204, no content, rather than an error.
        assertEquals(204, send(user, customerId, "application/mdm.v1+json", "GET", "scep/servers/acme/" + configId, null).statusCode());
    }

    @Test
    void wipeOptionsCountTheCorporateAndPersonalDevicesOnlyForADeprovisioningUser() throws Exception {
        // Two devices differing in platform, managed status and owner; the response counts one of
        // each kind.
        long corporate = device(customerId, 1, 2, 1);
        long personal = device(customerId, 2, 4, 2);
        String body = "{\"device_ids\":[" + corporate + "," + personal + "]}";
        JSONObject options = expect(200, "POST", "internal/deprovision/wipe_options", body);
        assertEquals(1, options.getInt("corporate_devices_count"), options.toString());
        assertEquals(1, options.getInt("personal_devices_count"));
        // Only the personal device is listed as unmanaged.
        assertEquals(personal, options.getJSONArray("unmanaged_device_ids").getLong(0));
        assertEquals(true, options.getBoolean("is_ios_device_exist"));
        TestUsers.User other;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A second user with the same roles but without MDM_Deprovision_Write.
            other = TestUsers.add(c, "mdm3-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        HttpResponse<String> refused = send(other, customerId, "application/mdm.v1+json, application/json", "POST", "internal/deprovision/wipe_options", body);
        // The same request from that user is refused with 403 and COM0017.
        assertEquals(403, refused.statusCode(), refused.body());
        assertEquals("COM0017", new JSONObject(refused.body()).getString("error_code"));
    }

    @Test
    void deviceShortfallMovesTheDevicesNotKeptToAwaitingLicence() throws Exception {
        // A fresh customer keeps this device apart from the default customer's devices.
        long customer = newCustomer();
        long deviceId = device(customer, 2, 2, 1);
        // Naming the device to keep is refused with COM0015, and its status stays 2.
        assertEquals("COM0015", expect(customer, 400, "POST", "enrollment/license/resolve_device_shortfall", "{\"device_ids\":[" + deviceId + "]}").getString("error_code"));
        assertEquals(2, id("SELECT MANAGED_STATUS FROM ManagedDevice WHERE RESOURCE_ID = ?", deviceId));
        // An empty keep list answers 202 and moves the device, now not kept, to status 6.
        expect(customer, 202, "POST", "enrollment/license/resolve_device_shortfall", "{\"device_ids\":[]}");
        assertEquals(6, id("SELECT MANAGED_STATUS FROM ManagedDevice WHERE RESOURCE_ID = ?", deviceId));
    }

    @Test
    void appUpdatePolicyOffersTheCustomersEnterpriseAppsWithTheirLabels() throws Exception {
        // A fresh customer owns only the app made here, so the list holds exactly one.
        long customer = newCustomer();
        long[] app = app(customer, "2.0");
        JSONArray apps = expect(customer, 200, "POST", "app_update_policies/apps", "{}").getJSONArray("apps");
        assertEquals(1, apps.length(), apps.toString());
        assertEquals(app[1], apps.getJSONObject(0).getLong("app_group_id"));
        // Each app lists its release labels with the version in each.
        assertEquals("2.0", apps.getJSONObject(0).getJSONArray("release_labels").getJSONObject(0).getString("app_version"));
    }
    @Test
    void blockListStatusOfAnAppIsCountedByDeviceAndRefusedForAnotherCustomersApp() throws Exception {
        long[] app = app(customerId, "2.0");
        long blocked = device(customerId, 2, 2, 1);
        long failed = device(customerId, 2, 2, 1);
        // Two block list status rows for the same app group, statuses 6 and 7; only the second
        // device also has the app installed.
        id("INSERT INTO BlacklistAppCollectionStatus (RESOURCE_ID, APP_GROUP_ID, SCOPE, STATUS) VALUES (?, ?, 0, 6), (?, ?, 0, 7) RETURNING RESOURCE_ID", blocked, app[1], failed, app[1]);
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", app[3], failed);
        JSONObject details = expect(200, "GET", "inventory/apps/" + app[1] + "/blacklist", null);
        // Both devices count as block listed, and status 6 counts once.
        assertEquals(2, details.getInt("blocklisted_device_count"), details.toString());
        assertEquals(1, details.getJSONObject("status_count").getInt("6"));
        JSONArray devices = expect(200, "GET", "inventory/apps/" + app[1] + "/blacklist/status", null).getJSONArray("devices");
        assertEquals(2, devices.length(), devices.toString());
        // Only the device still holding the app is returned.
        JSONArray holding = expect(200, "POST", "inventory/apps/blacklist/devices", "{\"app_group_ids\":[" + app[1] + "]}").getJSONArray("devices");
        assertEquals(1, holding.length(), holding.toString());
        assertEquals(failed, holding.getJSONObject(0).getLong("device_id"));
        // An app of another customer, one million above the default id, is not found under this
        // user's customer.
        long[] other = app(customerId + 1_000_000, "1.0");
        expect(404, "GET", "inventory/apps/" + other[1] + "/blacklist/status", null);
    }

    @Test
    void supervisionIdentityIsReplacedWhenRegenerated() throws Exception {
        long customer = newCustomer();
        // Repeated reads return the same identity until it is regenerated.
        JSONObject identity = expect(customer, 200, "GET", "supervision_identity", null);
        assertEquals(identity.getString("fingerprint"), expect(customer, 200, "GET", "supervision_identity", null).getString("fingerprint"));
        JSONObject regenerated = expect(customer, 200, "POST", "supervision_identity/regenerate", null);
        // Regeneration gives a new fingerprint.
        assertTrue(!identity.getString("fingerprint").equals(regenerated.getString("fingerprint")), regenerated.toString());
        // The download, asked for by the PEM media type, starts with a certificate header.
        HttpResponse<String> pem = send(user, customer, "application/x-pem-file", "GET", "supervision_identity/download", null);
        assertEquals(200, pem.statusCode(), pem.body());
        assertTrue(pem.body().startsWith("-----BEGIN CERTIFICATE-----"), pem.body());
    }
    @Test
    void locationReportWithAddressesIsRefusedWhileTheCustomerTracksNoLocation() throws Exception {
        // A fresh customer has no location tracking, so the prerequisites check answers 412 with
        // COM0015 and a readable description.
        JSONObject refused = expect(newCustomer(), 412, "GET", "location_with_address_report/prerequisites", null);
        assertEquals("COM0015", refused.getString("error_code"), refused.toString());
        assertEquals("Location tracking is not enabled.", refused.getString("localized_error_description"));
    }
}
