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

/** Reads of the MDM API (/api/v1/mdm) the start registers, by a signed-in user of the default customer. */
class MdmApiTest {

    private static ServerStart server;
    private static TestUsers.User user;
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "mdm-" + System.nanoTime(), "s3cret", "Administrator");
        }
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The status and body of a GET of the MDM API by the signed-in user. */
    private static HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json").build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a GET that must answer 200. */
    private static JSONObject read(String path) throws Exception {
        HttpResponse<String> response = get(path);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A device of the customer with the managed status (2 managed). */
    private static long device(long customer, int managedStatus) throws Exception {
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customer);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, ?) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId, managedStatus);
        return resourceId;
    }

    /** A failed (802) evaluation of a device alert rule (criteria type 3) of the alert type, on a device of the customer. */
    private static void alertEvaluation(long customer, int alertType) throws Exception {
        long deviceId = device(customer, 2);
        long ruleId = id("INSERT INTO RuleEngine (CUSTOMER_ID) VALUES (?) RETURNING RULE_ID", customer);
        long criteriaId = id("INSERT INTO RuleCriteria (RULE_CRITERIA_TYPE) VALUES (3) RETURNING RULE_CRITERIA_ID");
        id("INSERT INTO DeviceAlertRuleCriteria (RULE_CRITERIA_ID, ALERT_TYPE) VALUES (?, ?) RETURNING RULE_CRITERIA_ID", criteriaId, alertType);
        id("INSERT INTO RulesToRuleCriteria (RULE_ID, RULE_CRITERIA_ID) VALUES (?, ?) RETURNING RULE_ID", ruleId, criteriaId);
        long historyId = id("INSERT INTO RuleStatusHistory (RULE_ID, RULE_STATUS, RULE_EVALUATED_TIME) VALUES (?, 802, '2026-01-02T10:00:00+0000') RETURNING RULE_STATUS_HISTORY_ID", ruleId);
        long statusId = System.nanoTime();
        id("INSERT INTO ComplianceToResource (COMPLIANCE_ID, RESOURCE_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?, ?) RETURNING COMPLIANCE_ID", statusId, deviceId, statusId);
        id("INSERT INTO RuleToDeviceStatus (RULE_STATUS_HISTORY_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?) RETURNING RULE_STATUS_HISTORY_ID", historyId, statusId);
    }

    @Test
    void alertEventCountCountsTheFailedRuleEvaluationsOfTheCustomerByAlertType() throws Exception {
        JSONObject before = read("device_alerts/alert_event_count");
        alertEvaluation(customerId, 5);
        alertEvaluation(customerId + 1_000_000, 5);
        JSONObject after = read("device_alerts/alert_event_count");
        assertEquals(before.getInt("reboot_alert_count") + 1, after.getInt("reboot_alert_count"), after.toString());
        assertEquals(before.getInt("sim_alert_count"), after.getInt("sim_alert_count"), after.toString());
        assertEquals(before.getInt("total_count") + 1, after.getInt("total_count"), after.toString());
    }

    @Test
    void storePromotionStopsPromotingTheAppleStoreOnceTheCustomerHasAVolumePurchaseToken() throws Exception {
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", "store-" + System.nanoTime(), customerId);
        id("INSERT INTO MdBusinessStoreToVppRel (BUSINESSSTORE_ID, TOKEN_ID) VALUES (?, ?) RETURNING BUSINESSSTORE_ID", storeId, System.nanoTime());
        JSONObject status = read("apps/store_promotion");
        assertEquals(true, status.getBoolean("vpp_configured"), status.toString());
        assertEquals(false, status.getBoolean("promote_ios_store"), status.toString());
    }

    @Test
    void checkForDevicesSeesTheManagedDevicesOfTheCustomer() throws Exception {
        device(customerId, 2);
        assertEquals(true, read("enrollment/check_for_devices?tab=managedTab").getBoolean("hasDevices"));
    }

    @Test
    void workModeStatusCountsTheDevicesOfTheSetByStatusAndRefusesAnotherCustomersSet() throws Exception {
        long setId = id("INSERT INTO WorkModeSetDetails (SET_NAME, CUSTOMER_ID) VALUES ('office', ?) RETURNING SET_ID", customerId);
        for (int status : new int[] {6, 6, 7, 12}) {
            id("INSERT INTO ResourceToModeRel (RESOURCE_ID, SET_ID, CURRENT_STATUS) VALUES (?, ?, ?) RETURNING RESOURCE_ID", device(customerId, 2), setId, status);
        }
        JSONObject counts = read("memdm_app_settings/2/work_mode_status/" + setId);
        assertEquals(2, counts.getInt("success_count"), counts.toString());
        assertEquals(1, counts.getInt("failed_count"), counts.toString());
        assertEquals(1, counts.getInt("yet_to_apply_count"), counts.toString());
        assertEquals(0, counts.getInt("in_progress_count"), counts.toString());
        long otherSetId = id("INSERT INTO WorkModeSetDetails (SET_NAME, CUSTOMER_ID) VALUES ('other', ?) RETURNING SET_ID", customerId + 1_000_000);
        assertEquals(404, get("memdm_app_settings/2/work_mode_status/" + otherSetId).statusCode());
    }

    @Test
    void keyPairIsReadBackByItsId() throws Exception {
        long keyPairId = id("INSERT INTO MdmKeyPair (CUSTOMER_ID, NAME, PUBLIC_KEY, CREATED_TIME) VALUES (?, 'signing', 'public-key', 7) RETURNING KEY_PAIR_ID", customerId);
        JSONObject keyPair = read("admin/keypairs/" + keyPairId);
        assertEquals("signing", keyPair.getString("name"), keyPair.toString());
        assertEquals("public-key", keyPair.getString("public_key"), keyPair.toString());
    }

    @Test
    void inventoryAppListsTheDevicesWithAVersionOfIt() throws Exception {
        long groupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Notes', 'org.example.notes', 2) RETURNING APP_GROUP_ID", customerId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Notes', '3.1', 'org.example.notes', 2) RETURNING APP_ID");
        id("INSERT INTO MdAppToGroupRel (APP_GROUP_ID, APP_ID) VALUES (?, ?) RETURNING APP_ID", groupId, appId);
        long deviceId = device(customerId, 2);
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", appId, deviceId);
        JSONObject app = read("inventory/apps/" + groupId + "/devices");
        assertEquals("org.example.notes", app.getString("identifier"), app.toString());
        JSONArray devices = app.getJSONArray("devices");
        assertEquals(1, devices.length(), app.toString());
        assertEquals(deviceId, devices.getJSONObject(0).getLong("device_id"));
        assertEquals("3.1", devices.getJSONObject(0).getString("app_version"));
        assertTrue(devices.getJSONObject(0).getString("device_name").startsWith("phone-"));
    }
}
