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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** The patch and compliance controllers (/dcapi) over the patch catalogue and compliance benchmark tables. */
class PatchApiTest {

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "patch-" + System.nanoTime(), "s3cret", "Administrator",
                    "Common_Write", "All_Managed_Computer", "PatchMgmt_Admin", "PatchMgmt_Read", "PatchMgmt_Write",
                    "VulnerabilityMgmt_Admin", "VulnerabilityMgmt_Read", "ServerApps_Epr");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The answer to a request by the administrator, asking for and sending the endpoint's media type. */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The body of a GET; fails unless it answers 200. */
    private static JSONObject read(String path, String mediaType) throws Exception {
        HttpResponse<String> response = call("GET", path, mediaType, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    /** An id no other run uses; it fits the INTEGER ids of the catalogue (products, families, service packs). */
    private static int uniqueId() {
        return 1_000_000_000 + (int) (System.nanoTime() % 1_000_000_000L);
    }

    @Test
    void bulletinDetailsListTheBulletinsPatchesWithTheirProductsAndServicePacks() throws Exception {
        int id = uniqueId();
        String bulletin = "PB-" + id;
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id, "Product " + id);
        execute("INSERT INTO MSServicePack (SERVICEPACKID, NAME, SHORTNAME) VALUES (?, 'Service Pack 1', 'SP1')", id);
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID) VALUES (?, ?, ?, 1)", id, "patch-" + id + ".msu", bulletin);
        execute("INSERT INTO PatchDetails (PATCHID, DESCRIPTION, RELEASEDTIME) VALUES (?, 'Security update', 0)", id);
        execute("INSERT INTO MSPatch (PATCHID, SQNUMBER) VALUES (?, ?)", id, "KB" + id);
        execute("INSERT INTO PMPatchType (PATCHID, TYPE, PLATFORM_ID) VALUES (?, 1, 1)", id);
        execute("INSERT INTO PMBulletin (BULLETINID, BID, DATEPOSTED, DATEREVISED, TITLE, SUMMARY) VALUES (?, ?, DATE '2026-01-13', DATE '2026-01-14', 'Title', 'Summary')", bulletin, id);
        execute("INSERT INTO MSBulletin (BULLETINID, FAQPAGENAME) VALUES (?, 'faq')", bulletin);
        execute("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, ?, ?, 1)", id, id, id);

        JSONObject details = read("/dcapi/patch/bulletinDetails?patchID=" + id + "&bulletinID=" + bulletin, "application/bulletinDetails.v1+json");
        assertEquals(bulletin, details.getString("bulletinID"), details.toString());
        assertEquals("KB" + id, details.getString("kbId"));
        JSONArray patches = details.getJSONArray("bulletinPatches");
        assertEquals(1, patches.length(), details.toString());
        assertEquals("patch-" + id + ".msu", patches.getJSONObject(0).getString("patchName"));
        JSONObject product = patches.getJSONObject(0).getJSONArray("productList").getJSONObject(0);
        assertEquals("Product " + id, product.getString("productName"));
        assertEquals("[SP1]", product.getString("spName"));
    }

    @Test
    void applicationsListTheSupportedProductsOfThePlatformWithServerApplicationsWhileALoginHoldsServerAppsEpr() throws Exception {
        int id = uniqueId();
        int platformId = 800_000 + (int) (System.nanoTime() % 100_000);
        execute("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", platformId, "os-" + platformId);
        execute("INSERT INTO Family (FAMILYID, NAME) VALUES (?, 'family')", id);
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id, "App " + id);
        execute("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, FAMILYID) VALUES (?, ?, 1, ?)", id, platformId, id);
        execute("INSERT INTO DCSupportedApplications (PRODUCTID, SUPPORTEDTIME, PRODUCTAPPLICABILITY, ProductFor) VALUES (?, 0, 1, 1)", id);
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id + 1, "Server app " + id);
        execute("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, FAMILYID) VALUES (?, ?, 1, ?)", id + 1, platformId, id);
        execute("INSERT INTO DCSupportedApplications (PRODUCTID, SUPPORTEDTIME, PRODUCTAPPLICABILITY, ProductFor) VALUES (?, 0, 1, 1)", id + 1);
        execute("INSERT INTO DCServerApplications (PRODUCT_ID) VALUES (?)", id + 1);
        // the server keeps the list in its cache; a row written past it is read once the entry goes
        com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().removeCache("SERVER_APPLICATIONS", 2);

        JSONArray applications = read("/dcapi/patch/applications?platformID=" + platformId, "application/applications.v1+json")
                .getJSONArray("applications");
        assertEquals(2, applications.length(), "server applications are listed while a login holds ServerApps_Epr: " + applications);
        assertEquals(id, applications.getJSONObject(0).getInt("id"));
        assertEquals("App " + id, applications.getJSONObject(0).getString("name"));
        assertEquals("Server app " + id, applications.getJSONObject(1).getString("name"));
    }

    @Test
    void ruleFixDetailsShowTheBenchmarkRulesText() throws Exception {
        int id = uniqueId();
        execute("INSERT INTO XCCDFRules (RULE_ID, POLICYID, GROUP_ID, DESCRIPTION, FIX_TEXT) VALUES (?, ?, ?, 'Use <code_block>x</code_block>', 'Set it')", id, id, id + 1);
        execute("INSERT INTO XCCDFGroupRuleExtendedInfo (ITEM_ID, POLICYID, RATIONALE) VALUES (?, ?, 'Because')", id, id);

        JSONObject rule = read("/dcapi/scap/compliance/benchmark/rules/" + id, "application/ruleDetails.v1+json");
        assertEquals("Use <code_block text--red>x</code_block text--red>", rule.getString("summary"), rule.toString());
        assertEquals("Because", rule.getString("rationale"));
        assertEquals("Set it", rule.getString("fix"));
    }

    @Test
    void patchComplianceThresholdIsSavedPerUser() throws Exception {
        assertEquals("85", read("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
        HttpResponse<String> saved = call("PUT", "/dcapi/patch/compliance?compliancePercentage=90&complianceFor=patch", "application/compliance.v1+json", "");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("90", read("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
    }
    /** The custom compliance policy group of that name in the list, or null. */
    private static JSONObject policyGroup(String name) throws Exception {
        HttpResponse<String> response = call("GET", "/dcapi/scap/compliance/policygroups", "application/getPolicyGrpList.v1+json", null);
        assertEquals(200, response.statusCode(), response.body());
        JSONArray groups = new JSONArray(response.body());
        for (int i = 0; i < groups.length(); i++) {
            if (name.equals(groups.getJSONObject(i).optString("policyGrpName"))) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void compliancePolicyGroupIsCreatedRenamedAndDeleted() throws Exception {
        String name = "PG-" + System.nanoTime();
        HttpResponse<String> created = call("POST", "/dcapi/scap/compliance/policygroups", "application/createPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "\",\"platform\":1,\"profiles\":[{\"id\":" + uniqueId() + ",\"type\":1}]}");
        assertEquals("{\"status\":true}", created.body());
        JSONObject group = policyGroup(name);
        assertEquals(1, group.getInt("platform"), String.valueOf(group));
        long id = group.getLong("policyGrpId");

        HttpResponse<String> renamed = call("POST", "/dcapi/scap/compliance/policygroups/" + id, "application/editPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "-2\",\"profiles\":[]}");
        assertEquals("{\"status\":true}", renamed.body());
        assertEquals(id, policyGroup(name + "-2").getLong("policyGrpId"));

        HttpResponse<String> deleted = call("DELETE", "/dcapi/scap/compliance/policygroups/" + id, "application/deletePolicyGrp.v1+json", null);
        assertEquals("success", new JSONObject(deleted.body()).getString("status"), deleted.body());
        assertEquals(null, policyGroup(name + "-2"));
    }
    @Test
    void downloadedPatchesTabShowsStoredFilesAndLinuxDependenciesOff() throws Exception {
        long fileId = 9_000_000_000L + System.nanoTime() % 1_000_000_000L;
        execute("INSERT INTO FileStoreLocation (FILE_ID, STOREPATH, FILE_SIZE, STATUS_ID, DOWNLOAD_TIME) VALUES (?, 'store/file.msu', 1, 221, 0)", fileId);
        JSONObject tab = read("/dcapi/patch/downloadedPatches/tabDetails", "application/tabDetails.v1+json");
        assertTrue(tab.getBoolean("enableDependencyFiles"), tab.toString());
        assertEquals(false, tab.getBoolean("enableDependencyPackages"));
    }
}
