/*
 * Posts patch scans, compliance scans and distribution server reports to their servlets, then
 * checks with polling reads the tables that the server's processing writes. The shared helpers
 * come statically from AgentQueueAgent. computer() and agentComputer() make the target, and post()
 * takes the server, a content type, a body and a last boolean that is true for the JSON diff and
 * the whole compressed-test scan. awaited() waits for a single-value query to reach the expected
 * number. Sums of ids are used throughout so that one number tells which rows exist, and each test
 * draws its ids from System.nanoTime so that runs in one database do not meet.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.computer;
import static com.me.server.start.AgentQueueAgent.deflated;
import static com.me.server.start.AgentQueueAgent.id;
import static com.me.server.start.AgentQueueAgent.post;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The summaries and results the agents' patch and compliance scans and the distribution servers' reports update. */
class AgentSummaryScansTest {

    /**
     * Shared by every test; it is passed to post() so the requests reach its port.
     */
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

    /** A managed computer whose agent is installed. */
    private static long agentComputer(String name) throws Exception {
        // computer() leaves INSTALLATION_STATUS unset; this update turns the row into an agent
        // computer as the class's tests use it.
        long resourceId = computer(name);
        sql("UPDATE ManagedComputer SET INSTALLATION_STATUS = 22 WHERE RESOURCE_ID = ?", resourceId);
        return resourceId;
    }

    @Test
    void patchScansSummariseTheComputerAndKeepItsVulnerabilities() throws Exception {
        String name = "asp-" + System.nanoTime();
        long resourceId = agentComputer(name);
        // domainName agentq and customerId 1 sit in the query, and the scan body repeats the name,
        // domain, resource and customer as AgentParams.
        String query = "/PatchScanServlet?actionToCall=patch-scan&computerName=" + name + "&domainName=agentq&customerId=1&resourceId=" + resourceId;
        // Each AgentParams element carries one name and one value, and String.format fills both.
        String param = "<AgentParams PARAM_NAME=\"%s\" PARAM_VALUE=\"%s\"/>";
        // The full scan holds patch 101 with status 201, vulnerability 5001 for this computer,
        // vulnerability 5002 with RESOURCE_ID 0, and misconfiguration 77.
        String scan = "<DATA>" + String.format(param, "NAME", name) + String.format(param, "DOMAIN_NETBIOS_NAME", "agentq")
                + String.format(param, "RESOURCE_ID", resourceId) + String.format(param, "CUSTOMER_ID", 1) + String.format(param, "SCAN_MODE", 1)
                + "<AffectedPatchStatus RESOURCE_ID=\"" + resourceId + "\" PATCH_ID=\"101\" STATUS_ID=\"201\"/>"
                + "<ResourceToVulnerability RESOURCE_ID=\"" + resourceId + "\" VULNERABILITYID=\"5001\"/><ResourceToVulnerability RESOURCE_ID=\"0\" VULNERABILITYID=\"5002\"/>"
                + "<ResMCDetails RESOURCE_ID=\"" + resourceId + "\" MISCONFIGID=\"77\"/></DATA>";
        // scanType=1 is sent as XML with the last flag false; the diff later uses scanType=2, JSON
        // and true.
        assertEquals(200, post(server, query + "&scanType=1", "application/xml", scan, false));
        // PATCH_ID * 1000 + STATUS_ID packs both values into one number: 101 * 1000 + 201 =
        // 101201.
        assertEquals(101201, awaited(101201, "SELECT COALESCE(SUM(PATCH_ID * 1000 + STATUS_ID), 0) FROM AffectedPatchStatus WHERE RESOURCE_ID = ?", resourceId));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PMResourcePatchCount WHERE RESOURCE_ID = ?", resourceId), "the scan summarises its computer");
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PMResPatchSeverityCount WHERE RESOURCE_ID = ?", resourceId));
        // 5001 + 5002 = 10003, so the vulnerability posted with RESOURCE_ID 0 is stored under this
        // computer too.
        assertEquals(10003, awaited(10003, "SELECT COALESCE(SUM(VULNERABILITYID), 0) FROM ResourceToVulnerability WHERE RESOURCE_ID = ?", resourceId));
        assertEquals(77, awaited(77, "SELECT COALESCE(SUM(MISCONFIGID), 0) FROM ResMCDetails WHERE RESOURCE_ID = ?", resourceId));

        // the next scan sends what changed since the scan the server last recorded
        sql("UPDATE PatchClientScanStatus SET LAST_SCAN_TIME_AGENT = 1700000000 WHERE RESOURCE_ID = ?", resourceId);
        // prevScanTime equals the LAST_SCAN_TIME_AGENT just set, 1700000000. List "0" adds
        // vulnerability 5003 and a web hardening row, and list "1" removes vulnerability 5001 and
        // misconfiguration 77.
        String diff = "{\"AgentParams\":{\"RESOURCE_ID\":\"" + resourceId + "\",\"CUSTOMER_ID\":\"1\",\"prevScanTime\":\"1700000000\",\"currScanTime\":\"1700000500\"},"
                + "\"0\":{\"ResourceToVulnerability\":{\"5003\":\"1\"},\"ResourceToWebHardening\":[{\"RESOURCE_ID\":\"" + resourceId + "\"}]},"
                + "\"1\":{\"ResourceToVulnerability\":{\"5001\":\"1\"},\"ResMCDetails\":{\"77\":\"1\"}}}";
        assertEquals(200, post(server, query + "&scanType=2&isDiffScan=1", "application/json", diff, true));
        // 5002 + 5003 = 10005: 5001 went, 5003 came, and 5002 stayed from the full scan.
        assertEquals(10005, awaited(10005, "SELECT COALESCE(SUM(VULNERABILITYID), 0) FROM ResourceToVulnerability WHERE RESOURCE_ID = ?", resourceId));
        // Misconfiguration 77 was the only one, so none are left.
        assertEquals(0, awaited(0, "SELECT COUNT(*) FROM ResMCDetails WHERE RESOURCE_ID = ?", resourceId));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM ResourceToWebHardening WHERE RESOURCE_ID = ?", resourceId));

        // the next full scan replaces the patches
        assertEquals(200, post(server, query + "&scanType=1", "application/xml", scan.replace("PATCH_ID=\"101\"", "PATCH_ID=\"103\""), false));
        // 103 alone means the full scan with patch 103 left no row for 101.
        assertEquals(103, awaited(103, "SELECT COALESCE(SUM(PATCH_ID), 0) FROM AffectedPatchStatus WHERE RESOURCE_ID = ?", resourceId));
    }

    @Test
    void complianceScanKeepsEachProfilesResultsBySource() throws Exception {
        String name = "asc-" + System.nanoTime();
        long resourceId = agentComputer(name);
        // The body holds collection 601 and an overall percentage of 50, plus, under the source
        // key default, one profile P11 and one policy P21.
        String scan = "{\"AgentParams\":{\"RESOURCE_ID\":\"" + resourceId + "\",\"COLLECTION_ID\":\"601\",\"currScanTime\":\"1700000000000\"},\"overall-percentage\":\"50\","
                + "\"default\":{\"profiles\":{\"P11\":{\"group-results\":{\"G1\":\"1/2\"},\"rule-results\":{\"R5\":1,\"R6\":2},\"remarks\":{\"R6\":\"weak\"},"
                + "\"profile_score\":50,\"rules_total\":2,\"rules_passed\":1,\"rules_failed\":1}},"
                + "\"policies\":{\"P21\":{\"defn-results\":{\"D7\":1},\"rules_total\":1,\"rules_passed\":1}}}}";
        assertEquals(200, post(server, "/ComplianceScanServlet?actionToCall=compliance-scan&computerName=" + name + "&domainName=agentq&customerId=1&scanType=1&resourceId="
                + resourceId, "application/json", scan, false));
        // The percentage is multiplied by ten and rounded so it compares as a whole number: 50
        // gives 500.
        assertEquals(500, awaited(500, "SELECT COALESCE(ROUND(SUM(PERCENTAGE) * 10), 0) FROM ResToCGCompliancePercentage WHERE RESOURCE_ID = ? AND COLLECTION_ID = 601", resourceId));
        // The letter prefixes of ids are dropped when stored: G1 becomes GROUP_ID 1, R6 RULE_ID 6,
        // P11 PROFILE_ID 11 and D7 DEFINITIONID 7. Each row keeps the source key default.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM XCCDFGrpResult WHERE RESOURCE_ID = ? AND GROUP_ID = 1 AND RESULT = '1/2' AND SOURCE = 'default'", resourceId));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM XCCDFRuleResult WHERE RESOURCE_ID = ? AND RULE_ID = 6 AND RESULT = 2 AND REMARKS = 'weak' AND SOURCE = 'default'", resourceId));
        // Profiles are stored with POLICY_TYPE 1 together with their score and rule counts.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM ResultsSummaryTable WHERE RESOURCE_ID = ? AND PROFILE_ID = 11 AND POLICY_TYPE = 1 AND SOURCE = 'default'"
                + " AND SCORE = 50 AND RULES_TOTAL = 2 AND RULES_FAILED = 1", resourceId));
        // Policies are stored in the same table with POLICY_TYPE 0.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM ResultsSummaryTable WHERE RESOURCE_ID = ? AND PROFILE_ID = 21 AND POLICY_TYPE = 0 AND RULES_PASSED = 1", resourceId));
        // The policy's definition result is stored under POLICYID 21.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM OvalDefnResult WHERE RESOURCE_ID = ? AND POLICYID = 21 AND DEFINITIONID = 7 AND RESULT = 1", resourceId));
    }

    @Test
    void compressedScanCutShortLeavesTheQueueToTheNextScan() throws Exception {
        String name = "asz-" + System.nanoTime();
        long resourceId = agentComputer(name);
        String query = "/ComplianceScanServlet?actionToCall=compliance-scan&computerName=" + name + "&domainName=agentq&customerId=1&scanType=1&resourceId=" + resourceId;
        // A minimal scan with only AgentParams and the overall percentage, under collection 602 so
        // it stays apart from the previous test.
        String scan = "{\"AgentParams\":{\"RESOURCE_ID\":\"" + resourceId + "\",\"COLLECTION_ID\":\"602\",\"currScanTime\":\"1700000000000\"},\"overall-percentage\":\"50\"}";
        // Halving the array below keeps only the first part, and length / 2 rounds down, so 41
        // bytes keep 20.
        byte[] deflated = deflated(scan);
        // an upload that broke off halfway
        String cutShort = Base64.getEncoder().encodeToString(Arrays.copyOf(deflated, deflated.length / 2));
        // Sent by hand instead of through post() so that the broken body can be set directly; the
        // Compression: yes header marks it as compressed.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + query)).header("Content-Type", "application/json")
                .header("Compression", "yes").POST(HttpRequest.BodyPublishers.ofString(cutShort)).build();
        // The server still answers 200 to the broken upload, and the reply's body is discarded.
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
        // The whole scan then goes through post() with the last flag true. The awaited 500 below
        // shows that it was stored despite the broken upload before it.
        assertEquals(200, post(server, query, "application/json", scan, true));
        assertEquals(500, awaited(500, "SELECT COALESCE(ROUND(SUM(PERCENTAGE) * 10), 0) FROM ResToCGCompliancePercentage WHERE RESOURCE_ID = ? AND COLLECTION_ID = 602", resourceId));
    }

    @Test
    void deletedPatchesReportCleansTheServerStoreOfThePatch() throws Exception {
        // Patch ids fall between 700,000,000 and 799,999,999, below int's maximum of
        // 2,147,483,647, so the (int) cast below keeps the value.
        long patch = 700_000_000L + System.nanoTime() % 100_000_000L;
        // The office id is a long from 800,000,000,000 up, varied by the clock so that each run
        // posts for an office of its own.
        long office = 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
        // two patches share the stored binary: the binary stays, the deleted patch's records go
        String binary = "C:\\store\\" + patch + "-shared.msu";
        // Both patch and patch + 1 point at the same STOREPATH with language 1033.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 1033, 221, ?), (?, 1033, 221, ?)", patch, binary, patch + 1, binary);
        sql("INSERT INTO PatchBinaryLastModified (PATCHID, LANGUAGEID, LAST_MODIFIED) VALUES (?, 1033, 'Tue, 01 Oct 2024')", patch);
        int product = (int) patch;
        // Reusing the patch id as the product id gives each run a product of its own.
        sql("INSERT INTO AffectedProduct (PATCHID, PRODUCTID) VALUES (?, ?)", patch, product);
        sql("INSERT INTO PMPatchVersion (PATCH_ID, PRODUCT_ID, VERSION) VALUES (?, ?, 1)", patch, product);
        // actionToCall=2 with a body naming the patch and language 1033, posted for this office.
        assertEquals(200, post(server, "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1&actionToCall=2", "application/json",
                "{\"" + patch + "\":{\"1033\":{}}}", false));
        // awaited waits for the version rows to go; the store and last-modified checks after it
        // read once, with no wait.
        assertEquals(0, awaited(0, "SELECT COUNT(*) FROM PMPatchVersion WHERE PATCH_ID = ?", patch));
        assertEquals(0, id("SELECT COUNT(*) FROM PatchStoreLocation WHERE PATCHID = ?", patch));
        assertEquals(0, id("SELECT COUNT(*) FROM PatchBinaryLastModified WHERE PATCHID = ?", patch));
        // The other patch that shares the binary still has its row.
        assertEquals(1, id("SELECT COUNT(*) FROM PatchStoreLocation WHERE PATCHID = ? AND STOREPATH = ?", patch + 1, binary));
        // The test made no PMProductVersion row, so a row with VERSION above 1 must appear for the
        // product.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PMProductVersion WHERE PRODUCT_ID = ? AND VERSION > 1", product), "the product's data is stamped anew");
    }

    @Test
    void softwarePackageDownloadsOfTheDistributionServerAreRecorded() throws Exception {
        long office = 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
        // Packages 31 and 32 start with STATUS 0 for this office.
        sql("INSERT INTO BOSWPkgDownloadStatus (BRANCH_OFFICE_ID, PACKAGE_ID, STATUS) VALUES (?, 31, 0), (?, 32, 0)", office, office);
        assertEquals(200, post(server, "/DSDownloadStatusUpdateServlet?remoteOfficeID=" + office + "&customerID=1&actionToCall=5", "application/json",
                "[{\"packageid\":\"31\",\"errorCode\":\"0\",\"downloadTime\":\"5\",\"status\":\"1\",\"filename\":\"setup.msi\"},"
                        + "{\"packageid\":\"32\",\"errorCode\":\"404\",\"downloadTime\":\"6\",\"status\":\"2\",\"filename\":\"tool.msi\"}]", false));
        // Package 31's row takes status 1, the file name and download time 5, and its errorCode
        // "0" is stored as -1; package 32 is not checked.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM BOSWPkgDownloadStatus WHERE BRANCH_OFFICE_ID = ? AND PACKAGE_ID = 31 AND STATUS = 1 AND FILENAME = 'setup.msi'"
                + " AND DOWNLOAD_TIME = 5 AND ERROR_CODE = -1", office));
    }
}
