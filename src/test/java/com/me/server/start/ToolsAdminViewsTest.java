/*
 * Starts one server for the class, waits out the patch service's start work, and adds an
 * administrator whose roles open the tools, deployment and MDM views. Each test writes rows under
 * ids from unique() straight into the database. It reads a /view/ endpoint as that user through
 * rows() and compares one column alias of the JSON rows. Most requests add a search on a name or
 * domain built from the id, so other rows are left out. A few tests instead check a PDF export,
 * the filter APIs for users with other roles, or access by the shipped administrator.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.adventnet.db.api.RelationalAPI;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The views of the remote tools, software deployment, administration and MDM, their PDF export and view filters. */
class ToolsAdminViewsTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Must come before any test inserts patch rows, since the patch service's start work can
        // empty those tables and lose the software template test's rows.
        TestUsers.awaitPatchServiceStart();
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "tav-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read",
                    "All_Managed_Computer", "Tools_Read", "Tools_Write", "SWDeploy_Read", "MDM_Inventory_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static long unique() {
        // For a non-negative nanoTime the result lies in [700_000_000_000, 800_000_000_000), apart
        // from the other view test class's range; for example 5_000_000_123_456 gives
        // 700_000_123_456. Ids above the int range parse from JSON as Long, so they equal the
        // boxed long in List.of(id).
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

    /**
     * Reads the body as bytes so one helper serves both JSON views and the PDF export; a null
     * accept sends no Accept header.
     */
    private static HttpResponse<byte[]> get(String path, TestUsers.User user, String accept) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", user.basic("s3cret"));
        if (accept != null) {
            request.header("Accept", accept);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The rows of the view for the request's parameters (the last pair, a search of the column for the value). */
    private static JSONArray rows(String view, String searchColumn, String searchValue) throws Exception {
        // For example, rows("RDSConnectionsView?connectionStatus=2",
        // "Resource.DOMAIN_NETBIOS_NAME", "tav7") requests
        // /view/RDSConnectionsView?connectionStatus=2&SEARCH_COLUMN=Resource.DOMAIN_NETBIOS_NAME&SEARCH_VALUE=tav7.
        // A view without ? starts the search with ?, and a null column adds nothing.
        String path = "/view/" + view + (searchColumn == null ? "" : (view.contains("?") ? "&" : "?") + "SEARCH_COLUMN=" + searchColumn
                + "&SEARCH_VALUE=" + URLEncoder.encode(searchValue, StandardCharsets.UTF_8));
        HttpResponse<byte[]> response = get(path, admin, null);
        String body = new String(response.body(), StandardCharsets.UTF_8);
        // Any status but 200 fails with the body as its message, before the body is parsed.
        assertEquals(200, response.statusCode(), body);
        return new JSONObject(body).getJSONArray("rows");
    }

    /**
     * opt puts null for rows without the alias, so a wrong alias fails as a value mismatch.
     */
    private static List<Object> column(JSONArray rows, String alias) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }

    /**
     * The domain parameter lets a test narrow a view to a domain unique to its id.
     */
    private static void computer(long id, String name, String domain, int installationStatus) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, ?)", id, name, domain, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, ?)", id, installationStatus);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
    }

    @Test
    void toolsViewsListTheComputersSessionsAndToolRunsTheRequestNames() throws Exception {
        long id = unique();
        // Searching on this domain limits every view below to pc-a (id) and pc-b (id + 1).
        String domain = "tav" + id;
        computer(id, "pc-a", domain, 21);
        computer(id + 1, "pc-b", domain, 22);
        // Only pc-a has an ongoing meeting, with status 2 under the admin's login, and
        // connectionStatus=2 is expected to keep just it.
        sql("INSERT INTO RCOnGoingMeetings (RESOURCE_ID, MEETING_STATUS, LOGIN_ID) VALUES (?, 2, ?)", id, admin.loginId());
        assertEquals(List.of(id, id + 1), column(rows("RDSConnectionsView", "Resource.DOMAIN_NETBIOS_NAME", domain), "Resource.RESOURCE_ID"));
        assertEquals(List.of(id), column(rows("RDSConnectionsView?connectionStatus=2", "Resource.DOMAIN_NETBIOS_NAME", domain), "Resource.RESOURCE_ID"));
        // Of the two computers, only id + 1, with installation status 22, is expected under
        // agentInstallStatus=true.
        assertEquals(List.of(id + 1), column(rows("EmberHomePageRDSConnectionsView?agentInstallStatus=true", "Resource.DOMAIN_NETBIOS_NAME", domain), "Resource.RESOURCE_ID"));

        // Session id is started by participant id + 10 with alice (id + 11) on pc-a. Session id +
        // 1 is started by id + 20 with bob (id + 21) on pc-b. 'admin' names each initiator.
        sql("INSERT INTO GatewaySession (SESSION_ID, START_TIME, INIT_PARTICIPANT_ID, CUSTOMER_ID, SESSION_PATH, CHAT_TYPE) VALUES (?, 1700000000000, ?, ?, '--', 2), (?, 1700000000000, ?, ?, '--', 2)",
                id, id + 10, customer, id + 1, id + 20, customer);
        sql("INSERT INTO GatewaySessionMembers (SESSION_ID, PARTCIPANT_ID, PARTICIPANT_NAME) VALUES (?, ?, 'admin'), (?, ?, 'alice'), (?, ?, 'admin'), (?, ?, 'bob')",
                id, id + 10, id, id + 11, id + 1, id + 20, id + 1, id + 21);
        sql("INSERT INTO ComputerChatSession (SESSION_ID, PARTCIPANT_ID, RESOURCE_ID) VALUES (?, ?, ?), (?, ?, ?)", id, id + 11, id, id + 1, id + 21, id + 1);
        // Both history views for pc-b must list bob alone, leaving out the initiator and pc-a's
        // session.
        assertEquals(List.of("bob"), column(rows("ChatResourceHistoryView?resourceID=" + (id + 1), "Resource.DOMAIN_NETBIOS_NAME", domain), "GatewaySessionMembers.PARTICIPANT_NAME"));
        assertEquals(List.of("bob"), column(rows("SSChatResourceHistoryView?resourceID=" + (id + 1), "Resource.DOMAIN_NETBIOS_NAME", domain), "GatewaySessionMembers.PARTICIPANT_NAME"));

        // The offset of 30 keeps the collection id clear of the computer and participant ids id
        // through id + 21.
        long collection = id + 30;
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_TYPE) VALUES (?, 'disk tools', 1)", collection);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (?, 202, 'clean')", collection);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", collection, collection);
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 7), (?, ?, 7)", collection, id, collection, id + 1);
        // HISTORY_ID is the collection id as well, so the ToolStatusHistory row below joins this
        // history and its log link carries that number.
        sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS) VALUES (?, ?, ?, 7)", collection, collection, id);
        sql("INSERT INTO ToolStatusHistory (HISTORY_ID, EXECUTION_DATE, EXECUTION_START_TIME, EXECUTION_END_TIME, LOG_FILE_PATH) VALUES (?, 1700000000000, 1700000000000, 1700000060000, 'a.log')", collection);
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID, LAST_MODIFIED_USER_ID) VALUES (?, ?, ?)", collection, admin.userId(), admin.userId());
        JSONArray runs = rows("PMToolsComputerStatusView?collectionID=" + collection + "&computerResourceID=" + id, null, null);
        assertEquals(1, runs.length());
        // The clean_disk_cp cell must hold markup calling viewLogFile with the history id, here
        // equal to collection.
        assertTrue(runs.getJSONObject(0).getString("clean_disk_cp").contains("viewLogFile(" + collection + ")"), runs.toString());
    }

    @Test
    void softwareTemplatesAreNarrowedByVendorAndCreationStatusAndListTheirEnglishExecutables() throws Exception {
        long id = unique();
        String vendor = "tav-vendor-" + id;
        String name = "tav-editor-" + id;
        // Fits an int because id % 1_000_000_000 is below 1_000_000_000; for example
        // 756_789_012_345 gives 789_012_345, and the other vendor gets 789_012_346.
        int vendorId = (int) (id % 1_000_000_000);
        sql("INSERT INTO Vendor (VENDORID, NAME) VALUES (?, ?), (?, ?)", vendorId, vendor, vendorId + 1, "tav-other-" + id);
        // Patch id has package status 2 and the own vendor, id + 1 has status 1 and the own
        // vendor, and id + 2 has status 2 and the other vendor, so each filter below keeps one.
        for (long patch = id; patch < id + 3; patch++) {
            sql("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED, PACKAGESTATUS, VENDORID) VALUES (?, 'editor', 0, ?, ?)", patch, patch == id + 1 ? 1 : 2, patch == id + 2 ? vendorId + 1 : vendorId);
            sql("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1)", patch);
            sql("INSERT INTO PatchDetails (PATCHID, SUPPORTEDTIME) VALUES (?, 1700000000000)", patch);
            sql("INSERT INTO PackageExtn (PATCHID, PACKAGE_NAME, PACKAGE_SIZE, SHOW_IN_TEMPLATE_MANUAL, AUTOMATED_STATUS, IS_AUTOMATED) VALUES (?, ?, 2048, 0, 1, TRUE)", patch, name);
            sql("INSERT INTO PatchToFlavor (PATCHID, FLAVORID) VALUES (?, 1)", patch);
        }
        // The vendor filter keeps only id. id + 1 differs from it only in package status, and id +
        // 2 only in vendor.
        JSONArray templates = rows("AutomatedPackagesView?filterParam=" + vendor, "PackageExtn.PACKAGE_NAME", name);
        assertEquals(List.of(id), column(templates, "PackageExtn.PATCHID"));
        // PACKAGE_SIZE 2048 must be shown as 2 KB, that is 2048 / 1024.
        assertEquals("2 KB", templates.getJSONObject(0).get("PackageExtn.PACKAGE_SIZE"));
        sql("INSERT INTO SWPatchPkgCreationSummary (PATCHID, CREATION_STATUS) VALUES (?, 1)", id + 2);
        // Only id + 2 has a creation summary with status 1, and Stat:1 keeps just that patch.
        assertEquals(List.of(id + 2), column(rows("AutomatedPackagesView?statusFilter=Stat:1", "PackageExtn.PACKAGE_NAME", name), "PackageExtn.PATCHID"));
        // Patch id gets executables for language 1 and language 5; the view must list only the
        // language-1 file.
        sql("INSERT INTO PatchExecutableFile (PATCHID, LANGUAGEID, EXECUTABLEFILENAME) VALUES (?, 1, 'editor.exe'), (?, 5, 'editor-fr.exe')", id, id);
        assertEquals(List.of("editor.exe"), column(rows("ApplicationDetailsView?automated_status=1&packageID=" + id, "PackageExtn.PATCHID", String.valueOf(id)), "PatchExecutableFile.EXECUTABLEFILENAME"));
    }

    @Test
    void packageStatusOfAComputerListsEachConfigOnceWithOnlyTheProductsKnowledgeBaseLink() throws Exception {
        long id = unique();
        // Stays a positive int: 1_000_000_000 plus a remainder below 1_000_000_000 is at most
        // 1_999_999_999, under 2_147_483_647.
        int error = 1_000_000_000 + (int) (id % 1_000_000_000L);
        sql("INSERT INTO Collection (COLLECTION_ID) VALUES (?)", id);
        // Configs id and id + 1 share collection id; only config id gets an applied history and an
        // error code below.
        for (long config = id; config < id + 2; config++) {
            sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (?, 1, 'tav-package')", config);
            sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", config, id);
            sql("INSERT INTO SWPackageConfig (CONFIG_DATA_ID, PACKAGE_TYPE, OPERATION) VALUES (?, 1, 1)", config);
        }
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (?, ?, 7)", id, id);
        sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS) VALUES (?, ?, ?, 7)", id, id, id);
        sql("INSERT INTO UpdatedConfigHistory (RESOURCE_ID, CONFIG_DATA_ID, HISTORY_ID) VALUES (?, ?, ?)", id, id, id);
        sql("INSERT INTO ConfigHistoryToErrCode (HISTORY_ID, ERROR_CODE) VALUES (?, ?)", id, error);
        // The error code has one KB link for the current product's bit value and one for product
        // code 0, and only the first may appear.
        sql("INSERT INTO ErrorCodeToKBUrl (ERROR_CODE, PRODUCT_CODE, KB_URL) VALUES (?, ?, 'https://kb.test/this'), (?, 0, 'https://kb.test/other')",
                error, EMSProductUtil.getBitwiseValueForCurrentProduct(), error);
        JSONArray rows = rows("spiceworksSwStatusView?collectionID=" + id + "&resourceID=" + id, null, null);
        List<Object> links = new ArrayList<>();
        // Walking the configs in a fixed order makes the result independent of row order. A config
        // listed twice would add a second link and fail the assert.
        for (Object config : List.of(id, id + 1)) {
            for (int i = 0; i < rows.length(); i++) {
                if (config.equals(rows.getJSONObject(i).get("ConfigData.CONFIG_DATA_ID"))) {
                    // get throws if a row lacks the KB_URL key. A JSON null becomes "null", which
                    // is what config id + 1 must show because it has no error code.
                    links.add(String.valueOf(rows.getJSONObject(i).get("ErrorCodeToKBUrl.KB_URL")));
                }
            }
        }
        assertEquals(List.of("https://kb.test/this", "null"), links, rows.toString());
    }

    @Test
    void adminViewsNarrowAlertsByModuleAndShowEachUsersLastSignIn() throws Exception {
        long id = unique();
        String remark = "tav-alert-" + id;
        // Types id and id + 1 are shown and sit in modules 1 and 2; type id + 2 has SHOW_ALERT
        // false.
        sql("INSERT INTO DCAlertType (ALERT_TYPE_ID, ALERT_TYPE, MODULE_ID, ALERT_LEVEL, SHOW_ALERT) VALUES (?, 'a', 1, 1, TRUE), (?, 'b', 2, 1, TRUE), (?, 'c', 2, 1, FALSE)", id, id + 1, id + 2);
        sql("INSERT INTO DCAlert (ALERT_ID, ALERT_TYPE_ID, ALERT_TIMESTAMP, ALERT_REMARKS) VALUES (?, ?, 1, ?), (?, ?, 1, ?), (?, ?, 1, ?)", id, id, remark, id + 1, id + 1, remark, id + 2, id + 2, remark);
        computer(id, "tav-alerted", "tav" + id, 22);
        sql("INSERT INTO DCAlertsToComputerRel (ALERT_ID, RESOURCE_ID) VALUES (?, ?), (?, ?), (?, ?)", id, id, id + 1, id, id + 2, id);
        // Alert id + 2, of the hidden type, is left out; moduleIDs=1 then keeps only the module-1
        // alert.
        assertEquals(List.of(id, id + 1), column(rows("DCAlertsView", "DCAlert.ALERT_REMARKS", remark), "DCAlert.ALERT_ID"));
        assertEquals(List.of(id), column(rows("DCAlertsView?moduleIDs=1", "DCAlert.ALERT_REMARKS", remark), "DCAlert.ALERT_ID"));

        // Each sign-in records a session; the latest one is the user's last sign-in.
        sql("INSERT INTO AaaAccSession (ACCOUNT_ID, USER_HOST, OPENTIME) VALUES (?, '127.0.0.1', 4102444800000)", admin.accountId());
        JSONArray users = rows("UserAdministrationView", "AaaLogin.NAME", admin.name());
        // The expected text is built with Utils.getEventTime from the same OPENTIME, so it follows
        // whatever formatting that method applies.
        assertEquals(com.me.devicemanagement.framework.server.util.Utils.getEventTime(4102444800000L), users.getJSONObject(0).get("LastLogonTime"));
    }

    @Test
    void userAdministrationLeavesOutTheSystemUsers() throws Exception {
        // No login matched by a search for -SYSTEM-USER may be listed.
        assertEquals(List.of(), column(rows("UserAdministrationView", "AaaLogin.NAME", "-SYSTEM-USER"), "AaaLogin.NAME"));
    }

    @Test
    void theDeviceListShowsTheCustomersEnrolledDevicesOfThePlatformAndThePageAskedFor() throws Exception {
        long id = unique();
        String name = "tav-phone-" + id;
        // A managed user (resource type 2) owns devices id + 1 through id + 3, all in group id +
        // 10, which has no Resource row of its own.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'tav-user', 2, ?)", id, customer);
        sql("INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS) VALUES (?, 'u@example.com')", id);
        for (int i = 1; i <= 3; i++) {
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", id + i, name + "-" + i, customer);
            // Device id + 1 is platform 1 and the others are platform 2; only id + 3 has managed
            // status 4.
            sql("INSERT INTO DeviceEnrollmentRequest (ENROLLMENT_REQUEST_ID, MANAGED_USER_ID, REQUEST_STATUS, PLATFORM_TYPE) VALUES (?, ?, 3, ?)", id + i, id, i == 1 ? 1 : 2);
            sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, ?)", id + i, "udid-" + id + i, i == 1 ? 1 : 2, i == 3 ? 4 : 2);
            sql("INSERT INTO EnrollmentRequestToDevice (ENROLLMENT_REQUEST_ID, MANAGED_DEVICE_ID) VALUES (?, ?)", id + i, id + i);
            sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", id + 10, id + i);
        }
        // Compared as sets because row order is not part of this check.
        assertEquals(Set.of(id + 1, id + 2, id + 3), new HashSet<>(column(rows("ManagedDeviceListView?mdmGroupId=" + (id + 10), null, null), "ManagedDevice.RESOURCE_ID")));
        assertEquals(Set.of(id + 2, id + 3), new HashSet<>(column(rows("ManagedDeviceListView?platformType=2&mdmGroupId=" + (id + 10), null, null), "ManagedDevice.RESOURCE_ID")));
        // _FI=3 with _PL=1 asks for one row starting at the third record; totalRecords must still
        // count all three devices.
        HttpResponse<byte[]> page = get("/view/ManagedDeviceListView?_FI=3&_PL=1&mdmGroupId=" + (id + 10), admin, null);
        JSONObject third = new JSONObject(new String(page.body(), StandardCharsets.UTF_8));
        assertEquals(3, third.getInt("totalRecords"), third.toString());
        assertEquals(1, third.getJSONArray("rows").length(), third.toString());
        // Ordered comparison: OSUpdateMgmtView must list id + 1 and id + 2 but not id + 3, the
        // device with managed status 4.
        assertEquals(List.of(id + 1, id + 2), column(rows("OSUpdateMgmtView", "Resource.NAME", name), "Resource.RESOURCE_ID"));
    }

    @Test
    void aViewWithAReportRowIsExportedAsPdfAndItsFiltersAnswerUsersHoldingItsRoles() throws Exception {
        // The PDF view uses viewId and the filter view uses viewId + 1000; for example 996_123 and
        // 997_123.
        int viewId = 996_000 + (int) (System.nanoTime() % 1000);
        String credential = "tav-credential-" + System.nanoTime();
        sql("INSERT INTO Credential (CREDENTIAL_NAME, CREDENTIAL_TYPE, CUSTOMER_ID, CRD_STATUS) VALUES (?, 1, ?, 1)", credential, customer);
        // ON CONFLICT overwrites a row that another run left with the same id, and the finally
        // block deletes both rows.
        sql("INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (?, 'CredentialManagerView') ON CONFLICT (VIEW_ID) DO UPDATE SET VIEW_NAME = EXCLUDED.VIEW_NAME", viewId);
        sql("INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (?, 'RDSConnectionsView') ON CONFLICT (VIEW_ID) DO UPDATE SET VIEW_NAME = EXCLUDED.VIEW_NAME", viewId + 1000);
        try {
            // toolID names the ViewParams row mapped to CredentialManagerView, whose rows should
            // include the new credential.
            HttpResponse<byte[]> pdf = get("/PDFGenerationServlet?toolID=" + viewId, admin, null);
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
            PdfReader reader = new PdfReader(pdf.body());
            StringBuilder text = new StringBuilder();
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(page));
            }
            // Whitespace is stripped because extracted text can split the credential name with
            // spaces or line breaks.
            assertTrue(text.toString().replaceAll("\\s", "").contains(credential), text.toString());

            TestUsers.User toolsUser;
            TestUsers.User reportUser;
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                toolsUser = TestUsers.add(c, "tav-t-" + System.nanoTime(), "s3cret", "Technician", "Tools_Read");
                reportUser = TestUsers.add(c, "tav-r-" + System.nanoTime(), "s3cret", "Technician", "Report_Read");
            }
            String filters = "/dcapi/dcViewFilters?pageID=1&viewID=" + (viewId + 1000);
            // The view filters must answer the Tools_Read user with 200 and the Report_Read user
            // with 401; the lite filters must answer the tools user too.
            assertEquals(200, get(filters, toolsUser, "application/dcViewFilters.v1+json").statusCode());
            assertEquals(401, get(filters, reportUser, "application/dcViewFilters.v1+json").statusCode());
            assertEquals(200, get("/dcapi/dcLiteFilters?pageID=1&viewID=" + (viewId + 1000), toolsUser, "application/dcLiteFilters.v1+json").statusCode());
        } finally {
            sql("DELETE FROM ViewParams WHERE VIEW_ID IN (?, ?)", viewId, viewId + 1000);
        }
    }

    @Test
    void alertViewsNarrowedByDaysWithoutAStartDateListTheAlertsOfThoseDays() throws Exception {
        long id = unique();
        String remark = "tav-days-" + id;
        sql("INSERT INTO DCAlertType (ALERT_TYPE_ID, ALERT_TYPE, MODULE_ID, ALERT_LEVEL, SHOW_ALERT) VALUES (?, 'a', 1, 1, TRUE)", id);
        // Alert id is stamped now and id + 1 at millisecond 1. days=7 without a start date must
        // keep only id in both views.
        sql("INSERT INTO DCAlert (ALERT_ID, ALERT_TYPE_ID, ALERT_TIMESTAMP, ALERT_REMARKS) VALUES (?, ?, ?, ?), (?, ?, 1, ?)", id, id, System.currentTimeMillis(), remark, id + 1, id, remark);
        computer(id, "tav-days", "tav" + id, 22);
        sql("INSERT INTO DCAlertsToComputerRel (ALERT_ID, RESOURCE_ID) VALUES (?, ?), (?, ?)", id, id, id + 1, id);
        for (String view : List.of("DCAlertsView?days=7", "DCAlertsListView?days=7")) {
            assertEquals(List.of(id), column(rows(view, "DCAlert.ALERT_REMARKS", remark), "DCAlert.ALERT_ID"), view);
        }
    }

    @Test
    void inventoryAlertsAreListedWithTheirTypeAndModuleAndWordedRemarks() throws Exception {
        long id = unique();
        computer(id, "tav-inv-alert", "tav" + id, 22);
        // The alert is added through the alert utility rather than SQL, so its type, module and
        // remark are whatever that utility stores.
        com.me.devicemanagement.framework.server.alerts.AlertsUtil.getInstance()
            .addAlert(com.me.dc.inventory.constants.InvAlertConstants.NEW_SOFTWARE_IN_NETWORK, "dc.common.ACTION", "tav-" + id, id, null);
        for (String view : List.of("DCAlertsView?moduleIDs=5", "DCAlertsListView")) {
            // The search uses the string given as the third argument of addAlert, while the
            // asserts expect the shown remark to be the worded dc.common.ACTION key.
            JSONArray alerts = rows(view, "DCAlert.ALERT_REMARKS", "tav-" + id);
            assertEquals(1, alerts.length(), view + ": " + alerts);
            assertEquals("New software in network", alerts.getJSONObject(0).get("DCAlertType.ALERT_TYPE"));
            assertEquals("Inventory", alerts.getJSONObject(0).get("DCModule.MODULE_NAME"));
            assertEquals("Action", alerts.getJSONObject(0).get("DCAlert.ALERT_REMARKS"));
        }
    }

    @Test
    void systemToolStatusOfATaskIsNarrowedByTheComputersDomainAndRemoteOffice() throws Exception {
        long id = unique();
        computer(id, "tav-tool-pc", "tavtool" + id, 22);
        // Collection id holds only computer id and one config, and it is mapped to the admin.
        sql("INSERT INTO Collection (COLLECTION_ID) VALUES (?)", id);
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID, LAST_MODIFIED_USER_ID) VALUES (?, ?, ?)", id, admin.userId(), admin.userId());
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID) VALUES (?, ?)", id, id);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 201)", id);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", id, id);
        // The matching domain keeps the one row; the trailing x makes the domain match nothing.
        assertEquals(1, rows("PMToolsStatusView?collectionID=" + id + "&domain=tavtool" + id, null, null).length());
        assertEquals(0, rows("PMStatusCheckDiskView?collectionID=" + id + "&domain=tavtool" + id + "x", null, null).length());
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'tav-office', ?)", id, customer);
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", id, id);
        // Now that the computer belongs to branch office id, filtering by that office keeps the
        // row and filtering by id + 1 drops it.
        assertEquals(1, rows("PMStatusCheckDiskView?collectionID=" + id + "&branchOffice=" + id, null, null).length());
        assertEquals(0, rows("PMToolsStatusView?collectionID=" + id + "&branchOffice=" + (id + 1), null, null).length());
    }

    @Test
    void shippedAdministratorSeesTheToolStatusOfAnotherUsersTask() throws Exception {
        long id = unique();
        computer(id, "tav-tool-other", "tavother" + id, 22);
        sql("INSERT INTO Collection (COLLECTION_ID) VALUES (?)", id);
        // The task is mapped to the test admin, not to the account whose credentials the request
        // below uses.
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID, LAST_MODIFIED_USER_ID) VALUES (?, ?, ?)", id, admin.userId(), admin.userId());
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID) VALUES (?, ?)", id, id);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 201)", id);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", id, id);
        // Signs in as the shipped administrator; getting one row back shows that account sees
        // another user's task.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/PMToolsStatusView?collectionID=" + id + "&domain=tavother" + id))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(1, new JSONObject(response.body()).getJSONArray("rows").length(), response.body());
    }

    @Test
    void productEventViewerLeavesOutTheEventsOfTheAddOnsThatAreOff() throws Exception {
        long id = unique();
        int code = 1_000_000_000 + (int) (id % 1_000_000_000L);
        // Built like the error code above, so it stays a positive int. One event is in module
        // 'General' and one in 'Device Control'.
        sql("INSERT INTO EventCode (EVENT_ID, EVENT_MODULE) VALUES (?, 'General'), (?, 'Device Control')", code, code + 1);
        sql("INSERT INTO EventLog (EVENT_LOG_ID, EVENT_ID, LOGON_USER_NAME, EVENT_REMARKS, EVENT_TIMESTAMP) VALUES (?, ?, 'tav', ?, 1), (?, ?, 'tav', ?, 1)",
            id, code, "tav-event-" + id, id + 1, code + 1, "tav-event-" + id);
        // Only the General event may be listed; the 'Device Control' event must be left out.
        assertEquals(List.of(id), column(rows("DCEventViewerView", "EventLog.EVENT_REMARKS", "tav-event-" + id), "EventLog.EVENT_LOG_ID"));
    }
}
