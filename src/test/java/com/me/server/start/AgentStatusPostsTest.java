/*
 * Starts one server for the class, posts agent status bodies to its servlets and checks, by
 * polling the database, the rows that the queued processing leaves behind. Each test makes its own
 * computer with computer(), whose RESOURCE_ID and name must appear in both the post's query string
 * and its JSON body. It then posts with post() and reads back with awaited(), which retries a
 * single-value query until the queue has caught up. The server field is shared by all tests, so
 * start() must run before any post and stop() after the last one.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** Agent posts whose queued data the queues' processors store: block-executable, self-service portal patch, file scan and quarantine status. */
class AgentStatusPostsTest {

    /**
     * Shared by every test of the class; post() reads its port on each call.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // A port of 0 by socket convention means any free port, so requests ask server.getPort()
        // for the real one instead of using a fixed number; the property is set before the server
        // is built.
        System.setProperty("http.port", "0");
        // The home folder is relative, so it is resolved against the JVM's working directory.
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static int post(String pathAndQuery, String body) throws Exception {
        // Every post goes to the loopback address with a JSON content type. The path keeps its
        // query string as given, so values put in it must not need URL encoding, which the pc-
        // plus digits names never do.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A fresh client is used per call; only the status code is returned, and the body is read
        // and dropped.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Used both for INSERT … RETURNING and for single-value SELECTs. Each call opens its own
     * connection and closes it before returning, so nothing is held across the sleeps in
     * awaited().
     */
    static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** The count the query gives once the queue has processed the post (it waits up to 20 s for it to reach the expected one). */
    static long awaited(long expected, String sql, Object... values) throws Exception {
        // The count is read once before any sleep, so a queue that has already finished costs no
        // wait.
        long count = id(sql, values);
        // Stops at the expected value or after 200 tries. On a timeout the last count is returned,
        // so assertEquals reports what the table really held instead of failing here.
        for (int i = 0; i < 200 && count != expected; i++) {
            Thread.sleep(100);
            count = id(sql, values);
        }
        return count;
    }

    /** A managed computer of the default customer (customer 1 when none is set). */
    static long computer(String name) throws Exception {
        // Customer 1 and the domain agents2 match the customerId and domain parameters that every
        // post of this class sends; the returned RESOURCE_ID feeds the ManagedComputer row and the
        // posted bodies.
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, 1, 'agents2') RETURNING RESOURCE_ID", name);
        // The ManagedComputer row takes the resource's id; without it the computer is only a
        // Resource row.
        id("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", resourceId, name);
        return resourceId;
    }

    @Test
    void blockExecutableStatusOfTheComputerIsRecordedForThePolicy() throws Exception {
        // System.nanoTime keeps computer names apart between tests and between runs that share one
        // database.
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        // The policy id is also a nanoTime value, so each run gets a PolicyDetails row that no
        // other test uses.
        long policyId = id("INSERT INTO PolicyDetails (POLICY_ID, ADDED_TIME, LAST_MODIFIED_TIME) VALUES (?, 1700000000000, 1700000000000) RETURNING POLICY_ID", System.nanoTime());
        String status = "{\"CONFIG_DATA_ID\":[" + policyId + "],\"AGENT_APPLIED_TIME\":100,\"COMPUTER_NAME\":\"" + name + "\",\"CUSTOMER_ID\":1,\"CUSTOMER_NAME\":\"c\","
                + "\"DOMAIN_NETBIOS_NAME\":\"agents2\",\"IP_ADDRESS\":\"127.0.0.1\",\"MSP_NAME\":\"m\",\"RESOURCE_ID\":" + resourceId + ",\"STATUS\":2}";
        // The policy id list, STATUS and the resource id travel in the body, while
        // statusFor=BlockExecutable in the query names the kind of status posted.
        assertEquals(200, post("/InventoryStatusUpdateServlet?computer=" + name + "&domain=agents2&customerId=1&statusFor=BlockExecutable", status));
        // AGENT_APPLIED_TIME is posted as 100 and looked for as 100000, so the stored time is the
        // posted one multiplied by 1000.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM AppliedConfigHistory WHERE RESOURCE_ID = ? AND CONFIG_DATA_ID = ? AND STATUS = 2 AND AGENT_APPLIED_TIME = 100000",
                resourceId, policyId));
    }

    @Test
    void blockExecutableStatusIsRecordedForTheOtherPoliciesWhenOneOfItsPoliciesIsGone() throws Exception {
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        long policyId = id("INSERT INTO PolicyDetails (POLICY_ID, ADDED_TIME, LAST_MODIFIED_TIME) VALUES (?, 1700000000000, 1700000000000) RETURNING POLICY_ID", System.nanoTime());
        // policyId + 1 comes first in the list and has no PolicyDetails row made by this test; the
        // status must still be stored for policyId, which follows it.
        String status = "{\"CONFIG_DATA_ID\":[" + (policyId + 1) + "," + policyId + "],\"AGENT_APPLIED_TIME\":100,\"COMPUTER_NAME\":\"" + name + "\",\"CUSTOMER_ID\":1,\"CUSTOMER_NAME\":\"c\","
                + "\"DOMAIN_NETBIOS_NAME\":\"agents2\",\"IP_ADDRESS\":\"127.0.0.1\",\"MSP_NAME\":\"m\",\"RESOURCE_ID\":" + resourceId + ",\"STATUS\":2}";
        assertEquals(200, post("/InventoryStatusUpdateServlet?computer=" + name + "&domain=agents2&customerId=1&statusFor=BlockExecutable", status));
        // Only policyId's row is checked, and the applied time is left out of the filter.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM AppliedConfigHistory WHERE RESOURCE_ID = ? AND CONFIG_DATA_ID = ? AND STATUS = 2", resourceId, policyId));
    }

    @Test
    void selfServicePortalPatchesFollowTheFullAndDiffPostsAndKeepWhoInstalledThem() throws Exception {
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        String query = "/PublishedPatchStatusServlet?computerName=" + name + "&domainName=agents2&customerId=1&ResourceID=" + resourceId + "&actionToCall=";
        String params = "{\"AgentParams\":{\"RESOURCE_ID\":\"" + resourceId + "\"},";
        // Patch ids are summed so that one number shows which patches a computer has: 101 and 102
        // give 203. COALESCE turns an empty result into 0 instead of null.
        String sum = "SELECT COALESCE(SUM(PATCH_ID), 0) FROM SspPatchStatus WHERE RESOURCE_ID = ?";
        // A full post whose list "0" holds patches 101 and 102.
        assertEquals(200, post(query + "publishedpatchstatus", params + "\"0\":[\"101\",\"102\"]}"));
        assertEquals(203, awaited(203, sum, resourceId));
        // With isDiffPost=1, list "0" adds 103 and list "1" takes 101 away, giving 102 + 103 =
        // 205, which holds only if 102 from the full post was kept.
        assertEquals(200, post(query + "publishedpatchstatus&isDiffPost=1", params + "\"0\":[\"103\"],\"1\":[\"101\"]}"));
        assertEquals(205, awaited(205, sum, resourceId));
        // Install status is keyed by an entry (p1) under AgentParams and names the user. Its
        // values are strings here, and JSON numbers in the next test.
        assertEquals(200, post(query + "installationstatuspost", "{\"AgentParams\":{\"p1\":{\"RESOURCE_ID\":\"" + resourceId
                + "\",\"USER_NAME\":\"jdoe\",\"PATCH_ID\":\"103\",\"STATUS\":\"2\",\"REMARKS\":\"installed\"}}}"));
        // Only patch 103's row carries USER_NAME jdoe, so the sum is 103 and 102's row does not
        // count.
        assertEquals(103, awaited(103, "SELECT COALESCE(SUM(PATCH_ID), 0) FROM SspPatchStatus WHERE RESOURCE_ID = ? AND USER_NAME = 'jdoe'", resourceId));
    }

    /** An install status whose ids and status come as JSON numbers keeps who installed the patch too. */
    @Test
    void selfServicePortalInstallStatusWithNumericIdsKeepsWhoInstalledThePatch() throws Exception {
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        // Same body as the string form, but RESOURCE_ID, PATCH_ID and STATUS are JSON numbers. No
        // full post made a row for patch 103 in this test, so the install post alone must produce
        // it.
        assertEquals(200, post("/PublishedPatchStatusServlet?computerName=" + name + "&domainName=agents2&customerId=1&ResourceID=" + resourceId + "&actionToCall=installationstatuspost",
                "{\"AgentParams\":{\"p1\":{\"RESOURCE_ID\":" + resourceId + ",\"USER_NAME\":\"jdoe\",\"PATCH_ID\":103,\"STATUS\":2,\"REMARKS\":\"installed\"}}}"));
        assertEquals(103, awaited(103, "SELECT COALESCE(SUM(PATCH_ID), 0) FROM SspPatchStatus WHERE RESOURCE_ID = ? AND USER_NAME = 'jdoe'", resourceId));
    }

    @Test
    void fileScanSummaryOfAnInventoriedComputerIsStored() throws Exception {
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        // The InvComputer row is made before the post, so the summaries are stored for a computer
        // that is already in inventory.
        id("INSERT INTO InvComputer (COMPUTER_ID) VALUES (?) RETURNING COMPUTER_ID", resourceId);
        // One drive summary is shared by the rule entry and the file-type entry, so both tables
        // should get drive C: with 3 files.
        String drives = "\"DRIVE_SUMMARY\":[{\"LOGICAL_DRIVE\":\"C:\",\"NO_OF_FILES\":3,\"TOTAL_SIZE\":100}]";
        assertEquals(200, post("/InvFileScanServlet?computer=" + name + "&domain=agents2&customerId=1", "{\"RESOURCE_ID\":" + resourceId + ",\"LAST_SUCCESSFUL_FILE_SCAN\":1700000000,"
                + "\"FILE_SCAN_RULES_SUMMARY\":[{\"RULE_ID\":1," + drives + "}],\"FILE_TYPES_SUMMARY\":[{\"FILE_TYPE_ID\":1," + drives + "}]}"));
        // The rule entry's NO_OF_FILES of 3, summed over its rows, gives 3.
        assertEquals(3, awaited(3, "SELECT COALESCE(SUM(NO_OF_FILES), 0) FROM InvComputerFileScanSummary WHERE COMPUTER_ID = ? AND RULE_ID = 1", resourceId));
        // The file-type table is checked by row count only.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM InvComputerFileTypesSummary WHERE COMPUTER_ID = ? AND FILE_TYPE_ID = 1", resourceId));
    }

    @Test
    void quarantineStatusOfTheComputerAndOfItsPolicyIsRecordedAndUpdated() throws Exception {
        String name = "pc-" + System.nanoTime();
        long resourceId = computer(name);
        // One query string serves both the resource status posts and the per-collection policy
        // status post; only the body's top-level key differs between them.
        String query = "/QuarantineServlet?actionToCall=quarantine&computerName=" + name + "&domainName=agents2&customerId=1&ResourceID=" + resourceId;
        assertEquals(200, post(query, "{\"resource_status\":{\"quarantine_status\":\"1\",\"quarantined_by_colln\":\"77\",\"resource_id\":\"" + resourceId
                + "\",\"last_updated_time\":\"1700000000000\",\"excluded_on\":\"0\",\"excluded_till\":\"0\"}}"));
        // quarantine_status is posted as the string "1" and is looked for as the number 1.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM QuarantineResourceStatus WHERE RESOURCE_ID = ? AND QUARANTINE_STATUS = 1", resourceId));
        assertEquals(200, post(query, "{\"resource_status\":{\"quarantine_status\":\"2\",\"quarantined_by_colln\":\"77\",\"resource_id\":\"" + resourceId
                + "\",\"last_updated_time\":\"1700000000001\",\"excluded_on\":\"0\",\"excluded_till\":\"0\"}}"));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM QuarantineResourceStatus WHERE RESOURCE_ID = ? AND QUARANTINE_STATUS = 2", resourceId), "posted again, the row is updated");
        // The policy status row is made directly with compliance 0 under collection 77, the same
        // collection that the resource status named in quarantined_by_colln.
        id("INSERT INTO QuarantinePolicyStatus (RESOURCE_ID, COLLECTION_ID, COMPLIANCE_STATUS) VALUES (?, 77, 0) RETURNING RESOURCE_ID", resourceId);
        // The top-level key 77 is the collection id, and its compliance_status of 2 should replace
        // the 0.
        assertEquals(200, post(query, "{\"77\":{\"resource_id\":\"" + resourceId + "\",\"compliance_status\":\"2\",\"remarks\":\"r\",\"remarks_en\":\"r\",\"remarks_args\":\"\","
                + "\"isolated_time\":\"1\",\"to_be_isolated_time\":\"2\",\"last_updated_time\":\"3\"}}"));
        // This reads the value itself rather than a count: awaited waits until COMPLIANCE_STATUS
        // is 2.
        assertEquals(2, awaited(2, "SELECT COMPLIANCE_STATUS FROM QuarantinePolicyStatus WHERE RESOURCE_ID = ? AND COLLECTION_ID = 77", resourceId));
    }
}
