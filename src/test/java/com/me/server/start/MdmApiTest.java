/*
 * Integration tests that start the server once for the class, add one administrator user, and
 * drive the /api/v1/mdm endpoints over HTTP while seeding and checking rows directly in the
 * database. Requests pass through get, send, expect and read down to send(customer, ...), which
 * adds the shared user's Basic credentials and an X-Customer header. That header carries
 * customerId, the default customer, unless a test passes its own. The database helpers id, device,
 * app, group and alertEvaluation each insert or read rows through a fresh connection, so a test
 * builds its fixture, calls the API, then asserts on the JSON answer or on a follow-up SELECT.
 * Most rows the tests add stay behind. For that reason, tests on the default customer compare
 * before and after counts or use names made unique by System.nanoTime, and tests that need exact
 * totals use newCustomer or insert customers of their own. The static server, user and customerId
 * are set once in start and read by every helper.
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

/** Reads and writes of the MDM API (/api/v1/mdm) the start registers, by a signed-in user, for the default customer or a customer of the test's own. */
class MdmApiTest {

    /**
     * Created and started in start and stopped in stop; every request URL takes its port from
     * server.getPort().
     */
    private static ServerStart server;
    /**
     * The account behind every request built by send(customer, ...); its Authorization header
     * comes from user.basic with the same password used at creation.
     */
    private static TestUsers.User user;
    /**
     * The default customer, sent as X-Customer by get, send(method, ...) and the String-returning
     * expect.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; the tests never use a fixed port and always ask
        // server.getPort() instead.
        System.setProperty("http.port", "0");
        // The relative home directory is shared with the location report test, which writes
        // home/conf/mail.conf and cleans home/mdm/export/<customer>.
        server = new ServerStart(new File("home"));
        server.start();
        // The connection only serves the user insert and is closed by try-with-resources before
        // any request is made.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The name is made unique by System.nanoTime so repeated runs do not collide; the ACME
            // rename test adds a second user without the All_Managed_Mobile_Devices argument to
            // compare against this one.
            user = TestUsers.add(c, "mdm-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        // Read after the server has started; tests needing another customer offset this value by
        // 1_000_000 or use newCustomer instead.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The status and body of a GET of the MDM API by the signed-in user, for the default customer (X-Customer, as the console sends it). */
    private static HttpResponse<String> get(String path) throws Exception {
        // A null body makes send(long, ...) attach BodyPublishers.noBody(), so a GET carries no
        // content.
        return send("GET", path, null);
    }

    /** The status and body of a request of the MDM API with the JSON body (none when null), as {@link #get}. */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // Fixes the customer to customerId; tests on their own customer call send(long, ...)
        // directly.
        return send(customerId, method, path, json);
    }

    /** The body of a request that must answer the status. */
    private static String expect(int status, String method, String path, String json) throws Exception {
        // Goes through send, so the request is made for the default customer.
        HttpResponse<String> response = send(method, path, json);
        // The failure message carries method, path and body, so a wrong status shows the server's
        // error text.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // The raw body is returned unparsed, so callers can ignore it or wrap it in a JSONObject
        // as needed.
        return response.body();
    }

    /** The JSON body of a GET that must answer 200. */
    private static JSONObject read(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // Fails the test before parsing, so a non-JSON error page never reaches the JSONObject
        // constructor.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    /**
     * Runs one SQL statement with the values bound in order and returns the single long that
     * TestUsers.id reads back, whether from an INSERT ... RETURNING or a SELECT.
     */
    private static long id(String sql, Object... values) throws Exception {
        // Each call borrows its own connection and closes it on return, so a helper that inserts
        // five rows opens five connections.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A managed (status 2) Android device of the customer. */
    private static long device(long customer) throws Exception {
        // Always uses platform 2 in device(customer, platform); MANAGED_STATUS 2 is fixed inside
        // that overload.
        return device(customer, 2);
    }

    /** A failed (802) evaluation of a device alert rule (criteria type 3) of the alert type, on a device of the customer. */
    private static void alertEvaluation(long customer, int alertType) throws Exception {
        // The device ties the evaluation to the customer's resources; the rule row below ties it
        // to the customer itself.
        long deviceId = device(customer);
        // The rule belongs to the given customer, which is what lets the alert count tell the two
        // customers of the first test apart.
        long ruleId = id("INSERT INTO RuleEngine (CUSTOMER_ID) VALUES (?) RETURNING RULE_ID", customer);
        // The criteria row has no customer; it is reached only through RulesToRuleCriteria.
        long criteriaId = id("INSERT INTO RuleCriteria (RULE_CRITERIA_TYPE) VALUES (3) RETURNING RULE_CRITERIA_ID");
        // The alert type decides which counter the evaluation lands in; type 5 feeds
        // reboot_alert_count in the tests below.
        id("INSERT INTO DeviceAlertRuleCriteria (RULE_CRITERIA_ID, ALERT_TYPE) VALUES (?, ?) RETURNING RULE_CRITERIA_ID", criteriaId, alertType);
        // The returned id is ignored; the row only links rule and criteria.
        id("INSERT INTO RulesToRuleCriteria (RULE_ID, RULE_CRITERIA_ID) VALUES (?, ?) RETURNING RULE_ID", ruleId, criteriaId);
        // The stored evaluation time is the day the date-filtered count test asks for, so that
        // filter includes this row.
        long historyId = id("INSERT INTO RuleStatusHistory (RULE_ID, RULE_STATUS, RULE_EVALUATED_TIME) VALUES (?, 802, '2026-01-02T10:00:00+0000') RETURNING RULE_STATUS_HISTORY_ID", ruleId);
        // One nanoTime value serves as both COMPLIANCE_ID and COMPLIANCE_STATUS_ID, so the next
        // insert can point at the status id without reading it back.
        long statusId = System.nanoTime();
        id("INSERT INTO ComplianceToResource (COMPLIANCE_ID, RESOURCE_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?, ?) RETURNING COMPLIANCE_ID", statusId, deviceId, statusId);
        // Closes the chain history → status → device, linking the failed evaluation to the device
        // inserted above.
        id("INSERT INTO RuleToDeviceStatus (RULE_STATUS_HISTORY_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?) RETURNING RULE_STATUS_HISTORY_ID", historyId, statusId);
    }

    @Test
    void alertEventCountCountsTheFailedRuleEvaluationsOfTheCustomerByAlertType() throws Exception {
        // Counts are compared before and after rather than absolutely, because earlier tests on
        // the default customer leave evaluations behind.
        JSONObject before = read("device_alerts/alert_event_count");
        alertEvaluation(customerId, 5);
        // An evaluation for a customer offset by 1_000_000 must not change the default customer's
        // counts; only the one above may add 1.
        alertEvaluation(customerId + 1_000_000, 5);
        JSONObject after = read("device_alerts/alert_event_count");
        assertEquals(before.getInt("reboot_alert_count") + 1, after.getInt("reboot_alert_count"), after.toString());
        // Both evaluations use alert type 5, so the SIM counter must stay unchanged.
        assertEquals(before.getInt("sim_alert_count"), after.getInt("sim_alert_count"), after.toString());
        // total_count rises by exactly 1, not 2, which shows the other customer's evaluation is
        // excluded.
        assertEquals(before.getInt("total_count") + 1, after.getInt("total_count"), after.toString());
    }

    @Test
    void alertEventCountOfADayCountsTheEvaluationsOfThatDay() throws Exception {
        // Start and end are the same day as the time alertEvaluation stores, and alertType=all
        // counts every type.
        String day = "device_alerts/alert_event_count?alertType=all&alertStartTime=2026-01-02&alertEndTime=2026-01-02";
        JSONObject before = read(day);
        alertEvaluation(customerId, 5);
        // A fresh read after the insert must be one higher than the read before it.
        assertEquals(before.getInt("total_count") + 1, read(day).getInt("total_count"));
    }

    @Test
    void storePromotionStopsPromotingTheAppleStoreOnceTheCustomerHasAVolumePurchaseToken() throws Exception {
        // A resource of type 1 for the default customer stands for the store; its name is unique
        // per run.
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", "store-" + System.nanoTime(), customerId);
        // Any token id linked to the store counts as configured; nanoTime only keeps the key
        // unique.
        id("INSERT INTO MdBusinessStoreToVppRel (BUSINESSSTORE_ID, TOKEN_ID) VALUES (?, ?) RETURNING BUSINESSSTORE_ID", storeId, System.nanoTime());
        JSONObject status = read("apps/store_promotion");
        // vpp_configured turns true once the token row exists, and the Apple store promotion is
        // then switched off.
        assertEquals(true, status.getBoolean("vpp_configured"), status.toString());
        assertEquals(false, status.getBoolean("promote_ios_store"), status.toString());
    }

    @Test
    void checkForDevicesSeesTheManagedDevicesOfTheCustomer() throws Exception {
        // The managed device guarantees at least one exists, whatever earlier tests left.
        device(customerId);
        assertEquals(true, read("enrollment/check_for_devices?tab=managedTab").getBoolean("hasDevices"));
    }

    @Test
    void checkForDevicesWithoutATabAnswersWithoutAFinding() throws Exception {
        // Without a tab parameter the answer is still 200 JSON, but it has no hasDevices key at
        // all, neither true nor false.
        assertEquals(false, read("enrollment/check_for_devices").has("hasDevices"));
    }

    @Test
    void workModeStatusCountsTheDevicesOfTheSetByStatusAndRefusesAnotherCustomersSet() throws Exception {
        // The set belongs to the default customer, so its status counts are readable.
        long setId = id("INSERT INTO WorkModeSetDetails (SET_NAME, CUSTOMER_ID) VALUES ('office', ?) RETURNING SET_ID", customerId);
        // Four devices of statuses 6, 6, 7 and 12: the two equal statuses make success_count 2,
        // the other two give one each to failed and yet-to-apply, and none is in progress.
        for (int status : new int[] {6, 6, 7, 12}) {
            // Each iteration makes a new device, so the four rows never share a resource.
            id("INSERT INTO ResourceToModeRel (RESOURCE_ID, SET_ID, CURRENT_STATUS) VALUES (?, ?, ?) RETURNING RESOURCE_ID", device(customerId), setId, status);
        }
        // The set id goes in the path after the app settings segment.
        JSONObject counts = read("memdm_app_settings/2/work_mode_status/" + setId);
        assertEquals(2, counts.getInt("success_count"), counts.toString());
        assertEquals(1, counts.getInt("failed_count"), counts.toString());
        assertEquals(1, counts.getInt("yet_to_apply_count"), counts.toString());
        assertEquals(0, counts.getInt("in_progress_count"), counts.toString());
        // A set owned by a customer offset by 1_000_000 is looked up with the default customer's
        // header and must answer 404, not its counts.
        long otherSetId = id("INSERT INTO WorkModeSetDetails (SET_NAME, CUSTOMER_ID) VALUES ('other', ?) RETURNING SET_ID", customerId + 1_000_000);
        assertEquals(404, get("memdm_app_settings/2/work_mode_status/" + otherSetId).statusCode());
    }

    @Test
    void keyPairIsMadeReadBackAndDeleted() throws Exception {
        // Creation answers 201, not 200, and returns the generated public key in PEM form with the
        // new id.
        JSONObject made = new JSONObject(expect(201, "POST", "admin/keypairs", "{\"name\":\"signing\"}"));
        assertTrue(made.getString("public_key").startsWith("-----BEGIN PUBLIC KEY-----"), made.toString());
        long keyPairId = made.getLong("keypair_id");
        JSONObject keyPair = read("admin/keypairs/" + keyPairId);
        assertEquals("signing", keyPair.getString("name"), keyPair.toString());
        // The stored public key must match the one returned at creation exactly.
        assertEquals(made.getString("public_key"), keyPair.getString("public_key"));
        // The DELETE status is not asserted; only the following 404 proves the key pair is gone.
        send("DELETE", "admin/keypairs/" + keyPairId, null);
        assertEquals(404, get("admin/keypairs/" + keyPairId).statusCode());
    }

    @Test
    void inventoryAppListsTheDevicesWithAVersionOfIt() throws Exception {
        long groupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Notes', 'org.example.notes', 2) RETURNING APP_GROUP_ID", customerId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Notes', '3.1', 'org.example.notes', 2) RETURNING APP_ID");
        id("INSERT INTO MdAppToGroupRel (APP_GROUP_ID, APP_ID) VALUES (?, ?) RETURNING APP_ID", groupId, appId);
        long deviceId = device(customerId);
        // The installed row points at the app version, not the group; the endpoint must climb from
        // group to app to device.
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", appId, deviceId);
        JSONObject app = read("inventory/apps/" + groupId + "/devices");
        assertEquals("org.example.notes", app.getString("identifier"), app.toString());
        JSONArray devices = app.getJSONArray("devices");
        assertEquals(1, devices.length(), app.toString());
        assertEquals(deviceId, devices.getJSONObject(0).getLong("device_id"));
        assertEquals("3.1", devices.getJSONObject(0).getString("app_version"));
        // device() names every device phone- plus a nanoTime, so the name is checked by its
        // prefix.
        assertTrue(devices.getJSONObject(0).getString("device_name").startsWith("phone-"));
    }

    @Test
    void deviceAlertProfileKeepsItsRecipientsUntilModifiedAndIsGoneOnceDeleted() throws Exception {
        // The same single rule and an empty group list are sent on POST and PUT, so only
        // recipients and alert_user change between the two.
        String policies = "\"policies\":[{\"rule\":{\"rule_name\":\"reboot\",\"evaluation_order\":1,\"rule_criterions\":[]}}],\"group_ids\":[]";
        JSONObject added = new JSONObject(expect(200, "POST", "device_alerts", "{\"compliance_name\":\"reboots\"," + policies
                + ",\"device_alert_email_ids\":[{\"email_id\":\"ops@example.org\",\"user_name\":\"ops\"}],\"alert_user\":true}"));
        // The profile is addressed by compliance_id in every later request.
        long alertId = added.getLong("compliance_id");
        JSONObject profile = read("device_alerts/" + alertId);
        assertEquals("ops@example.org", profile.getJSONArray("device_alert_email_ids").getJSONObject(0).getString("email_id"), profile.toString());
        assertEquals(true, profile.getBoolean("alert_user"));
        assertEquals("reboot", profile.getJSONArray("policies").getJSONObject(0).getJSONObject("rule").getString("rule_name"));
        // Updating answers 202; an empty email list must replace the earlier recipient rather than
        // be merged with it.
        expect(202, "PUT", "device_alerts/" + alertId, "{\"compliance_name\":\"reboots\"," + policies + ",\"device_alert_email_ids\":[],\"alert_user\":false}");
        profile = read("device_alerts/" + alertId);
        assertEquals(0, profile.getJSONArray("device_alert_email_ids").length(), profile.toString());
        assertEquals(false, profile.getBoolean("alert_user"));
        // Deleting answers 202, and the GET after it must answer 404.
        expect(202, "DELETE", "device_alerts/" + alertId, null);
        assertEquals(404, get("device_alerts/" + alertId).statusCode());
    }

    @Test
    void threatDetectionIntegrationIsEnabledWithItsOwnSignInAndRemoved() throws Exception {
        // Clears any integration of type 1 left by an earlier run; its status is ignored because
        // nothing may exist yet.
        send("DELETE", "mtd/integration?type=1", null);
        // An empty body is enough to enable it; the answer carries its own basic_auth credentials
        // and an ACTIVE status.
        JSONObject enabled = new JSONObject(expect(200, "POST", "mtd/integration?type=1", "{}"));
        assertEquals("ACTIVE", enabled.getString("status"), enabled.toString());
        JSONObject integration = read("mtd/integration?type=1");
        assertEquals(enabled.getLong("mtd_integration_id"), integration.getLong("mtd_integration_id"));
        // Only the basic_auth name is compared between the create answer and a later read.
        assertEquals(enabled.getJSONObject("basic_auth").getString("name"), integration.getJSONObject("basic_auth").getString("name"));
        expect(202, "DELETE", "mtd/integration?type=1", null);
        assertEquals(404, get("mtd/integration?type=1").statusCode());
    }

    @Test
    void settingsWrittenByPutAreReadBack() throws Exception {
        // This settings endpoint answers 202 on PUT, while the sync schedule below answers 200.
        expect(202, "PUT", "license_percent_notification_settings", "{\"license_percent_exceeded\":85,\"license_percent_below_minimum_limit\":15}");
        JSONObject percents = read("license_percent_notification_settings");
        assertEquals(85, percents.getInt("license_percent_exceeded"), percents.toString());
        assertEquals(15, percents.getInt("license_percent_below_minimum_limit"), percents.toString());
        expect(200, "PUT", "enroll/admin/appledepservers/sync_schedule", "{\"daily_time\":\"10:30\"}");
        // The daily time is read back as the same string it was written with.
        assertEquals("10:30", read("enroll/admin/appledepservers/sync_schedule").getString("daily_time"));
    }

    @Test
    void enrollmentRestrictionOfAPlatformIsStoredForTheCustomersEnrollmentSettings() throws Exception {
        // Makes sure the default customer has an EnrollmentSettings row; DO UPDATE rather than DO
        // NOTHING keeps RETURNING producing a row when one already exists.
        id("INSERT INTO EnrollmentSettings (CUSTOMER_ID) VALUES (?) ON CONFLICT (CUSTOMER_ID) DO UPDATE SET CUSTOMER_ID = EXCLUDED.CUSTOMER_ID RETURNING ENROLLMENT_SETTINGS_ID", customerId);
        // A unique restriction value lets the test recognise its own model.
        String value = "model-" + System.nanoTime();
        // Stores one model for platform 2 under rule type 1.
        expect(200, "POST", "enrollment_restriction", "{\"rule_type\":1,\"rules\":[{\"platform_type\":2,\"models\":[{\"model_type\":1,\"restriction_value\":\"" + value + "\"}]}]}");
        JSONArray rules = read("enrollment_restriction/1").getJSONArray("rules");
        // Every platform entry is checked: platform 2 must hold exactly the one model just stored,
        // and every other platform none.
        for (int i = 0; i < rules.length(); i++) {
            JSONArray models = rules.getJSONObject(i).getJSONArray("models");
            boolean android = rules.getJSONObject(i).getInt("platform_type") == 2;
            assertEquals(android ? 1 : 0, models.length(), rules.toString());
            if (android) {
                assertEquals(value, models.getJSONObject(0).getString("restriction_value"));
            }
        }
        // Posting an empty rules list for rule type 1 clears what was stored, which also leaves
        // rule type 1 empty for later runs.
        expect(200, "POST", "enrollment_restriction", "{\"rule_type\":1,\"rules\":[]}");
        // After clearing, the entry at index 1 of rules must hold no models.
        assertEquals(0, read("enrollment_restriction/1").getJSONArray("rules").getJSONObject(1).getJSONArray("models").length());
    }

    @Test
    void enrollmentRestrictionsStayWhenTheirReplacementCannotBeStored() throws Exception {
        // Same upsert as the test above, so the customer's EnrollmentSettings row exists.
        id("INSERT INTO EnrollmentSettings (CUSTOMER_ID) VALUES (?) ON CONFLICT (CUSTOMER_ID) DO UPDATE SET CUSTOMER_ID = EXCLUDED.CUSTOMER_ID RETURNING ENROLLMENT_SETTINGS_ID", customerId);
        String value = "model-" + System.nanoTime();
        try {
            // Stores one model first, so there is something that must survive the failed
            // replacement.
            expect(200, "POST", "enrollment_restriction", "{\"rule_type\":0,\"rules\":[{\"platform_type\":2,\"models\":[{\"model_type\":1,\"restriction_value\":\"" + value + "\"}]}]}");
            // the same model type twice in one platform's list: its second row cannot be stored
            HttpResponse<String> refused = send("POST", "enrollment_restriction", "{\"rule_type\":0,\"rules\":[{\"platform_type\":2,\"models\":["
                    + "{\"model_type\":1,\"restriction_value\":\"a\"},{\"model_type\":1,\"restriction_value\":\"b\"}]}]}");
            // The duplicate model type must fail the whole request with 500.
            assertEquals(500, refused.statusCode(), refused.body());
            // The model stored before the failed POST is still the only one, so the replacement
            // did not partly apply.
            JSONArray models = read("enrollment_restriction/0").getJSONArray("rules").getJSONObject(1).getJSONArray("models");
            assertEquals(1, models.length(), models.toString());
            assertEquals(value, models.getJSONObject(0).getString("restriction_value"));
        } finally {
            // Runs even when an assertion fails, clearing rule type 0 so later tests and runs
            // start empty.
            expect(200, "POST", "enrollment_restriction", "{\"rule_type\":0,\"rules\":[]}");
        }
    }

    @Test
    void enrollmentInvitationIsPendingForTheUserInvitedUntilDeleted() throws Exception {
        // The email is unique per run, so the invitee and request are new.
        String email = "invitee-" + System.nanoTime() + "@example.org";
        JSONObject created = new JSONObject(expect(200, "POST", "enrollment_requests",
                "{\"user_name\":\"invitee\",\"email_id\":\"" + email + "\",\"owned_by\":1,\"platform_type\":2,\"domain_name\":\"MDM\"}"));
        long requestId = created.getLong("enrollment_request_id");
        JSONObject request = read("enrollment_requests/" + requestId);
        assertEquals(email, request.getString("email_address"), request.toString());
        // The read request must point at the same managed user the creation answer named.
        assertEquals(created.getLong("managed_user_id"), request.getLong("managed_user_id"));
        JSONObject status = read("enrollment_requests/" + requestId + "/status");
        // A fresh invitation has request_status 1 and is not yet enrolled.
        assertEquals(1, status.getInt("request_status"), status.toString());
        assertEquals(false, status.getBoolean("is_enrolled"));
        // Deleting an invitation answers 200, unlike the 202 of device alert deletion.
        expect(200, "DELETE", "enrollment_requests/" + requestId, null);
        assertEquals(404, get("enrollment_requests/" + requestId).statusCode());
    }

    @Test
    void dataUsagePolicyGoesToTheTrashAndComesBack() throws Exception {
        // Profile type 8 on platform 2, named as a data usage cap.
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('data cap', 8, 2) RETURNING PROFILE_ID");
        // Linking to the customer makes the profile visible under the default customer's header.
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customerId);
        String body = "{\"profile_ids\":[" + profileId + "]}";
        // Any 2xx is accepted for moving to the trash; the database flag below is the real check.
        assertTrue(send("DELETE", "profiles/datausage", body).statusCode() < 300);
        // The boolean column is mapped to 1 or 0 because id returns a long.
        assertEquals(1, id("SELECT CASE WHEN IS_MOVED_TO_TRASH THEN 1 ELSE 0 END FROM Profile WHERE PROFILE_ID = ?", profileId));
        // Restore takes the same profile_ids body as the DELETE.
        assertTrue(send("POST", "profiles/datausage/restore", body).statusCode() < 300);
        assertEquals(0, id("SELECT CASE WHEN IS_MOVED_TO_TRASH THEN 1 ELSE 0 END FROM Profile WHERE PROFILE_ID = ?", profileId));
        // A type 1 profile of the same customer is not a data usage policy, so trashing it through
        // this path must answer 404.
        long otherProfileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('not data usage', 1, 2) RETURNING PROFILE_ID");
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", otherProfileId, customerId);
        assertEquals(404, send("DELETE", "profiles/datausage", "{\"profile_ids\":[" + otherProfileId + "]}").statusCode());
    }

    @Test
    void acmeTemplateTakesItsServersDirectoryAndIsRenamedOnlyByAUserManagingAllDevices() throws Exception {
        // An ACME server (type 101) of the default customer whose stored URL differs from the
        // directory_url sent in the template.
        long serverId = id("INSERT INTO SCEPServers (CUSTOMER_ID, SERVER_NAME, SERVER_URL, TYPE) VALUES (?, 'acme', 'https://127.0.0.1/acme/directory', 101) RETURNING SERVER_ID", customerId);
        // The template's own directory_url points elsewhere; the test expects it to be replaced by
        // the server's URL.
        String template = "\"key_type\":0,\"key_size\":0,\"subject\":\"CN=%udid%\",\"key_usage\":1,\"directory_url\":\"https://elsewhere.example.org\"";
        String name = "acme-" + System.nanoTime();
        JSONObject added = new JSONObject(expect(200, "POST", "scep/servers/acme/" + serverId + "/templates", "{\"name\":\"" + name + "\"," + template + "}"));
        long configId = added.getLong("acme_config_id");
        JSONObject config = read("scep/servers/acme/" + configId);
        assertEquals(name, config.getString("name"), config.toString());
        // The stored directory comes from the server row, not from the request body.
        assertEquals("https://127.0.0.1/acme/directory", config.getString("directory_url"), config.toString());
        // A rename by the main user answers 200 and is read back below.
        expect(200, "PUT", "scep/servers/acme/" + serverId + "/templates/" + configId, "{\"name\":\"" + name + "-renamed\"," + template + "}");
        assertEquals(name + "-renamed", read("scep/servers/acme/" + configId).getString("name"));

        // A second administrator created without the All_Managed_Mobile_Devices argument that the
        // main user got.
        TestUsers.User other;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            other = TestUsers.add(c, "mdm-" + System.nanoTime(), "s3cret", "Administrator");
        }
        // Built by hand because send always signs in as the main user; this request carries the
        // second user's credentials with the same customer header.
        HttpResponse<String> refused = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/scep/servers/acme/" + serverId + "/templates/" + configId))
                .header("Authorization", other.basic("s3cret")).header("X-Customer", String.valueOf(customerId)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"taken over\"," + template + "}")).build(), HttpResponse.BodyHandlers.ofString());
        // The rename is refused with 400 and error code COM0015.
        assertEquals(400, refused.statusCode(), refused.body());
        assertEquals("COM0015", new JSONObject(refused.body()).getString("error_code"));
        // The name set by the main user survives the refused request.
        assertEquals(name + "-renamed", read("scep/servers/acme/" + configId).getString("name"));
    }

    /** The total of a customer's ACME template list counts that customer's templates, not another customer's of the same name. */
    @Test
    void acmeTemplateListTotalCountsTheCustomersTemplatesOnly() throws Exception {
        String name = "acme-" + System.nanoTime();
        // A fresh server per run, so its template list starts empty.
        long serverId = id("INSERT INTO SCEPServers (CUSTOMER_ID, SERVER_NAME, SERVER_URL, TYPE) VALUES (?, 'acme', 'https://127.0.0.1/acme/directory', 101) RETURNING SERVER_ID", customerId);
        // The one template of the default customer, named with a unique nanoTime suffix.
        expect(200, "POST", "scep/servers/acme/" + serverId + "/templates", "{\"name\":\"" + name + "\",\"key_type\":0,\"key_size\":0,\"subject\":\"CN=%udid%\",\"key_usage\":1}");
        // A second customer named after the template, used only to hold a template of the same
        // name.
        long otherCustomer = id("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
        long otherServer = id("INSERT INTO SCEPServers (CUSTOMER_ID, SERVER_NAME, SERVER_URL, TYPE) VALUES (?, 'acme', 'https://127.0.0.1/acme/directory', 101) RETURNING SERVER_ID", otherCustomer);
        // The other customer's template is inserted straight into Certificates, AcmeConfiguration
        // and SCEPServerToTemplate with the same name.
        long otherTemplate = id("INSERT INTO Certificates (CUSTOMER_ID, CERTIFICATE_TYPE) VALUES (?, 7) RETURNING CERTIFICATE_RESOURCE_ID", otherCustomer);
        id("INSERT INTO AcmeConfiguration (ACME_CONFIG_ID, ACME_CONFIG_NAME, KEY_TYPE, KEY_SIZE, KEY_USAGE) VALUES (?, ?, 0, 0, 1) RETURNING ACME_CONFIG_ID", otherTemplate, name);
        id("INSERT INTO SCEPServerToTemplate (SCEP_SERVER_ID, SCEP_CONFIG_ID) VALUES (?, ?) RETURNING SCEP_CONFIG_ID", otherServer, otherTemplate);
        // The search by name matches both templates, but only the default customer's may be listed
        // or counted.
        JSONObject list = read("scep/servers/acme?search=" + name);
        assertEquals(1, list.getJSONArray("acme_configs").length(), list.toString());
        // The metadata total must equal the page length of 1, not 2.
        assertEquals(1, list.getJSONObject("metadata").getInt("total_record_count"), list.toString());
    }

    @Test
    void businessStoreSyncStatusIsTheStoredOneAndAnotherCustomersStoreIsNotFound() throws Exception {
        // Resource type 1201 with a ManagedBusinessStore row is what the sync endpoints treat as a
        // store.
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('store', 1201, ?) RETURNING RESOURCE_ID", customerId);
        id("INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 2, ?) RETURNING BUSINESSSTORE_ID", storeId, "org-" + storeId);
        // Sync type 1 stored with status 2 and a fixed millisecond time; the GET must echo both.
        id("INSERT INTO BusinessStoreSyncTypeStatus (BUSINESS_STORE_ID, SYNC_TYPE, SYNC_STATUS, ERROR_CODE, LAST_SYNC_TIME) VALUES (?, 1, 2, -1, 1700000000000) RETURNING BUSINESS_STORE_ID", storeId);
        JSONObject status = read("businessstoresync/" + storeId + "/sync/1");
        // The answer keys are the upper-case column names.
        assertEquals(2, status.getInt("SYNC_STATUS"), status.toString());
        assertEquals(1700000000000L, status.getLong("LAST_SYNC_TIME"), status.toString());
        // The same store setup under a customer offset by 1_000_000 must be unseen from the
        // default customer, giving 404.
        long otherStoreId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('store', 1201, ?) RETURNING RESOURCE_ID", customerId + 1_000_000);
        id("INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 2, ?) RETURNING BUSINESSSTORE_ID", otherStoreId, "org-" + otherStoreId);
        assertEquals(404, get("businessstoresync/" + otherStoreId + "/sync/1").statusCode());
    }

    @Test
    void restartActionQueuesTheRestartCommandForTheDevice() throws Exception {
        long deviceId = device(customerId);
        // The restart request answers 202 for a list of device ids.
        expect(202, "POST", "actions/restart", "{\"devices\":[" + deviceId + "]}");
        // Exactly one RestartDevice command must be queued for the device, with resource command
        // status 12.
        assertEquals(1, id("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID"
                + " WHERE d.RESOURCE_ID = ? AND c.COMMAND_UUID = 'RestartDevice' AND d.RESOURCE_COMMAND_STATUS = 12", deviceId));
    }

    /** The answer to a request of the MDM API by the user for the customer, with the JSON body (none when null). */
    private static HttpResponse<String> send(long customer, String method, String path, String json) throws Exception {
        // Every path is relative to /api/v1/mdm/ on the local port; the Basic credentials are
        // always the shared user's.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        // A new HttpClient per request; the body is always read as a String.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request for the customer that must answer the status. */
    private static JSONObject expect(long customer, int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(customer, method, path, json);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body, as some 202 answers have, yields an empty JSONObject because org.json
        // refuses to parse an empty string.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /** A customer id no other test uses. */
    private static long newCustomer() {
        // The result lies between 600,000,001 and 799,999,999 even if nanoTime is negative; for a
        // nanoTime of 123,456,789,012 the remainder is 56,789,012 and the id 756,789,012.
        return 700_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** A managed device of the customer on the platform (1 Apple, 2 Android). */
    private static long device(long customer, int platform) throws Exception {
        // Resource type 120 named phone- plus a nanoTime; the inventory test relies on that
        // prefix.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customer);
        // The UDID derives from the resource id so it is unique, and MANAGED_STATUS is always 2.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId, platform);
        return resourceId;
    }

    /** An Android app of the customer in a package, with the identifier; {app group, app}. */
    private static long[] app(long customer, String identifier) throws Exception {
        // Each call makes its own package, so two apps of one customer never share one.
        long packageId = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customer);
        long groupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'App', ?, 2) RETURNING APP_GROUP_ID", customer, identifier);
        id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, groupId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('App', '1.0', ?, 2) RETURNING APP_ID", identifier);
        id("INSERT INTO MdAppToGroupRel (APP_GROUP_ID, APP_ID) VALUES (?, ?) RETURNING APP_ID", groupId, appId);
        // Index 0 is the app group, used by the blocklist endpoints; index 1 is the app, used for
        // installed-app rows.
        return new long[] {groupId, appId};
    }

    /** A static device group of the customer holding the devices. */
    private static long group(long customer, long... members) throws Exception {
        // Resource type 101 with a unique name, owned by the given customer.
        long groupId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "group-" + System.nanoTime(), customer);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE) VALUES (?, 6) RETURNING RESOURCE_ID", groupId);
        // With no members the group is created empty, as the device alert and data usage tests use
        // it.
        for (long member : members) {
            id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", groupId, member);
        }
        return groupId;
    }

    @Test
    void blockListGroupTreeHoldsTheGroupsOfDevicesWithTheAppAndTheDashboardCountsTheCustomersApps() throws Exception {
        // A fresh customer, so the dashboard totals below count only this test's apps.
        long customer = newCustomer();
        long[] app = app(customer, "org.example.chat" + System.nanoTime());
        // A second app that no device has installed.
        long[] unused = app(customer, "org.example.game" + System.nanoTime());
        long holding = device(customer, 2);
        long other = device(customer, 2);
        // Only holding gets the app; other stays without it.
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", app[1], holding);
        long withApp = group(customer, holding);
        // A second group, holding the device without the app, that must not be listed.
        group(customer, other);
        // The tree for the installed app must hold only the group containing holding.
        JSONArray groups = expect(customer, 200, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + app[0] + "]}").getJSONArray("groups");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(withApp, groups.getJSONObject(0).getLong("group_id"));
        // An app installed nowhere yields an empty group list, not an error.
        assertEquals(0, expect(customer, 200, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + unused[0] + "]}").getJSONArray("groups").length());
        // The app is created for customer + 1 inside the body string, so the request names another
        // customer's app group and must answer 404.
        expect(customer, 404, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + app(customer + 1, "org.example.other" + System.nanoTime())[0] + "]}");

        // Marks holding's copy of the app in the blocklist collection status, which the dashboard
        // counts.
        id("INSERT INTO BlacklistAppCollectionStatus (RESOURCE_ID, APP_GROUP_ID, SCOPE, STATUS) VALUES (?, ?, 0, 6) RETURNING RESOURCE_ID", holding, app[0]);
        JSONObject dashboard = expect(customer, 200, "POST", "inventory/apps/blacklist/dashboard", "{}");
        // total_apps is 2 because the fresh customer has exactly the two apps made above; the app
        // of customer + 1 is not counted.
        assertEquals(2, dashboard.getInt("total_apps"), dashboard.toString());
        assertEquals(1, dashboard.getInt("blocklisted_apps"), dashboard.toString());
        assertEquals(1, dashboard.getInt("devices_with_blocklisted_apps"), dashboard.toString());
    }

    @Test
    void deviceAlertProfileIsMovedFromOneGroupToAnother() throws Exception {
        // A fresh customer with two empty groups.
        long customer = newCustomer();
        long first = group(customer);
        long second = group(customer);
        // The same profile body is used for creation and update; only the group id filled into %d
        // differs.
        String profile = "{\"compliance_name\":\"reboots\",\"policies\":[{\"rule\":{\"rule_name\":\"reboot\",\"evaluation_order\":1,\"rule_criterions\":[]}}],"
                + "\"device_alert_email_ids\":[],\"alert_user\":false,\"group_ids\":[{\"group_id\":%d}]}";
        long alertId = expect(customer, 200, "POST", "device_alerts", String.format(profile, first)).getLong("compliance_id");
        // The GET goes through the customer overload of expect, since get always uses the default
        // customer.
        JSONArray groups = expect(customer, 200, "GET", "device_alerts/" + alertId, null).getJSONArray("group_ids");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(first, groups.getJSONObject(0).getLong("group_id"));
        // The update must replace the group list rather than add to it, leaving one entry.
        expect(customer, 202, "PUT", "device_alerts/" + alertId, String.format(profile, second));
        groups = expect(customer, 200, "GET", "device_alerts/" + alertId, null).getJSONArray("group_ids");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(second, groups.getJSONObject(0).getLong("group_id"));
        // Deletes the profile so its row does not outlive the test.
        expect(customer, 202, "DELETE", "device_alerts/" + alertId, null);
    }

    @Test
    void dataUsageVerificationSeesOnlyGroupsWithALiveDataUsagePolicy() throws Exception {
        long customer = newCustomer();
        long withPolicy = group(customer);
        long removed = group(customer);
        long otherPolicy = group(customer);
        long dataUsage = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('data cap', 8, 2) RETURNING PROFILE_ID");
        long restrictions = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('restrictions', 1, 2) RETURNING PROFILE_ID");
        // withPolicy has a live data usage profile, removed has one marked for delete, and
        // otherPolicy has a live profile of another type.
        id("INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, MARKED_FOR_DELETE) VALUES (?, ?, false), (?, ?, true), (?, ?, false) RETURNING GROUP_ID",
                withPolicy, dataUsage, removed, dataUsage, otherPolicy, restrictions);
        // One live data usage group in the list is enough for true, even beside a removed one.
        assertEquals(true, expect(customer, 200, "POST", "datausage/groups/verify", "{\"group_ids\":[" + removed + "," + withPolicy + "]}").getBoolean("is_policy_associated"));
        // A deleted data usage policy and a live policy of another type together still give false.
        assertEquals(false, expect(customer, 200, "POST", "datausage/groups/verify", "{\"group_ids\":[" + removed + "," + otherPolicy + "]}").getBoolean("is_policy_associated"));
    }

    @Test
    void conditionalAccessStoreConfigSeesTheAuthenticatorAppsOfTheCustomer() throws Exception {
        long customer = newCustomer();
        // Before any app exists the fresh customer has neither Android app nor VPP configured.
        JSONObject before = expect(customer, 200, "POST", "conditional_access/store_config", "{}");
        assertEquals(false, before.getBoolean("app_for_android_configured"), before.toString());
        assertEquals(false, before.getBoolean("vpp_configured"), before.toString());
        // An Android app with this identifier is what turns app_for_android_configured true.
        app(customer, "com.azure.authenticator");
        JSONObject after = expect(customer, 200, "POST", "conditional_access/store_config", "{}");
        assertEquals(true, after.getBoolean("app_for_android_configured"), after.toString());
        // Only the Android side changes; iOS and the policy flag stay false.
        assertEquals(false, after.getBoolean("app_for_ios_configured"), after.toString());
        assertEquals(false, after.getBoolean("ca_policy_applied"), after.toString());
    }

    @Test
    void storeSyncIsAcceptedWithoutStartingWhenTheStoreIsNotSetUpAndRefusedForAnotherCustomersStore() throws Exception {
        long customer = newCustomer();
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('store', 1201, ?) RETURNING RESOURCE_ID", customer);
        id("INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 2, ?) RETURNING BUSINESSSTORE_ID", storeId, "org-" + storeId);
        // The stored sync status 2 must survive the request unchanged.
        id("INSERT INTO BusinessStoreSyncTypeStatus (BUSINESS_STORE_ID, SYNC_TYPE, SYNC_STATUS, ERROR_CODE, LAST_SYNC_TIME) VALUES (?, 1, 2, -1, 1700000000000) RETURNING BUSINESS_STORE_ID", storeId);
        // The sync is accepted with 202 even though the store has no setup to run it.
        assertEquals(202, send(customer, "POST", "businessstoresync/" + storeId + "/sync/1", null).statusCode());
        // The status is read from the database, which shows the sync did not start.
        assertEquals(2, id("SELECT SYNC_STATUS FROM BusinessStoreSyncTypeStatus WHERE BUSINESS_STORE_ID = ? AND SYNC_TYPE = 1", storeId));
        // A second fresh customer sends the same request and must get 404, because the store is
        // not its own.
        assertEquals(404, send(newCustomer(), "POST", "businessstoresync/" + storeId + "/sync/1", null).statusCode());
    }

    @Test
    void locationReportIsRefusedWhileTheCustomerTracksNoLocation() throws Exception {
        long customer = newCustomer();
        String body = "{\"email\":[\"ops@example.org\"],\"group_ids\":[]}";
        // Without LocationSettings the report is refused with 412 and COM0015.
        assertEquals("COM0015", expect(customer, 412, "POST", "location_with_address_report", body).getString("error_code"));
        id("INSERT INTO LocationSettings (CUSTOMER_ID, TRACKING_STATUS) VALUES (?, 3) RETURNING CUSTOMER_ID", customer);
        // Tracking status 3 is refused the same way as having no settings.
        assertEquals("COM0015", expect(customer, 412, "POST", "location_with_address_report", body).getString("error_code"));
        // Neither refusal may leave an export request behind.
        assertEquals(0, id("SELECT COUNT(*) FROM ExportRequestDetails WHERE CUSTOMER_ID = ?", customer));
    }

    @Test
    void locationReportAnswersTheExportRequestItStarted() throws Exception {
        long customer = newCustomer();
        // Tracking status 1 lets the report through, unlike status 3 in the test above.
        id("INSERT INTO LocationSettings (CUSTOMER_ID, TRACKING_STATUS) VALUES (?, 1) RETURNING CUSTOMER_ID", customer);
        Path mailConf = Path.of("home", "conf", "mail.conf");
        // The previous mail.conf is kept in memory, or null when the file was absent, so the
        // finally block can put it back.
        byte[] before = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        try {
            // Points mail at the local host while the export runs.
            Files.writeString(mailConf, "mail.smtp.host=127.0.0.1\n");
            JSONObject started = expect(customer, 200, "POST", "location_with_address_report", "{\"email\":[\"ops@example.org\"],\"group_ids\":[]}");
            // The export id comes back as a string and is parsed to compare it with the table.
            long exportId = Long.parseLong(started.getString("export_request_id"));
            assertEquals(1, id("SELECT COUNT(*) FROM ExportRequestDetails WHERE EXPORT_REQ_ID = ? AND CUSTOMER_ID = ?", exportId, customer), started.toString());
            // Waits at most 150 × 200 ms = 30 seconds for the export's STATUS to reach 104, then
            // carries on either way.
            for (int i = 0; i < 150 && id("SELECT STATUS FROM ExportRequestDetails WHERE EXPORT_REQ_ID = ?", exportId) < 104; i++) {
                Thread.sleep(200);
            }
        } finally {
            // Removes this customer's export directory so reports do not collect under home.
            File reports = new File("home/mdm/export/" + customer);
            // listFiles returns null when the directory does not exist, so the loop is skipped
            // then.
            if (reports.listFiles() != null) {
                for (File file : reports.listFiles()) {
                    file.delete();
                }
            }
            reports.delete();
            // A file that did not exist before is removed again; otherwise its bytes are restored
            // exactly.
            if (before == null) {
                Files.deleteIfExists(mailConf);
            } else {
                Files.write(mailConf, before);
            }
        }
    }

    @Test
    void apnsCertificateIsNotRemovedWhileAppleDevicesAreManagedNorRenewedWithoutAnUpload() throws Exception {
        long customer = newCustomer();
        // A managed Apple (platform 1) device is what blocks removal.
        device(customer, 1);
        // Removal is refused with 412 and APNS011 while such a device exists.
        assertEquals("APNS011", expect(customer, 412, "DELETE", "apns", null).getString("error_code"));
        // Renewal with only an email address and no uploaded certificate answers 400 with COM0014.
        assertEquals("COM0014", expect(customer, 400, "PUT", "apns", "{\"email_address\":[\"ops@example.org\"]}").getString("error_code"));
    }

    /** Devices moved to another customer leave its groups and become the devices of the user named for them there, who is added; an unknown customer is refused. */
    @Test
    void devicesMovedToAnotherCustomerGoToTheNamedUserThere() throws Exception {
        // One nanoTime value keeps both customer names and the group name unique to this run.
        long n = System.nanoTime();
        // The customers are named because the migration body addresses them by name, not by id.
        long from = id("INSERT INTO CustomerInfo (CUSTOMER_NAME, ADDED_TIME) VALUES (?, 0) RETURNING CUSTOMER_ID", "mdm5-from-" + n);
        long to = id("INSERT INTO CustomerInfo (CUSTOMER_NAME, ADDED_TIME) VALUES (?, 0) RETURNING CUSTOMER_ID", "mdm5-to-" + n);
        try {
            // The device starts with the old customer.
            long phone = device(from, 1);
            long oldGroup = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "mdm5-group-" + n, from);
            id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE) VALUES (?, 6) RETURNING RESOURCE_ID", oldGroup);
            // The old group membership is what the migration must drop.
            id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING MEMBER_RESOURCE_ID", oldGroup, phone);
            // %s takes the destination customer name, so the same body serves the real and the
            // unknown destination.
            String move = "{\"old_customer_name\":\"mdm5-from-" + n + "\",\"new_customer_name\":\"%s\",\"new_user_name\":\"bob\",\"device_ids\":[" + phone + "]}";
            // Sent with the old customer in X-Customer.
            JSONObject moved = expect(from, 200, "POST", "internal/customer_migration/device", String.format(move, "mdm5-to-" + n));
            assertEquals(1, moved.getInt("no_of_devices_migrated"), moved.toString());
            assertEquals(to, id("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", phone));
            // The device must now belong to a managed user named bob whose resource lies with the
            // new customer.
            assertEquals(to, id("SELECT r.CUSTOMER_ID FROM ManagedUserToDevice d JOIN Resource r ON r.RESOURCE_ID = d.MANAGED_USER_ID"
                    + " JOIN ManagedUser u ON u.MANAGED_USER_ID = r.RESOURCE_ID WHERE d.MANAGED_DEVICE_ID = ? AND r.NAME = 'bob'", phone));
            // No member remains in the old customer's group.
            assertEquals(0, id("SELECT COUNT(*) FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", oldGroup));
            // A destination name that matches no customer answers 404.
            assertEquals(404, send(from, "POST", "internal/customer_migration/device", String.format(move, "mdm5-none-" + n)).statusCode());
        } finally {
            // Runs even on failure, deleting both customers this test added.
            ScheduledJobsTest.sql("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (?, ?)", from, to);
        }
    }
}
