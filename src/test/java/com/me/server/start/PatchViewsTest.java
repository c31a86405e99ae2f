/*
 * Integration tests that start the server once, write fixture rows straight into its database over
 * JDBC, then query the patch views under /view/ and the patch APIs under /dcapi/patch/ over HTTP
 * and check the JSON they answer. The static server, administrator and default customer are set in
 * start before any test runs, and every test shares them. Each test derives its ids from unique()
 * plus small offsets, so its rows stay apart from those of other tests in the same database. The
 * fixture helpers build on each other: computer makes a managed resource, agent adds agent, OS and
 * office rows to it, and scanned adds a successful scan, while patch and deployment make a patch
 * and a configuration that targets two computers. Requests go through call, which authenticates as
 * a TestUsers user, and rows, reported and rowsWith unpack what the views and reports answer;
 * tests that change server-wide settings or fixed-id rows restore them in finally blocks.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The patch views, served by the view servlet of the started server, the patch report APIs that read them and a computer's patch summary. */
class PatchViewsTest {

    /**
     * Started once in start and stopped once in stop. call reads its port for every request, so no
     * request can be made before start has finished.
     */
    private static ServerStart server;
    /**
     * Created in start with every role the views here check. It is the caller behind get and
     * rows(path), and its login and user ids tie scopes, mappings, credentials and tasks to the
     * seeded rows.
     */
    private static TestUsers.User admin;
    /**
     * The default customer's id. Offices, resources, collections and approval rows all carry it,
     * so that customer-scoped views return them;
     * biosMappingViewKeepsToTheCustomerWhenAFilterIsNoNumber relies on a row of customer + 1 being
     * left out.
     */
    private static long customer;

    /**
     * Runs once before all tests, in a fixed order: the port property is set before ServerStart is
     * built, the server is started, and only then are the wait, the user insert and the customer
     * lookup done, all of which the later requests depend on.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port instead of a fixed one. call always asks server.getPort()
        // for the port in use rather than reading this property.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Comes after start and before the first request; the tests query patch views and APIs as
        // soon as they run, so this wait has to come ahead of them.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run a new login name, so this insert does not clash
            // with a user already stored in the same database. The roles cover the patch, report
            // and all-computers checks that the views apply to admin.
            admin = TestUsers.add(c, "patchviews-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read",
                "All_Managed_Computer", "PatchMgmt_Read", "PatchMgmt_Write", "PatchMgmt_Admin", "Report_Read");
        }
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        // Stops the server only. Rows the tests inserted are not deleted here, so tests rely on
        // ids from unique() rather than on an empty database.
        server.stop();
    }

    /** A number no other run uses. */
    private static long unique() {
        // System.nanoTime() may be negative, and Java's % keeps the sign of the dividend, so the
        // result lies between 600,000,000,001 and 799,999,999,999. For example, a nanoTime of
        // 123,456,789,012,345 leaves 56,789,012,345 and yields 756,789,012,345. Tests add offsets
        // up to 40, multiply by 10, or keep base % 100,000,000 for int ids, and all of these stay
        // in range.
        return 700_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    /**
     * Runs one parameterised statement on a fresh connection, and try-with-resources closes the
     * statement and the connection together. Any result is ignored. A failing statement throws,
     * which fails the calling test at the insert that broke rather than at a later assertion.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indices start at 1, so values[0] fills the first ?. setObject
                // lets each value's Java type (Long, Integer, String) choose the SQL type that is
                // bound.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * The default request: as admin, accepting any media type, with no body.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return call(admin, "GET", path, "*/*", null);
    }

    /** The answer to the user's request, sending and asking for the media type. */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        // Sends to the loopback address on the server's live port. The one media type is used both
        // as Accept and as Content-Type, so a versioned type such as
        // application/healthPolicy.v1+json labels the request body and the answer asked for alike.
        // Every user in this file is created with the same password, and user.basic builds the
        // Authorization value from it.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client per request. The status is not checked here, so each caller asserts the
        // code it expects: 200 in most places, and 500 for the mistyped download statuses.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The values of the column in the rows a patch report API answers for the path; fails unless it succeeds. */
    private static List<Object> reported(String path, String column) throws Exception {
        // Reads only the first page the report answers, so callers pass filters narrow enough that
        // the seeded rows fit on it.
        HttpResponse<String> report = get(path);
        JSONObject answer = new JSONObject(report.body());
        // optString yields an empty string when there is no status, so the assertion fails with
        // the whole body as its message instead of a JSON exception.
        assertEquals("success", answer.optString("status"), path + ": " + report.body());
        List<Object> values = new ArrayList<>();
        // Each row must be a JSON object, and get throws if the column is absent. Values are kept
        // in answer order, so callers that compare with List.of depend on the API's sort order.
        for (Object row : answer.getJSONArray("messageResponse")) {
            values.add(((JSONObject) row).get(column));
        }
        return values;
    }

    /** The rows the view answers for the path. */
    private static JSONArray rows(String path) throws Exception {
        // Same as rows(user, path) with the administrator, who sees every computer.
        return rows(admin, path);
    }

    /** The rows the view answers the user for the path. */
    private static JSONArray rows(TestUsers.User user, String path) throws Exception {
        HttpResponse<String> response = call(user, "GET", path, "*/*", null);
        // The status is asserted before parsing, so an error page fails with its body as the
        // message. Tests that expect a failure status call get directly instead.
        assertEquals(200, response.statusCode(), response.body());
        // Views answer their rows under "rows"; only the returned page is available to the caller.
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** A managed computer of the default customer in the domain. */
    private static void computer(long id, String name, String domain) throws Exception {
        // RESOURCE_TYPE 1 and the default customer make the resource a computer of that customer.
        // MANAGED_STATUS 61 is the value managed computers keep here;
        // computersViewSortedWithoutASortColumnListsOnlyTheManagedComputers sets 60 to drop a
        // computer from the managed list.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, ?)", id, name, domain, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", id);
    }

    /** A patch of the patch database: a Windows security update (type 2) for all languages, released and supported. */
    private static void patch(long id) throws Exception {
        // The platform, update-type and vendor rows are shared by every patch. ON CONFLICT DO
        // NOTHING (PostgreSQL syntax) lets the second and later calls pass without a duplicate-key
        // error.
        sql("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (1, 'Windows') ON CONFLICT DO NOTHING");
        sql("INSERT INTO UpdateDefinition (UPDATEID, UPDATENAME) VALUES (2, 'Security Updates') ON CONFLICT DO NOTHING");
        sql("INSERT INTO Vendor (VENDORID, NAME) VALUES (1, 'Microsoft') ON CONFLICT DO NOTHING");
        // BULLETINID is "KB" + id, and the SEARCH_VALUE=KB... filters match it as a prefix. With
        // base 756,789,012,345, the ids 7567890123450 and 7567890123451 both start with
        // KB756789012345. SEVERITYID 4 is the top of the 1 low to 4 critical scale used further
        // down.
        sql("INSERT INTO Patch (PATCHID, BULLETINID, SEVERITYID, VENDORID, PACKAGESTATUS) VALUES (?, ?, 4, 1, 1)", id, "KB" + id);
        sql("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 2, 0, 1)", id);
        // The fixed release time is the one the release-period filter in
        // patchFilterViewListsThePatchesOfTheReleasePeriodWhenAllMissingPatchesAreAsked must
        // accept.
        sql("INSERT INTO PatchDetails (PATCHID, DESCRIPTION, RELEASEDTIME) VALUES (?, 'update', 1700000000000)", id);
        sql("INSERT INTO MSPatch (PATCHID, SQNUMBER) VALUES (?, '1')", id);
        // PMLOCATIONID reuses the patch id, so an UploadPatchList row keyed by the patch id points
        // at this location. Language 0 matches the LANGUAGEID 0 and languageId=0 used elsewhere,
        // and the upload test checks the file name.
        sql("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE, SIZE, PATCHNAME) VALUES (?, ?, 0, 0, 1024, ?)", id, id, "p" + id + ".msu");
    }

    /** A Windows computer of the domain whose agent is installed (status 22), in the remote office, live and in contact. */
    private static void agent(long id, String name, String domain, long office) throws Exception {
        // Every caller inserts the BranchOfficeDetails row for office before calling, so the
        // membership row below points at an existing office of the customer.
        computer(id, name, domain);
        // Language 1 is shared by every agent, so the insert skips it once it exists;
        // PatchMgmtOSInfo below refers to it.
        sql("INSERT INTO OSLanguage (LANGUAGEID, I18N) VALUES (1, 'dc.common.ENGLISH') ON CONFLICT DO NOTHING");
        // An update, not an insert: computer() has already created the ManagedComputer row. Status
        // 22 marks the installed agent named in the doc comment.
        sql("UPDATE ManagedComputer SET INSTALLATION_STATUS = 22 WHERE RESOURCE_ID = ?", id);
        // The Computer row is created here, so scanned and other callers update it later rather
        // than insert a second one.
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
        // BIOS_PROTECTED_STATUS 1 is the value that lets
        // biosViewListsTheComputersWithAnInstalledAgent find the computer without further rows.
        sql("INSERT INTO PatchMgmtOSInfo (RESOURCE_ID, OS_NAME, LANGUAGEID, BIOS_PROTECTED_STATUS) VALUES (?, 'Windows 10', 1, 1)", id);
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", id, office);
        // Fixed times are enough for the live and contact rows. A bare computer() has no
        // AgentContact row, which is why the reboot view shows "---" for one.
        sql("INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS, STATUS_UPDATE_TIME) VALUES (?, 1, 1700000000000)", id);
        sql("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (?, 1700000000000)", id);
    }

    /** An agent whose patch scan succeeded, of the OS family 1 (Windows) or 2 (Mac) and that platform. */
    private static void scanned(long id, String name, String domain, long office, int platform) throws Exception {
        agent(id, name, domain, office);
        // The family row is shared by id. Its name follows the platform argument: 1 gives
        // "Windows" and any other value gives "Mac".
        sql("INSERT INTO OSFamily (OSFAMILY_ID, NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", platform, platform == 1 ? "Windows" : "Mac");
        // Family and platform get the same number, so a Mac computer (2) replaces the OS_PLATFORM
        // 1 that agent wrote.
        sql("UPDATE Computer SET OSFAMILY_ID = ?, OS_PLATFORM = ? WHERE RESOURCE_ID = ?", platform, platform, id);
        // Scan status 228 with both scan times set is the successful scan named in the doc
        // comment. The platform must be set before views like applicableSystemFilterView or the
        // system summary read the computer.
        sql("INSERT INTO PatchClientScanStatus (RESOURCE_ID, SCAN_STATUS_ID, LAST_SUCCESSFUL_SCAN, LAST_SCAN_TIME) VALUES (?, 228, 1700000000000, 1700000000000)", id);
    }

    /** A patch configuration (collection) of the customer that deploys the patch to the computers, the first succeeded and the second failed. */
    private static void deployment(long collection, long patch, long succeeded, long failed) throws Exception {
        // The collection id doubles as the CONFIG_DATA_ID, so the collection, configuration and
        // install-patch rows are all joined by one number.
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", collection, "deploy-" + collection);
        // Links the collection to the default customer; without this row, customer-scoped views
        // would not see the deployment.
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID, ORDER_OF_EXECUTION) VALUES (?, ?, 0)", collection, collection);
        sql("INSERT INTO InstallPatchConfig (CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?)", collection, patch);
        // Each pair is {resource, applied status}: 6 for the computer that succeeded and 7 for the
        // one that failed. patchConfigurationViewsShowEachComputersDeploymentStatus reads 6 back
        // together with the succeeded label.
        long[][] targets = {{succeeded, 6}, {failed, 7}};
        for (long[] t : targets) {
            sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 3)", collection, t[0]);
            // HISTORY_ID reuses the resource id, which differs between the two targets, so the two
            // history rows never share a key. The long status is cast to int before it is bound.
            sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS, APPLIED_TIME, REMARKS) VALUES (?, ?, ?, ?, 1700000000000, 'dc.db.config.status.failed')",
                t[0], collection, t[0], (int) t[1]);
        }
    }

    /** The rows of the view whose column holds the value. */
    private static JSONArray rowsWith(String path, String column, Object value) throws Exception {
        // Filters on the client side, for views that have no parameter narrowing them to the
        // seeded rows.
        JSONArray matching = new JSONArray();
        for (Object row : rows(path)) {
            // Both sides are compared as strings, so a long such as 756789012346 matches whether
            // the JSON holds it as a number or as text. opt gives null for a missing column, and
            // its string "null" matches no id or name used here.
            if (String.valueOf(value).equals(String.valueOf(((JSONObject) row).opt(column)))) {
                matching.put(row);
            }
        }
        return matching;
    }

    @Test
    void troubleshootingViewCountsTheCollectionsComputersAtEachFailedDistributionServer() throws Exception {
        long base = unique();
        // Offsets 0 to 4 name the collections, office, distribution server and patch, and the
        // computers start at base + 10, so no two ids overlap.
        long collection = base, other = base + 1, office = base + 2, server = base + 3, patch = base + 4;
        String name = "ts-" + base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, name, customer);
        computer(server, name + "-ds", "WG");
        // DS_STATUS 2 with a remarks key marks the office's distribution server as failed. The
        // view answers the key resolved to text, which is why "Failed" is expected below.
        sql("INSERT INTO DisServerDetails (RESOURCE_ID, BRANCH_OFFICE_ID, DS_STATUS, REMARKS) VALUES (?, ?, 2, 'dc.common.status.failed')", server, office);
        for (long c : new long[]{collection, other}) {
            sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", c, name + c);
            sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", c, customer);
        }
        // Computers 0 and 1 join collection and computer 2 joins other. All three are in the same
        // office with PRE_ERROR_GROUP_ID 2, the group the view is asked for, so the office row
        // counts 2 for collection and 1 for other.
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
        // All three computers share one office, so exactly one row is expected for the collection.
        assertEquals(1, rows.length(), rows.toString());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(name, row.getString("BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        assertEquals(2, row.getInt("no_of_machine_pblm_count"));
        assertEquals("Failed", row.getString("DisServerDetails.REMARKS"));
        // The same office seen through the other collection counts only computer 2.
        assertEquals(1, rows("/view/dsProblemView?errorGroupID=2&collectionID=" + other).getJSONObject(0).getInt("no_of_machine_pblm_count"));
    }

    @Test
    void rebootPendingViewListsTheDomainsComputersWaitingForARestart() throws Exception {
        long base = unique();
        String domain = "RB" + base, otherDomain = "RO" + base;
        computer(base, "waits-" + base, domain);
        computer(base + 1, "elsewhere-" + base, otherDomain);
        computer(base + 2, "restarted-" + base, domain);
        // One multi-row insert: the two TRUE rows wait for a restart, and the FALSE row does not.
        sql("INSERT INTO ResourceToRebootDetails (RESOURCE_ID, REBOOT_REQ_STATUS) VALUES (?, TRUE), (?, TRUE), (?, FALSE)", base, base + 1, base + 2);

        // The domain filter drops the other-domain computer even though it also waits.
        JSONArray rows = rows("/view/RebootPendingSystemsView?domain=" + domain);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("waits-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
        // computer() writes no AgentContact row, so the view answers its "---" placeholder for the
        // contact time.
        assertEquals("---", rows.getJSONObject(0).getString("AgentContact.LAST_CONTACT_TIME"));

        // The API takes no domain here, so both waiting computers are expected. pageLimit=1000
        // leaves room on the one page read for waiting computers seeded by other tests.
        HttpResponse<String> report = get("/dcapi/patch/reports/rebootPendingSystems?pageLimit=1000");
        assertEquals(200, report.statusCode(), report.body());
        JSONObject answer = new JSONObject(report.body());
        assertEquals("success", answer.getString("status"), report.body());
        String listed = answer.getJSONArray("messageResponse").toString();
        // Names are matched with their quotes, so a waiting name is not found inside a longer one.
        // The restarted name is checked without quotes, because any occurrence of it would be
        // wrong.
        assertEquals(true, listed.contains("\"waits-" + base + "\""), listed);
        assertEquals(true, listed.contains("\"elsewhere-" + base + "\""), listed);
        assertEquals(false, listed.contains("restarted-" + base), listed);
    }

    @Test
    void failedDownloadViewListsTheCollectionsPatchesByDownloadStatus() throws Exception {
        long base = unique();
        // The config data id is distinct from the collection id, and both patches hang off this
        // one config data.
        long collection = base, configData = base + 1, failed = base + 2, downloaded = base + 3;
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", collection, "dl-" + base);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID, ORDER_OF_EXECUTION) VALUES (?, ?, 0)", configData, collection);
        // Each pair is {patch, store status}: 223 for the failed download and 221 for the
        // downloaded one. The view's default lists 223 only, and downloadStatusId=221 switches it
        // to the other patch.
        long[][] patches = {{failed, 223}, {downloaded, 221}};
        for (long[] p : patches) {
            sql("INSERT INTO InstallPatchConfig (CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?)", configData, p[0]);
            sql("INSERT INTO Patch (PATCHID, BULLETINID, SEVERITYID) VALUES (?, ?, 4)", p[0], "KB" + p[0]);
            sql("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE) VALUES (?, ?, 1, 0)", p[0], p[0]);
            sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH, REMARKS) VALUES (?, 1, ?, 'kb.msu', 'dc.common.status.failed')", p[0], (int) p[1]);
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

    @Test
    void installedAndMissingDetailViewsListOnlyTheirStatus() throws Exception {
        // office and base are the same number, which is fine because they go into different
        // tables.
        long base = unique(), office = base, pc = base + 1, installed = base + 2, missing = base + 3;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(pc, "pc-" + base, "D" + base, office);
        patch(installed);
        patch(missing);
        // On the same computer, 201 marks the installed patch and 202 the missing one; each detail
        // view must list only its own status.
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 201), (?, ?, 202)", pc, installed, pc, missing);

        JSONArray rows = rows("/view/installedDetailView?selectedResourceId=" + pc);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + installed, rows.getJSONObject(0).getString("Patch.BULLETINID"));
        rows = rows("/view/missingDetailView?selectedResourceId=" + pc);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + missing, rows.getJSONObject(0).getString("Patch.BULLETINID"));
    }

    @Test
    void patchFilterViewShowsTheDownloadStatusAndTheApprovalIcon() throws Exception {
        long base = unique(), scope = base, downloaded = base + 1;
        patch(downloaded);
        // Ties admin's login to this summary scope, and the next rows put the patch in the scope
        // as missing (202) on one of one scanned computer.
        sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", scope, admin.loginId());
        sql("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (?, ?, 202)", downloaded, scope);
        sql("INSERT INTO ScopeAffSystemCount (SUMMARY_SCOPE_ID, PATCH_ID, MISSING_SYSTEM, INSTALLED_SYSTEM, FAILED_SYSTEM, SCANNED_SYSTEM) VALUES (?, ?, 1, 0, 0, 1)", scope, downloaded);
        // Store status 221 is the one the view labels Downloaded with the success icon.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 221, 'kb.msu')", downloaded);
        // CustomerPatchStatus 211 is the approval status, which the view answers with the approved
        // icon in csd.LABEL.
        sql("INSERT INTO CustomerPatchStatus (CUSTOMER_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 211)", customer, downloaded);

        // The view takes no parameter naming this patch, so rowsWith picks it out by id.
        JSONArray rows = rowsWith("/view/applicablePatchFilterView", "p.PATCHID", downloaded);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("<img src='/images/success.gif'>&nbsp;&nbsp;dc.patch.patchviews.Downloaded", rows.getJSONObject(0).getString("psl.STATUS_ID"));
        assertTrue(rows.getJSONObject(0).getString("csd.LABEL").startsWith("<img src='images/approved_icon.gif'"), rows.toString());
    }

    @Test
    void uploadViewsAnswerThePatchesToUpload() throws Exception {
        long patch = unique();
        patch(patch);
        // UploadPatchList is keyed by location id, which patch() set equal to the patch id.
        sql("INSERT INTO UploadPatchList (PMLOCATIONID) VALUES (?)", patch);

        JSONArray rows = rows("/view/patchUploadViewTable?SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + patch);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("p" + patch + ".msu", rows.getJSONObject(0).getString("PMPatchLocation.PATCHNAME"));
        // No PatchStoreLocation row exists for this patch, so the label is the not-yet-downloaded
        // one; compare the failure icon for status 223 in failedPatchDownloadShowsTheFailureIcon.
        assertEquals("<img src='/images/yettodownload.png'>&nbsp;&nbsp;dc.patch.patchviews.Not_yetdownloaded", rows.getJSONObject(0).getString("PatchStoreStatusDefn.LABEL"));
        // %5B%5D is the URL encoding of [], so the parameter sent is selectedValues[] carrying the
        // patch id.
        rows = rows("/view/uploadRequiredPatchesView?showUploadSuccessPatch=true&selectedValues%5B%5D=" + patch);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + patch, rows.getJSONObject(0).getString("Patch.BULLETINID"));

        long superseded = patch + 1;
        patch(superseded);
        // ISSUPERCEDED = 1 marks the second patch superseded. It is still queued for upload, so
        // only the superseded rule can hide it.
        sql("UPDATE Patch SET ISSUPERCEDED = 1 WHERE PATCHID = ?", superseded);
        sql("INSERT INTO UploadPatchList (PMLOCATIONID) VALUES (?)", superseded);
        assertEquals(0, rows("/view/patchUploadViewTable?scanStatus=&SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + superseded).length(),
            "an empty scanStatus is no filter, and superseded patches stay hidden");
    }

    @Test
    void patchConfigurationViewsShowEachComputersDeploymentStatus() throws Exception {
        long base = unique(), office = base, succeeded = base + 1, failed = base + 2, patch = base + 3, collection = base + 4;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(succeeded, "ok-" + base, "WG", office);
        agent(failed, "ko-" + base, "WG", office);
        patch(patch);
        deployment(collection, patch, succeeded, failed);

        // The view lists both targets of the collection, so the succeeded computer is picked by
        // name.
        JSONObject row = rowsWith("/view/patchConfigDetaildView?collectionID=" + collection, "Resource.NAME", "ok-" + base).getJSONObject(0);
        assertEquals(succeeded, row.getLong("Resource.RESOURCE_ID"));
        assertEquals(6, row.getInt("AppliedConfigHistory.STATUS"));
        // The applied time is the fixed value deployment() wrote into AppliedConfigHistory.
        assertEquals(1700000000000L, row.getLong("AppliedConfigHistory.APPLIED_TIME"));
        row = rowsWith("/view/patchTargetDetailsView?collectionID=" + collection, "Resource.NAME", "ok-" + base).getJSONObject(0);
        assertTrue(row.getString("ConfigStatusDefn.LABEL").endsWith("> dc.db.config.status.succeeded"), row.toString());
        // Both targets of deployment are in the collection, so the test group's systems view lists
        // two computers.
        assertEquals(2, rows("/view/testGroupSystemsView?collId=" + collection).length());
    }

    /** With a download window configured, download status -1 (any) lists the approved patch whose download failed, as the default statuses do. */
    @Test
    void testGroupApprovedViewWithAWindowAndAnyDownloadStatusListsTheFailedDownload() throws Exception {
        long base = unique(), patch = base, collection = base + 1;
        patch(patch);
        // Store status 223 is the failed download; the view must still list the patch because it
        // is approved (211) and in the collection.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 223, 'kb.msu')", patch);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, CREATION_TIME) VALUES (?, ?, 0)", collection, "tg-" + base);
        sql("INSERT INTO CollectionToPatch (COLLECTION_ID, PATCHID) VALUES (?, ?)", collection, patch);
        sql("INSERT INTO CustomerPatchStatus (PATCH_ID, CUSTOMER_ID, STATUS_ID, UPDATED_TIME) VALUES (?, ?, 211, 1700000000000)", patch, customer);

        // downloadStatus=-1 together with isWindowConfigured=true must still include the failed
        // download, as the doc comment says.
        JSONArray rows = rows("/view/testGroupApprovedPatchView?collId=" + collection + "&isWindowConfigured=true&downloadStatus=-1");
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + patch, rows.getJSONObject(0).getString("Patch.BULLETINID"));
    }

    /** A technician who filters a test group's computers with an empty deployment status sees only the computers mapped to the login, not those of another user. */
    @Test
    void testGroupComputersViewWithAnEmptyDeployStatusShowsATechnicianOnlyTheirComputers() throws Exception {
        long base = unique(), mine = base, other = base + 1, collection = base + 2;
        computer(mine, "mine-" + base, "WG");
        computer(other, "other-" + base, "WG");
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", collection, "tg-" + base);
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 3), (?, ?, 3)", collection, mine, collection, other);
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A Technician with only read roles and without All_Managed_Computer, so its view
            // depends on the resource mapping.
            tech = TestUsers.add(c, "tgtech-" + base, "s3cret", "Technician", "PatchMgmt_Read", "Common_Read");
        }
        // mine is mapped to tech and other to admin, so each computer belongs to one login. The
        // empty deployStatus must not lift the technician's mapping filter.
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?), (?, ?)", tech.loginId(), mine, admin.loginId(), other);

        JSONArray rows = rows(tech, "/view/testGroupViewForSystem?collId=" + collection + "&deployStatus=");
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("mine-" + base, rows.getJSONObject(0).getString("r.NAME"));
    }

    @Test
    void patchTargetDetailsViewListsAComputersPatchesWithoutACollection() throws Exception {
        long base = unique(), pc = base, other = base + 1, patch = base + 2, collection = base + 3;
        computer(pc, "pc-" + base, "WG");
        computer(other, "other-" + base, "WG");
        patch(patch);
        // pc is deployment's succeeded target and other its failed one; only pc's single patch is
        // expected back.
        deployment(collection, patch, pc, other);

        // No collectionID is sent, and the view is asked by resource alone.
        JSONArray rows = rows("/view/patchTargetDetailsView?resourceID=" + pc);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("KB" + patch, rows.getJSONObject(0).getString("Patch.BULLETINID"));
    }

    @Test
    void patchFilterViewListsThePatchesOfTheReleasePeriodWhenAllMissingPatchesAreAsked() throws Exception {
        long base = unique(), scope = base, patch = base + 1;
        patch(patch);
        sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", scope, admin.loginId());
        sql("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (?, ?, 202)", patch, scope);
        sql("INSERT INTO ScopeAffSystemCount (SUMMARY_SCOPE_ID, PATCH_ID, MISSING_SYSTEM, INSTALLED_SYSTEM, FAILED_SYSTEM, SCANNED_SYSTEM) VALUES (?, ?, 1, 0, 0, 1)", scope, patch);

        // gt_120 and missingPatches=all together must still list the patch, whose release time is
        // the fixed one patch() wrote. rowsWith picks it out among other patches in admin's scope.
        assertEquals(1, rowsWith("/view/applicablePatchFilterView?releaseCategory=gt_120&missingPatches=all", "p.PATCHID", patch).length());
    }

    @Test
    void featureUpdatesViewWithoutTargetComputersListsTheVersionsUpdatesMissingOnAnyComputer() throws Exception {
        long base = unique(), pc = base, missing = base + 1, installed = base + 2;
        computer(pc, "fu-" + base, "WG");
        patch(missing);
        patch(installed);
        // The parameter name ends in version V + base, and its value lists both patch ids
        // comma-separated. The view asked for that version reads only this parameter.
        sql("INSERT INTO PatchCrawlerParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", "LatestWin10FeaturePack_V" + base, missing + "," + installed);
        // The computer misses the first patch (202) and holds the second (201), so only the first
        // is expected.
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202), (?, ?, 201)", pc, missing, pc, installed);

        JSONArray rows = rows("/view/winFeatureUpdatesView?OSName=windows10&version=V" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(missing, rows.getJSONObject(0).getLong("Patch.PATCHID"));
    }

    @Test
    void failedDownloadComputersViewListsTheComputersWaitingForThePatch() throws Exception {
        long base = unique(), office = base, waiting = base + 1, other = base + 2, patch = base + 3, collection = base + 4;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(waiting, "waits-" + base, "WG", office);
        agent(other, "other-" + base, "WG", office);
        patch(patch);
        deployment(collection, patch, waiting, other);
        // The live-status settings row is one per customer and may already exist from another
        // test.
        sql("INSERT INTO LiveStatusSettings (CUSTOMER_ID, LAST_SYNC_TIME) VALUES (?, 0) ON CONFLICT DO NOTHING", customer);
        // Both computers miss the patch, so this row alone sets the waiting computer apart: only
        // it gets PRE_ERROR_GROUP_ID 4.
        sql("INSERT INTO PatchDeployedTimeForColln (COLLECTION_ID, RESOURCE_ID, PRE_ERROR_GROUP_ID) VALUES (?, ?, 4)", collection, waiting);
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202), (?, ?, 202)", waiting, patch, other, patch);
        // Store status 223 for language 0 matches the languageId=0 the view is asked for.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 223, 'kb.msu')", patch);

        JSONArray rows = rows("/view/PatchDownloadFailedResourceTSView?viewContext=PatchDownloadFailedTSView&languageId=0&patchId=" + patch + "&collectionID=" + collection);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("waits-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
    }

    @Test
    void failedInstallComputersViewShowsATechnicianOnlyTheComputersMappedToHim() throws Exception {
        long base = unique(), office = base, mapped = base + 1, other = base + 2, patch = base + 3, collection = base + 4;
        // The code is base % 1,000,000,000, which always fits an int (at most 999,999,999). For
        // example, base 756,789,012,345 gives 789,012,345, a code no other test in this file
        // writes.
        int error = (int) (base % 1_000_000_000);
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(mapped, "mapped-" + base, "WG", office);
        agent(other, "other-" + base, "WG", office);
        patch(patch);
        deployment(collection, patch, mapped, other);
        // The error code belongs to group 5, the errorGroupID the view is asked for.
        sql("INSERT INTO EPMErrorCodes (ERROR_ID, ERROR_GROUP_ID, REMARKS) VALUES (?, 5, 'failed')", error);
        for (long pc : new long[]{mapped, other}) {
            // Both computers fail after deployment in group 5 with the same error code, so only
            // the resource mapping can tell them apart.
            sql("INSERT INTO PatchDeployedTimeForColln (COLLECTION_ID, RESOURCE_ID, PRE_ERROR_GROUP_ID, POST_ERROR_GROUP_ID) VALUES (?, ?, 0, 5)", collection, pc);
            sql("INSERT INTO InstallPatchStatus (RESOURCE_ID, PATCH_ID, COLLECTION_ID, ERROR_CODE) VALUES (?, ?, ?, ?)", pc, patch, collection, error);
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", pc, patch);
        }
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "tstech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "PatchMgmt_Read", "PatchMgmt_Write");
        }
        // Only mapped is given to the technician; other has no mapping row at all.
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", tech.loginId(), mapped);

        String path = "/view/appCorruptView?errorGroupID=5&collectionID=" + collection;
        // Admin sees both failing computers, while the technician sees only the mapped one.
        assertEquals(2, rows(path).length());
        JSONArray rows = rows(tech, path);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("mapped-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
    }

    @Test
    void biosViewListsTheComputersWithAnInstalledAgent() throws Exception {
        long base = unique(), office = base, pc = base + 1;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        // The domain B + base is unique to this test, so the domain filter alone leaves the one
        // agent.
        agent(pc, "bios-" + base, "B" + base, office);

        JSONArray rows = rows("/view/PatchBIOSProtectedSystemView?domain=B" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("bios-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
    }

    @Test
    void biosMappingViewKeepsToTheCustomerWhenAFilterIsNoNumber() throws Exception {
        long base = unique(), own = base, foreign = base + 1, credential = base + 2;
        // Two resources of type 101, one of the default customer and one of customer + 1. Both are
        // tied below to the same credential of the default customer.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?), (?, ?, 101, ?)",
            own, "own-" + base, customer, foreign, "foreign-" + base, customer + 1);
        sql("INSERT INTO Credential (CREDENTIAL_ID, CREDENTIAL_NAME, CREDENTIAL_TYPE, CUSTOMER_ID) VALUES (?, ?, 303, ?)", credential, "bios-" + base, customer);
        sql("INSERT INTO ResourceCredentialRel (RESOURCE_ID, CREDENTIAL_ID) VALUES (?, ?), (?, ?)", own, credential, foreign, credential);
        // Maps the credential to admin's user id, not its login id.
        sql("INSERT INTO UserCredentialMapping (CREDENTIAL_ID, USER_ID) VALUES (?, ?)", credential, admin.userId());

        try {
            List<Object> names = new ArrayList<>();
            // createdBy is not a number, yet the view must still keep to the default customer: own
            // is listed and foreign is not.
            for (Object row : rows("/view/PatchBIOSMappingView?createdBy=anyone")) {
                names.add(((JSONObject) row).get("Resource.NAME"));
            }
            assertTrue(names.contains("own-" + base) && !names.contains("foreign-" + base), names.toString());
        } finally {
            // Child rows go first, then the credential, whether or not the assertion passed. The
            // two resources remain.
            sql("DELETE FROM ResourceCredentialRel WHERE CREDENTIAL_ID = ?", credential);
            sql("DELETE FROM UserCredentialMapping WHERE CREDENTIAL_ID = ?", credential);
            sql("DELETE FROM Credential WHERE CREDENTIAL_ID = ?", credential);
        }
    }

    @Test
    void redhatCertificateViewAnswersTheCertificates() throws Exception {
        long base = unique(), pc = base, cert = base + 1;
        computer(pc, "rh-" + base, "WG");
        sql("INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS) VALUES (?, 1)", pc);
        // to_timestamp(0) is a PostgreSQL function giving the epoch instant. The certificate view
        // needs the live-status row above as well as this one.
        sql("INSERT INTO RedhatCertDetails (ID, RESOURCE_ID, EDITION, EXPIRY_DATE, STATUS_CODE) VALUES (?, ?, 'server', to_timestamp(0), 301)", cert, pc);

        JSONArray rows = rows("/view/redhatCertDetailsView?SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=rh-" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("server", rows.getJSONObject(0).getString("RedhatCertDetails.EDITION"));
    }

    @Test
    void supportedPatchesViewListsTheSupportedPatches() throws Exception {
        long patch = unique();
        patch(patch);
        // Product 1 is shared and only added once; the applicability row below ties the patch to
        // it.
        sql("INSERT INTO DCSupportedApplications (PRODUCTID) VALUES (1) ON CONFLICT DO NOTHING");
        sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 1, 0, 1)", patch);

        JSONArray rows = rows("/view/SupportedPatchesView?SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + patch);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(patch, rows.getJSONObject(0).getLong("Patch.PATCHID"));
    }

    @Test
    void supportedPatchesViewFiltersOnTheTablesAroundItsBaseQuery() throws Exception {
        // Ids are base * 10 and base * 10 + 1, so both bulletins start with KB + base. With base
        // 756,789,012,345, these are KB7567890123450 and KB7567890123451.
        long base = unique(), downloaded = base * 10, notDownloaded = downloaded + 1;
        sql("INSERT INTO DCSupportedApplications (PRODUCTID) VALUES (1), (2) ON CONFLICT DO NOTHING");
        for (long patch : new long[]{downloaded, notDownloaded}) {
            patch(patch);
            sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 1, 0, 1)", patch);
        }
        // a patch of two products is listed once
        sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 2, 0, 1)", downloaded);
        // Only the first patch has a store row (221), so the download filter is what separates the
        // two.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 221, 'kb.msu')", downloaded);

        // patch() gave both patches platform 1 and vendor Microsoft, so those filters pass both.
        // The download filter alone must leave one row, and the second product row must not
        // duplicate it.
        JSONArray rows = rows("/view/SupportedPatchesView?dloadValue=0&platFormId=1&vendorName=Microsoft&SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(downloaded, rows.getJSONObject(0).getLong("Patch.PATCHID"));
    }

    @Test
    void supportedPatchesNarrowByProductAndServicePack() throws Exception {
        long base = unique(), both = base * 10, other = both + 1;
        sql("INSERT INTO DCSupportedApplications (PRODUCTID) VALUES (1), (2) ON CONFLICT DO NOTHING");
        patch(both);
        patch(other);
        // both applies to product 1 and to product 2 with service pack 0, while other applies to
        // product 2 with service pack 1. productId=2 with servicePackId=0 therefore leaves only
        // both.
        sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 1, 0, 1), (?, 2, 0, 1), (?, 2, 1, 1)", both, both, other);

        JSONArray rows = rows("/view/SupportedPatchesView?patchTypeParam=Supported&productId=2&servicePackId=0&SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(both, rows.getJSONObject(0).getLong("Patch.PATCHID"));
    }

    @Test
    void latestPatchesNarrowToThePatchesThatHaveAnApprovalStatus() throws Exception {
        long base = unique(), approved = base * 10, other = approved + 1;
        sql("INSERT INTO DCSupportedApplications (PRODUCTID) VALUES (1) ON CONFLICT DO NOTHING");
        for (long patch : new long[]{approved, other}) {
            patch(patch);
            sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 1, 0, 1)", patch);
            // Both patches are new, so NewPatchInfo does not separate them.
            sql("INSERT INTO NewPatchInfo (PATCHID) VALUES (?)", patch);
        }
        // Only approved gets a CustomerPatchStatus row (211).
        sql("INSERT INTO CustomerPatchStatus (CUSTOMER_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 211)", customer, approved);

        // The criteria are JSON, so they are URL-encoded before going into the query string.
        // Column 38027 with "not empty" is expected to keep the patch that has an approval status.
        String filter = URLEncoder.encode("{\"criteria\":[{\"columnID\":38027,\"comparator\":\"not empty\"}]}", StandardCharsets.UTF_8);
        JSONArray rows = rows("/view/LatestPatchesView?criteriaJSON=" + filter + "&SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(approved, rows.getJSONObject(0).getLong("Patch.PATCHID"));
    }

    @Test
    void systemsReportNarrowsToTheDomainAndToTheComputersMissingThePatch() throws Exception {
        long base = unique(), office = base, missing = base + 1, patch = base + 3;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(missing, "kb-" + base, "K" + base, office);
        agent(base + 2, "other-" + base, "L" + base, office);
        sql("INSERT INTO OSFamily (OSFAMILY_ID, NAME) VALUES (1, 'Windows') ON CONFLICT DO NOTHING");
        // Both computers get family 1, so only domain and patch status tell them apart.
        sql("UPDATE Computer SET OSFAMILY_ID = 1 WHERE RESOURCE_ID IN (?, ?)", missing, base + 2);
        patch(patch);
        // The kbnumber filter matches Q + base. patch() had written '1', which every patch shares.
        sql("UPDATE MSPatch SET SQNUMBER = ? WHERE PATCHID = ?", "Q" + base, patch);
        // Only kb- misses the patch; other- has no status row for it.
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", missing, patch);

        // Each filter is tried alone, and each must narrow the report to the one computer.
        for (String filter : new String[]{"domain=K" + base, "kbnumber=Q" + base}) {
            HttpResponse<String> report = get("/dcapi/patch/reports/systems?pageLimit=1000&" + filter);
            JSONObject answer = new JSONObject(report.body());
            assertEquals("success", answer.getString("status"), report.body());
            assertEquals(1, answer.getJSONArray("messageResponse").length(), report.body());
            assertEquals("kb-" + base, answer.getJSONArray("messageResponse").getJSONObject(0).getString("ComputerName"));
        }
    }

    @Test
    void missingPatchesReportNarrowsToTheDomainsComputersAndToTheKbNumber() throws Exception {
        // scope and office share base, which is fine because they go into different tables.
        long base = unique(), scope = base, office = base, patch = base + 3, other = base + 4;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(base + 1, "in-" + base, "M" + base, office);
        agent(base + 2, "out-" + base, "N" + base, office);
        patch(patch);
        patch(other);
        sql("UPDATE MSPatch SET SQNUMBER = ? WHERE PATCHID = ?", "Q" + base, patch);
        // in- misses patch and out- misses other, so each filter has exactly one patch to keep.
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202), (?, ?, 202)", base + 1, patch, base + 2, other);
        // the patch summary of the technician's scope
        sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", scope, admin.loginId());
        for (long p : new long[]{patch, other}) {
            sql("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (?, ?, 202)", p, scope);
            sql("INSERT INTO ScopeAffSystemCount (SUMMARY_SCOPE_ID, PATCH_ID, MISSING_SYSTEM, INSTALLED_SYSTEM, FAILED_SYSTEM, SCANNED_SYSTEM) VALUES (?, ?, 1, 0, 0, 1)", scope, p);
        }

        // The domain filter keeps patch because only in- is in M + base. The kbnumber filter keeps
        // it because only patch has SQNUMBER Q + base.
        for (String filter : new String[]{"domain=M" + base, "kbnumber=Q" + base}) {
            HttpResponse<String> report = get("/dcapi/patch/reports/missingPatches?pageLimit=1000&" + filter);
            JSONObject answer = new JSONObject(report.body());
            assertEquals("success", answer.getString("status"), report.body());
            assertEquals(1, answer.getJSONArray("messageResponse").length(), report.body());
            assertEquals("KB" + patch, answer.getJSONArray("messageResponse").getJSONObject(0).getString("P.bulletinid"));
        }
    }

    @Test
    void failedPatchDownloadShowsTheFailureIcon() throws Exception {
        long patch = unique();
        patch(patch);
        // Store status 223 gives the failure icon with the failed label, unlike the
        // not-yet-downloaded label of a patch with no store row.
        sql("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 223, 'kb.msu')", patch);

        JSONArray rows = rows("/view/patchUploadViewTable?SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + patch);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("<img src='/images/failureicon.gif'>&nbsp;&nbsp;dc.db.config.status.failed", rows.getJSONObject(0).getString("PatchStoreStatusDefn.LABEL"));
    }

    @Test
    void patchReportFilterNarrowsTheComplianceReportToTheDomain() throws Exception {
        long base = unique(), office = base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        // Two agents in different domains, F + base and G + base; only the first should be
        // reported.
        agent(base + 1, "in-" + base, "F" + base, office);
        agent(base + 2, "out-" + base, "G" + base, office);

        HttpResponse<String> report = get("/dcapi/patch/reports/systemCompliance?pageLimit=1000&domain=F" + base);
        assertEquals(200, report.statusCode(), report.body());
        JSONObject answer = new JSONObject(report.body());
        assertEquals("success", answer.getString("status"), report.body());
        assertEquals(1, answer.getJSONArray("messageResponse").length(), report.body());
        assertEquals("in-" + base, answer.getJSONArray("messageResponse").getJSONObject(0).getString("ComputerName"));
    }

    @Test
    void complianceReportLinksCarryTheOtherParametersEncoded() throws Exception {
        long base = unique(), office = base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(base + 1, "a-" + base, "L" + base, office);
        agent(base + 2, "b-" + base, "L" + base, office);

        // With two computers in the domain and pageLimit=1, a next page exists. note is sent
        // encoded: a%20b%26c%3Dd stands for "a b&c=d", and if it were copied back decoded, its &
        // would split it into note=a b and c=d.
        HttpResponse<String> report = get("/dcapi/patch/reports/systemCompliance?pageLimit=1&page=1&domain=L" + base + "&note=a%20b%26c%3Dd");
        assertEquals(200, report.statusCode(), report.body());
        String next = new JSONObject(report.body()).getJSONObject("Links").getString("next");
        // The next link must carry note still encoded, followed by a separator, and must ask for
        // page 2 with the same page size.
        assertTrue(next.contains("note=a%20b%26c%3Dd&") && next.contains("page=2&pageLimit=1"), next);
    }

    @Test
    void patchComplianceOfTheFilteredComputersNarrowsToTheCompliantPatches() throws Exception {
        long base = unique(), scope = base, installed = base + 1, missing = base + 2;
        // Both computers are in domain PC + base, the value the criteria filter on.
        computer(base + 3, "c1-" + base, "PC" + base);
        computer(base + 4, "c2-" + base, "PC" + base);
        sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", scope, admin.loginId());
        for (long patch : new long[]{installed, missing}) {
            patch(patch);
            sql("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (?, ?, 202)", patch, scope);
            // Each computer holds installed (201) and misses missing (202), so only installed
            // counts as compliant across the filtered computers.
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, ?), (?, ?, ?)",
                base + 3, patch, patch == installed ? 201 : 202, base + 4, patch, patch == installed ? 201 : 202);
        }
        // Column 38002 compared with equal to the domain name; the compliance report test below
        // uses the same column for its domain filter.
        String filter = URLEncoder.encode("{\"criteria\":[{\"columnID\":38002,\"comparator\":\"equal\",\"searchValue\":[\"PC" + base + "\"]}]}", StandardCharsets.UTF_8);

        String path = "/view/patchComplianceView?complianceStatus=compliant&criteriaJSON=" + filter;
        assertEquals(1, rowsWith(path, "Patch.PATCHID", installed).length());
        assertEquals(0, rowsWith(path, "Patch.PATCHID", missing).length());
    }

    @Test
    void computersViewSortedWithoutASortColumnListsOnlyTheManagedComputers() throws Exception {
        long base = unique(), office = base, managed = base + 1, unmanaged = base + 2;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        scanned(managed, "in-" + base, "K" + base, office, 1);
        scanned(unmanaged, "out-" + base, "K" + base, office, 1);
        // 60 in place of the 61 computer() wrote takes this computer out of the managed set.
        sql("UPDATE ManagedComputer SET MANAGED_STATUS = 60 WHERE RESOURCE_ID = ?", unmanaged);

        // _SO=A asks for ascending order while no sort column is sent. branchId narrows the view
        // to this office, where the two computers differ only in managed status.
        String path = "/view/applicableSystemFilterView?_SO=A&_PL=1000&branchId=" + office;
        assertEquals(1, rowsWith(path, "r.RESOURCE_ID", managed).length());
        assertEquals(0, rowsWith(path, "r.RESOURCE_ID", unmanaged).length());
    }

    @Test
    void computersMissingACriticalOrImportantPatchAreHighlyVulnerable() throws Exception {
        long base = unique(), office = base;
        String domain = "H" + base;
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // An Administrator with All_Managed_Computer, whose counts are read through its own
            // login.
            tech = TestUsers.add(c, "health-" + base, "s3cret", "Administrator", "All_Managed_Computer", "PatchMgmt_Read", "PatchMgmt_Admin");
        }
        // The technician's scope is the customer's summary scope, so the counts read for tech
        // cover the customer's computers, these included.
        sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", PatchUtil.getInstance().getSummaryScopeIdForCustomer(customer), tech.loginId());
        // the shipped health policy: a critical or important patch missing makes a computer highly vulnerable, a moderate or low one vulnerable
        String policy = "/dcapi/patch/settings/healthPolicy", type = "application/healthPolicy.v1+json";
        // The current policy is read first, so its severity counts can be put back in finally.
        JSONObject saved = new JSONObject(call(admin, "GET", policy, type, null).body());
        JSONObject shipped = new JSONObject("{\"severityCounts\":{\"highlyVulnerable\":{\"critical\":1,\"important\":1,\"moderate\":0,\"low\":0},"
            + "\"vulnerable\":{\"critical\":0,\"important\":0,\"moderate\":1,\"low\":1}},\"ignoreTPExclusions\":[],\"considerOnlyApprovedPatches\":false,"
            + "\"ignoreTPApplications\":false,\"ignoreBIOSApplications\":false,\"excludePatchBasedOn\":1,\"excludePatchForLast\":0}");
        // From here on, the shipped thresholds below are in force for every request until finally
        // runs.
        assertEquals(200, call(admin, "PUT", policy, type, shipped.toString()).statusCode());
        try {
            // Counted before any of this test's rows exist, so the later difference covers only
            // the five computers added below.
            JSONObject before = counts(tech);
            sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
            // a patch of each severity, 1 low to 4 critical; the computers miss: critical, important, critical and low, moderate, low
            int[][] missing = {{4}, {3}, {4, 1}, {2}, {1}};
            // Patch base + 10 + s gets severity s, so the numbers in missing name patches
            // directly: 4 is patch base + 14.
            for (int s = 1; s <= 4; s++) {
                patch(base + 10 + s);
                sql("UPDATE Patch SET SEVERITYID = ? WHERE PATCHID = ?", s, base + 10 + s);
            }
            for (int i = 0; i < missing.length; i++) {
                // Computers are base + 20 to base + 24, named h0 to h4 in that order.
                scanned(base + 20 + i, "h" + i + "-" + base, domain, office, 1);
                for (int s : missing[i]) {
                    sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", base + 20 + i, base + 10 + s);
                }
            }

            JSONObject after = counts(tech);
            // health=3 lists the highly vulnerable computers and health=2 the vulnerable ones, in
            // name order.
            assertEquals(List.of("h0-" + base, "h1-" + base, "h2-" + base), reported("/dcapi/patch/reports/systemHealth?health=3&domain=" + domain, "ComputerName"));
            assertEquals(List.of("h3-" + base, "h4-" + base), reported("/dcapi/patch/reports/systemHealth?health=2&domain=" + domain, "ComputerName"));
            // The differences are 3 and 2, matching the computer lists above.
            assertEquals(before.optInt("highlyVulnerable") + 3, after.optInt("highlyVulnerable"), after.toString());
            assertEquals(before.optInt("vulnerableSystems") + 2, after.optInt("vulnerableSystems"), after.toString());
        } finally {
            // Only severityCounts is taken from the saved policy; the other fields keep the
            // shipped values sent earlier.
            call(admin, "PUT", policy, type, shipped.put("severityCounts", saved.get("severityCounts")).toString());
        }
    }

    /** The technician's patch resource counts after an administrator's full patch summary. */
    private static JSONObject counts(TestUsers.User tech) throws Exception {
        // Regenerates the patch reports before reading, so the counts include the rows just
        // inserted.
        assertEquals(200, call(admin, "POST", "/dcapi/patch/internal/generatePatchReports", "*/*", null).statusCode());
        // Read as tech with the versioned resource-count media type; the numbers sit under
        // "resourcecount".
        HttpResponse<String> counts = call(tech, "GET", "/dcapi/patch/systems/resourceCounts", "application/resourcecounts.v1+json", null);
        assertEquals(200, counts.statusCode(), counts.body());
        return new JSONObject(counts.body()).getJSONObject("resourcecount");
    }

    @Test
    void unapprovedMissingPatchesNarrowToTheApplicationOrHardware() throws Exception {
        long base = unique(), scope = base, app = base + 1, hardware = base + 2;
        String approval = "/dcapi/patch/settings/approvalSettings", type = "application/approvalSettings.v1+json";
        // With manual approval, the seeded patches count as unapproved.
        assertEquals(200, call(admin, "POST", approval, type, "{\"patch_approval\":\"manual\"}").statusCode());
        try {
            // patches the sync brings after manual approval is on: one of an application, one of a hardware
            int product = 1_900_000_000 + (int) (base % 100_000_000);
            sql("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1'), (?, ?, '1')", product, "App-" + base, product + 1, "HW-" + base);
            sql("INSERT INTO TechnicianScopeRel (SUMMARY_SCOPE_ID, TECH_ID) VALUES (?, ?)", scope, admin.loginId());
            for (long patch : new long[]{app, hardware}) {
                patch(patch);
                // app applies to the App product and hardware to the HW product, so each name
                // filter keeps one patch.
                sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, ?, 0, 1)", patch, patch == app ? product : product + 1);
                // The patch is missing in admin's scope; no per-computer status rows are needed
                // for this report.
                sql("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (?, ?, 202)", patch, scope);
            }

            String report = "/dcapi/patch/reports/unapprovedMissingPatches?pageLimit=1000&";
            assertEquals(List.of("KB" + app), reported(report + "application=App-" + base, "Patch.bulletinid"));
            assertEquals(List.of("KB" + hardware), reported(report + "hardware=HW-" + base, "Patch.bulletinid"));
        } finally {
            // Switches back to automatic approval whether or not the assertions passed.
            call(admin, "POST", approval, type, "{\"patch_approval\":\"automatic\"}");
        }
    }

    @Test
    void apdSystemReportsNarrowToTheOperatingSystemServicePackAndIpAddress() throws Exception {
        // office and task share base; the computers are base + 1 to base + 3.
        long base = unique(), office = base, task = base, mapped = base + 1, other = base + 2, unmapped = base + 3;
        String os = "OS-" + base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        for (long pc : new long[]{mapped, other, unmapped}) {
            // Names come from the offset, so mapped, other and unmapped are apd1, apd2 and apd3.
            scanned(pc, "apd" + (pc - base) + "-" + base, "WG", office, 1);
            // All three share the OS name. Only other gets a service pack, and the rest get "--".
            sql("UPDATE PatchMgmtOSInfo SET OS_NAME = ?, SERVICE_PACK = ? WHERE RESOURCE_ID = ?", os, pc == other ? "SP-" + base : "--", pc);
            // Each computer gets its own IP and MAC text derived from its id, so each address
            // filter matches one computer.
            sql("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS, MAC_ADDRESS) VALUES (?, ?, ?)", pc, "ip-" + pc, "mac-" + pc);
        }
        // an automatic patch deployment task whose collection holds two of them
        sql("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, CREATIONTIME, MODIFIEDTIME) VALUES (?, ?, 1, 1, 1)", task, "apd-" + base);
        // Marks the task as an automatic deployment task for platform 1, owned by admin.
        sql("INSERT INTO APDTasks (TASK_ID, PLATFORM_ID) VALUES (?, 1)", task);
        sql("INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (?, ?)", task, admin.userId());
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", task, "apd-" + base);
        sql("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", task, task);
        // The collection, which has the same id as the task, holds mapped and other; unmapped
        // stays outside.
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 3), (?, ?, 3)", task, mapped, task, other);

        String mappedReport = "/dcapi/patch/reports/apdMappedSystems?pageLimit=1000&", notMapped = "/dcapi/patch/reports/apdNotMappedSystems?pageLimit=1000&";
        // The OS filter matches both mapped computers and the service-pack filter matches other
        // only.
        assertEquals(List.of("apd1-" + base, "apd2-" + base), reported(mappedReport + "operatingSystem=" + os, "ComputerName"));
        assertEquals(List.of("apd2-" + base), reported(mappedReport + "servicePack=SP-" + base, "ComputerName"));
        assertEquals(List.of("apd1-" + base), reported(mappedReport + "ipAddress=ip-" + mapped, "ComputerName"));
        assertEquals(List.of("apd3-" + base), reported(notMapped + "operatingSystem=" + os, "ComputerName"));
        // mapped's IP belongs to a mapped computer, so the not-mapped report answers nothing for
        // it.
        assertEquals(List.of(), reported(notMapped + "ipAddress=ip-" + mapped, "ComputerName"));
        assertEquals(List.of("apd3-" + base), reported(notMapped + "MACAddress=mac-" + unmapped, "ComputerName"));
    }

    @Test
    void systemSummaryCountsTheComputersOperatingSystemPatchesAndListsItsApplications() throws Exception {
        long base = unique(), office = base, windows = base + 1, mac = base + 2;
        // 2,000,000,000 plus at most 99,999,999, plus offsets up to 4, still fits an int below
        // 2,147,483,647.
        int id = 2_000_000_000 + (int) (base % 100_000_000);
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        // the patch database: each platform's operating system (PMWinOS), an application of the OS maker (type 0), a third-party one (type 1)
        sql("INSERT INTO MSServicePack (SERVICEPACKID, NAME, SHORTNAME) VALUES (0, '--', '--') ON CONFLICT DO NOTHING");
        // The computer's SERVICE_PACK is matched against this NAME, and the summary answers the
        // SHORTNAME SP + id.
        sql("INSERT INTO MSServicePack (SERVICEPACKID, NAME, SHORTNAME) VALUES (?, ?, ?)", id, "Service Pack " + id, "SP" + id);
        String[] names = {"Win-", "Office-", "Chrome-", "Mac-", "Safari-"};
        // Each pair is {platform, product type}: platform 1 or 2, type 0 for the OS maker's
        // application and type 1 for a third-party one.
        int[][] details = {{1, 0}, {1, 0}, {1, 1}, {2, 0}, {2, 0}};
        for (int i = 0; i < names.length; i++) {
            sql("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id + i, names[i] + id);
            sql("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, VENDORID) VALUES (?, ?, ?, 1)", id + i, details[i][0], details[i][1]);
        }
        // Marks id (Win) and id + 3 (Mac) as operating-system products; the others become
        // applications.
        sql("INSERT INTO PMWinOS (PRODUCTID) VALUES (?), (?)", id, id + 3);
        scanned(windows, "win-" + base, "WG", office, 1);
        // The name matches MSServicePack's row, so the summary's servicePackName is SP + id.
        sql("UPDATE PatchMgmtOSInfo SET SERVICE_PACK = ? WHERE RESOURCE_ID = ?", "Service Pack " + id, windows);
        // The Windows computer has its OS with service pack id, and Office and Chrome with service
        // pack 0.
        sql("INSERT INTO ResourceToMSSoftware (RESOURCE_ID, PRODUCTID, SERVICEPACKID) VALUES (?, ?, ?), (?, ?, 0), (?, ?, 0)", windows, id, id, windows, id + 1, windows, id + 2);
        scanned(mac, "mac-" + base, "WG", office, 2);
        // a computer without a service pack ("--") takes its OS product's ("--" of MSAvailableSP)
        sql("UPDATE PatchMgmtOSInfo SET SERVICE_PACK = '--' WHERE RESOURCE_ID = ?", mac);
        sql("INSERT INTO MSAvailableSP (PRODUCTID, SERVICEPACKID) VALUES (?, 0)", id + 3);
        sql("INSERT INTO ResourceToMSSoftware (RESOURCE_ID, PRODUCTID, SERVICEPACKID) VALUES (?, ?, 0), (?, ?, 0)", mac, id + 3, mac, id + 4);
        // the Windows computer misses one patch of its OS and holds another; the Mac misses one
        long[][] patches = {{base + 10, windows, id, id, 202}, {base + 11, windows, id, id, 201}, {base + 12, mac, id + 3, 0, 202}};
        for (long[] p : patches) {
            patch(p[0]);
            sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, ?, ?, 1)", p[0], (int) p[2], (int) p[3]);
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, ?)", p[1], p[0], (int) p[4]);
        }

        JSONObject apps = summary(windows).getJSONObject("applications");
        // The first OS entry carries the missing and installed counts, 1 each from the patches
        // above.
        JSONObject os = apps.getJSONObject("os").getJSONArray("data").getJSONObject(0);
        assertEquals("Win-" + id, os.getString("productName"), apps.toString());
        assertEquals("SP" + id, os.getString("servicePackName"));
        assertEquals(1, os.getInt("missing"));
        assertEquals(1, os.getInt("installed"));
        assertEquals("Office-" + id, apps.getJSONObject("osApps").getJSONArray("data").getJSONObject(0).getString("productName"));
        assertEquals("Chrome-" + id, apps.getJSONObject("tpApps").getJSONArray("data").getJSONObject(0).getString("productName"));

        JSONObject macSummary = summary(mac);
        // scanned gave the Mac computer platform 2.
        assertEquals(2, macSummary.getInt("platformID"));
        apps = macSummary.getJSONObject("applications");
        os = apps.getJSONObject("os").getJSONArray("data").getJSONObject(0);
        assertEquals("Mac-" + id, os.getString("productName"), apps.toString());
        assertEquals(0, os.getInt("servicePackID"));
        assertEquals(1, os.getInt("missing"));
        assertEquals("Safari-" + id, apps.getJSONObject("osApps").getJSONArray("data").getJSONObject(0).getString("productName"));
        // Safari is type 0, so the Mac computer has no third-party application.
        assertEquals(0, apps.getJSONObject("tpApps").getJSONArray("data").length());
    }

    /** The computer's patch summary the administrator reads. */
    private static JSONObject summary(long resource) throws Exception {
        // Asked with the versioned system-summary media type; a status other than 200 fails with
        // the body as the message.
        HttpResponse<String> response = call(admin, "GET", "/dcapi/patch/systems/" + resource, "application/systemSummary.v1+json", null);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** An automatic deployment task (id base) of a patch to two computers: apd1-base installed it (207), apd2-base failed (206). */
    private static void apdDeployment(long base) throws Exception {
        // office and task share base; the computers are base + 1 and base + 2 and the patch is
        // base + 3.
        long office = base, task = base, installed = base + 1, failed = base + 2, patch = base + 3;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        // The critical severity row is shared, so the insert is skipped when it exists.
        sql("INSERT INTO PMSeverity (SEVERITYID, NAME) VALUES (4, 'Critical') ON CONFLICT DO NOTHING");
        patch(patch);
        sql("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, CREATIONTIME, MODIFIEDTIME) VALUES (?, ?, 1, 1, 1)", task, "apd-" + base);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, CREATION_TIME) VALUES (?, ?, 1)", task, "apd-" + base);
        sql("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", task, task);
        sql("INSERT INTO CollectionToPatch (COLLECTION_ID, PATCHID) VALUES (?, ?)", task, patch);
        for (long pc : new long[]{installed, failed}) {
            scanned(pc, "apd" + (pc - base) + "-" + base, "WG", office, 1);
            sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 3)", task, pc);
            // The installed computer holds the patch (201) and the failed one still misses it
            // (202).
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, ?)", pc, patch, pc == installed ? 201 : 202);
            // Deploy status 207 for the installed computer and 206 for the failed one, as the doc
            // comment names them.
            sql("INSERT INTO InstallPatchStatus (RESOURCE_ID, PATCH_ID, COLLECTION_ID, DEPLOY_STATUS_ID, UPDATED_TIME) VALUES (?, ?, ?, ?, 2)", pc, patch, task, pc == installed ? 207 : 206);
        }
    }

    @Test
    void apdDeploymentDetailsSortedAscendingByDefaultNarrowToTheInstallStatus() throws Exception {
        long base = unique();
        apdDeployment(base);

        // _SO=A with installStatus=206 must leave only the failed computer.
        JSONArray rows = rows("/view/apdDetailedView?taskId=" + base + "&_SO=A&installStatus=206");
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("apd2-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
    }

    @Test
    void apdDeploymentDetailsShowATechnicianOnlyTheComputersMappedToHim() throws Exception {
        long base = unique();
        apdDeployment(base);
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "apdtech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "PatchMgmt_Read");
        }
        // base + 1 is apd1 and is mapped to tech; base + 2 is mapped to admin.
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?), (?, ?)", tech.loginId(), base + 1, admin.loginId(), base + 2);

        JSONArray rows = rows(tech, "/view/apdDetailedView?taskId=" + base);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("apd1-" + base, rows.getJSONObject(0).getString("Resource.NAME"));
    }

    @Test
    void apdViewsWithoutATaskAnswerEmpty() throws Exception {
        // Neither view is given a taskId, and both must answer an empty list with status 200.
        assertEquals(0, rows("/view/apdSystemView").length());
        assertEquals(0, rows("/view/apdPatchView").length());
    }

    /** A technician sees the failed files of his remote office, and of none when the office id is mistyped. */
    @Test
    void apdFailedDistributionServerFilesShowNoOfficeForAMistypedOffice() throws Exception {
        // file and mine equal base, which is fine because they go into different tables.
        long base = unique(), file = base, patch = base + 3, mine = base, other = base + 1;
        sql("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, CREATIONTIME, MODIFIEDTIME) VALUES (?, ?, 1, 1, 1)", base, "apd-" + base);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", base, "apd-" + base);
        sql("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", base, base);
        sql("INSERT INTO CollectionToPatch (COLLECTION_ID, PATCHID) VALUES (?, ?)", base, patch);
        sql("INSERT INTO PatchToDepFiles (PATCHID, LANGUAGEID, FILE_ID) VALUES (?, 0, ?)", patch, file);
        sql("INSERT INTO DeploymentFileDetails (FILE_ID, FILE_NAME) VALUES (?, ?)", file, "f" + base + ".cab");
        // Both offices failed to download the file (223), so only the office filter separates
        // them.
        for (long office : new long[]{mine, other}) {
            sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + office, customer);
            sql("INSERT INTO BOFileDownloadStatus (BRANCH_OFFICE_ID, FILE_ID, STATUS_ID) VALUES (?, ?, 223)", office, file);
        }
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "apdtech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "PatchMgmt_Read");
        }
        // tech is mapped to mine only.
        sql("INSERT INTO UserRemoteOfficeMapping (LOGIN_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", tech.loginId(), mine);
        String view = "/view/apdTaskDSDepFileView?taskId=" + base + "&remoteOfficeID=";

        JSONArray rows = rows(tech, view + mine);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals("o" + mine, rows.getJSONObject(0).getString("BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        // A suffix makes the id no number; the view must answer 200 with no rows rather than list
        // other.
        assertEquals(0, rows(tech, view + mine + "x").length());
    }

    /** A mistyped download status fails the test group's failed-files and failed-packages views rather than list the files and packages of every collection. */
    @Test
    void testGroupFailedDownloadViewsWithAMistypedStatusListNoOtherCollection() throws Exception {
        long base = unique(), mine = base, other = base + 1;
        for (long collection : new long[]{mine, other}) {
            // Offsets 10 to 40 from collections that differ by 1 keep every id of mine apart from
            // those of other.
            long patch = collection + 10, file = collection + 20, configData = collection + 30, pkg = collection + 40;
            sql("INSERT INTO CollectionToPatch (COLLECTION_ID, PATCHID) VALUES (?, ?)", collection, patch);
            sql("INSERT INTO PatchToDepFiles (PATCHID, LANGUAGEID, FILE_ID) VALUES (?, 0, ?)", patch, file);
            sql("INSERT INTO DeploymentFileDetails (FILE_ID, FILE_NAME) VALUES (?, ?)", file, "f" + collection + ".msu");
            sql("INSERT INTO FileStoreLocation (FILE_ID, STATUS_ID) VALUES (?, 223)", file);
            sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
            // INSTALL_PATCH_ID reuses the config data id, which is unique per collection.
            sql("INSERT INTO InstallPatchConfig (INSTALL_PATCH_ID, CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?, ?)", configData, configData, patch);
            sql("INSERT INTO PatchToPackageRel (PACKAGE_ID, PATCH_ID) VALUES (?, ?)", pkg, patch);
            sql("INSERT INTO PackageInfo (PACKAGE_ID, PACKAGE_NAME) VALUES (?, ?)", pkg, "p" + collection);
            sql("INSERT INTO PackageDownloadStatus (PACKAGE_ID, STATUS_ID) VALUES (?, 223)", pkg);
        }

        // The valid requests list one failed file or package each, only from mine.
        assertEquals(1, rows("/view/TGDepPatchFailedView?collId=" + mine).length());
        // get is used rather than rows, because the request is expected to fail with status 500
        // instead of listing rows.
        assertEquals(500, get("/view/TGDepPatchFailedView?collId=" + mine + "&downloadStatus=failed").statusCode());
        assertEquals(1, rows("/view/testGroupPackageDloadStatusView?collectionId=" + mine).length());
        assertEquals(500, get("/view/testGroupPackageDloadStatusView?collectionId=" + mine + "&statusID=failed").statusCode());
    }

    /** The threats of one computer narrowed to one threat list only that threat on that computer, not the threat on other computers. */
    @Test
    void threatsDetailedViewNarrowsToTheComputerAndTheThreatTogether() throws Exception {
        long base = unique(), mine = base, other = base + 1, threat = base + 2, otherThreat = base + 3;
        for (long resource : new long[]{mine, other}) {
            computer(resource, "tp-" + resource, "TPDOM");
            sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", resource);
            // Each asset id equals its resource id, so the relation rows below can use resource
            // ids as asset ids.
            sql("INSERT INTO TenableIOAsset (TENABLEIO_ASSET_ID, ASSET_ID, RESOURCE_ID) VALUES (?, ?, ?)", resource, "a" + resource, resource);
        }
        sql("INSERT INTO TenableIOVulnerabilities (TENABLEIO_VULN_ID, PLUGINID, NAME) VALUES (?, 1, 'shared'), (?, 2, 'other only')", threat, otherThreat);
        // threat is on both computers and otherThreat only on other.
        sql("INSERT INTO TenableIOVulnToAssetsRel (TENABLEIO_VULN_ID, TENABLEIO_ASSET_ID) VALUES (?, ?), (?, ?), (?, ?)", threat, mine, threat, other, otherThreat, other);

        // tpThreatId is appended per request, so the two requests differ only in the threat asked
        // for.
        String view = "/view/TPThreatsDetailedView?tpResourceId=" + mine + "&tpThreatId=";
        JSONArray rows = rows(view + threat);
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(mine, rows.getJSONObject(0).getLong("ManagedComputer.RESOURCE_ID"));
        // otherThreat exists, but not on mine, so nothing may be listed for it.
        assertEquals(0, rows(view + otherThreat).length());
    }

    /** The configuration and software status views asked for one computer without a collection list that computer's configurations. */
    @Test
    void collectionStatusViewsWithoutACollectionListTheComputersConfigurations() throws Exception {
        long base = unique(), pc = base, collection = base + 1, other = base + 2;
        computer(pc, "st-" + base, "STDOM");
        computer(other, "st-" + other, "STDOM");
        // CONFIG_DATA_ID equals the collection id, as in deployment().
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_TYPE) VALUES (?, ?, 1)", collection, "st-" + base);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (?, 1, ?)", collection, "st-" + base);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", collection, collection);
        // Both computers are in the collection with status 12, so only the resourceID filter can
        // narrow the views to pc.
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 12), (?, ?, 12)", collection, pc, collection, other);

        for (String view : new String[]{"CollectionStatusDetailView", "swStatusView"}) {
            // No collection is sent; each view is asked by resource alone.
            JSONArray rows = rows("/view/" + view + "?resourceID=" + pc);
            assertEquals(1, rows.length(), view + ": " + rows);
            assertEquals(pc, rows.getJSONObject(0).getLong("Resource.RESOURCE_ID"));
            assertEquals(collection, rows.getJSONObject(0).getLong("CfgDataToCollection.COLLECTION_ID"));
        }
    }

    @Test
    void complianceReportWithAMissingPatchesFilterOfEqualKeepsTheFiltersAfterIt() throws Exception {
        long base = unique(), office = base;
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", office, "o" + base, customer);
        agent(base + 1, "in-" + base, "E" + base, office);
        agent(base + 2, "out-" + base, "X" + base, office);
        // the report column of the missing patches count, which the shipped report columns leave out
        sql("INSERT INTO CRColumns (COLUMN_ID, TABLE_NAME, COLUMN_NAME, TABLE_NAME_ALIAS, COLUMN_NAME_ALIAS, DATA_TYPE, DISPLAY_NAME, COLUMN_CATEGORY, DISPLAY_STATUS)"
            + " VALUES (38099, 'Resource', 'RESOURCE_ID', 'Resource', 'RESOURCE_ID', 'INTEGER', 'dc.common.MISSING_PATCHES', 'dc.common.COMPUTER', TRUE)");
        // Column 38099 is a fixed id, so finally deletes it even when an assertion fails, leaving
        // the next run free to insert it again.
        try {
            // The first criterion asks for a missing-patches count equal to 0, and the second,
            // joined by AND, asks for domain E + base. in- has no missing patches, so the domain
            // criterion is what must drop out-.
            String filter = URLEncoder.encode("{\"criteria\":[{\"columnID\":38099,\"comparator\":\"equal\",\"searchValue\":[\"0\"]},"
                + "{\"columnID\":38002,\"comparator\":\"equal\",\"searchValue\":[\"E" + base + "\"],\"logicalOperator\":\"AND\"}]}", StandardCharsets.UTF_8);
            String path = "/view/SystemComplianceReport?branchId=" + office + "&criteriaJSON=" + filter;
            assertEquals(1, rowsWith(path, "Resource.NAME", "in-" + base).length());
            assertEquals(0, rowsWith(path, "Resource.NAME", "out-" + base).length());
        } finally {
            sql("DELETE FROM CRColumns WHERE COLUMN_ID = 38099");
        }
    }

    @Test
    void computersPatchesViewWithABlankLanguageListsNoOtherComputersPatches() throws Exception {
        long base = unique(), pc = base + 1, other = base + 2;
        // Product 1 is shared and only added once; both computers and both patches use it.
        sql("INSERT INTO Product (PRODUCTID, NAME) VALUES (1, 'Windows 10') ON CONFLICT DO NOTHING");
        for (long id : new long[]{pc, other}) {
            computer(id, "ap-" + id, "AP" + base);
            // The patch id is base * 10 plus the computer's offset: with base 756,789,012,345, pc
            // gets 7567890123451 and other gets 7567890123452, both matching KB + base as a
            // prefix.
            patch(base * 10 + id - base);
            sql("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, 1, 0, 1)", base * 10 + id - base);
            sql("INSERT INTO ResourceToMSSoftware (RESOURCE_ID, PRODUCTID) VALUES (?, 1)", id);
            sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", id, base * 10 + id - base);
        }

        String path = "/view/invAllPatchesViewTable?resourceId=" + pc + "&SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=KB" + base;
        // Without languageId, the resource filter leaves only pc's patch.
        assertEquals(1, rows(path).length());
        HttpResponse<String> answer = get(path + "&languageId=");
        // A blank languageId may be refused, but if it is answered, other's bulletin KB followed
        // by base * 10 + 2 must not appear.
        assertTrue(answer.statusCode() != 200 || !answer.body().contains("KB" + (base * 10 + 2)), answer.body());
    }
}
