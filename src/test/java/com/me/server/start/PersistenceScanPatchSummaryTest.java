/*
 * Runs the patch summary that an administrator starts over HTTP, against one server started on a
 * free port, and checks its database results. The test data goes in two ways: as SQL rows written
 * straight to the database, and through the agents' servlets, using the AgentQueueAgent helpers.
 * start() must run first, because it sets the server and the admin account that fullSummary()
 * signs in with. Ids and names carry a System.nanoTime suffix so that runs sharing one database
 * don't collide. Each result is read through AgentQueueAgent.awaited, which gets the expected
 * value together with its query.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.computer;
import static com.me.server.start.AgentQueueAgent.post;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The patch summary an administrator starts counts the patches the agents' scans report, per scope, into ScopeAffPatchStatus,
 * also while a technician who reads patches manages only some computers, and records each computer's last patched time.
 */
class PersistenceScanPatchSummaryTest {

    /**
     * The one server that every test in the class shares, started once before them and stopped
     * after them.
     */
    private static ServerStart server;
    /**
     * The account whose basic credentials sign every summary request in fullSummary().
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is why every URL is built from
        // server.getPort() rather than a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Called before any user is added or any request is sent.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The administrator gets the all-managed-computer scope plus the patch admin and patch
            // read roles; the nanoTime suffix keeps the login name unique on a reused database.
            admin = TestUsers.add(c, "pss-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "PatchMgmt_Admin", "PatchMgmt_Read");
            // The technician gets only patch read and is kept in no field: it only has to exist
            // while the summaries run, and no test signs in as it.
            TestUsers.add(c, "pss-tech-" + System.nanoTime(), "s3cret", "Technician", "PatchMgmt_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * POSTs an empty body with the admin's basic header and returns the response unchecked, so
     * each caller asserts the status itself.
     */
    private static HttpResponse<String> fullSummary() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/patch/internal/generatePatchReports")).header("Authorization", admin.basic("s3cret")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void fullSummaryCountsAnOfficesScansAndDropsItsStaleDownloadFailures() throws Exception {
        // The id falls in a band starting at 800 000 000 000: a nanoTime of 123 456 789 012 345
        // leaves 56 789 012 345 after the modulo, giving office 856 789 012 345. The patch id
        // reuses that number, which no computer in the office reports.
        long office = 800_000_000_000L + System.nanoTime() % 100_000_000_000L, patch = office;
        String name = "pss-ro-" + office;
        // computer(name) supplies the resource id that the Computer, branch membership and
        // scan-status rows below all share.
        long resourceId = computer(name);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", resourceId);
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, 1)", office, name);
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", resourceId, office);
        // The status 228 row with a last successful scan time is what the summary is expected to
        // count as one successful scan in the office's scope.
        sql("INSERT INTO PatchClientScanStatus (RESOURCE_ID, SCAN_STATUS_ID, LAST_SUCCESSFUL_SCAN) VALUES (?, 228, 1700000000000)", resourceId);
        // The scope is created after the membership rows, and its id is what ScopePatchReports is
        // queried by.
        long scope = SummaryScopeUtil.getInstance().createSummaryScope(office, SummaryScopeConstants.REMOTE_OFFICE);
        // the office's distribution server failed to download a patch none of its computers misses
        assertEquals(200, post(server, "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1", "application/json",
                "{\"" + patch + "\":{\"0\":{\"errorCode\":\"12029\",\"downloadTime\":\"1\",\"patchSize\":\"0\",\"status\":\"failed\"}}}", false));
        String failures = "SELECT COUNT(*) FROM BODownloadStatus WHERE BRANCH_OFFICE_ID = ? AND STATUS_ID = 223";
        // Confirms the servlet stored the failure before the summary runs, so the later 0 shows
        // the summary removed it rather than it never being written.
        assertEquals(1, AgentQueueAgent.awaited(1, failures, office));

        assertEquals(200, fullSummary().statusCode());
        // COALESCE(MAX(...), 0) returns 0 while no report row exists, so the query always yields
        // one value to compare.
        assertEquals(1, AgentQueueAgent.awaited(1, "SELECT COALESCE(MAX(SCAN_SUCCESS_COUNT), 0) FROM ScopePatchReports WHERE SUMMARY_SCOPE_ID = ?", scope));
        assertEquals(0, AgentQueueAgent.awaited(0, failures, office));
    }

    @Test
    void fullSummaryDropsTheLanguagesOfAnOfficeLeftWithoutManagedComputers() throws Exception {
        long office = 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, 1)", office, "pss-empty-" + office);
        // The office gets a scope but no member computers.
        SummaryScopeUtil.getInstance().createSummaryScope(office, SummaryScopeConstants.REMOTE_OFFICE);
        // the language of the office's last computer, which has left it
        sql("INSERT INTO BOToLanguageRel (BRANCH_OFFICE_ID, LANGUAGE_ID) VALUES (?, 1)", office);

        assertEquals(200, fullSummary().statusCode());
        // The summary is expected to remove the leftover language row of the office that has no
        // computers.
        assertEquals(0, AgentQueueAgent.awaited(0, "SELECT COUNT(*) FROM BOToLanguageRel WHERE BRANCH_OFFICE_ID = ?", office));
    }

    @Test
    void fullSummaryWritesEachScannedPatchsStatusInTheCustomersScope() throws Exception {
        String name = "pss-" + System.nanoTime();
        long resourceId = computer(name);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", resourceId);
        // two patches of the patch database, as its sync stores them: supported (status 0), not superseded
        long installed = 800_000_000L + System.nanoTime() % 100_000_000L * 2;
        long missing = installed + 1;
        for (long patch : new long[] {installed, missing}) {
            sql("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, "KB" + patch);
            sql("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 1, 0, 1)", patch);
        }
        // The scan names the same computer, domain, resource and customer 1, and reports status
        // 201 for one patch and 202 for the other; the assertions below expect these to show as
        // "Installed" and "Missing".
        String scan = "<DATA><AgentParams PARAM_NAME=\"NAME\" PARAM_VALUE=\"" + name + "\"/><AgentParams PARAM_NAME=\"DOMAIN_NETBIOS_NAME\" PARAM_VALUE=\"agentq\"/>"
                + "<AgentParams PARAM_NAME=\"RESOURCE_ID\" PARAM_VALUE=\"" + resourceId + "\"/><AgentParams PARAM_NAME=\"CUSTOMER_ID\" PARAM_VALUE=\"1\"/>"
                + "<AgentParams PARAM_NAME=\"SCAN_MODE\" PARAM_VALUE=\"1\"/><AffectedPatchStatus RESOURCE_ID=\"" + resourceId + "\" PATCH_ID=\"" + installed
                + "\" STATUS_ID=\"201\"/><AffectedPatchStatus RESOURCE_ID=\"" + resourceId + "\" PATCH_ID=\"" + missing + "\" STATUS_ID=\"202\"/></DATA>";
        assertEquals(200, post(server, "/PatchScanServlet?actionToCall=patch-scan&computerName=" + name + "&domainName=agentq&customerId=1&scanType=1&resourceId="
                + resourceId, "application/xml", scan, false));
        // Waits for both scan rows before the deployment rows are added, so the summary sees the
        // whole scan.
        assertEquals(2, AgentQueueAgent.awaited(2, "SELECT COUNT(*) FROM AffectedPatchStatus WHERE RESOURCE_ID = ?", resourceId));
        // the installed patch's deployment, not yet counted in the computer's deployment status
        sql("INSERT INTO InstallPatchStatus (RESOURCE_ID, PATCH_ID, DEPLOY_STATUS_ID, INSTALLED_TIME) VALUES (?, ?, 209, 1700000000000)", resourceId, installed);
        // The PostgreSQL upsert works whether or not the resource already has a deployment row,
        // and resetting LAST_PATCHED_TIME to -1 means only the summary can set it to
        // 1700000000000.
        sql("INSERT INTO ResourceDeploymentStatus (RESOURCE_ID, DEPLOY_STATUS, DEPLOY_STATUS_ID, LAST_PATCHED_TIME) VALUES (?, 0, 206, -1)"
                + " ON CONFLICT (RESOURCE_ID) DO UPDATE SET DEPLOY_STATUS_ID = 206, LAST_PATCHED_TIME = -1", resourceId);

        HttpResponse<String> started = fullSummary();
        // The response body becomes the failure message if the status isn't 200.
        assertEquals(200, started.statusCode(), started.body());
        // The join limits the count to the scopes of customer 1.
        String status = "SELECT COUNT(*) FROM ScopeAffPatchStatus s JOIN CustomerScopeRel c ON c.SUMMARY_SCOPE_ID = s.SUMMARY_SCOPE_ID WHERE c.CUSTOMER_ID = 1"
                + " AND s.PATCH_ID = ? AND s.PATCH_STATUS = ? AND s.STATUS_ID = ?";
        assertEquals(1, AgentQueueAgent.awaited(1, status, installed, "Installed", 201));
        assertEquals(1, AgentQueueAgent.awaited(1, status, missing, "Missing", 202));
        // Expects the installed patch to become the computer's last installed patch, with the
        // patch time taken from its InstallPatchStatus row.
        assertEquals(installed, AgentQueueAgent.awaited(installed, "SELECT COALESCE(MAX(LAST_INSTALLED_PATCH_ID), 0) FROM ResourceDeploymentStatus"
                + " WHERE RESOURCE_ID = ? AND LAST_PATCHED_TIME = 1700000000000", resourceId));
    }
}
