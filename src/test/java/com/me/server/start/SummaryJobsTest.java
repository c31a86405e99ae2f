/*
 * Starts one server for the class and checks jobs it runs: the secure communication details
 * written at start, the administrator and technician inventory summaries, the patch summary report
 * and the metering rule search. Tests seed rows through ScheduledJobsTest's sql and number
 * helpers, start asynchronous inventory tasks directly through InvUtil.executeAsAsynTask, or call
 * the REST API through call. waitFor polls until an asynchronous job's rows appear or go away.
 * Each test removes its seeded rows in finally blocks, because the database is shared with other
 * runs.
 */
package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the started server: the secure communication details written at start, the technician summary and its removal, metering rules. */
class SummaryJobsTest {

    private static ServerStart server;
    /**
     * Start time in milliseconds; the first test compares it, divided by 1000, with MODIFIED_TIME
     * in seconds.
     */
    private static long started;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        started = System.currentTimeMillis();
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A null body sends no body; every request names the default customer in X-Customer and uses
     * the media type for both Accept and Content-Type.
     */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
                .header("X-Customer", String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The start writes every customer's secure communication details, also those after the first (no OS deployment add-on here). */
    @Test
    void startMarksTheSecureCommunicationDetailsOfEveryCustomerChanged() throws Exception {
        Long[] customers = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
        for (Long customer : customers) {
            assertEquals(1, number("SELECT COUNT(*) FROM CustomerMetaData WHERE META_DATA_KEY = 'SecureCommDetailsChanged' AND CUSTOMER_ID = ? AND MODIFIED_TIME >= ?",
                    customer, started / 1000), "customer " + customer);
        }
    }

    /**
     * Polls at most 150 times, 200 ms apart, about 30 seconds, and returns the last count even if
     * it never matched, so the caller's assertEquals shows the count actually found.
     */
    private static long waitFor(String query, long expected, Object... values) throws Exception {
        long found = number(query, values);
        for (int i = 0; i < 150 && found != expected; i++) {
            Thread.sleep(200);
            found = number(query, values);
        }
        return found;
    }

    /**
     * The asynchronous technician summary (6142) counts the technician's computers by domain; deleting the technician takes
     * the technician's summary rows away.
     */
    @Test
    void technicianSummaryCountsTheTechniciansComputersAndGoesWithTheTechnician() throws Exception {
        // id and id + 1 become the domain's and the computer's resource IDs; deriving id from
        // nanoTime varies them between runs.
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String domain = "ptdom" + id;
        TestUsers.User admin;
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "pt-admin-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Admin", "All_Managed_Computer", "Settings_Write");
            tech = TestUsers.add(c, "pt-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Inventory_Read");
        }
        try {
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 5, ?), (?, ?, ?, 1, ?)",
                    id, domain, domain, customer, id + 1, "ptpc" + id, domain, customer);
            sql("INSERT INTO ManagedDomain (RESOURCE_ID) VALUES (?)", id);
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", id + 1);
            // Mapping only this computer to the technician gives the technician exactly one
            // computer in the domain.
            sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", tech.loginId(), id + 1);

            java.util.Properties props = new java.util.Properties();
            props.put("operationType", 6142);
            props.put("technicianID", tech.loginId());
            props.put("customerID", customer);
            com.adventnet.sym.server.inventory.InvUtil.executeAsAsynTask(props);
            String byDomain = "SELECT COUNT(*) FROM InvTechDomainSummary WHERE RESOURCE_ID = ? AND TECH_ID = ? AND MANAGED_COMPUTER = 1 AND NOT_SCANNED_COUNT = 1";
            // The summary row must count one managed computer, and that computer not yet scanned,
            // for this domain and technician.
            assertEquals(1, waitFor(byDomain, 1, id, tech.loginId()));

            HttpResponse<String> deletion = null;
            // Runs at least once, and repeats up to 50 times while the reply carries BUD002.
            for (int i = 0; i < 50 && (deletion == null || deletion.body().contains("BUD002")); i++) {
                // a bulk deletion still pending (of another run on the database) refuses this one until its status is read
                call(admin, "GET", "/emsapi/bulkUsers/deletionStatus", "application/userDeletionStatus.v1+json", null);
                deletion = call(admin, "DELETE", "/emsapi/bulkUsers", "application/bulkUserDeletion.v1+json", "{\"selectedUsers\":[\"" + tech.loginId() + "\"]}");
            }
            assertEquals(200, deletion.statusCode(), deletion.body());
            // Deleting the technician must take its domain summary rows away in time.
            assertEquals(0, waitFor("SELECT COUNT(*) FROM InvTechDomainSummary WHERE TECH_ID = ?", 0, tech.loginId()));
        } finally {
            // Waits until the bulk deletion is reported, so it no longer blocks another deletion,
            // before removing the seeded rows.
            TestUsers.awaitBulkDeletionReported(server.getPort(), admin, "s3cret");
            sql("DELETE FROM UserResourceMapping WHERE RESOURCE_ID = ?", id + 1);
            sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", id + 1);
            sql("DELETE FROM ManagedDomain WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?)", id, id + 1);
            // Clears each technician summary table by TECH_ID, in case the deletion left rows or
            // the test failed before it.
            for (String table : new String[] {"InvTechDomainSummary", "InvTechBranchSummary", "InvTechCompleteSummary", "InvTechDomainOSSummary",
                "InvTechBranchOSSummary", "InvTechCompleteOSSummary"}) {
                sql("DELETE FROM " + table + " WHERE TECH_ID = ?", tech.loginId());
            }
        }
    }

    /** The asynchronous administrator summary (6141) counts the customer's managed computers by domain. */
    @Test
    void administratorSummaryCountsTheCustomersComputersByDomain() throws Exception {
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // a customer of its own, so that other runs' rows on the database stay out of its summary
        long customer = id;
        String domain = "ptdom" + id;
        try {
            // One domain (id) and two computers (id + 1 and id + 2), all in that domain and under
            // that customer.
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 5, ?), (?, ?, ?, 1, ?), (?, ?, ?, 1, ?)",
                    id, domain, domain, customer, id + 1, "ptpc" + id, domain, customer, id + 2, "ptpc" + (id + 2), domain, customer);
            sql("INSERT INTO ManagedDomain (RESOURCE_ID) VALUES (?)", id);
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61), (?, 61)", id + 1, id + 2);
            // Only id + 1 gets a scan status row, so of the two managed computers the summary must
            // show one scan success and one not scanned.
            sql("INSERT INTO InvClientScanStatus (RESOURCE_ID, SCAN_STATUS) VALUES (?, 2)", id + 1);
            java.util.Properties props = new java.util.Properties();
            props.put("operationType", 6141);
            props.put("customerID", customer);
            com.adventnet.sym.server.inventory.InvUtil.executeAsAsynTask(props);
            assertEquals(1, waitFor("SELECT COUNT(*) FROM InvDomainSummary WHERE RESOURCE_ID = ? AND MANAGED_COMPUTER = 2 AND SCAN_SUCCESS_COUNT = 1 AND NOT_SCANNED_COUNT = 1",
                    1, id));
        } finally {
            sql("DELETE FROM InvClientScanStatus WHERE RESOURCE_ID = ?", id + 1);
            sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (?, ?)", id + 1, id + 2);
            sql("DELETE FROM ManagedDomain WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM InvDomainSummary WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?, ?)", id, id + 1, id + 2);
        }
    }

    /** The patch summary that an administrator asks for writes the report of the customer's summary scope, with its time. */
    @Test
    void patchSummaryWritesTheReportOfTheCustomersScope() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        Long scope = com.adventnet.sym.server.patch.util.PatchUtil.getInstance().getSummaryScopeIdForCustomer(customer);
        // Milliseconds before the request; DB_UPDATED_TIME is compared with it unchanged, so the
        // report row must be written after this point.
        long before = System.currentTimeMillis();
        TestUsers.User admin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "pt-patch-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "PatchMgmt_Read", "Common_Read");
        }
        HttpResponse<String> summary = call(admin, "GET", "/dcapi/patch/systems/generateTechSummary", "application/generateTechSummary.v1+json", null);
        assertEquals(200, summary.statusCode(), summary.body());
        // The report row of the customer's summary scope must be rewritten by the request and
        // carry applicable patches.
        assertEquals(1, number("SELECT COUNT(*) FROM ScopePatchReports WHERE SUMMARY_SCOPE_ID = ? AND DB_UPDATED_TIME >= ? AND APPLICABLE_PATCHES IS NOT NULL",
                scope, before));
    }

    /** The metering rules' search lists the customer's enabled rules that match, not the disabled ones. */
    @Test
    void meteringRuleSearchListsTheEnabledRulesThatMatch() throws Exception {
        String name = "ptrule" + System.nanoTime();
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String rule = "INSERT INTO AppDefinitionDetails (DEFINITION_NAME, PRODUCT_NAME, FILE_NAME, ORIGINAL_FILE_NAME, FILE_VERSION, COMMENTS, MODIFIED_BY)"
                + " VALUES (?, 'Editor', 'editor.exe', 'editor.exe', '--', '--', 'admin') RETURNING APP_DEFINITION_ID";
        // The same insert adds two rules that differ only in their -on and -off suffix, so one
        // search string matches both.
        long enabled = number(rule, name + "-on");
        long disabled = number(rule, name + "-off");
        try {
            // Both rules belong to the default customer; only the first is marked enabled.
            sql("INSERT INTO AppDefDetailsToCustomerRel (APP_DEFINITION_ID, CUSTOMER_ID, APP_DEFINITION_STATUS) VALUES (?, ?, TRUE), (?, ?, FALSE)",
                    enabled, customer, disabled, customer);
            TestUsers.User user;
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                user = TestUsers.add(c, "pt-inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read");
            }
            HttpResponse<String> rules = call(user, "GET", "/dcapi/inventory/software/metering/rules?searchString=" + name, "application/meteringRules.v1+json", null);
            assertEquals(200, rules.statusCode(), rules.body());
            JSONArray list = new JSONArray(rules.body());
            // The search matches both names, but only the enabled rule may be listed.
            assertEquals(1, list.length(), rules.body());
            assertEquals(name + "-on", list.getJSONObject(0).getString("RULE_NAME"));
        } finally {
            // Relation rows go first, then the rules they point to.
            sql("DELETE FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID IN (?, ?)", enabled, disabled);
            sql("DELETE FROM AppDefinitionDetails WHERE APP_DEFINITION_ID IN (?, ?)", enabled, disabled);
        }
    }
}
