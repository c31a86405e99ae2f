/*
 * Starts one server on a free port for all the tests in this class and adds an administrator who
 * holds the compliance and managed-computer roles. The tests then call the compliance routes over
 * HTTP with that user's basic credentials. Each test seeds its own rows through a direct database
 * connection, with names or ids made unique by System.nanoTime. It then calls a route or the
 * controller and checks the answer or the rows left behind. The server and the administrator are
 * static and shared, so start must run before any helper reads the port or the user.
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
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.compliance.api.v1.controller.ComplianceController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The compliance summary route (/dcapi/compliance), kept for the DCMSP and DCEE products. */
class ComplianceApiTest {

    /**
     * All tests share this server, and stop shuts it down once after the last test.
     */
    private static ServerStart server;
    /**
     * Created once in start, and every request in this class authenticates as this user.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, and each request builder reads the
        // real port back from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login unique across runs against the same database.
            // The four roles are the ones every request below is made with.
            admin = TestUsers.add(c, "compl-" + System.nanoTime(), "s3cret", "Administrator",
                    new String[] {"Common_Write", "All_Managed_Computer", "VulnerabilityMgmt_Admin", "VulnerabilityMgmt_Read"});
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sends the given method with no body to the summary route and returns only the status code.
     * This lets a test tell a route that rejects a method apart from one that is absent.
     */
    private static int status(String method) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/compliance"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/compliance.v1+json")
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Base URL of the quarantine policy routes, which both the create request and the per-group
     * summary request build on.
     */
    private static String quarantinePolicies() {
        return "http://127.0.0.1:" + server.getPort() + "/dcapi/compliance/quarantine/policy";
    }

    /** A custom group made as the server makes one, its Resource naming no domain ("--"). */
    private static long customGroup(Connection c, String name) throws Exception {
        // The id that the Resource insert returns is reused as the CustomGroup key, so both rows
        // describe one group, owned by the default customer.
        long group = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, '--') RETURNING RESOURCE_ID",
                name, CustomerInfoUtil.getInstance().getDefaultCustomer());
        // This second row turns the Resource into a custom group. Its returned id is not needed,
        // because it equals the group id.
        TestUsers.id(c, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE) RETURNING RESOURCE_ID", group);
        return group;
    }

    /** Creates, as the admin, a quarantine policy of one software rule for the custom group. */
    private static HttpResponse<String> quarantinePolicy(long group) throws Exception {
        // The JSON is built by concatenation. The group id is numeric, so it needs no escaping,
        // and every policy made here has the same single software rule and restriction.
        String policy = "{\"customGroup\":\"" + group + "\",\"platform\":\"1\",\"isModify\":false,"
                + "\"quarantineRules\":[{\"condition\":\"software\",\"softwareName\":\"Editor\",\"status\":\"1\"}],\"quarantineRestrictions\":{\"quarantineAction\":\"1\"}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(quarantinePolicies()))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", "application/createQuarantinePolicyGroup.v1+json")
                .header("Accept", "application/createQuarantinePolicyGroup.v1+json").POST(HttpRequest.BodyPublishers.ofString(policy)).build();
        // Returns the whole response so each caller can assert the status and read ids from the
        // body.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theRouteIsRegisteredForTheEnterpriseEdition() throws Exception {
        // A 405 for POST shows that the path is mapped but refuses this method, rather than being
        // unknown. Together with the 200 for GET, it shows the route is registered.
        assertEquals(405, status("POST"));
        assertEquals(200, status("GET"));
    }

    @Test
    void theSummaryListsTheCustomersPolicyGroups() throws Exception {
        String name = "compl-grp-" + System.nanoTime();
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A group without name and platform (left by a partial create) ends the listing where it is read.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM CustomPolicyGrpDetails WHERE CUSTOMER_ID = ? AND POLICY_GRP_NAME IS NULL AND PLATFORM_ID IS NULL")) {
                // Limits the cleanup to the default customer, the one whose listing the controller
                // is asked for below.
                ps.setLong(1, customer);
                ps.execute();
            }
            // Seeds a group with a unique name on platform 1 for the default customer. This is the
            // pair the loop below looks for.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO CustomPolicyGrpDetails (POLICY_GRP_NAME, PLATFORM_ID, POLICY_GRP_TYPE, CUSTOMER_ID) VALUES (?, 1, 1, ?)")) {
                ps.setString(1, name);
                ps.setLong(2, customer);
                ps.execute();
            }
        }
        try {
            // Calls the controller in-process, not through the HTTP route, and reads back a raw
            // List of Maps.
            List groups = new ComplianceController().getCompliance();
            boolean listed = false;
            for (Object group : groups) {
                // A row matches only when both its name and its platform equal the seeded ones.
                // Integer.valueOf(1).equals is false for a Long 1, so the map must hold the
                // platform as an Integer. The |= keeps listed true once any row has matched.
                listed |= name.equals(((Map) group).get("policyGrpName")) && Integer.valueOf(1).equals(((Map) group).get("platform"));
            }
            // The message prints the whole listing, so a failure shows what came back.
            assertTrue(listed, groups.toString());
        } finally {
            // Runs even when the assertion fails, so the seeded name is never left behind for
            // later runs.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = c.prepareStatement("DELETE FROM CustomPolicyGrpDetails WHERE POLICY_GRP_NAME = ?")) {
                ps.setString(1, name);
                ps.execute();
            }
        }
    }
    /**
     * A quarantine policy for a custom group stores the group as its collection's target (the group's filter and its
     * member computers); the group is made as the server makes one, its Resource naming no domain ("--").
     */
    @Test
    void quarantinePolicyStoresTheGroupsTargets() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        long computer;
        long group;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A managed computer of the default customer in domain QDOM, which becomes the group's
            // only member below.
            computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'QDOM') RETURNING RESOURCE_ID",
                    "qpc-" + System.nanoTime(), customer);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61) RETURNING RESOURCE_ID", computer);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
            group = customGroup(c, "qgrp-" + System.nanoTime());
            // With this one member, the policy's collection should end up targeting exactly this
            // computer.
            TestUsers.id(c, "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", group, computer);
        }
        HttpResponse<String> created = quarantinePolicy(group);
        // The body is passed as the message, so a refused create shows the server's reason.
        assertEquals(200, created.statusCode(), created.body());
        long collection = new org.json.JSONObject(created.body()).getLong("collectionId");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The targets are populated by tasks that the scheduler runs asynchronously (each first deletes, then adds).
            long target = 0;
            // Polls every 100 ms for up to 30 seconds. COALESCE turns "no row yet" into 0, which
            // keeps the loop going, and the loop stops at the first non-zero resource id.
            for (long end = System.currentTimeMillis() + 30000; target == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
                target = TestUsers.id(c, "SELECT COALESCE(MAX(RESOURCE_ID), 0) FROM CollnToResources WHERE COLLECTION_ID = ?", collection);
            }
            // MAX is taken over the collection's rows, so this holds when the computer is the
            // highest, here the only, target.
            assertEquals(computer, target);
            // Walks from the collection to its filter, then from the filter to the custom group it
            // names, which must be the group the policy was made for.
            assertEquals(group, TestUsers.id(c, "SELECT r.GROUP_RESOURCE_ID FROM FilterToCollection f JOIN FilterToCustomGroupRel r ON r.FILTER_ID = f.FILTER_ID"
                    + " WHERE f.COLLECTION_ID = ?", collection));
        }
    }

    /** The quarantine summary of a custom group owned by the user gives the user access to the target group. */
    @Test
    void quarantineSummaryGivesTheGroupsOwnerAccessToTheTargetGroup() throws Exception {
        long group;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            group = customGroup(c, "qown-" + System.nanoTime());
            // Records the administrator as both creator and owner of the group, which is the
            // ownership the summary is checked against.
            TestUsers.update(c, "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY) VALUES (?, ?, ?)", group, admin.userId(), admin.userId());
        }
        HttpResponse<String> created = quarantinePolicy(group);
        assertEquals(200, created.statusCode(), created.body());
        // Requests the summary of the group just given a policy, at the policy base URL followed
        // by /{groupId}/summary.
        HttpResponse<String> summary = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(quarantinePolicies() + "/" + group + "/summary"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/getCGSummaryDetails.v1+json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, summary.statusCode(), summary.body());
        // The comparison is with Boolean true, so a JSON string "true" would fail.
        assertEquals(true, new org.json.JSONObject(summary.body()).get("isTargetGroupAccessible"), summary.body());
    }

    /** A summary or resource export refused because the same export is running leaves the running export's flags set. */
    @Test
    void anExportRefusedWhileTheSameExportRunsLeavesTheRunningExportsFlags() throws Exception {
        // The values id, id + 1 and id + 2 serve as the group, resource and profile of the
        // exports. The flag names and the request parameters use the same offsets, so each request
        // meets its own flags.
        long id = System.nanoTime();
        String[] flags = {"COMPLIANCE_SUMMARY_VIEW_GROUP_RESOURCE_ID_" + id, "COMPLIANCE_SUMMARY_VIEW_RESOURCE_ID_" + (id + 1), "COMPLIANCE_SUMMARY_VIEW_PROFILE_ID_" + (id + 2),
                "COMPLIANCE_RESOURCE_VIEW_GROUP_RESOURCE_ID_" + id, "COMPLIANCE_RESOURCE_VIEW_RESOURCE_ID_" + (id + 1)};
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String flag : flags) {
                // Every flag is stored as 'true' before any request, so each export finds its own
                // kind already marked as running.
                TestUsers.update(c, "INSERT INTO CISDBDetails (PARAM_NAME, PARAM_VALUE) VALUES (?, 'true')", flag);
            }
        }
        String base = "http://127.0.0.1:" + server.getPort() + "/dcapi/scap/compliance/export/";
        // Only the summary export takes a profile id. The trailing & or ? lets the shared
        // parameters be appended the same way to both.
        for (String export : new String[] {"summary?profileId=" + (id + 2) + "&", "resource?"}) {
            // The responses are ignored, because the test checks only the flags left behind.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + export + "exportFormat=2&groupResourceId=" + id + "&resourceId=" + (id + 1)))
                    .header("Authorization", admin.basic("s3cret")).build(), HttpResponse.BodyHandlers.ofString());
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The cast passes the array as the varargs array itself, one parameter per flag.
            // Without it the five names would arrive as one Object argument. All five flags must
            // still read 'true'.
            assertEquals(flags.length, TestUsers.id(c, "SELECT COUNT(*) FROM CISDBDetails WHERE PARAM_NAME IN (?, ?, ?, ?, ?) AND PARAM_VALUE = 'true'", (Object[]) flags));
            // Removes the five flags so later runs start without them.
            TestUsers.update(c, "DELETE FROM CISDBDetails WHERE PARAM_NAME IN (?, ?, ?, ?, ?)", (Object[]) flags);
        }
    }

    /** A resource's OVAL policy that was scanned shows its scan result, not "yet to scan". */
    @Test
    void aScannedOvalPolicyOfTheResourceShowsItsResult() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // One nanoTime value serves as the collection id, the profile id and the policy id, and
        // this ties the rows below together.
        long id = System.nanoTime();
        long computer;
        long group;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'QDOM') RETURNING RESOURCE_ID", "ovpc-" + id, customer);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61) RETURNING RESOURCE_ID", computer);
            group = customGroup(c, "ovgrp-" + id);
            // The policy group links the custom group to the profile, and its id comes back from
            // the insert.
            long policyGroup = TestUsers.id(c, "INSERT INTO CustomPolicyGrpDetails (POLICY_GRP_NAME, PLATFORM_ID, POLICY_GRP_TYPE, CUSTOMER_ID) VALUES (?, 1, 1, ?) RETURNING POLICY_GRP_ID", "ov-" + id, customer);
            TestUsers.update(c, "INSERT INTO PoliciesCustomGroup (COLLECTION_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", id, group);
            TestUsers.update(c, "INSERT INTO PolicyGrpToCustomGrpRel (POLICY_GRP_ID, GROUP_RESOURCE_ID, CUSTOMER_ID) VALUES (?, ?, ?)", policyGroup, group, customer);
            TestUsers.update(c, "INSERT INTO CustomPolicyGrpToProfiles (POLICY_GRP_ID, PROFILE_ID, PROFILE_TYPE) VALUES (?, ?, 0)", policyGroup, id);
            TestUsers.update(c, "INSERT INTO CISPolicyDetails (POLICYID, POLICYNAME, OSPLATFORM_ID, SOURCE, IS_VIEW) VALUES (?, 'CIS_Win-oval.xml', 1, 1, 1)", id);
            // Seven of ten rules passed, with ten checked, so the expected success percentage is 7
            // / 10 = 70.
            TestUsers.update(c, "INSERT INTO ResultsSummaryTable (RESOURCE_ID, COLLECTION_ID, PROFILE_ID, POLICY_TYPE, RULES_TOTAL, RULES_CHECKED, RULES_PASSED, RULES_FAILED, RULES_ERROR)"
                    + " VALUES (?, ?, ?, 0, 10, 10, 7, 3, 0)", computer, id, id);
        }
        // Asks for the computer's profiles inside the seeded group on platform 1.
        HttpResponse<String> profiles = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/scap/compliance/result/profiles/" + computer + "?groupResourceId=" + group + "&platformId=1"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/getProfilesDataForRes.v1+json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, profiles.statusCode(), profiles.body());
        // Only the first benchmark is read, and it is expected to be the seeded profile.
        org.json.JSONObject oval = new org.json.JSONObject(profiles.body()).getJSONArray("benchmarks").getJSONObject(0);
        assertEquals(70, oval.getInt("successPercentage"), profiles.body());
    }
}
