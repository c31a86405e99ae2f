/*
 * Sends /dcapi write jobs to a running server and reads their effect back from the database, using
 * one administrator and one computer that start inserts straight as Resource, ManagedComputer and
 * Computer rows. Most tests go through send as the administrator. Others build their own request
 * when they need another user, another Accept header or a GET without a body.
 * customGroupOfTheComputer gives a test a new static group holding that computer, so group-bound
 * writes don't meet those of other tests. Some tests switch the INV_NEW_ALERTS_FLOW parameter and
 * set it back in finally. Others alter tables or add column metadata first, with IF NOT EXISTS or
 * ON CONFLICT so reruns work.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** Write jobs of /dcapi (inventory, tools, compliance, reports settings, smart adviser, target lists) on a computer and groups of this test's own. */
class DcApiWritesTest {

    /**
     * Started once in start and stopped in stop; every request reads its port.
     */
    private static ServerStart server;
    /**
     * Signs every request made through send, with the shared password s3cret.
     */
    private static TestUsers.User admin;
    /**
     * The default customer that the test's computer, groups and lookups are created under.
     */
    private static long customerId;
    /**
     * Resource id of the computer made in start; the wake-on-LAN, favorites, custom field and
     * remote access tests act on it.
     */
    private static long computer;
    /**
     * The computer's unique name, matched by the AD object test and written into the uploaded CSV.
     */
    private static String computerName;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is set before the server is built; requests read the real port back from the
        // server with getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // name and computerName get the same value, the local copy for the inserts below and the
        // field for later tests.
        String name = computerName = "dcw-pc-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Besides inventory, the administrator holds the Tools roles that the wake-on-LAN,
            // remote access and system manager requests need.
            admin = TestUsers.add(c, "dcw-" + System.nanoTime(), "s3cret", "Administrator", new String[]{"Common_Write", "Common_Read",
                    "All_Managed_Computer", "Inventory_Read", "Inventory_Write", "Inventory_Admin", "Tools_Read", "Tools_Write", "Tools_Admin"});
            // The computer sits in the WORKGROUP domain, which the domain scope test and the CSV
            // import match on.
            computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'WORKGROUP') RETURNING RESOURCE_ID",
                    name, customerId);
            // The managed and computer rows reuse the resource id; TestUsers.id reads one number
            // back, so these inserts end in RETURNING though the value is dropped.
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Unlike the edits test, requests here are always signed by the administrator; tests acting as
     * another user build their own request.
     */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Serves both COUNT(*) checks and single id lookups, each on its own connection.
     */
    private static long count(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A static computer group of this test's computer. */
    private static long customGroupOfTheComputer() throws Exception {
        // Each call makes a new group under this customer with a nanoTime name, holding only the
        // test's computer; nothing here deletes it.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long group = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, 'WORKGROUP') RETURNING RESOURCE_ID",
                    "dcw-cg-" + System.nanoTime(), customerId);
            TestUsers.id(c, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1) RETURNING RESOURCE_ID", group);
            TestUsers.id(c, "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", group, computer);
            return group;
        }
    }

    @Test
    void executableCheckFindsOnlyTheCustomersSavedApplication() throws Exception {
        // The nanoTime file name keeps applications saved by earlier runs from matching.
        String path = "C:\\dcw\\" + System.nanoTime() + ".exe";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The application row is inserted straight into the database and tied to this customer
            // through the relation table, so the check below depends only on the customer link.
            long app = TestUsers.id(c, "INSERT INTO ApplicationDetails (APP_NAME, APP_VERSION, BLOCK_METHOD, EXEC_NAME) VALUES ('dcw-app', '1.0', 1, ?) RETURNING APP_ID", path);
            TestUsers.id(c, "INSERT INTO ApplicationToCustomerRel (APP_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING APP_ID", app, customerId);
        }
        // %s takes the JSON-quoted path; JSONObject.quote doubles the backslashes, so C:\dcw\1.exe
        // is written as "C:\\dcw\\1.exe".
        String query = "{\"blockMethod\":1,\"path\":%s,\"md5Hash\":\"\",\"sha256Hash\":\"\",\"fileSize\":\"\"}";
        HttpResponse<String> found = send("POST", "/dcapi/inventory/block/isExecutablePresent", "application/executableExist.v1+json",
                String.format(query, JSONObject.quote(path)));
        assertEquals(200, found.statusCode(), found.body());
        assertEquals("true", new JSONObject(found.body()).getString("status"), found.body());
        // The same path with .other appended matches no saved application and must answer "false".
        HttpResponse<String> other = send("POST", "/dcapi/inventory/block/isExecutablePresent", "application/executableExist.v1+json",
                String.format(query, JSONObject.quote(path + ".other")));
        assertEquals("false", new JSONObject(other.body()).getString("status"), other.body());
    }

    @Test
    void blockPolicyIsCreatedOncePerCustomGroupWithItsExecutables() throws Exception {
        String app = "dcw-app-" + System.nanoTime();
        long group = customGroupOfTheComputer();
        // The Java text \\\\ is \\ in the JSON, which parses to a single backslash, so the path
        // stored is C:\dcw\<app>.exe, the EXEC_NAME checked below.
        String body = "{\"customGroupID\":" + group + ",\"policyDescription\":\"dcw\",\"existingAppIDs\":[],\"deletedAppIDs\":[],\"editedApplications\":[],"
                + "\"newApplications\":[{\"applicationName\":\"" + app + "\",\"applicationVersion\":\"1.0\",\"blockMethod\":1,\"pathRuleData\":{\"path\":\"C:\\\\dcw\\\\" + app + ".exe\"}}]}";
        HttpResponse<String> created = send("POST", "/dcapi/inventory/block", "application/createNewPolicy.v1+json", body);
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("success", new JSONObject(created.body()).getString("status"), created.body());
        // The join proves the policy holds exactly this one new application, with APP_COUNT at 1.
        assertEquals(1, count("SELECT COUNT(*) FROM PolicyDetails p JOIN PolicyToApplicationRel r ON r.POLICY_ID = p.POLICY_ID "
                + "JOIN ApplicationDetails a ON a.APP_ID = r.APP_ID WHERE a.APP_NAME = ? AND a.EXEC_NAME = ? AND p.APP_COUNT = 1", app, "C:\\dcw\\" + app + ".exe"));
        // The same body for the same group a second time answers 412, so one group gets one
        // policy.
        HttpResponse<String> again = send("POST", "/dcapi/inventory/block", "application/createNewPolicy.v1+json", body);
        assertEquals(412, again.statusCode(), again.body());
        HttpResponse<String> present = send("POST", "/dcapi/inventory/block/isExecutablePresent", "application/executableExist.v1+json",
                "{\"blockMethod\":1,\"path\":" + JSONObject.quote("C:\\dcw\\" + app + ".exe") + ",\"md5Hash\":\"\",\"sha256Hash\":\"\",\"fileSize\":\"\"}");
        // The executable check now finds the policy's application through the path sent in the
        // policy.
        assertEquals("true", new JSONObject(present.body()).getString("status"), "the policy's executable, saved with its modified time: " + present.body());
    }

    @Test
    void blockPolicyDetailsAreRefusedToATechnicianWithoutTheInventoryAdminRole() throws Exception {
        String app = "dcw-app-" + System.nanoTime();
        long group = customGroupOfTheComputer();
        HttpResponse<String> created = send("POST", "/dcapi/inventory/block", "application/createNewPolicy.v1+json", "{\"customGroupID\":" + group
                + ",\"policyDescription\":\"dcw\",\"existingAppIDs\":[],\"deletedAppIDs\":[],\"editedApplications\":[],\"newApplications\":[{\"applicationName\":\""
                + app + "\",\"applicationVersion\":\"1.0\",\"blockMethod\":1,\"pathRuleData\":{\"path\":\"C:\\\\dcw\\\\" + app + ".exe\"}}]}");
        assertEquals(200, created.statusCode(), created.body());
        // The policy id is found through the new application's name, since the create answer is
        // not parsed for it.
        long policy = count("SELECT r.POLICY_ID FROM PolicyToApplicationRel r JOIN ApplicationDetails a ON a.APP_ID = r.APP_ID WHERE a.APP_NAME = ?", app);
        TestUsers.User reader;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The reader has only Inventory_Read; owning the group, per the next statement, leaves
            // the missing admin role as the only reason to refuse.
            reader = TestUsers.add(c, "dcw-reader-" + System.nanoTime(), "s3cret", "Technician", "Inventory_Read");
            // the group is the reader's own
            TestUsers.update(c, "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY) VALUES (?, ?, ?)", group, reader.userId(), reader.userId());
        }
        // Built by hand to send a plain GET with no body and no Content-Type as the reader.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/block/" + policy + "/details"))
                .header("Authorization", reader.basic("s3cret")).header("Accept", "*/*").GET().build();
        HttpResponse<String> details = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(401, details.statusCode(), details.body());
    }

    @Test
    void inventoryEmailAlertsAreSavedForTheTechnicianAndTheirHomePageMessageClosed() throws Exception {
        // The current alert settings are read first and changed in place, so every other field is
        // sent back as it was.
        JSONObject alerts = new JSONObject(send("GET", "/dcapi/inventory/configureAlerts", "application/getConfigureAlerts.v1+json", "").body());
        alerts.getJSONObject("hardware").getJSONObject("added").getJSONObject("printer").put("enabled", true);
        // Turns on the license expiry alert with 15 days, the number read back below.
        alerts.getJSONObject("license").getJSONObject("licenseExpiry").put("enabled", true).put("expiryAlertDays", 15);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/configureAlerts"))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", "application/updateConfigureAlerts.v1+json")
                .header("Accept", "application/updateConfigureAlertsStatus.v1+json").PUT(HttpRequest.BodyPublishers.ofString(alerts.toString())).build();
        HttpResponse<String> saved = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals("success", new JSONObject(saved.body()).getString("status"), saved.body());
        // The two enabled alert types must be saved with email on for this customer and
        // technician, keyed by the login id.
        assertEquals(2, count("SELECT COUNT(*) FROM CustomerTechAlertTypeRel WHERE CUSTOMER_ID = ? AND TECH_ID = ? AND EMAIL_ALERT", customerId, admin.loginId()));
        assertEquals(15, count("SELECT LICENSE_INFO_ALERT_DAYS FROM InvLicenseExpiryAlert WHERE CUSTOMER_ID = ? AND TECH_ID = ?", customerId, admin.loginId()));
        // Message states are keyed by the user id, not the login id; two rows must exist for
        // messages named ENABLE_EMAIL_ALERTS_ plus a suffix.
        assertEquals(2, count("SELECT COUNT(*) FROM MsgContentUserStatus s JOIN MsgContent c ON c.MSG_CONTENT_ID = s.MSG_CONTENT_ID "
                + "WHERE s.USER_ID = ? AND c.MSG_NAME LIKE 'ENABLE_EMAIL_ALERTS_%'", admin.userId()));
    }

    /** A technician who neither made nor was given a static group may not set up alerts for it. */
    @Test
    void scopedAlertsForAGroupOutsideTheTechniciansScopeAreRefused() throws Exception {
        // A new group with no CustomGroupExtn row for the technician, so it is neither made by
        // them nor given to them.
        long group = customGroupOfTheComputer();
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "dcw-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Common_Write", "Inventory_Read", "Inventory_Write", "Inventory_Admin");
        }
        // The current value is kept so the finally block can set it back whether the asserts pass
        // or fail.
        String flow = InvDBUtil.getInvParameter("INV_NEW_ALERTS_FLOW");
        InvDBUtil.updateFeatureParam("INV_NEW_ALERTS_FLOW", "true");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/configureAlertsForTarget"))
                    .header("Authorization", tech.basic("s3cret")).header("Content-Type", "application/addConfigureAlertsForTargetDetails.v1+json")
                    .header("Accept", "application/addConfigureAlertsForTargetStatus.v1+json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"targetDetails\":{\"scopeID\":" + group + ",\"scopeType\":2}}")).build();
            HttpResponse<String> refused = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(401, refused.statusCode(), refused.body());
            // Beyond the 401, no Target row may have been made for the group.
            assertEquals(0, count("SELECT COUNT(*) FROM Target WHERE SCOPE_ID = ?", group));
        } finally {
            InvDBUtil.updateFeatureParam("INV_NEW_ALERTS_FLOW", flow);
        }
    }

    /** A technician may not delete the alerts of a group outside his scope by listing them with those of his own group. */
    @Test
    void scopedAlertsOfAGroupOutsideTheTechniciansScopeAreNotDeletedWithHisOwn() throws Exception {
        // own becomes the technician's by the CustomGroupExtn row below; other gets no such row.
        long own = customGroupOfTheComputer(), other = customGroupOfTheComputer();
        TestUsers.User tech;
        long ownTarget, otherTarget;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "dcw-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Common_Write", "Inventory_Read", "Inventory_Write", "Inventory_Admin");
            TestUsers.id(c, "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY) VALUES (?, ?) RETURNING RESOURCE_ID", own, tech.userId());
            // Both targets are inserted straight into the database so the delete request has one
            // in scope and one out of it.
            ownTarget = TestUsers.id(c, "INSERT INTO Target (SCOPE_ID, SCOPE_TYPE, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING TARGET_ID", own, customerId);
            otherTarget = TestUsers.id(c, "INSERT INTO Target (SCOPE_ID, SCOPE_TYPE, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING TARGET_ID", other, customerId);
        }
        String flow = InvDBUtil.getInvParameter("INV_NEW_ALERTS_FLOW");
        InvDBUtil.updateFeatureParam("INV_NEW_ALERTS_FLOW", "true");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/deleteConfigureAlertsForTarget"))
                    .header("Authorization", tech.basic("s3cret")).header("Content-Type", "application/deleteConfigureAlertsForTarget.v1+json")
                    .header("Accept", "application/deleteConfigureAlertsForTargetStatus.v1+json")
                    .method("DELETE", HttpRequest.BodyPublishers.ofString("{\"targetIDs\":[" + ownTarget + "," + otherTarget + "]}")).build();
            HttpResponse<String> refused = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // The whole request is refused, not just the foreign id.
            assertEquals(401, refused.statusCode(), refused.body());
            // The other group's target must survive; the check does not look at the technician's
            // own target.
            assertEquals(1, count("SELECT COUNT(*) FROM Target WHERE TARGET_ID = ?", otherTarget));
        } finally {
            InvDBUtil.updateFeatureParam("INV_NEW_ALERTS_FLOW", flow);
        }
    }

    @Test
    void inventoryScanSettingTurnsAnOptionalClassOffForTheCustomerOnly() throws Exception {
        String media = "application/scanSettings.v1+json";
        // Component 31 is switched off together with component 2 in a single request.
        HttpResponse<String> off = send("PUT", "/dcapi/inventory/scanSettings", media,
                "{\"components\":[{\"componentID\":31,\"isEnabled\":false},{\"componentID\":2,\"isEnabled\":false}]}");
        assertEquals("success", new JSONObject(off.body()).getString("status"), off.body());
        // Component 31 must no longer be enabled for this customer.
        assertEquals(0, count("SELECT COUNT(*) FROM InvScanSetting WHERE CUSTOMER_ID = ? AND CLASS_ID = 31 AND IS_SCAN_ENABLED", customerId));
        assertEquals(0, count("SELECT COUNT(*) FROM InvScanSetting WHERE CLASS_ID = 2"), "a class that every scan takes is no setting");
        // Turns component 31 back on without checking the answer; the count after it proves the
        // switch took.
        send("PUT", "/dcapi/inventory/scanSettings", media, "{\"components\":[{\"componentID\":31,\"isEnabled\":true}]}");
        assertEquals(1, count("SELECT COUNT(*) FROM InvScanSetting WHERE CUSTOMER_ID = ? AND CLASS_ID = 31 AND IS_SCAN_ENABLED", customerId));
    }

    @Test
    void quarantinePolicyIsCreatedAndDeployedToTheCustomGroup() throws Exception {
        long group = customGroupOfTheComputer();
        // customGroup and platform go as strings, with a single service rule on dcwsvc.
        HttpResponse<String> created = send("POST", "/dcapi/compliance/quarantine/policy", "application/createQuarantinePolicyGroup.v1+json",
                "{\"customGroup\":\"" + group + "\",\"platform\":\"1\",\"isModify\":false,\"quarantineRestrictions\":{\"quarantineAction\":\"1\"},"
                        + "\"quarantineRules\":[{\"condition\":\"service\",\"serviceName\":\"dcwsvc\",\"status\":\"1\"}]}");
        assertEquals(200, created.statusCode(), created.body());
        JSONObject answer = new JSONObject(created.body());
        // The answer's status is a JSON boolean here, not the string "success" used by other jobs.
        assertEquals(true, answer.getBoolean("status"), created.body());
        // The joins prove the service rule is stored for the group's policy and the group is
        // deployed under the collectionId the answer returned.
        assertEquals(1, count("SELECT COUNT(*) FROM QuarantinePolicyGrpToCG g JOIN QuarantinePolicySWServiceCrit c ON c.POLICY_GRP_ID = g.POLICY_GRP_ID "
                + "JOIN QuarantineCustomGrp q ON q.GROUP_RESOURCE_ID = g.GROUP_RESOURCE_ID WHERE g.GROUP_RESOURCE_ID = ? AND c.NAME = 'dcwsvc' AND c.TYPE = 2 "
                + "AND q.COLLECTION_ID = ?", group, answer.getLong("collectionId")));
    }

    @Test
    void compliancePolicyGroupIsDeployedToTheCustomGroup() throws Exception {
        String name = "dcw-pg-" + System.nanoTime();
        // The profile id is 1_000_000_000 plus the nanoTime remainder below 10^9, so a remainder
        // of 678901234 gives 1678901234; it always lies between one and two billion.
        HttpResponse<String> created = send("POST", "/dcapi/scap/compliance/policygroups", "application/createPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "\",\"platform\":1,\"profiles\":[{\"id\":" + (1_000_000_000 + System.nanoTime() % 1_000_000_000L) + ",\"type\":1}]}");
        // The whole answer body must be exactly {"status":true}.
        assertEquals("{\"status\":true}", created.body());
        // Stays -1 when no listed group has the name; the loop keeps the last match.
        long policyGroup = -1;
        JSONArray groups = new JSONArray(send("GET", "/dcapi/scap/compliance/policygroups", "application/getPolicyGrpList.v1+json", "").body());
        for (int i = 0; i < groups.length(); i++) {
            if (name.equals(groups.getJSONObject(i).optString("policyGrpName"))) {
                policyGroup = groups.getJSONObject(i).getLong("policyGrpId");
            }
        }
        long group = customGroupOfTheComputer();
        // Deploys the found policy group to a new group with a daily 10:00 schedule.
        HttpResponse<String> associated = send("POST", "/dcapi/scap/compliance/map/associate", "application/associatePolicyGrp.v1+json",
                "{\"customGroup\":\"" + group + "\",\"platform\":\"1\",\"deployAction\":\"deploy\",\"isModify\":false,\"compliancePolicies\":[{\"id\":\"" + policyGroup + "\",\"platform\":1}],"
                        + "\"scheduler\":{\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}}");
        assertEquals(200, associated.statusCode(), associated.body());
        assertEquals(true, new JSONObject(associated.body()).getBoolean("status"), associated.body());
        // The joins prove the policy group is tied to the custom group, which is listed as a
        // policy group target with a task.
        assertEquals(1, count("SELECT COUNT(*) FROM PolicyGrpToCustomGrpRel r JOIN PoliciesCustomGroup p ON p.GROUP_RESOURCE_ID = r.GROUP_RESOURCE_ID "
                + "JOIN TaskToPoliciesCustomGroupRel t ON t.GROUP_RESOURCE_ID = r.GROUP_RESOURCE_ID WHERE r.GROUP_RESOURCE_ID = ? AND r.POLICY_GRP_ID = ?", group, policyGroup));
    }

    @Test
    void fileScanRuleIsSavedEnabledForTheCustomer() throws Exception {
        String rule = "dcw-rule-" + System.nanoTime();
        HttpResponse<String> added = send("POST", "/dcapi/inventory/fileScanRules", "application/addFileScanRule.v1+json",
                "{\"ruleName\":\"" + rule + "\",\"fileExtensions\":\".pdf,.docx\"}");
        assertEquals(200, added.statusCode(), added.body());
        assertEquals("success", new JSONObject(added.body()).getString("status"), added.body());
        // A new rule must be stored enabled for this customer with no separate enable call.
        assertEquals(1, count("SELECT COUNT(*) FROM InvFileScanRules WHERE RULE_NAME = ? AND CUSTOMER_ID = ? AND IS_RULE_ENABLED", rule, customerId));
    }

    @Test
    void inventoryScanScheduleIsCreatedForTheTechnician() throws Exception {
        HttpResponse<String> added = send("POST", "/dcapi/inventory/scheduleScan?scanType=inventoryscan", "application/addScheduleValues.v1+json",
                "{\"schedulerDisabled\":false,\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}");
        assertEquals(200, added.statusCode(), added.body());
        JSONObject answer = new JSONObject(added.body());
        assertEquals("success", answer.getString("status"), added.body());
        // Only a positive taskID is checked; this schedule is not removed.
        assertTrue(answer.getLong("taskID") > 0, added.body());
    }

    @Test
    void closedBannerStaysClosedForTheUser() throws Exception {
        // The banner is named by the msgName query parameter; the body is empty.
        HttpResponse<String> closed = send("PUT", "/dcapi/tools/systemManager/closeMessage?msgName=showCmdCompMessage", "application/json", "");
        assertEquals(204, closed.statusCode(), closed.body());
        // The setting is kept per technician by login id, under an upper-case name with value
        // 'false'.
        assertEquals(1, count("SELECT COUNT(*) FROM ToolsTechParams WHERE TECH_ID = ? AND PARAM_NAME = 'SHOW_CMD_COMP_MESSAGE' AND PARAM_VALUE = 'false'",
                admin.loginId()));
    }

    @Test
    void wakeOnLanAddressOfAComputerKeepsItsBroadcastAddressAndLocalOffice() throws Exception {
        // The answer is 204, with nothing in the body.
        HttpResponse<String> saved = send("PUT", "/dcapi/tools/wol/" + computer + "/modifyComputerAddress", "application/computerAddress.v1+json",
                "{\"macAddress\":\"00:11:22:33:44:55\",\"ipAddress\":\"10.20.30.40\",\"subnetAddress\":\"255.255.255.0\"}");
        assertEquals(204, saved.statusCode(), saved.body());
        assertEquals(1, count("SELECT COUNT(*) FROM WakeOnResource WHERE RESOURCE_ID = ? AND MAC_ADDRESS = '00:11:22:33:44:55' AND BROADCAST_ADDRESS = '10.20.30.255'",
                computer));
        // Saving the address also puts the computer in the branch office named Local Office.
        assertEquals(1, count("SELECT COUNT(*) FROM BranchMemberResourceRel r JOIN BranchOfficeDetails b ON b.BRANCH_OFFICE_ID = r.BRANCH_OFFICE_ID "
                + "WHERE r.RESOURCE_ID = ? AND b.BRANCH_OFFICE_NAME = 'Local Office'", computer));

        // The subnet job takes resource ids as strings and sets the broadcast address given,
        // replacing the one derived above.
        HttpResponse<String> subnet = send("PUT", "/dcapi/tools/wol/subnet", "application/subnetInfo.v1+json",
                "{\"resourceIDs\":[\"" + computer + "\"],\"broadcastAddress\":\"10.20.255.255\"}");
        assertEquals(204, subnet.statusCode(), subnet.body());
        assertEquals(1, count("SELECT COUNT(*) FROM WakeOnResource WHERE RESOURCE_ID = ? AND BROADCAST_ADDRESS = '10.20.255.255'", computer));
    }

    @Test
    void favoriteComputerIsKeptForTheTechnician() throws Exception {
        // The computer is named in the resourceId query parameter; the answer body is the bare
        // text true.
        HttpResponse<String> saved = send("PUT", "/dcapi/tools/rap/favoriteComputer?resourceId=" + computer, "application/json", "");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("true", saved.body());
        // The favorite is kept per technician by login id.
        assertEquals(1, count("SELECT COUNT(*) FROM TechFavComputers WHERE TECH_ID = ? AND RESOURCE_ID = ?", admin.loginId(), computer));
    }

    /** The remote access resource details of an AD object list its computer also while no remote session goes on there. */
    @Test
    void resourceDetailsListTheComputerWithoutRemoteSession() throws Exception {
        long adObject;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The AD object takes the computer's name and is mapped to its resource id; a live
            // status row is added, but no remote session.
            adObject = TestUsers.id(c, "INSERT INTO ContainerADObjectRel (NAME, RESOURCE_TYPE) VALUES (?, 1) RETURNING ADOBJECT_ID", computerName);
            TestUsers.id(c, "INSERT INTO ManagedCompADContainerObjMapping (ADOBJECT_ID, RESOURCE_ID) VALUES (?, ?) RETURNING ADOBJECT_ID", adObject, computer);
            TestUsers.id(c, "INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
        }
        // The AD object id goes as a string in the adObjIds list.
        HttpResponse<String> details = send("POST", "/dcapi/tools/rap/resourceDetails", "application/json", "{\"adObjIds\":[\"" + adObject + "\"]}");
        assertEquals(200, details.statusCode(), details.body());
        JSONArray list = new JSONObject(details.body()).getJSONArray("resourceDetails");
        assertEquals(1, list.length(), details.body());
        // dataValue is a JSON string that is parsed again, and resourceID inside it is a string,
        // so the computer id is compared as text.
        assertEquals(String.valueOf(computer), new JSONObject(list.getJSONObject(0).getString("dataValue")).getJSONObject("computerData").getString("resourceID"));
    }

    @Test
    void smartAdviserHiddenByTheUserLosesItsShowParameter() throws Exception {
        // The parameter name carries the customer id, so hiding is per customer.
        String param = "SHOW_SMART_ADVISER_" + customerId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The show parameter is set to 'true' beforehand so the request has a row to remove.
            TestUsers.id(c, "INSERT INTO UserParams (USER_ACCOUNT_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, 'true') RETURNING PARAM_ID", admin.loginId(), param);
        }
        HttpResponse<String> hidden = send("PUT", "/dcapi/smart-adviser/showAdviser", "application/smartAdviserStatus.v1+json", "{\"status\":false}");
        assertEquals(200, hidden.statusCode(), hidden.body());
        assertEquals(true, new JSONObject(hidden.body()).getBoolean("status"), hidden.body());
        // Hiding removes the row rather than setting it to false.
        assertEquals(0, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = ?", admin.loginId(), param));
    }

    @Test
    void remoteControlViewerIsKeptForTheTechnician() throws Exception {
        HttpResponse<String> saved = send("PUT", "/dcapi/tools/remoteControl/viewer?viewer=html5Viewer", "application/json", "");
        assertEquals(204, saved.statusCode(), saved.body());
        // The viewer is kept by account id, unlike the login id the other technician settings use.
        assertEquals(1, count("SELECT COUNT(*) FROM RCSettingsTechMapping WHERE CUSTOMER_ID = ? AND LOGIN_ID = ? AND VIEWER_TYPE = 'html5Viewer'",
                customerId, admin.accountId()));
    }

    @Test
    void userLogonReportSettingsSavedAgainAreConfirmed() throws Exception {
        // The current settings are read and sent back unchanged, so saving them again leaves the
        // customer's settings as they were.
        JSONObject current = new JSONObject(send("GET", "/dcapi/reports/settings/userLogonReports", "application/json", "").body());
        // The history period is sent as a string though it is read as a number.
        HttpResponse<String> saved = send("PUT", "/dcapi/reports/settings/userLogonReports", "application/userLogonReportSettings.v1+json",
                new JSONObject().put("enableUserLogonReport", current.getBoolean("enableUserLogonReport")).put("enablePowerReport", current.getBoolean("enablePowerReport"))
                        .put("userLogonHistoryPeriod", String.valueOf(current.getInt("userLogonHistoryPeriod"))).toString());
        assertEquals(200, saved.statusCode(), saved.body());
        JSONObject answer = new JSONObject(saved.body());
        assertEquals(true, answer.getBoolean("status"), saved.body());
        assertEquals("The user logon report settings are saved.", answer.getString("message"));
        // The stored enabled flag must match the value sent back.
        assertEquals(1, count("SELECT COUNT(*) FROM ADUserLogonConfig WHERE CUSTOMER_ID = ? AND IS_ENABLED = ?", customerId, current.getBoolean("enableUserLogonReport")));
    }

    @Test
    void domainsInScopeKeepsOnlyTheAskedDomainsTheUserManages() throws Exception {
        // One domain is the computer's WORKGROUP; the other is a nanoTime name no computer has.
        HttpResponse<String> listed = send("POST", "/dcapi/target/domainsInScope", "application/domainsList.v1+json",
                "{\"domainsList\":[\"WORKGROUP\",\"DCW-NONE-" + System.nanoTime() + "\"]}");
        assertEquals(200, listed.statusCode(), listed.body());
        JSONArray domains = new JSONObject(listed.body()).getJSONArray("domainsList");
        // Only the managed domain comes back, in a list of one.
        assertEquals(1, domains.length(), listed.body());
        assertEquals("WORKGROUP", domains.getString(0));
    }

    /**
     * A user data type keeps its size, default and values; one whose size is no number is refused and not added. Types named
     * Floor and Lower leave the warranty view's FLOOR and the sign-in's LOWER (each request here signs in) working.
     */
    @Test
    void userDataTypeReadsBackItsSizeDefaultAndValues() throws Exception {
        // The type name is DCWUDT with nanoTime digits, so it is new on each run.
        String name = "DCWUDT" + System.nanoTime();
        // The two %s take the type name and the size, so one template serves the good and the
        // refused type.
        String type = "{\"dataType\":\"%s\",\"baseType\":\"CHAR\",\"size\":\"%s\",\"defaultValue\":\"Green\",\"allowedValues\":\"Red,Green,Blue\"}";
        HttpResponse<String> added = send("POST", "/dcapi/customColumn/customDataType", "application/json", String.format(type, name, "20"));
        assertEquals(200, added.statusCode(), added.body());
        JSONObject read = new JSONObject(send("GET", "/dcapi/customColumn/customDataType?dataType=" + name, "application/json", "").body());
        assertEquals(20, read.getInt("size"), read.toString());
        assertEquals("Green", read.getString("defaultValue"));
        // The comma-separated allowed values come back as a JSON array in the order given.
        assertEquals("[\"Red\",\"Green\",\"Blue\"]", read.getJSONArray("allowedValues").toString());
        // A size of "big" is refused with 400, and the next check proves no row was left behind.
        assertEquals(400, send("POST", "/dcapi/customColumn/customDataType", "application/json", String.format(type, name + "B", "big")).statusCode());
        assertEquals(0, count("SELECT COUNT(*) FROM CustomDataType WHERE COLUMN_NAME = ?", name + "B"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Floor and Lower types left by earlier runs are deleted with their domains in udt, so
            // the posts below make them anew and must answer 200.
            TestUsers.update(c, "DELETE FROM CustomDataType WHERE COLUMN_NAME IN (?, ?)", "FLOOR", "LOWER");
            TestUsers.update(c, "DROP DOMAIN IF EXISTS udt.floor, udt.lower");
        }
        for (String function : new String[]{"Floor", "Lower"}) {
            HttpResponse<String> named = send("POST", "/dcapi/customColumn/customDataType", "application/json", String.format(type, function, "20"));
            assertEquals(200, named.statusCode(), named.body());
        }
        // The warranty view is read after the two types exist; a 200 shows it still runs.
        HttpResponse<String> view = send("GET", "/view/SoonToExpireWarranty?daysLeft=30", "application/json", "");
        assertEquals(200, view.statusCode(), view.body());
    }

    /** The file of a computer's custom field that is not on disk is answered as not available, not as an internal error. */
    @Test
    void customFieldFileMissingOnDiskIsAnsweredAsNotAvailable() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The column is added only if missing, so reruns work; the row names report.txt, a
            // file the test never writes.
            TestUsers.update(c, "ALTER TABLE ManagedComputerCustomFields ADD COLUMN IF NOT EXISTS dcwfile VARCHAR(250)");
            TestUsers.update(c, "INSERT INTO ManagedComputerCustomFields (RESOURCE_ID, dcwfile) VALUES (?, 'report.txt')", computer);
        }
        // The table and column are passed as query parameters along with the computer.
        HttpResponse<String> file = send("GET", "/dcapi/customColumn/file?selectedResource=" + computer + "&tableName=ManagedComputerCustomFields&actualColumnName=dcwfile",
                "application/json", "");
        assertEquals(400, file.statusCode(), file.body());
        // The failure must answer 400 with this error code, not 500.
        assertEquals(25903, new JSONObject(file.body()).getLong("errorCode"), file.body());
    }

    /** Two custom fields of a computer updated in one call are both saved. */
    @Test
    void everyCustomFieldOfOneUpdateIsSaved() throws Exception {
        // The display names carry nanoTime, and the update request uses them as its keys.
        String floor = "dcw-floor-" + System.nanoTime(), rack = "dcw-rack-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Both columns are added only if missing, so reruns work.
            TestUsers.update(c, "ALTER TABLE ManagedComputerCustomFields ADD COLUMN IF NOT EXISTS dcwfloor VARCHAR(250), ADD COLUMN IF NOT EXISTS dcwrack VARCHAR(250)");
            // ON CONFLICT DO NOTHING keeps a single TableDetails row across runs.
            TestUsers.update(c, "INSERT INTO TableDetails (TABLE_NAME) VALUES ('ManagedComputerCustomFields') ON CONFLICT DO NOTHING");
            // The VALUES list ties each real column to its display name, both marked as dynamic
            // CHAR columns of the custom field table.
            TestUsers.update(c, "INSERT INTO ColumnDetails (TABLE_ID, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, IS_DYNAMIC) SELECT TABLE_ID, v.n, v.d, 'CHAR', TRUE "
                    + "FROM TableDetails, (VALUES ('dcwfloor', ?), ('dcwrack', ?)) AS v(n, d) WHERE TABLE_NAME = 'ManagedComputerCustomFields'", floor, rack);
        }
        try {
            // The body maps the display names to the values, two fields in one call.
            HttpResponse<String> updated = send("POST", "/dcapi/customFields/computers/" + computer + "/update", "application/updateCustomField.v1+json",
                    new JSONObject().put(floor, "2").put(rack, "R7").toString());
            assertEquals("success", new JSONObject(updated.body()).getString("status"), updated.body());
            // Both columns must hold their values on the computer's row after one update.
            assertEquals(1, count("SELECT COUNT(*) FROM ManagedComputerCustomFields WHERE RESOURCE_ID = ? AND dcwfloor = '2' AND dcwrack = 'R7'", computer));
        } finally {
            // The column metadata is removed in finally, whether the asserts pass or fail; the
            // table columns themselves stay.
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "DELETE FROM ColumnDetails WHERE DISPLAY_NAME IN (?, ?)", floor, rack);
            }
        }
    }

    /** A CSV file uploaded as the console uploads it (multipart form) sets the owner and location of the computer it names. */
    @Test
    void uploadedCustomFieldsFileSetsTheComputersOwnerAndLocation() throws Exception {
        String boundary = "dcw" + System.nanoTime();
        // The form is written by hand: CRLF between boundary, part headers and a blank line, a CSV
        // with LF line ends naming the test's computer in WORKGROUP, then the closing boundary
        // ending in --.
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"computerCustomFieldFile\"; filename=\"fields.csv\"\r\nContent-Type: text/csv\r\n\r\n"
                + "COMPUTER_NAME,DOMAIN_NAME,OWNER,LOCATION\n" + computerName + ",WORKGROUP,alice,Floor 2\n\r\n--" + boundary + "--\r\n";
        // The boundary in the content type must equal the one written in the form.
        HttpResponse<String> imported = send("POST", "/dcapi/customColumn/customFields/import", "multipart/form-data; boundary=" + boundary, form);
        assertEquals(200, imported.statusCode(), imported.body());
        assertEquals("SUCCESS", new JSONObject(imported.body()).getString("status"), imported.body());
        // The import must store the owner and location on the computer named in the CSV.
        assertEquals(1, count("SELECT COUNT(*) FROM ManagedComputerExtn WHERE RESOURCE_ID = ? AND OWNER = 'alice' AND LOCATION = 'Floor 2'", computer));
    }

    /** An empty user list file uploaded to the user import is refused for its missing headers. */
    @Test
    void anEmptyUserListFileIsRefusedForItsMissingHeaders() throws Exception {
        String boundary = "dcw" + System.nanoTime();
        // The file part holds no CSV text at all, only the line break before the closing boundary.
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"userListCSVFile\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n"
                + "\r\n--" + boundary + "--\r\n";
        HttpResponse<String> imported = send("POST", "/dcapi/users/importCSV", "multipart/form-data; boundary=" + boundary, form);
        assertEquals(400, imported.statusCode(), imported.body());
        // The refusal is a 400 whose errorMsg is the message key for missing headers.
        assertEquals("dc.admin.usermgmt.csv_import.missing_headers", new JSONObject(imported.body()).getString("errorMsg"), imported.body());
    }
}
