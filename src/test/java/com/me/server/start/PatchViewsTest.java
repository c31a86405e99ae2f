package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The patch views, served by the view servlet of the started server, and a patch report API that reads one of them. */
class PatchViewsTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "patchviews-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read",
                "All_Managed_Computer", "PatchMgmt_Read", "PatchMgmt_Write", "Report_Read");
        }
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A number no other run uses. */
    private static long unique() {
        return 700_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private static HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", admin.basic("s3cret")).header("Accept", "*/*").build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The rows the view answers for the path. */
    private static JSONArray rows(String path) throws Exception {
        HttpResponse<String> response = get(path);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** A managed computer of the default customer in the domain. */
    private static void computer(long id, String name, String domain) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, ?)", id, name, domain, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", id);
    }

    @Test
    void troubleshootingViewCountsTheCollectionsComputersAtEachFailedDistributionServer() throws Exception {
        long base = unique();
        long collection = base, other = base + 1, office = base + 2, server = base + 3, patch = base + 4;
        String name = "ts-" + base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, name, customer);
        computer(server, name + "-ds", "WG");
        sql("INSERT INTO DisServerDetails (RESOURCE_ID, BRANCH_OFFICE_ID, DS_STATUS, REMARKS) VALUES (?, ?, 2, 'dc.common.status.failed')", server, office);
        for (long c : new long[]{collection, other}) {
            sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", c, name + c);
            sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", c, customer);
        }
        for (int i = 0; i < 3; i++) {
            long resource = base + 10 + i;
            long inCollection = i < 2 ? collection : other;
            computer(resource, name + "-" + i, "WG");
            sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", resource, office);
            sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 3)", inCollection, resource);
            sql("INSERT INTO PatchDeployedTimeForColln (COLLECTION_ID, RESOURCE_ID, PRE_ERROR_GROUP_ID) VALUES (?, ?, 2)", inCollection, resource);
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", resource, patch);
        }

        JSONArray rows = rows("/view/dsProblemView?errorGroupID=2&collectionID=" + collection);
        assertEquals(1, rows.length(), rows.toString());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(name, row.getString("BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        assertEquals(2, row.getInt("no_of_machine_pblm_count"));
        assertEquals("Failed", row.getString("DisServerDetails.REMARKS"));
        assertEquals(1, rows("/view/dsProblemView?errorGroupID=2&collectionID=" + other).getJSONObject(0).getInt("no_of_machine_pblm_count"));
    }

    @Test
    void rebootPendingViewListsTheDomainsComputersWaitingForARestart() throws Exception {
        long base = unique();
        String domain = "RB" + base, otherDomain = "RO" + base;
        computer(base, "waits-" + base, domain);
        computer(base + 1, "elsewhere-" + base, otherDomain);
        computer(base + 2, "restarted-" + base, domain);
        sql("INSERT INTO ResourceToRebootDetails (RESOURCE_ID, REBOOT_REQ_STATUS) VALUES (?, TRUE), (?, TRUE), (?, FALSE)", base, base + 1, base + 2);

        JSONArray rows = rows("/view/RebootPendingSystemsView?domain=" + domain);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("waits-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
        assertEquals("---", rows.getJSONObject(0).getString("AgentContact.LAST_CONTACT_TIME"));

        HttpResponse<String> report = get("/dcapi/patch/reports/rebootPendingSystems?pageLimit=1000");
        assertEquals(200, report.statusCode(), report.body());
        JSONObject answer = new JSONObject(report.body());
        assertEquals("success", answer.getString("status"), report.body());
        String listed = answer.getJSONArray("messageResponse").toString();
        assertEquals(true, listed.contains("\"waits-" + base + "\""), listed);
        assertEquals(true, listed.contains("\"elsewhere-" + base + "\""), listed);
        assertEquals(false, listed.contains("restarted-" + base), listed);
    }

    @Test
    void failedDownloadViewListsTheCollectionsPatchesByDownloadStatus() throws Exception {
        long base = unique();
        long collection = base, configData = base + 1, failed = base + 2, downloaded = base + 3;
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", collection, "dl-" + base);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID, ORDER_OF_EXECUTION) VALUES (?, ?, 0)", configData, collection);
        long[][] patches = {{failed, 223}, {downloaded, 221}};
        for (long[] p : patches) {
            sql("INSERT INTO InstallPatchConfig (CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?)", configData, p[0]);
            sql("INSERT INTO Patch (PATCHID, BULLETINID, SEVERITYID) VALUES (?, ?, 4)", p[0], "KB" + p[0]);
            sql("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE) VALUES (?, ?, 1, 0)", p[0], p[0]);
            sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, REMARKS) VALUES (?, 1, ?, 'dc.common.status.failed')", p[0], (int) p[1]);
        }

        JSONArray rows = rows("/view/CollectionDownloadFailedPatchesView?collectionID=" + collection);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + failed, rows.getJSONObject(0).getString("Patch.BULLETINID"));
        assertEquals("dc.db.config.status.failed", rows.getJSONObject(0).getString("ConfigStatusDefn.LABEL"));
        assertEquals("Failed", rows.getJSONObject(0).getString("PatchStoreLocation.REMARKS"));
        JSONArray downloadedRows = rows("/view/CollectionDownloadFailedPatchesView?downloadStatusId=221&collectionID=" + collection);
        assertEquals(1, downloadedRows.length(), downloadedRows.toString());
        assertEquals("KB" + downloaded, downloadedRows.getJSONObject(0).getString("Patch.BULLETINID"));
    }
}
