package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/**
 * Block list trees and dashboard, data usage and conditional access checks, store syncs, location reports and APNs writes of the MDM API
 * (/api/v1/mdm), and devices moved to another customer.
 */
class MdmApi5Test {

    private static ServerStart server;
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "mdm5-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The answer to a request of the MDM API by the user for the customer, with the JSON body (none when null). */
    private static HttpResponse<String> send(long customer, String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request for the customer that must answer the status. */
    private static JSONObject expect(long customer, int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(customer, method, path, json);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A customer id no other test uses. */
    private static long newCustomer() {
        return 700_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** A managed device of the customer on the platform (1 Apple, 2 Android). */
    private static long device(long customer, int platform) throws Exception {
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customer);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId, platform);
        return resourceId;
    }

    /** An Android app of the customer in a package, with the identifier; {app group, app}. */
    private static long[] app(long customer, String identifier) throws Exception {
        long packageId = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customer);
        long groupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'App', ?, 2) RETURNING APP_GROUP_ID", customer, identifier);
        id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, groupId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('App', '1.0', ?, 2) RETURNING APP_ID", identifier);
        id("INSERT INTO MdAppToGroupRel (APP_GROUP_ID, APP_ID) VALUES (?, ?) RETURNING APP_ID", groupId, appId);
        return new long[] {groupId, appId};
    }

    /** A static device group of the customer holding the devices. */
    private static long group(long customer, long... members) throws Exception {
        long groupId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "group-" + System.nanoTime(), customer);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE) VALUES (?, 6) RETURNING RESOURCE_ID", groupId);
        for (long member : members) {
            id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", groupId, member);
        }
        return groupId;
    }

    @Test
    void blockListGroupTreeHoldsTheGroupsOfDevicesWithTheAppAndTheDashboardCountsTheCustomersApps() throws Exception {
        long customer = newCustomer();
        long[] app = app(customer, "org.example.chat" + System.nanoTime());
        long[] unused = app(customer, "org.example.game" + System.nanoTime());
        long holding = device(customer, 2);
        long other = device(customer, 2);
        id("INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING APP_ID", app[1], holding);
        long withApp = group(customer, holding);
        group(customer, other);
        JSONArray groups = expect(customer, 200, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + app[0] + "]}").getJSONArray("groups");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(withApp, groups.getJSONObject(0).getLong("group_id"));
        assertEquals(0, expect(customer, 200, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + unused[0] + "]}").getJSONArray("groups").length());
        expect(customer, 404, "POST", "inventory/apps/blacklist/groups", "{\"app_group_ids\":[" + app(customer + 1, "org.example.other" + System.nanoTime())[0] + "]}");

        id("INSERT INTO BlacklistAppCollectionStatus (RESOURCE_ID, APP_GROUP_ID, SCOPE, STATUS) VALUES (?, ?, 0, 6) RETURNING RESOURCE_ID", holding, app[0]);
        JSONObject dashboard = expect(customer, 200, "POST", "inventory/apps/blacklist/dashboard", "{}");
        assertEquals(2, dashboard.getInt("total_apps"), dashboard.toString());
        assertEquals(1, dashboard.getInt("blocklisted_apps"), dashboard.toString());
        assertEquals(1, dashboard.getInt("devices_with_blocklisted_apps"), dashboard.toString());
    }

    @Test
    void deviceAlertProfileIsMovedFromOneGroupToAnother() throws Exception {
        long customer = newCustomer();
        long first = group(customer);
        long second = group(customer);
        String profile = "{\"compliance_name\":\"reboots\",\"policies\":[{\"rule\":{\"rule_name\":\"reboot\",\"evaluation_order\":1,\"rule_criterions\":[]}}],"
                + "\"device_alert_email_ids\":[],\"alert_user\":false,\"group_ids\":[{\"group_id\":%d}]}";
        long alertId = expect(customer, 200, "POST", "device_alerts", String.format(profile, first)).getLong("compliance_id");
        JSONArray groups = expect(customer, 200, "GET", "device_alerts/" + alertId, null).getJSONArray("group_ids");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(first, groups.getJSONObject(0).getLong("group_id"));
        expect(customer, 202, "PUT", "device_alerts/" + alertId, String.format(profile, second));
        groups = expect(customer, 200, "GET", "device_alerts/" + alertId, null).getJSONArray("group_ids");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(second, groups.getJSONObject(0).getLong("group_id"));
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
        id("INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, MARKED_FOR_DELETE) VALUES (?, ?, false), (?, ?, true), (?, ?, false) RETURNING GROUP_ID",
                withPolicy, dataUsage, removed, dataUsage, otherPolicy, restrictions);
        assertEquals(true, expect(customer, 200, "POST", "datausage/groups/verify", "{\"group_ids\":[" + removed + "," + withPolicy + "]}").getBoolean("is_policy_associated"));
        assertEquals(false, expect(customer, 200, "POST", "datausage/groups/verify", "{\"group_ids\":[" + removed + "," + otherPolicy + "]}").getBoolean("is_policy_associated"));
    }

    @Test
    void conditionalAccessStoreConfigSeesTheAuthenticatorAppsOfTheCustomer() throws Exception {
        long customer = newCustomer();
        JSONObject before = expect(customer, 200, "POST", "conditional_access/store_config", "{}");
        assertEquals(false, before.getBoolean("app_for_android_configured"), before.toString());
        assertEquals(false, before.getBoolean("vpp_configured"), before.toString());
        app(customer, "com.azure.authenticator");
        JSONObject after = expect(customer, 200, "POST", "conditional_access/store_config", "{}");
        assertEquals(true, after.getBoolean("app_for_android_configured"), after.toString());
        assertEquals(false, after.getBoolean("app_for_ios_configured"), after.toString());
        assertEquals(false, after.getBoolean("ca_policy_applied"), after.toString());
    }

    @Test
    void storeSyncIsAcceptedWithoutStartingWhenTheStoreIsNotSetUpAndRefusedForAnotherCustomersStore() throws Exception {
        long customer = newCustomer();
        long storeId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('store', 1201, ?) RETURNING RESOURCE_ID", customer);
        id("INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 2, ?) RETURNING BUSINESSSTORE_ID", storeId, "org-" + storeId);
        id("INSERT INTO BusinessStoreSyncTypeStatus (BUSINESS_STORE_ID, SYNC_TYPE, SYNC_STATUS, ERROR_CODE, LAST_SYNC_TIME) VALUES (?, 1, 2, -1, 1700000000000) RETURNING BUSINESS_STORE_ID", storeId);
        assertEquals(202, send(customer, "POST", "businessstoresync/" + storeId + "/sync/1", null).statusCode());
        assertEquals(2, id("SELECT SYNC_STATUS FROM BusinessStoreSyncTypeStatus WHERE BUSINESS_STORE_ID = ? AND SYNC_TYPE = 1", storeId));
        assertEquals(404, send(newCustomer(), "POST", "businessstoresync/" + storeId + "/sync/1", null).statusCode());
    }

    @Test
    void locationReportIsRefusedWhileTheCustomerTracksNoLocation() throws Exception {
        long customer = newCustomer();
        String body = "{\"email\":[\"ops@example.org\"],\"group_ids\":[]}";
        assertEquals("COM0015", expect(customer, 412, "POST", "location_with_address_report", body).getString("error_code"));
        id("INSERT INTO LocationSettings (CUSTOMER_ID, TRACKING_STATUS) VALUES (?, 3) RETURNING CUSTOMER_ID", customer);
        assertEquals("COM0015", expect(customer, 412, "POST", "location_with_address_report", body).getString("error_code"));
        assertEquals(0, id("SELECT COUNT(*) FROM ExportRequestDetails WHERE CUSTOMER_ID = ?", customer));
    }

    @Test
    void locationReportAnswersTheExportRequestItStarted() throws Exception {
        long customer = newCustomer();
        id("INSERT INTO LocationSettings (CUSTOMER_ID, TRACKING_STATUS) VALUES (?, 1) RETURNING CUSTOMER_ID", customer);
        Path mailConf = Path.of("home", "conf", "mail.conf");
        byte[] before = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        try {
            Files.writeString(mailConf, "mail.smtp.host=127.0.0.1\n");
            JSONObject started = expect(customer, 200, "POST", "location_with_address_report", "{\"email\":[\"ops@example.org\"],\"group_ids\":[]}");
            long exportId = Long.parseLong(started.getString("export_request_id"));
            assertEquals(1, id("SELECT COUNT(*) FROM ExportRequestDetails WHERE EXPORT_REQ_ID = ? AND CUSTOMER_ID = ?", exportId, customer), started.toString());
            for (int i = 0; i < 150 && id("SELECT STATUS FROM ExportRequestDetails WHERE EXPORT_REQ_ID = ?", exportId) < 104; i++) {
                Thread.sleep(200);
            }
        } finally {
            File reports = new File("home/mdm/export/" + customer);
            if (reports.listFiles() != null) {
                for (File file : reports.listFiles()) {
                    file.delete();
                }
            }
            reports.delete();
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
        device(customer, 1);
        assertEquals("APNS011", expect(customer, 412, "DELETE", "apns", null).getString("error_code"));
        assertEquals("COM0014", expect(customer, 400, "PUT", "apns", "{\"email_address\":[\"ops@example.org\"]}").getString("error_code"));
    }

    /** Devices moved to another customer leave its groups and become the devices of the user named for them there, who is added; an unknown customer is refused. */
    @Test
    void devicesMovedToAnotherCustomerGoToTheNamedUserThere() throws Exception {
        long n = System.nanoTime();
        long from = id("INSERT INTO CustomerInfo (CUSTOMER_NAME, ADDED_TIME) VALUES (?, 0) RETURNING CUSTOMER_ID", "mdm5-from-" + n);
        long to = id("INSERT INTO CustomerInfo (CUSTOMER_NAME, ADDED_TIME) VALUES (?, 0) RETURNING CUSTOMER_ID", "mdm5-to-" + n);
        try {
            long phone = device(from, 1);
            long oldGroup = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "mdm5-group-" + n, from);
            id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE) VALUES (?, 6) RETURNING RESOURCE_ID", oldGroup);
            id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING MEMBER_RESOURCE_ID", oldGroup, phone);
            String move = "{\"old_customer_name\":\"mdm5-from-" + n + "\",\"new_customer_name\":\"%s\",\"new_user_name\":\"bob\",\"device_ids\":[" + phone + "]}";
            JSONObject moved = expect(from, 200, "POST", "internal/customer_migration/device", String.format(move, "mdm5-to-" + n));
            assertEquals(1, moved.getInt("no_of_devices_migrated"), moved.toString());
            assertEquals(to, id("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", phone));
            assertEquals(to, id("SELECT r.CUSTOMER_ID FROM ManagedUserToDevice d JOIN Resource r ON r.RESOURCE_ID = d.MANAGED_USER_ID"
                    + " JOIN ManagedUser u ON u.MANAGED_USER_ID = r.RESOURCE_ID WHERE d.MANAGED_DEVICE_ID = ? AND r.NAME = 'bob'", phone));
            assertEquals(0, id("SELECT COUNT(*) FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", oldGroup));
            assertEquals(404, send(from, "POST", "internal/customer_migration/device", String.format(move, "mdm5-none-" + n)).statusCode());
        } finally {
            ScheduledJobsTest.sql("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (?, ?)", from, to);
        }
    }
}
