/*
 * Starts one server and posts the reports distribution servers and agents send, through
 * AgentQueueAgent.post. It then waits with awaited until a query over the stored rows gives the
 * expected number. Each test uses its own office or product id, so sums and counts see only its
 * own rows. Where several rows are stored, a sum of status or patch ids checks them all in one
 * number.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.post;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What distribution servers report of their downloads, and the agents' requests for patch dependency packages. */
class AgentQueueDownloadsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A remote office no other run uses. */
    private static long office() {
        // Ids start at 800_000_000_000; the nanoTime remainder spreads runs over the next
        // 100_000_000_000 values.
        return 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    @Test
    void patchDownloadStatusOfTheDistributionServerIsRecordedAndUpdated() throws Exception {
        long office = office();
        String query = "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1";
        assertEquals(200, post(server, query, "application/json", "{\"101\":{\"1033\":{\"errorCode\":\"12029\",\"downloadTime\":\"1\",\"patchSize\":\"0\",\"status\":\"failed\"}},"
                + "\"102\":{\"1033\":{\"errorCode\":\"0\",\"downloadTime\":\"2\",\"patchSize\":\"2048\",\"status\":\"success\"}}}", false));
        String statuses = "SELECT COALESCE(SUM(STATUS_ID), 0) FROM BODownloadStatus WHERE BRANCH_OFFICE_ID = ?";
        // awaited returns the last value read after up to 200 polls, so a miss fails here showing
        // the actual sum.
        assertEquals(444, awaited(444, statuses, office), "223 failed, 221 downloaded");
        // Posting patch 101 again as success updates its row rather than adding one.
        assertEquals(200, post(server, query, "application/json", "{\"101\":{\"1033\":{\"errorCode\":\"200\",\"downloadTime\":\"3\",\"patchSize\":\"10\",\"status\":\"success\"}}}", false));
        // Both rows now downloaded: 221 + 221 = 442.
        assertEquals(442, awaited(442, statuses, office));
        // The updated row for patch 101 holds the new size 10 and error code -1, though errorCode
        // "200" was posted.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM BODownloadStatus WHERE BRANCH_OFFICE_ID = ? AND PATCHID = 101 AND PATCH_SIZE = 10 AND ERROR_CODE = -1", office));
    }

    @Test
    void dependencyFileDownloadAndUrlStatusOfTheDistributionServerAreRecorded() throws Exception {
        long office = office();
        String query = "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1&actionToCall=";
        // actionToCall 4 carries file download status, keyed by file id.
        assertEquals(200, post(server, query + "4", "application/json", "{\"7001\":{\"errorCode\":\"0\",\"downloadTime\":\"1\",\"patchSize\":\"10\",\"status\":\"success\"}}", false));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM BOFileDownloadStatus WHERE BRANCH_OFFICE_ID = ? AND FILE_ID = 7001 AND STATUS_ID = 221", office));
        // actionToCall 1 carries URL reachability; the stored status text must name the URL.
        assertEquals(200, post(server, query + "1", "application/json", "{\"urls\":[{\"url\":\"http://127.0.0.1/a\",\"reachable\":true}]}", false));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM DSURLStatus WHERE REMOTE_OFFICE_ID = ? AND URL_STATUS LIKE '%127.0.0.1/a%'", office));
    }

    @Test
    void softwarePackageDownloadStatusOfTheDistributionServerKeepsEveryEntry() throws Exception {
        long office = office();
        // An existing row for package 71 with status 224, so the post must update it.
        sql("INSERT INTO BOSWPkgDownloadStatus (BRANCH_OFFICE_ID, PACKAGE_ID, FILENAME, STATUS) VALUES (?, 71, 'old.msi', 224)", office);
        assertEquals(200, post(server, "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1&actionToCall=5", "application/json",
                "[{\"packageid\":\"71\",\"errorCode\":\"0\",\"downloadTime\":\"1\",\"status\":\"221\",\"filename\":\"a.msi\"},"
                + "{\"packageid\":\"72\",\"errorCode\":\"404\",\"downloadTime\":\"2\",\"status\":\"223\",\"filename\":\"b.exe\"}]", false));
        // If 71 were added beside the old row instead of updated, the sum would be 224 + 221 + 223
        // = 668, not 444.
        assertEquals(444, awaited(444, "SELECT COALESCE(SUM(STATUS), 0) FROM BOSWPkgDownloadStatus WHERE BRANCH_OFFICE_ID = ?", office),
                "71 updated to 221 downloaded, 72 added as 223 failed");
    }

    @Test
    void patchDownloadRequestAddsEachNewPackageWithItsPatchesAwaitingDownload() throws Exception {
        // A product id of this run, so PackageInfo rows from other runs are not counted.
        long product = System.nanoTime() % 1_000_000_000L;
        String row = "<PackageInfoFromAgent PATCH_ID=\"%d\" PACKAGE_NAME=\"vcredist.exe\" PRODUCT_ID=\"" + product
                + "\" URL=\"http://127.0.0.1/vcredist.exe\" CHECKSUM=\"abc\" CHECKSUM_TYPE=\"SHA256\" SIZE=\"2048\" FLAVOR_ID=\"1\"/>";
        // Two rows name the same package for patches 101 and 102.
        assertEquals(200, post(server, "/PatchDownloadRequestServlet?actionToCall=patch-download-request&computerName=pc1&domainName=agentq&customerId=1",
                "application/xml", "<DATA>" + String.format(row, 101) + String.format(row, 102) + "</DATA>", false));
        // 101 + 102 = 203: both patches are linked to the package, and the package waits for
        // download with status 224.
        assertEquals(203, awaited(203, "SELECT COALESCE(SUM(r.PATCH_ID), 0) FROM PackageInfo p JOIN PatchToPackageRel r ON r.PACKAGE_ID = p.PACKAGE_ID"
                + " JOIN PackageDownloadStatus s ON s.PACKAGE_ID = p.PACKAGE_ID AND s.STATUS_ID = 224 WHERE p.PRODUCT_ID = ?", product));
        // The package named twice is stored once.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PackageInfo WHERE PRODUCT_ID = ?", product));
    }
}
