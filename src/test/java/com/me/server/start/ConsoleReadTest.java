/*
 * Runs a real server on a free port and checks read-only console endpoints over HTTP with basic
 * authentication. @BeforeAll starts the server, waits for the patch service, then adds one
 * administrator, and every test sends its request as that user through get. Most tests first
 * insert their own rows over a separate JDBC connection, then look for those rows in the JSON or
 * text the endpoint returns. The scan-settings test deletes its rows in a finally block; the
 * sample CSV and add-on tests read only what a fresh database already holds.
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The console's REST reads that a fresh database answers: AD domains, inventory scan settings, sample CSV, add-on info, patch details. */
class ConsoleReadTest {

    /**
     * Shared by all tests; get reads the port the server actually bound from it, so it must be
     * started before any request.
     */
    private static ServerStart server;
    /**
     * Created once in start; its Authorization header is built from the same password that was
     * passed to TestUsers.add.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port "0" lets the server pick a free port, which get later reads back through getPort
        // rather than assuming a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Blocks before the user is added, so no test sends a request while the patch service is
        // still coming up.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login unique when tests rerun against the same
            // database; the arguments after the password are the role and permission names.
            admin = TestUsers.add(c, "cread-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A new client is built for each call; the Accept value is the versioned media type each test
     * passes for its endpoint.
     */
    private static HttpResponse<String> get(String path, String accept) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", accept).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theActiveDirectoryDomainListShowsEachDomainsLastSync() throws Exception {
        // A unique netbios name lets the test pick its own entry out of a list that may also hold
        // other domains.
        String domain = "AD" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // TestUsers.id returns the RESOURCE_ID produced by the RETURNING clause, which the
            // ManagedDomain row below needs as its key.
            long resourceId = TestUsers.id(c, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 5, ?) RETURNING RESOURCE_ID",
                    domain, domain, CustomerInfoUtil.getInstance().getDefaultCustomer());
            TestUsers.update(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME, IS_AD_DOMAIN) VALUES (?, ?, TRUE)", resourceId, domain.toLowerCase() + ".local");
            // The sync row is keyed by the netbios name, not the resource id, and its status is
            // the value checked at the end.
            TestUsers.update(c, "INSERT INTO ADDomainTrackPeriod (DOMAIN_NETBIOS_NAME, LAST_SYNC_INVOKED_AT, LAST_SYNC_STATUS) VALUES (?, ?, 'completed')",
                    domain, System.currentTimeMillis());
        }
        HttpResponse<String> response = get("/dcapi/reports/activeDirectory/domains", "application/adSyncedDomainDetails.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject found = null;
        JSONArray domains = new JSONArray(response.body());
        // Scans the whole array and keeps the last entry whose domainName matches; found stays
        // null if none does.
        for (int i = 0; i < domains.length(); i++) {
            if (domain.equals(domains.getJSONObject(i).optString("domainName"))) {
                found = domains.getJSONObject(i);
            }
        }
        assertTrue(found != null, response.body());
        assertEquals("completed", found.getString("lastSyncStatus"));
    }

    @Test
    void theInventoryScanSettingsListTheCustomersComponents() throws Exception {
        // The class id is 800000 plus nanoTime modulo 100000; for example nanoTime 123456789 gives
        // 56789 and the id 856789.
        int classId = 800000 + (int) (System.nanoTime() % 100000);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // ON CONFLICT DO NOTHING skips the insert instead of failing when the id is already
            // present.
            TestUsers.update(c, "INSERT INTO WMIClass (CLASS_ID, CLASS_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", classId, "Win32_Read" + classId);
            TestUsers.update(c, "INSERT INTO InvScanSetting (CUSTOMER_ID, CLASS_ID, IS_SCAN_ENABLED) VALUES (?, ?, FALSE) ON CONFLICT DO NOTHING",
                    CustomerInfoUtil.getInstance().getDefaultCustomer(), classId);
        }
        try {
            HttpResponse<String> response = get("/dcapi/inventory/scanSettings", "application/scanSettings.v1+json");
            assertEquals(200, response.statusCode(), response.body());
            assertTrue(response.body().contains("\"componentName\":\"Win32_Read" + classId + "\""), response.body());
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "DELETE FROM InvScanSetting WHERE CLASS_ID = ?", classId);
                TestUsers.update(c, "DELETE FROM WMIClass WHERE CLASS_ID = ?", classId);
            }
        }
    }

    @Test
    void theBlockedExecutablesSampleCsvCarriesTheImportsColumns() throws Exception {
        // Nothing is seeded here, so the sample file for the BLOCKEXE type comes from what the
        // server ships.
        HttpResponse<String> response = get("/dcapi/inventory/downloadSampleCSV?csvTypeName=BLOCKEXE", "application/octet-stream");
        assertEquals(200, response.statusCode(), response.body());
        // orElse("") turns a missing header into a failed assertion rather than an exception.
        assertTrue(response.headers().firstValue("Content-Disposition").orElse("").contains("sample_executables.csv"));
        assertTrue(response.body().startsWith("Custom Group Name,Application Name,Block Rule,Executable Name,MD5 Hash,SHA-256 Hash"), response.body());
    }

    @Test
    void theAddOnInfoAnswersTheSecurityAddOnsFreeEdition() throws Exception {
        HttpResponse<String> response = get("/dcapi/addons/info", "application/addonsInfo.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject info = new JSONObject(response.body());
        assertTrue(info.getBoolean("freeEditionApplicable"), response.body());
        assertEquals("Yes", info.optString("renderSecurityAddonUI"), response.body());
    }

    @Test
    void thePatchDetailsShowAPatchOfThePatchDatabase() throws Exception {
        // patchId is 900000000 plus nanoTime modulo 100000000, and productId is 700000 plus
        // nanoTime modulo 100000.
        long patchId = 900000000L + System.nanoTime() % 100000000L;
        int productId = 700000 + (int) (System.nanoTime() % 100000);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(c, "INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID, NOREBOOT) VALUES (?, 'read-fix.exe', 'MS-READ-1', 2, 1)", patchId);
            TestUsers.update(c, "INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, 'Read Product', '1.0') ON CONFLICT DO NOTHING", productId);
            // The product id doubles as the service pack id, so the applicable-details row below
            // joins both with one value.
            TestUsers.update(c, "INSERT INTO MSServicePack (SERVICEPACKID, NAME, SHORTNAME) VALUES (?, 'Read SP', 'SP0') ON CONFLICT DO NOTHING", productId);
            TestUsers.update(c, "INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, ?, ?, 1)", patchId, productId, productId);
            TestUsers.update(c, "INSERT INTO PatchDetails (PATCHID, DESCRIPTION) VALUES (?, 'Read fix')", patchId);
            TestUsers.update(c, "INSERT INTO MSPatch (PATCHID, SQNUMBER, CVEID) VALUES (?, 'KB1', 'CVE-2026-0001')", patchId);
            // PMLOCATIONID reuses the patch id, which is unique for this run.
            TestUsers.update(c, "INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE, PATCHNAME) VALUES (?, ?, 1, 0, 'read-fix.exe')", patchId, patchId);
        }
        HttpResponse<String> response = get("/dcapi/patch/patchDetails/" + patchId, "application/patchDetails.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body());
        assertEquals("read-fix.exe", details.getString("patchName"));
        assertEquals("CVE-2026-0001", details.getString("cveID"));
        // Only one applicable-details row is inserted for this patch, so the first affected
        // product is the one seeded above.
        assertEquals("Read Product", details.getJSONArray("affectedProducts").getJSONObject(0).getString("product"));
    }
}
