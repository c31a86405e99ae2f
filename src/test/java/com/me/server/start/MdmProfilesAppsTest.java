/*
 * Integration tests that start the server once, create a user, then for each case insert the
 * needed rows straight into the database through id and drive the HTTP endpoints through send,
 * expect and view. The static server, user and customerId are set by start before any test and are
 * shared by all of them, so every helper depends on start having run first. Row builders such as
 * device, group, profile and appUpdatePolicy return generated keys, which later SQL rows and
 * request paths reuse. Assertions then read back either JSON answers or table rows, and queued
 * counts commands still waiting for a device.
 */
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
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.datausage.data.DataEntity;
import com.me.mdm.server.datausage.data.DataPeriod;

/** Profiles and apps of the MDM API (/api/v1/mdm): association to groups, the commands queued for the devices and the distribution status. */
class MdmProfilesAppsTest {

    private static ServerStart server;
    private static TestUsers.User user;
    private static long customerId;

    /**
     * Runs once before all tests. The port property is set before the server is constructed, and
     * every request below builds its URL from server.getPort() instead of from that value.
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix makes the login name differ on each run. The password given here
            // must match the one passed to user.basic in send and view.
            user = TestUsers.add(c, "mdmprof-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
        // The same id goes into the X-Customer header of each API request and into the CUSTOMER_ID
        // of the rows the tests insert, so API calls see those rows.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        // Stops the single server shared by every test, once all of them have run.
        server.stop();
    }

    /** The status and body of a request of the MDM API with the JSON body (none when null), for the default customer. */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // Accept names the versioned media type first, with plain JSON as the fallback.
        // Content-Type is sent even when json is null and the body is empty.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customerId)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        // A new client is made for each call, and the whole body is read as a string.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request that must answer the status. */
    private static JSONObject expect(int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(method, path, json);
        // The message carries the method, the path and the server's body, so a failed status shows
        // the server's answer.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body becomes an empty object, so callers can chain getters without a null
        // check. A body that is not a JSON object makes the JSONObject constructor throw.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /**
     * Each call opens and closes its own connection and passes the SQL with its positional values
     * to TestUsers.id. Every caller passes either an INSERT with RETURNING or a SELECT of one
     * value, and uses the returned long as that key, count or status.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A managed (status 2) Android device of the customer, of the name. */
    private static long device(String name) throws Exception {
        // The Resource row comes first because its generated RESOURCE_ID is also the key of the
        // ManagedDevice row. Groups use the same table with type 101, in group.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", name, customerId);
        // The UDID is built from the resource id, so each device gets a distinct one.
        // PLATFORM_TYPE 2 matches the profiles built by profile.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId);
        return resourceId;
    }

    /** A profile of the type for Android, of the customer, with one collection as its current version. */
    private static long[] profile(int type, long customer) throws Exception {
        // The customer is a parameter so that
        // profileAssociationNeedsGroupsAndAProfileOfTheCustomer can make a profile owned by
        // another customer.
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (?, ?, 2) RETURNING PROFILE_ID", "profile-" + System.nanoTime(), type);
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customer);
        // One collection is linked both as a version of the profile and as its recent one. The
        // returned array holds the profile id at index 0, used in API paths, and the collection id
        // at index 1, used in command names and collection tables.
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('profile') RETURNING COLLECTION_ID");
        id("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        id("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        return new long[] {profileId, collectionId};
    }

    /** A published app update policy for Android apps (app inclusion type 1) of the customer. */
    private static long[] appUpdatePolicy() throws Exception {
        long[] policy = profile(12, customerId);
        // Marking the collection as published is what separates this helper from
        // groupsAreOfferedToAnAppUpdatePolicyNotYetPublished, which uses profile(12) without it.
        id("INSERT INTO RecentPubProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", policy[1], policy[0]);
        // The insert supplies this table's key itself, so a nanoTime value serves as a unique id.
        long configId = System.nanoTime();
        id("INSERT INTO AutoAppUpdatePackageConfig (APP_UPDATE_CONF_ID, APP_INCLUSION_TYPE) VALUES (?, 1) RETURNING APP_UPDATE_CONF_ID", configId);
        // Ties the update config to the policy's collection. Every policy built by this helper
        // gets the same inclusion type 1.
        id("INSERT INTO AutoAppUpdateConfigToCollection (COLLECTION_ID, APP_UPDATE_CONF_ID) VALUES (?, ?) RETURNING COLLECTION_ID", policy[1], configId);
        return policy;
    }

    /** A static device group of the customer, of the name. */
    private static long group(String name) throws Exception {
        long groupId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", name, customerId);
        // The CustomGroup row reuses the RESOURCE_ID of the group's Resource row.
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 6, 1) RETURNING RESOURCE_ID", groupId);
        return groupId;
    }

    /** The commands still to be sent (status 12) to the device, of the name. */
    private static long queued(long deviceId, String command) throws Exception {
        // COMMAND_UUID is compared whole, so callers pass the full name including the collection
        // id, for example InstallDataProfile;Collection= followed by profile[1].
        return id("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID"
                + " WHERE d.RESOURCE_ID = ? AND c.COMMAND_UUID = ? AND d.RESOURCE_COMMAND_STATUS = 12", deviceId, command);
    }

    /** The rows of the view, which must answer 200. */
    private static JSONArray view(String view) throws Exception {
        // Views are served outside /api/v1/mdm and get no X-Customer header; only the user's basic
        // credentials are sent.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/" + view)).header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // The answer is an object whose rows array is returned. Rows are keyed by column names
        // such as Resource.RESOURCE_ID.
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** A new group of the device, to which the profile is distributed through the API; the group's id. */
    private static long distributed(long[] profile, long deviceId) throws Exception {
        long groupId = group("group-" + System.nanoTime());
        // The device joins the group before the POST, so the association the API makes reaches it.
        // The POST must answer 202.
        id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", groupId, deviceId);
        expect(202, "POST", "datausage/profiles/groups", "{\"profile_ids\":[" + profile[0] + "],\"group_ids\":[" + groupId + "]}");
        return groupId;
    }

    /**
     * Two profiles of the same type each go to their own device through their own group, so the
     * view for one profile must list only that profile's device.
     */
    @Test
    void devicesOfAProfileAreTheDevicesItIsDistributedTo() throws Exception {
        long[] first = profile(8, customerId), second = profile(8, customerId);
        long firstDevice = device("phone-" + System.nanoTime()), secondDevice = device("phone-" + System.nanoTime());
        distributed(first, firstDevice);
        distributed(second, secondDevice);
        JSONArray rows = view("mdmDevicesAssociatedwithProfile?profileType=8&profileId=" + first[0]);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(firstDevice, rows.getJSONObject(0).getLong("Resource.RESOURCE_ID"));
        // The second profile is checked too, so a view that ignored profileId and listed a single
        // device would still fail one of the two asserts.
        assertEquals(secondDevice, view("mdmDevicesAssociatedwithProfile?profileType=8&profileId=" + second[0]).getJSONObject(0).getLong("Resource.RESOURCE_ID"));
    }

    /**
     * Builds a data tracking policy on the profile's collection with limits of 1024, records 512
     * as used today, distributes the policy and reads the totals from the summary views.
     */
    @Test
    void dataUsageRecomputedForAPolicysDevicesShowsForTheCurrentBillingCycle() throws Exception {
        long[] policy = profile(8, customerId);
        // The ConfigData row and its item hang off the policy's collection through
        // CfgDataToCollection. The item id keys the policy row and the limit rows below.
        long configData = id("INSERT INTO ConfigData (CONFIG_ID) VALUES (900) RETURNING CONFIG_DATA_ID");
        long item = id("INSERT INTO ConfigDataItem (CONFIG_DATA_ID) VALUES (?) RETURNING CONFIG_DATA_ITEM_ID", configData);
        id("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?) RETURNING COLLECTION_ID", configData, policy[1]);
        Calendar today = Calendar.getInstance();
        // BILLING_CYCLE takes today's day of the month. The truncation below changes only the time
        // of day, so reading the day first gives the same value as reading it later.
        id("INSERT INTO DataTrackingPolicy (CONFIG_DATA_ITEM_ID, BILLING_CYCLE) VALUES (?, ?) RETURNING CONFIG_DATA_ITEM_ID", item, today.get(Calendar.DAY_OF_MONTH));
        // Two level rows, of types 1 and 2, each with MAXIMUM_DATA 1024 and UNIT 1. With 512 used,
        // the expected percentage is 512 / 1024 = 50.0%.
        id("INSERT INTO DataUsageLevels (CONFIG_DATA_ITEM_ID, TYPE, MAXIMUM_DATA, UNIT) VALUES (?, 1, 1024, 1), (?, 2, 1024, 1) RETURNING TYPE", item, item);
        long deviceId = device("phone-" + System.nanoTime());
        // today's usage as the device reported it (the agent's report is not dispatched here); distributing the policy recomputes it
        DataPeriod day = new DataPeriod();
        // Truncates the calendar to local midnight so the period starts on the day boundary.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        day.startTime = today.getTimeInMillis();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the end is the last millisecond of the same day.
        // The L makes the sum with startTime long arithmetic.
        day.endTime = day.startTime + 24L * 60 * 60 * 1000 - 1;
        DataEntity total = new DataEntity();
        total.setIdentifier("data.device.full");
        total.setType(1);
        // The ids returned by getAndAddUVH on the entity and on the period key the history row,
        // which records a usage of 512.
        id("INSERT INTO DataTrackingHistory (RESOURCE_ID, ENTITY_ID, PERIOD_ID, USAGE) VALUES (?, ?, ?, 512) RETURNING RESOURCE_ID", deviceId, total.getAndAddUVH(), day.getAndAddUVH());
        long groupId = distributed(policy, deviceId);

        // The policy's summary row must show the 512 as 512.0MB and as 50% of the 1024 limit. The
        // group summary must show the same usage for the group the policy went to.
        JSONObject usage = view("DataUsageSummaryView?policyId=" + policy[0]).getJSONObject(0);
        assertEquals("512.0MB", usage.getString("TotalUsage"), usage.toString());
        assertEquals("50.0%", usage.getString("TotalUsagePercentage"));
        assertEquals("512.0MB", view("DataUsageGroupSummaryView?groupIds=" + groupId).getJSONObject(0).getString("TotalDataUsed"));
    }

    /**
     * Associates a data profile with a group of one device, checks the queued install and the
     * counts, then removes the association using the same body.
     */
    @Test
    void dataUsageProfileOfAGroupIsInstalledOnItsDevicesAndRemovedWithTheGroup() throws Exception {
        long deviceId = device("phone-" + System.nanoTime());
        long groupId = group("group-" + System.nanoTime());
        id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", groupId, deviceId);
        long[] profile = profile(8, customerId);
        String body = "{\"profile_ids\":[" + profile[0] + "],\"group_ids\":[" + groupId + "]}";

        expect(202, "POST", "datausage/profiles/groups", body);
        // The install command is named after the collection rather than the profile, hence
        // profile[1].
        assertEquals(1, queued(deviceId, "InstallDataProfile;Collection=" + profile[1]));
        // Right after the POST, the device's CollnToResources row for the collection must read
        // STATUS 3.
        assertEquals(3, id("SELECT STATUS FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", profile[1], deviceId));
        JSONObject details = expect(200, "GET", "datausage/profiles/" + profile[0], null);
        assertEquals(1, details.getInt("profile_associated_groups_count"), details.toString());
        // Both counts come from the association: one group with one member gives 1 and 1.
        assertEquals(1, details.getInt("profile_associated_devices_count"), details.toString());

        expect(202, "DELETE", "datausage/profiles/groups", body);
        // Removal queues a remove command, and no install for the collection is left waiting with
        // status 12.
        assertEquals(1, queued(deviceId, "RemoveDataProfile;Collection=" + profile[1]));
        assertEquals(0, queued(deviceId, "InstallDataProfile;Collection=" + profile[1]));
        details = expect(200, "GET", "datausage/profiles/" + profile[0], null);
        assertEquals(0, details.getInt("profile_associated_groups_count"), details.toString());
        // Both counts fall back to 0 once the only group is dissociated.
        assertEquals(0, details.getInt("profile_associated_devices_count"), details.toString());
    }

    @Test
    void profileAssociationNeedsGroupsAndAProfileOfTheCustomer() throws Exception {
        long[] profile = profile(8, customerId);
        // A body without group_ids is refused with 400 and error code COM0005.
        assertEquals("COM0005", expect(400, "POST", "datausage/profiles/groups", "{\"profile_ids\":[" + profile[0] + "]}").getString("error_code"));
        // A real group is made so that the next request can fail only on the profile's owner, not
        // on a missing group.
        long groupId = group("group-" + System.nanoTime());
        // Adding 1,000,000 to the default customer id gives a customer other than the one sent in
        // the X-Customer header.
        long[] other = profile(8, customerId + 1_000_000);
        expect(404, "POST", "datausage/profiles/groups", "{\"profile_ids\":[" + other[0] + "],\"group_ids\":[" + groupId + "]}");
        // The refused request must leave no group association for the foreign profile, and the
        // profile must not be readable either.
        assertEquals(0, id("SELECT COUNT(*) FROM RecentProfileForGroup WHERE PROFILE_ID = ?", other[0]));
        assertEquals(404, send("GET", "datausage/profiles/" + other[0], null).statusCode());
    }

    /**
     * Builds an app whose configuration form holds one key, server. It then adds, lists, refuses a
     * second, modifies and deletes one payload item of a type 10 profile.
     */
    @Test
    void appConfigurationProfileTakesOnePayloadItemPerAppWhichIsModifiedAndDeleted() throws Exception {
        // The app group identifier carries a nanoTime suffix so each run gets a new app group. The
        // request bodies below refer to the app only by this group id.
        long appGroupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Mail', ?, 2) RETURNING APP_GROUP_ID", customerId, "org.example.mail" + System.nanoTime());
        long labelId = id("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", customerId);
        long appCollectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('Mail') RETURNING COLLECTION_ID");
        // The app details are linked below to this same collection, and the POST answer's app_id
        // must equal that app's id.
        id("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, appCollectionId, labelId);
        long appId = id("INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Mail', '3.1', 'org.example.mail', 2) RETURNING APP_ID");
        id("INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, appCollectionId);
        // The form lists the key server, the same key the configuration body sets.
        id("INSERT INTO ManagedAppConfiguration (APP_ID, APP_CONFIG_FORM) VALUES (?, '{\"restrictions\": [{\"key\": \"server\"}]}') RETURNING APP_CONFIG_TEMPLATE_ID", appId);
        long[] profile = profile(10, customerId);
        String payloads = "app_configurations/profiles/" + profile[0] + "/payloads/appconfigpolicy";
        // %s receives the server value, so the same body shape serves the add, the refused second
        // add and the modification.
        String config = "{\"app_group_id\":" + appGroupId + ",\"app_configuration\":[{\"key\":\"server\",\"type\":\"string\",\"value\":\"%s\"}]}";

        JSONObject added = expect(200, "POST", payloads, String.format(config, "mail.example.org"));
        long itemId = added.getLong("payloaditem_id");
        assertEquals(appId, added.getLong("app_id"), added.toString());
        // The first item in the listing must be the one just added.
        assertEquals(itemId, expect(200, "GET", payloads, null).getJSONArray("payloaditems").getLong(0));
        // A second configuration for the same app group is refused with 400 and COM0009, so the
        // profile keeps one item per app.
        assertEquals("COM0009", expect(400, "POST", payloads, String.format(config, "other.example.org")).getString("error_code"));
        // The PUT replaces the value, and the following GET must return mail2.example.org.
        expect(200, "PUT", payloads + "/payloaditems/" + itemId, String.format(config, "mail2.example.org"));
        JSONObject item = expect(200, "GET", payloads + "/payloaditems/" + itemId, null);
        assertEquals("mail2.example.org", item.getJSONArray("app_config_data").getJSONObject(0).getString("value"), item.toString());
        expect(202, "DELETE", payloads + "/payloaditems/" + itemId, null);
        // Deletion removes both the config data item and the app configuration data tied to it.
        assertEquals(0, id("SELECT COUNT(*) FROM ConfigDataItem WHERE CONFIG_DATA_ITEM_ID = ?", itemId));
        assertEquals(0, id("SELECT COUNT(*) FROM ManagedAppConfigurationData WHERE CONFIG_DATA_ITEM_ID = ?", itemId));
    }

    /**
     * Chrome profiles use platform 4 and type 1. The profile rows are written here directly
     * instead of through profile, which fixes platform 2.
     */
    @Test
    void chromeProfileTakesAPolicyPayloadThatIsModifiedAndDeleted() throws Exception {
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (?, 1, 4) RETURNING PROFILE_ID", "chrome-" + System.nanoTime());
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customerId);
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('chrome') RETURNING COLLECTION_ID");
        id("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        id("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        String payloads = "chrome_configurations/profiles/" + profileId + "/payloads/chromeconfigpolicy";
        // The value is itself a JSON object written as an escaped string. %s receives the homepage
        // URL, and template_id is 7.
        String policy = "{\"template_id\":7,\"chrome_configuration\":[{\"policySchema\":\"chrome.users.Homepage\",\"value\":\"{\\\"homepageUrl\\\":\\\"%s\\\"}\"}],\"remove_chrome_configuration\":[]}";

        long itemId = expect(200, "POST", payloads, String.format(policy, "https://intranet.example.org")).getLong("payloaditem_id");
        // The template id sent in the body is stored with the item.
        assertEquals(7, id("SELECT TEMPLATE_ID FROM ChromeConfigurationPolicy WHERE CONFIG_DATA_ITEM_ID = ?", itemId));
        JSONObject item = expect(200, "GET", payloads + "/payloaditems/" + itemId, null);
        // The read item carries updateMask homepageUrl, the single key of the value object.
        assertEquals("homepageUrl", item.getJSONArray("chrome_configuration").getJSONObject(0).getString("updateMask"), item.toString());
        expect(200, "PUT", payloads + "/payloaditems/" + itemId, String.format(policy, "https://portal.example.org"));
        item = expect(200, "GET", payloads + "/payloaditems/" + itemId, null);
        // The value comes back as exactly the string sent in the PUT, with the new URL.
        assertEquals("{\"homepageUrl\":\"https://portal.example.org\"}", item.getJSONArray("chrome_configuration").getJSONObject(0).getString("value"), item.toString());
        expect(202, "DELETE", payloads + "/payloaditems/" + itemId, null);
        // Deletion removes the item's policy row.
        assertEquals(0, id("SELECT COUNT(*) FROM ChromeConfigurationPolicy WHERE CONFIG_DATA_ITEM_ID = ?", itemId));
    }

    /** A chrome policy payload item is read back with the customer's template it was made from. */
    @Test
    void chromePolicyPayloadItemComesWithItsTemplate(@TempDir Path folder) throws Exception {
        // The template's policy list is written to a file in the folder JUnit creates for this
        // test. Its path goes into a template row that is mapped to the customer.
        Path templateFile = Files.writeString(folder.resolve("homepage.json"), "[{\"policySchema\":\"chrome.users.Homepage\"}]");
        long templateId = id("INSERT INTO ChromeProfileTemplate (TEMPLATE_NAME, PROFILE_SCOPE, TEMPLATE_FILE_PATH) VALUES ('Homepage', 1, ?) RETURNING TEMPLATE_ID", templateFile.toString());
        id("INSERT INTO TemplatesToCustomerMapping (TEMPLATE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING TEMPLATE_ID", templateId, customerId);
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (?, 1, 4) RETURNING PROFILE_ID", "chrome-" + System.nanoTime());
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customerId);
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('chrome') RETURNING COLLECTION_ID");
        id("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        id("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        String payloads = "chrome_configurations/profiles/" + profileId + "/payloads/chromeconfigpolicy";

        // The POST names the new template by its generated id, unlike the fixed id 7 of the
        // previous test.
        long itemId = expect(200, "POST", payloads, "{\"template_id\":" + templateId + ",\"chrome_configuration\":[{\"policySchema\":\"chrome.users.Homepage\","
                + "\"value\":\"{\\\"homepageUrl\\\":\\\"https://intranet.example.org\\\"}\"}],\"remove_chrome_configuration\":[]}").getLong("payloaditem_id");
        JSONObject item = expect(200, "GET", payloads + "/payloaditems/" + itemId, null);
        // chrome_template must equal the file's array, so the item is returned with the contents
        // stored at the template's file path.
        assertEquals("[{\"policySchema\":\"chrome.users.Homepage\"}]", item.getJSONArray("chrome_template").toString(), item.toString());
    }

    /**
     * Sets delegated scopes twice for a package's app in one label, then reads them back.
     */
    @Test
    void delegatedScopesOfAnAppInALabelAreReplacedAndReadBackByItsPackage() throws Exception {
        long packageId = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customerId);
        long appGroupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Vpn', ?, 2) RETURNING APP_GROUP_ID", customerId, "org.example.vpn" + System.nanoTime());
        // The package is tied to the app group through MdPackageToAppGroup, and the app group to
        // the label through AppGroupToCollection. The path below uses only the package and label
        // ids.
        id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, appGroupId);
        long labelId = id("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", customerId);
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('Vpn') RETURNING COLLECTION_ID");
        id("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, collectionId, labelId);
        String path = "apps/" + packageId + "/labels/" + labelId + "/delegate_scope";

        expect(202, "PUT", path, "{\"delegate_scope_permission\":{\"delegation_cert_install\":1,\"delegation_app_restrictions\":1}}");
        expect(202, "PUT", path, "{\"delegate_scope_permission\":{\"delegation_cert_install\":1}}");
        JSONObject scopes = expect(200, "GET", path, null).getJSONObject("delegate_scope_permission");
        // A single entry after the second PUT shows that delegation_app_restrictions, set by the
        // first PUT, was replaced rather than merged.
        assertEquals(1, scopes.length(), scopes.toString());
        assertEquals(1, scopes.getInt("delegation_cert_install"));
        // A label id 1,000,000 larger is unknown for the package and answers 404 with COM0008.
        assertEquals("COM0008", expect(404, "GET", "apps/" + packageId + "/labels/" + (labelId + 1_000_000) + "/delegate_scope", null).getString("error_code"));
    }

    /**
     * The label's app group collection is the profile's collection, and only the holder has a
     * recent-profile row for it. So the holder must be listed as distributed and the other device
     * as yet to apply.
     */
    @Test
    void appDistributionListsTheDevicesHoldingTheLabelsCurrentVersionApartFromTheOthers() throws Exception {
        long[] profile = profile(2, customerId);
        long packageId = id("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", customerId);
        long appGroupId = id("INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Notes', ?, 2) RETURNING APP_GROUP_ID", customerId, "org.example.notes" + System.nanoTime());
        id("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, appGroupId);
        long labelId = id("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", customerId);
        // Using profile[1] here makes the profile's collection the app group's collection for the
        // label.
        id("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, profile[1], labelId);
        String holderName = "phone-" + System.nanoTime();
        String otherName = "phone-" + System.nanoTime();
        long holder = device(holderName);
        long other = device(otherName);
        // The holder gets a row for the profile and its collection with MARKED_FOR_DELETE false;
        // the other device gets none.
        id("INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (?, ?, ?, false) RETURNING RESOURCE_ID", holder, profile[0], profile[1]);

        String path = "distribute/app/" + packageId + "/labels/" + labelId + "/devices";
        // list_type 3 answers with distributed_list, which must hold only the holder.
        JSONArray distributed = expect(200, "POST", path, "{\"list_type\":3}").getJSONArray("distributed_list");
        assertEquals(1, distributed.length(), distributed.toString());
        assertEquals(holder, distributed.getJSONObject(0).getLong("device_id"));
        // list_type 1 answers with yet_to_apply_list. Searching by the other device's unique name
        // narrows the list to that one device, even when devices made by other tests share the
        // database.
        JSONArray yetToApply = expect(200, "POST", path, "{\"list_type\":1,\"search\":\"" + otherName + "\"}").getJSONArray("yet_to_apply_list");
        assertEquals(1, yetToApply.length(), yetToApply.toString());
        assertEquals(other, yetToApply.getJSONObject(0).getLong("device_id"));
        // Searching the holder's name in the yet-to-apply list must give nothing, since the holder
        // already has the version.
        assertEquals(0, expect(200, "POST", path, "{\"list_type\":1,\"search\":\"" + holderName + "\"}").getJSONArray("yet_to_apply_list").length());
    }

    /**
     * Makes two published policies of the same inclusion type. A group that already holds one of
     * them must not be offered the other.
     */
    @Test
    void appUpdatePolicyIsOfferedOnlyToGroupsWithoutAnotherPolicyOfTheSameApps() throws Exception {
        long[] policy = appUpdatePolicy();
        long[] held = appUpdatePolicy();
        // Both groups share this prefix, so the search matches exactly these two among all the
        // groups made by other tests.
        String name = "group-" + System.nanoTime();
        long holding = group(name + "-a");
        long free = group(name + "-b");
        // The holding group gets a recent-profile row, with MARKED_FOR_DELETE false, for the held
        // policy's collection.
        id("INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (?, ?, ?, false) RETURNING GROUP_ID", holding, held[0], held[1]);
        // Of the two groups the search matches, only the free one is expected back.
        JSONArray groups = expect(200, "POST", "app_update_policies/groups", "{\"app_update_policy_id\":" + policy[0] + ",\"search\":\"" + name + "\"}").getJSONArray("groups");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(free, groups.getJSONObject(0).getLong("group_id"));
    }

    /**
     * A policy with no published collection and no update config must still be offered the group
     * that matches the search.
     */
    @Test
    void groupsAreOfferedToAnAppUpdatePolicyNotYetPublished() throws Exception {
        long[] policy = profile(12, customerId);
        String name = "group-" + System.nanoTime();
        long free = group(name);
        JSONArray groups = expect(200, "POST", "app_update_policies/groups", "{\"app_update_policy_id\":" + policy[0] + ",\"search\":\"" + name + "\"}").getJSONArray("groups");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(free, groups.getJSONObject(0).getLong("group_id"));
    }
}
