/*
 * Runs a real server and drives /dcapi and /emsapi write endpoints over HTTP, then checks the
 * tables they change. @BeforeAll starts the server and adds one administrator with broad roles;
 * tests about per-user settings add a fresh technician through otherTechnician, so every one of
 * them starts from default values. count reads one number from a query and also captures ids from
 * INSERT ... RETURNING, execute runs fixture and cleanup statements, and send issues authenticated
 * requests whose answers the tests compare with table contents. Several tests delete their fixture
 * rows in finally blocks, removing child rows before the rows they refer to.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/**
 * The /dcapi and /emsapi write jobs: dashboard layouts and defaults, computers kept out of
 * remote control, per-user message switches, tracked counts, platform checks and a compliance collection suspended, resumed and dissociated.
 */
class DashboardsNoticesApiTest {

    /**
     * Granted to the administrator so it can reach the dashboard, remote control, software
     * deployment, tracking, patch and compliance endpoints used here.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "All_Managed_Computer", "Inventory_Write", "Inventory_Admin", "Settings_Write",
            "PatchMgmt_Admin", "PatchMgmt_Read", "SWDeploy_Admin", "SWDeploy_Read", "SWDeploy_Write", "Tools_Read", "Tools_Write"};

    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * The default customer, stamped on fixture rows and used to filter the per-user dashboard
     * tables.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port "0" lets the server choose a free port, which send reads back through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The roles are passed as the varargs after the role name.
            admin = TestUsers.add(c, "emsdc6-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        // Delegates to TestUsers.id, so the same helper reads a COUNT(*), a single column such as
        // a status or id, or the key returned by INSERT ... RETURNING; each call opens and closes
        // its own connection.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Both the connection and the statement close when the block ends; parameters are bound
        // from index 1 because JDBC numbers them from 1.
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The answer to a request with the body by the administrator. */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        // Sends as the administrator added in start.
        return send(admin, method, path, mediaType, body);
    }

    /** The answer to a request with the body by the user. */
    private static HttpResponse<String> send(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A fresh technician of the inventory, tools and software deployment, with no user settings yet. */
    private static TestUsers.User otherTechnician() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each call adds a new login, so user settings such as closed messages and banners
            // start at their defaults.
            return TestUsers.add(c, "emsdc6-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Write", "Inventory_Write", "Inventory_Read", "Tools_Read", "Tools_Write", "SWDeploy_Read", "SWDeploy_Write");
        }
    }

    /** The status field of a 200 answer. */
    private static String status(HttpResponse<String> response) {
        // Asserts 200 before parsing, so a failure shows the body instead of a JSON parse error.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getString("status");
    }

    @Test
    void layingOutADashboardKeepsTheCardFiltersOfAnother() throws Exception {
        String dashboard = "pw3-lay-" + System.nanoTime();
        // count returns the generated DASHBOARD_ID here, used in the filter row and in cleanup.
        long id = count("INSERT INTO SecurityPatchDashboards (DASHBOARD_NAME) VALUES (?) RETURNING DASHBOARD_ID", dashboard);
        long other = count("INSERT INTO SecurityPatchDashboards (DASHBOARD_NAME) VALUES (?) RETURNING DASHBOARD_ID", dashboard + "-other");
        long card = count("INSERT INTO SecurityPatchDashboardCards (CARD_NAME) VALUES (?) RETURNING CARD_ID", dashboard + "-card");
        // A filter saved for the same user and card on the other dashboard; laying out the first
        // dashboard must leave this row in place.
        execute("INSERT INTO SecurityPatchCardFilterUser (CUSTOMER_ID, LOGIN_ID, DASHBOARD_ID, CARD_ID, FILTER_ID, VALUE_ID) VALUES (?, ?, ?, ?, 1, 1)",
                customerId, admin.loginId(), other, card);
        try {
            // One card bean with its position, size and empty meta is enough to lay out the
            // dashboard.
            HttpResponse<String> laid = send("PUT", "/dcapi/summary_2_0/dashboards/" + dashboard, "application/dashboardsOrder.v1+json",
                    "{\"dashboardName\":\"" + dashboard + "\",\"cardBeans\":[{\"cardId\":" + card + ",\"xPos\":0,\"yPos\":0,\"height\":4,\"width\":5,\"meta\":{}}]}");
            assertEquals(200, laid.statusCode(), laid.body());
            assertEquals(1, count("SELECT COUNT(*) FROM SecurityPatchCardFilterUser WHERE DASHBOARD_ID = ? AND CARD_ID = ? AND LOGIN_ID = ?", other, card, admin.loginId()),
                    "the filter saved on the other dashboard stays");
        } finally {
            // Cleanup removes filters and display order before the card, and the card before the
            // dashboards it belongs to.
            execute("DELETE FROM SecurityPatchCardFilterUser WHERE CARD_ID = ?", card);
            execute("DELETE FROM SecurityPatchCardDispOrder WHERE CARD_ID = ?", card);
            execute("DELETE FROM SecurityPatchDashboardCards WHERE CARD_ID = ?", card);
            execute("DELETE FROM SecurityPatchDashboards WHERE DASHBOARD_ID IN (?, ?)", id, other);
        }
    }

    @Test
    void dashboardIsMadeTheDefaultAndItsCardsAreLaidOut() throws Exception {
        String dashboard = "pw3-dash-" + System.nanoTime();
        long id = count("INSERT INTO SecurityPatchDashboards (DASHBOARD_NAME) VALUES (?) RETURNING DASHBOARD_ID", dashboard);
        long card = count("INSERT INTO SecurityPatchDashboardCards (CARD_NAME) VALUES (?) RETURNING CARD_ID", dashboard + "-card");
        try {
            // Making a dashboard the default takes an empty body and answers 204.
            HttpResponse<String> made = send("PUT", "/dcapi/summary_2_0/defaultdashboard/" + dashboard, "application/dashboardsDefault.v1+json", "");
            assertEquals(204, made.statusCode(), made.body());
            // The favourite row is per login and customer, and count returns its DASHBOARD_ID.
            assertEquals(id, count("SELECT DASHBOARD_ID FROM SecurityPatchFavDashboard WHERE LOGIN_ID = ? AND CUSTOMER_ID = ?", admin.loginId(), customerId));

            HttpResponse<String> laid = send("PUT", "/dcapi/summary_2_0/dashboards/" + dashboard, "application/dashboardsOrder.v1+json",
                    "{\"dashboardName\":\"" + dashboard + "\",\"cardBeans\":[{\"cardId\":" + card + ",\"xPos\":2,\"yPos\":3,\"height\":4,\"width\":5,\"meta\":{}}]}");
            // Either 200 or 204 is accepted as success for the layout.
            assertTrue(laid.statusCode() == 200 || laid.statusCode() == 204, laid.statusCode() + " " + laid.body());
            // All four geometry values must be stored for this user and customer, matching the
            // bean sent above.
            assertEquals(1, count("SELECT COUNT(*) FROM SecurityPatchCardDispOrder WHERE DASHBOARD_ID = ? AND CARD_ID = ? AND LOGIN_ID = ? AND CUSTOMER_ID = ? "
                    + "AND XPOS = 2 AND YPOS = 3 AND HEIGHT = 4 AND WIDTH = 5", id, card, admin.loginId(), customerId));

            // A name with no dashboard still answers 204, but the check below shows the default is
            // not changed.
            assertEquals(204, send("PUT", "/dcapi/summary_2_0/defaultdashboard/" + dashboard + "-none", "application/dashboardsDefault.v1+json", "").statusCode());
            assertEquals(id, count("SELECT DASHBOARD_ID FROM SecurityPatchFavDashboard WHERE LOGIN_ID = ? AND CUSTOMER_ID = ?", admin.loginId(), customerId),
                    "an unknown dashboard leaves the default");
        } finally {
            execute("DELETE FROM SecurityPatchCardDispOrder WHERE DASHBOARD_ID = ?", id);
            execute("DELETE FROM SecurityPatchFavDashboard WHERE DASHBOARD_ID = ?", id);
            execute("DELETE FROM SecurityPatchDashboardCards WHERE CARD_ID = ?", card);
            execute("DELETE FROM SecurityPatchDashboards WHERE DASHBOARD_ID = ?", id);
        }
    }

    @Test
    void computerIsKeptOutOfRemoteControlAndLetBackIn() throws Exception {
        // The id is 971000000 plus nanoTime modulo 1000000; for example nanoTime 123456789 gives
        // 971456789.
        long resource = 971_000_000L + System.nanoTime() % 1_000_000L;
        String name = "pw3-rds-" + resource;
        // The Resource, ManagedComputer and Computer rows together make a managed computer of the
        // default customer.
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", resource, name, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", resource, name);
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", resource);

        // computerNameList carries the resource id as a string, not the computer name.
        HttpResponse<String> added = send("PUT", "/dcapi/tools/remoteControl/addComputers", "application/addComputersInfo.v1+json",
                "{\"computerNameList\":[\"" + resource + "\"]}");
        assertEquals(200, added.statusCode(), added.body());
        assertEquals(1, count("SELECT COUNT(*) FROM RDSExcludeComputers WHERE RESOURCE_ID = ?", resource));
        assertTrue(send("GET", "/dcapi/tools/remoteControl/excludedComputers", "application/json", "").body().contains(name));
        // The id plus 1000000000 was never inserted for this customer, and the request is refused
        // with 401.
        assertEquals(401, send("PUT", "/dcapi/tools/remoteControl/addComputers", "application/addComputersInfo.v1+json",
                "{\"computerNameList\":[\"" + (resource + 1_000_000_000L) + "\"]}").statusCode(), "a computer the customer does not have");

        // The computer is let back in by resource id in the path, and its exclusion row must then
        // be gone.
        HttpResponse<String> removed = send("DELETE", "/dcapi/tools/remoteControl/excludeComputers/" + resource, "application/json", "");
        assertEquals(204, removed.statusCode(), removed.body());
        assertEquals(0, count("SELECT COUNT(*) FROM RDSExcludeComputers WHERE RESOURCE_ID = ?", resource));
    }

    @Test
    void runAsUserMessageIsHiddenForTheUserWhoClosedIt() throws Exception {
        TestUsers.User user = otherTechnician();
        String path = "/dcapi/swDeployment/showRunAsUserMessage";
        // A new technician sees the run-as-user message until it is closed.
        assertTrue(new JSONObject(send(user, "GET", path, "application/json", "").body()).getBoolean("isShowRunAsUserMessage"));
        // The new value travels as a query parameter, with an empty body.
        assertEquals("success", status(send(user, "POST", path + "?isShowRunAsUserMessage=false", "application/json", "")));
        assertEquals(false, new JSONObject(send(user, "GET", path, "application/json", "").body()).getBoolean("isShowRunAsUserMessage"));
        // A second new technician still sees the message, so closing it is stored per user.
        assertTrue(new JSONObject(send(otherTechnician(), "GET", path, "application/json", "").body()).getBoolean("isShowRunAsUserMessage"),
                "another user still sees it");
    }

    @Test
    void mobileSupportBannerIsTurnedOffThroughThePromotionStatus() throws Exception {
        TestUsers.User user = otherTechnician();
        String banner = "/dcapi/tools/rap/mobileSupportBanner";
        assertTrue(new JSONObject(send(user, "GET", banner, "application/json", "").body()).getBoolean("isMobileSupportBannerRequired"));
        // The flag is sent as the string "false", not a JSON boolean.
        HttpResponse<String> set = send(user, "PUT", "/dcapi/tools/rap/promotionStatus", "application/promotionDetails.v1+json",
                "{\"is_mobile_device_educate_banner_required\":\"false\"}");
        assertEquals(204, set.statusCode(), set.body());
        assertEquals(false, new JSONObject(send(user, "GET", banner, "application/json", "").body()).getBoolean("isMobileSupportBannerRequired"));
    }

    @Test
    void rebrandMessageIsClosedForTheUser() throws Exception {
        TestUsers.User user = otherTechnician();
        // Closing takes an empty body; the change is then checked as a UserParams row keyed by the
        // user account id.
        HttpResponse<String> closed = send(user, "PUT", "/dcapi/uemRebrandMsg", "application/json", "");
        assertEquals(200, closed.statusCode(), closed.body());
        assertTrue(new JSONObject(closed.body()).getBoolean("uemRebrandMsgCloseStatus"), closed.body());
        assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'isUEMRebrandMsgShowed' AND PARAM_VALUE = 'true'",
                user.userId()));
        // optBoolean defaults to false, so an answer that leaves out showUEMRebrandMsg also counts
        // as hidden.
        assertEquals(false, new JSONObject(send(user, "GET", "/dcapi/uemRebrandMsg", "application/json", "").body()).optBoolean("showUEMRebrandMsg", false));
    }

    @Test
    void trackedCountIsIncrementedOneByOneAndInBulk() throws Exception {
        // The SUPPORT. prefix is one the bulk endpoint accepts; the nanoTime suffix keeps the
        // counter unique to this run.
        String name = "SUPPORT.pw3_" + System.nanoTime();
        String path = "/emsapi/meTracking/" + name;
        try {
            // A counter that was never incremented reads "0", returned as a string under its own
            // name.
            assertEquals("0", new JSONObject(send("GET", path, "application/json", "").body()).getString(name));
            assertEquals(204, send("PUT", path + "/increment", "application/json", "").statusCode());
            assertEquals(204, send("PUT", path + "/increment", "application/json", "").statusCode());
            assertEquals("2", new JSONObject(send("GET", path, "application/json", "").body()).getString(name));
            // %20 decodes to a space, and a name with a space answers 400.
            assertEquals(400, send("PUT", "/emsapi/meTracking/bad%20name/increment", "application/json", "").statusCode(), "a name with a space");

            // The bulk path is lower-case metracking; adding 3 to the 2 single increments gives
            // the 5 checked below.
            HttpResponse<String> bulk = send("PUT", "/emsapi/metracking/activitydetails", "application/metrackingDetails.v1+json",
                    "[{\"paramName\":\"" + name + "\",\"count\":3}]");
            // Any 2xx status counts as success.
            assertTrue(bulk.statusCode() / 100 == 2, bulk.statusCode() + " " + bulk.body());
            assertEquals("5", new JSONObject(send("GET", path, "application/json", "").body()).getString(name));
            // OTHER. is not an allowed prefix, so the entry is refused with IAM0003.
            HttpResponse<String> foreign = send("PUT", "/emsapi/metracking/activitydetails", "application/metrackingDetails.v1+json",
                    "[{\"paramName\":\"OTHER.pw3\",\"count\":1}]");
            assertEquals("IAM0003", new JSONObject(foreign.body()).getString("errorCode"), "a name without an allowed prefix is refused");
            // A valid entry next to a name with no dot: the whole batch is refused, so the count
            // stays at 5.
            HttpResponse<String> mixed = send("PUT", "/emsapi/metracking/activitydetails", "application/metrackingDetails.v1+json",
                    "[{\"paramName\":\"" + name + "\",\"count\":1},{\"paramName\":\"nodot\",\"count\":1}]");
            assertEquals("IAM0003", new JSONObject(mixed.body()).getString("errorCode"), mixed.body());
            assertEquals("5", new JSONObject(send("GET", path, "application/json", "").body()).getString(name), "one bad entry refuses the whole batch");
        } finally {
            // Removes the counter row so reruns start from a new name with no leftover state.
            execute("DELETE FROM METrackParams WHERE PARAM_NAME = ?", name);
        }
    }

    @Test
    void softwareFeatureNotificationIsClosedForTheUser() throws Exception {
        TestUsers.User user = otherTechnician();
        // The feature name is stored as a UserParams row for the user, checked below.
        HttpResponse<String> closed = send(user, "POST", "/dcapi/swDeployment/features", "application/closeFeatureNotificationsSD.v1+json",
                "{\"featureName\":\"sspSettings\"}");
        assertEquals(200, closed.statusCode(), closed.body());
        assertTrue(new JSONObject(closed.body()).getBoolean("closeNotificationStatus"), closed.body());
        assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'sspSettings' AND PARAM_VALUE = 'true'", user.userId()));
        // A body with no featureName answers 400.
        assertEquals(400, send(user, "POST", "/dcapi/swDeployment/features", "application/closeFeatureNotificationsSD.v1+json", "{}").statusCode(),
                "no feature named");
    }

    @Test
    void computersAreToldApartByPlatform() throws Exception {
        // Three consecutive ids from 972000000 plus nanoTime modulo 1000000, one Computer row
        // each.
        long first = 972_000_000L + System.nanoTime() % 1_000_000L;
        long[] ids = {first, first + 1, first + 2};
        // Platforms paired with ids by index; the assertion messages call 1 Windows and 2 Mac.
        int[] platforms = {1, 1, 2};
        for (int i = 0; i < ids.length; i++) {
            execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", ids[i], "pw3-pf-" + ids[i], customerId);
            execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?)", ids[i], platforms[i]);
        }
        String path = "/dcapi/patch/systems/isResourcesSamePlatform";
        String media = "application/isResourcesSamePlatform.v1+json";
        // The body is the bare text true or false.
        assertEquals("true", send("POST", path, media, "[" + ids[0] + "," + ids[1] + "]").body(), "two Windows computers");
        assertEquals("false", send("POST", path, media, "[" + ids[0] + "," + ids[1] + "," + ids[2] + "]").body(), "Windows and Mac");
        // A JSON object instead of an array of ids answers 400.
        assertEquals(400, send("POST", path, media, "{}").statusCode(), "not a list of ids");
    }

    @Test
    void complianceCollectionOfAGroupIsSuspendedResumedAndDissociated() throws Exception {
        String name = "pw3-pg-" + System.nanoTime();
        // The profile id is random above 1000000000; the answer must be exactly {"status":true}.
        assertEquals("{\"status\":true}", send("POST", "/dcapi/scap/compliance/policygroups", "application/createPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "\",\"platform\":1,\"profiles\":[{\"id\":" + (1_000_000_000 + System.nanoTime() % 1_000_000_000L) + ",\"type\":1}]}").body());
        // The new policy group's id is read back by its unique name.
        long policyGroup = count("SELECT POLICY_GRP_ID FROM CustomPolicyGrpDetails WHERE POLICY_GRP_NAME = ?", name);
        // A managed computer with OS_PLATFORM 1 is made, matching the platform sent in the
        // association.
        long computer = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'WORKGROUP') RETURNING RESOURCE_ID", name, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", computer, name);
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
        // A custom group resource whose only member is the computer above.
        long group = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, 'WORKGROUP') RETURNING RESOURCE_ID", name + "-cg", customerId);
        execute("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", group);
        execute("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", group, computer);
        // Associates the policy group with the custom group on a daily schedule; this creates the
        // collection used by the later steps.
        HttpResponse<String> associated = send("POST", "/dcapi/scap/compliance/map/associate", "application/associatePolicyGrp.v1+json",
                "{\"customGroup\":\"" + group + "\",\"platform\":\"1\",\"deployAction\":\"deploy\",\"isModify\":false,\"compliancePolicies\":[{\"id\":\"" + policyGroup + "\",\"platform\":1}],"
                        + "\"scheduler\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}");
        assertEquals(200, associated.statusCode(), associated.body());
        // The collection made by the association is found through the group.
        long collection = count("SELECT COLLECTION_ID FROM PoliciesCustomGroup WHERE GROUP_RESOURCE_ID = ?", group);

        // The status before suspending, which resume must restore.
        int before = (int) count("SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collection);

        HttpResponse<String> suspended = send("POST", "/dcapi/scap/compliance/map/" + collection + "/suspend", "application/suspendComplianceCollection.v1+json", "");
        assertEquals("success", status(suspended));
        // After suspend the collection's status must be 5.
        assertEquals(5, count("SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collection), "suspended");
        HttpResponse<String> resumed = send("POST", "/dcapi/scap/compliance/map/" + collection + "/resume", "application/resumeComplianceCollection.v1+json", "");
        // Resume answers with a message key as its status.
        assertEquals("dc.conf.conf_util.resumed", status(resumed));
        assertEquals(before, count("SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collection), "the status it had before");

        // Dissociation names the group, the collection and the policy group; afterwards both the
        // relation rows and the collection row must be gone.
        HttpResponse<String> dissociated = send("POST", "/dcapi/scap/compliance/map/dissociate", "application/dissociatePolicyGrp.v1+json",
                "{\"customGroup\":\"" + group + "\",\"collectionId\":\"" + collection + "\",\"platform\":\"1\",\"compliancePolicies\":[{\"id\":\"" + policyGroup + "\",\"platform\":1}]}");
        assertEquals("success", status(dissociated));
        assertEquals(0, count("SELECT COUNT(*) FROM PolicyGrpToCustomGrpRel WHERE GROUP_RESOURCE_ID = ?", group));
        assertEquals(0, count("SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = ?", collection));
    }

    /** A user whose id is one of several in the security feed's push notification users sees mobile notification as on. */
    @Test
    void securityFeedMobileNotificationIsOnForOneOfSeveralUsers() throws Exception {
        // The list holds "0" before the admin's id, so a match must be found at a position other
        // than the first.
        execute("INSERT INTO PushNotificationDetails (MODULE_NAME, PUSH_NOTIFICATION_USERS) VALUES ('SecurityFeed', ?)", "0," + admin.userId());
        HttpResponse<String> feed = send("GET", "/dcapi/patch/settings/securityFeedNotification", "application/securityFeedNotification.v1+json", "");
        assertEquals(200, feed.statusCode(), feed.body());
        assertTrue(new JSONObject(feed.body()).getBoolean("mobileNotification"), feed.body());
    }
}
