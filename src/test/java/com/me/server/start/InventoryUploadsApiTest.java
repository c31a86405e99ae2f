/*
 * Integration tests that start the server once on a free port, add one administrator, then drive
 * its /dcapi endpoints over HTTP as that user and check either the JSON answer or the rows the
 * call leaves in the database. Each test seeds rows with plain SQL through execute and id, then
 * calls the endpoint through call or read. Those helpers open their own connections, build
 * requests on server.getPort() and sign them with the administrator's basic credentials. Names and
 * ids are salted with System.nanoTime() so rows left by earlier runs rarely match. Most tests keep
 * their rows; only the dashboard test deletes what it added.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The /emsapi and /dcapi jobs the start registers: sign-in mode, directory groups, portal branding, software names, the configuration dashboard, the patches to upload, software templates, the service names of the inventory, prohibited-software mails, USB alerts the export mail of the System Manager, the patch database and inventory scan history. */
class InventoryUploadsApiTest {

    /**
     * Every role this one administrator holds, granted in start. The list holds no USB role, which
     * is what lets the USB test expect 401 on its save.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "Common_Read", "All_Managed_Computer", "Settings_Write", "Settings_Read",
            "Inventory_Read", "SWDeploy_Read", "SWDeploy_Write", "SWDeploy_Admin", "PatchMgmt_Read", "PatchMgmt_Admin", "Inventory_Write", "Inventory_Admin", "Configurations_Admin", "Configurations_Write", "Configurations_Read", "Tools_Read", "Tools_Write", "Tools_Admin"};

    /**
     * Set once in start and shared by every test; stop reads server, and call reads both server
     * and admin to build each request.
     */
    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * The default customer's id, used to tie seeded resources, domains, collections and settings
     * rows to the customer the administrator works in.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // The property is set before the server is built so it takes no fixed port; every request
        // therefore asks server.getPort() for the port actually in use.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Runs after start and before any user is added or any request is sent.
        TestUsers.awaitPatchServiceStart();
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The login name is salted with the clock so reruns on the same database do not reuse
            // a name. The password given here must match the one call passes to admin.basic.
            admin = TestUsers.add(c, "emsdc3-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // A new connection per statement, closed with the statement, so no test holds a connection
        // between steps.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] fills the first "?". setObject leaves
                // the SQL type to the driver from the Java type, for example long, int, String or
                // boolean.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The first column of the first row the query answers. */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Serves both SELECT COUNT(*) checks and INSERT ... RETURNING statements, where the
            // first column is the generated key the test links later rows to.
            return TestUsers.id(c, sql, values);
        }
    }

    /** The administrator's request with the body (none when null) sent as contentType, asking for accept. */
    private static HttpResponse<String> call(String method, String path, String contentType, String accept, String body) throws Exception {
        // Always the administrator's credentials; the technician test builds its own request
        // because this helper cannot sign as anyone else.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", accept)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The header is left out entirely on null, for GETs and for POSTs whose input is carried
        // only in the query string.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The body of the administrator's GET, which must answer 200. */
    private static String read(String path, String accept) throws Exception {
        HttpResponse<String> response = call("GET", path, null, accept, null);
        // The path and body go into the failure message, so a wrong status shows what the server
        // answered.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void turningSingleSignOnOffKeepsTheGeneralSignInMode() throws Exception {
        // The boundary is salted so it cannot occur inside the form's own text.
        String boundary = "emsdc3" + System.nanoTime();
        // A hand-built multipart body with one field, enable=false. The CRLF line ends and the
        // closing boundary with a trailing "--" are what the multipart format requires.
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"enable\"\r\n\r\nfalse\r\n--" + boundary + "--\r\n";
        HttpResponse<String> response = call("POST", "/dcapi/saml/idp/status", "multipart/form-data; boundary=" + boundary,
                "application/samlStatusResponse.v1+json", form);
        assertEquals(200, response.statusCode(), response.body());
        // No row may be left in a mode other than GENERAL, and the next check requires that at
        // least one row remains, so turning sign-on off must reset the mode rather than delete the
        // configuration.
        assertEquals(0, id("SELECT COUNT(*) FROM AUTHCONFIG WHERE AUTH_MODE <> 'GENERAL'"));
        assertTrue(id("SELECT COUNT(*) FROM AUTHCONFIG") > 0);
    }

    @Test
    void directoryGroupsOfADomainAreListedWithTheirNames() throws Exception {
        String domain = "emsdc3-" + System.nanoTime() + ".local";
        // The domain name is unique per run, so the later query by domainName sees only the groups
        // this test adds.
        long domainId = id("INSERT INTO DMDomain (NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING DOMAIN_ID", domain, customerId);
        // The object id varies with the clock so rows from earlier runs are unlikely to share it;
        // the guid is derived from it.
        long objectId = 980_000_000L + System.nanoTime() % 10_000_000L;
        String guid = "guid-" + objectId;
        execute("INSERT INTO DirResRel (OBJ_ID, GUID, DM_DOMAIN_ID) VALUES (?, ?, ?)", objectId, guid, domainId);
        // Two attribute rows for the same object. The assertions below show that the row with
        // ATTR_ID 117 is expected back as distinguishedName and the row with ATTR_ID 104 as name.
        execute("INSERT INTO DirObjRegStrVal (OBJ_ID, ATTR_ID, DIR_RESOURCE_TYPE, VALUE) VALUES (?, 117, 7, ?)", objectId, "CN=Ops,DC=" + domain);
        execute("INSERT INTO DirObjRegStrVal (OBJ_ID, ATTR_ID, DIR_RESOURCE_TYPE, VALUE) VALUES (?, 104, 7, 'Ops')", objectId);

        JSONArray groups = new JSONObject(read("/dcapi/adUserSync/groups?domainName=" + domain, "application/adSecurityGroupsList.v1+json"))
                .getJSONArray("adSecurityGroups");
        assertEquals(1, groups.length(), groups.toString());
        JSONObject group = groups.getJSONObject(0);
        assertEquals("Ops", group.getString("name"));
        assertEquals("CN=Ops,DC=" + domain, group.getString("distinguishedName"));
        assertEquals(guid, group.getString("objectGUID"));
        // The same domain filtered by a guid that no object has must return an empty list, so the
        // guid parameter narrows the result rather than being ignored.
        assertFalse(new JSONObject(read("/dcapi/adUserSync/groups?domainName=" + domain + "&guid=other", "application/adSecurityGroupsList.v1+json"))
                .getJSONArray("adSecurityGroups").length() > 0);
    }

    @Test
    void portalBrandingIsSavedWithThePageItCameFrom() throws Exception {
        // A colour string unique to this run, so the count below can only match the row this call
        // wrote.
        String color = "rgb(1, 2, " + System.nanoTime() % 256 + ")";
        HttpResponse<String> response = call("POST", "/dcapi/swDeployment/sspSettings/rebrand/update", "application/saveSSPRebrandSettings.v1+json",
                "application/saveSSPRebrandSettingsStatus.v1+json", "{\"portalTableRowColor\":\"" + color + "\",\"modifiedSourcePage\":2}");
        assertEquals(200, response.statusCode(), response.body());
        // A 200 alone is not enough; the body must also carry sspRebrandStatus 0.
        assertEquals(0, new JSONObject(response.body()).getInt("sspRebrandStatus"), response.body());
        // Exactly one row with this colour, page 2 and the administrator's user id, so the server
        // records who made the change from the signed-in caller, not from the JSON body.
        assertEquals(1, id("SELECT COUNT(*) FROM SSPRebrandSettings WHERE CUSTOMER_ID = ? AND PORTAL_TABLE_ROW_COLOR = ? AND MODIFIED_SOURCE_PAGE = 2 AND MODIFIED_USER_ID = ?",
                customerId, color, admin.userId()));
    }

    @Test
    void softwareNamesListTheSoftwareInstalledOnManagedComputers() throws Exception {
        String name = "emsdc3sw" + System.nanoTime();
        // Version '2.1' is what the expected display name "name(2.1)" is built from.
        long installed = id("INSERT INTO InvSW (SOFTWARE_NAME, DISPLAY_NAME, SOFTWARE_VERSION, CUSTOMER_ID) VALUES (?, ?, '2.1', ?) RETURNING SOFTWARE_ID",
                name, name, customerId);
        execute("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?)", installed, installed);
        // Only the installed software gets a summary row. Its SW_COUNT of 3 is what sets it apart
        // from the second entry.
        execute("INSERT INTO InvSWSummary (SOFTWARE_ID, SW_COUNT, DB_UPDATED_TIME) VALUES (?, 3, ?)", installed, System.currentTimeMillis());
        // The second name is the first plus "x", so a search by the first name still matches it;
        // it is left out only because it has no summary row.
        long notInstalled = id("INSERT INTO InvSW (SOFTWARE_NAME, DISPLAY_NAME, SOFTWARE_VERSION, CUSTOMER_ID) VALUES (?, ?, '1.0', ?) RETURNING SOFTWARE_ID",
                name + "x", name + "x", customerId);
        execute("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?)", notInstalled, notInstalled);

        JSONArray names = new JSONArray(read("/dcapi/inventory/software/softwareNames?softwareName=" + name, "application/softwareList.v1+json"));
        assertEquals(1, names.length(), names.toString());
        // The display name is the software name with its version in parentheses, here name +
        // "(2.1)".
        assertEquals(name + "(2.1)", names.getJSONObject(0).getString("softwareDisplayName"));
    }

    @Test
    void dashboardCountsConfigurationsByTypeAndPlatform() throws Exception {
        // A config id salted by the clock, so reruns usually pick a new category. ON CONFLICT DO
        // NOTHING in the next two inserts keeps a reused id from failing.
        int configId = 900_000 + (int) (System.nanoTime() % 99_000);
        String label = "emsdc3-config-" + configId;
        execute("INSERT INTO Configuration (CONFIG_ID, CONFIG_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", configId, label);
        execute("INSERT INTO ConfigurationParams (CONFIG_ID, LABEL) VALUES (?, ?) ON CONFLICT DO NOTHING", configId, label);
        java.util.List<Long> collections = new java.util.ArrayList<>();
        // the dashboard lists the top five types only: other tests' configurations may already count more
        int count = 2;
        JSONArray before = new JSONArray(read("/dcapi/config/dashboard/topConfigType", "application/dashboardTopCount.v1+json"));
        for (int i = 0; i < before.length(); i++) {
            count = Math.max(count, before.getJSONObject(i).getInt("count") + 1);
        }
        try {
            // One collection per counted configuration. Each is a configuration collection on
            // PLATFORM_ID 2, shown in view, linked to one ConfigData row of this config, to the
            // customer and to the administrator.
            for (int i = 0; i < count; i++) {
                long collection = id("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_STATE, PLATFORM_ID, IS_CONFIG_COLLECTION, SHOW_IN_VIEW) "
                        + "VALUES (?, 0, 2, TRUE, TRUE) RETURNING COLLECTION_ID", label + "-" + i);
                collections.add(collection);
                long data = id("INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (?, ?) RETURNING CONFIG_DATA_ID", configId, label);
                execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", data, collection);
                execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customerId);
                execute("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, admin.userId());
            }
            JSONArray top = new JSONArray(read("/dcapi/config/dashboard/topConfigType", "application/dashboardTopCount.v1+json"));
            JSONObject mine = null;
            for (int i = 0; i < top.length(); i++) {
                // Keeps the last entry whose categoryId matches; the entries are otherwise
                // ignored.
                if (top.getJSONObject(i).getInt("categoryId") == configId) {
                    mine = top.getJSONObject(i);
                }
            }
            assertTrue(mine != null, top.toString());
            // The collections were created with PLATFORM_ID 2, and the dashboard is expected to
            // label that platform "Mac".
            assertEquals("Mac", mine.getString("platform"), top.toString());
            // The count must equal the number of collections created, so each
            // ConfigData-to-collection link counts once.
            assertEquals(count, mine.getInt("count"), top.toString());
        } finally {
            // Cleanup runs even when an assertion fails, so later runs and other tests do not see
            // these collections. The link tables are cleared before the Collection rows they name.
            for (long collection : collections) {
                for (String table : new String[] {"CfgDataToCollection", "CollnToCustomerRel", "DCUsersCollectionMapping", "Collection"}) {
                    execute("DELETE FROM " + table + " WHERE COLLECTION_ID = ?", collection);
                }
            }
            // The Configuration and ConfigurationParams rows are kept; only the per-collection
            // data is removed.
            execute("DELETE FROM ConfigData WHERE CONFIG_ID = ?", configId);
        }
    }

    private static int patchesToUpload() throws Exception {
        // The uploadRequiredPatch figure of the attention-count endpoint; the test compares it
        // only against itself before and after each change.
        return new JSONObject(read("/dcapi/patch/attentionRequiredPatchesCount", "application/attentionRequiredPatchesCount.v1+json")).getInt("uploadRequiredPatch");
    }

    @Test
    void patchesOfAConfigurationThatMustBeUploadedByHandNeedAttentionUntilUploaded() throws Exception {
        // A baseline, because other rows in the database may already count. Each assertion is
        // relative to it.
        int before = patchesToUpload();
        long patch = 970_000_000L + System.nanoTime() % 10_000_000L;
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, "emsdc3-" + patch + ".exe");
        execute("INSERT INTO PatchDetails (PATCHID) VALUES (?)", patch);
        execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1)", patch);
        // The location id reuses the patch id so UploadPatchList and later tables can refer to it
        // with the same value.
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME) VALUES (?, ?, 0, ?)", patch, patch, "emsdc3-" + patch + ".exe");
        execute("INSERT INTO UploadPatchList (PMLOCATIONID, HOWTOURL) VALUES (?, 'https://example.org/how-to')", patch);
        // Listed as needing a manual upload but not used by any configuration, so the count must
        // not move.
        assertEquals(before, patchesToUpload(), "not in any configuration yet");

        long configData = id("INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (800, 'emsdc3') RETURNING CONFIG_DATA_ID");
        // Linking the patch to an install configuration (a ConfigData row under CONFIG_ID 800) is
        // what makes it count: the figure rises by exactly 1.
        execute("INSERT INTO InstallPatchConfig (CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?)", configData, patch);
        assertEquals(before + 1, patchesToUpload());

        // An uploaded-details row with STATUS_ID 221 for language 0 brings the count back to the
        // baseline.
        execute("INSERT INTO UploadedPatchDetails (PATCH_ID, LANGUAGEID, STATUS_ID, UPLOADED_TIME) VALUES (?, 0, 221, ?)", patch, System.currentTimeMillis());
        assertEquals(before, patchesToUpload(), "uploaded");
    }

    /** A patch uploaded as a download address is recorded with its uploader; an address that is not https is refused and nothing recorded. */
    @Test
    void patchUploadedAsAnAddressIsRecordedWithItsUploader() throws Exception {
        // The patch row, its type and location set up a language 1 file that the upload call below
        // names.
        long patch = 978_000_000L + System.nanoTime() % 10_000_000L;
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, "emsdc3-" + patch + ".msu");
        execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1)", patch);
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME) VALUES (?, ?, 1, ?)", patch, patch, "emsdc3-" + patch + ".msu");
        execute("INSERT INTO PMPatchLocationExtn (PMLOCATIONID, ISVALREQUIRED) VALUES (?, 0)", patch);
        // The download address is appended last, after path=, so the two calls differ only in that
        // value. The checksum is 64 characters of "ab" repeated 32 times.
        String upload = "/dcapi/patch/upload/processUploadData?uploadOption=1&patchId=" + patch + "&languageId=1&patchName=emsdc3-" + patch
                + ".msu&checksumType=3&checksum=" + "ab".repeat(32) + "&path=";

        // The failure shows up in the JSON statuscode field, read here as the string "405", rather
        // than only in the HTTP status.
        JSONObject refused = new JSONObject(call("POST", upload + "http://downloads.example.org/fix.msu", null, "application/processUploadData.v1+json", null).body());
        assertEquals("405", refused.getString("statuscode"), refused.toString());
        // A refused address must leave no UploadedPatchDetails row for the patch.
        assertEquals(0, id("SELECT COUNT(*) FROM UploadedPatchDetails WHERE PATCH_ID = ?", patch));

        HttpResponse<String> uploaded = call("POST", upload + "https://downloads.example.org/fix.msu", null, "application/processUploadData.v1+json", null);
        assertEquals("200", new JSONObject(uploaded.body()).getString("statuscode"), uploaded.body());
        // The recorded row must carry the administrator's user id as UPLOADED_BY, status 221, the
        // exact address and REMARKS_ARGS of the form patchId@@@loginName.
        assertEquals(admin.userId(), id("SELECT UPLOADED_BY FROM UploadedPatchDetails WHERE PATCH_ID = ? AND LANGUAGEID = 1 AND STATUS_ID = 221"
                + " AND EXTERNAL_DOWNLOAD_URL = 'https://downloads.example.org/fix.msu' AND REMARKS_ARGS = ?", patch, patch + "@@@" + admin.name()));
    }

    private static JSONObject templateParams() throws Exception {
        // Read from the endpoint fresh on every call, so each assertion sees the state after the
        // previous insert.
        return new JSONObject(read("/dcapi/swDeployment/sofwareTemplateParams", "application/sofwareTemplateParams.v1+json"));
    }

    @Test
    void templateParamsCountTheInstalledPackagesATemplateUpgrades() throws Exception {
        int before = templateParams().getInt("upgradeTemplateCount");
        long older = 975_000_000L + System.nanoTime() % 10_000_000L;
        // Ten million above the older id, so the two patch ids cannot be equal.
        long newer = older + 10_000_000L;
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED, PackageStatus) VALUES (?, ?, 0, 2)", newer, "emsdc3-" + newer);
        execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1)", newer);
        execute("INSERT INTO PackageExtn (PATCHID, PACKAGE_NAME, VERSION, IS_AUTOMATED, SHOW_IN_TEMPLATE_MANUAL) VALUES (?, ?, '2.0', TRUE, 2)", newer, "emsdc3-" + newer);
        // Records that the older patch is superseded by the newer one, which has a package shown
        // in templates.
        execute("INSERT INTO SupersededByLatestPatch (PATCHID, SUPERSEDEDPATCHID) VALUES (?, ?)", older, newer);
        // The supersede link alone does not count; no package yet points at the older patch.
        assertEquals(before, templateParams().getInt("upgradeTemplateCount"), "no package of the older patch yet");

        // A package (its id reuses the older patch id) linked to the older patch makes the upgrade
        // count rise by exactly one.
        execute("INSERT INTO SWPackageToPatchRel (PACKAGE_ID, PATCHID) VALUES (?, ?)", older, older);
        JSONObject params = templateParams();
        assertEquals(before + 1, params.getInt("upgradeTemplateCount"), params.toString());
        assertFalse(params.getBoolean("templatesEmpty"), params.toString());
        // Only the presence of packageCount is checked, not its value, since other packages in the
        // database affect it.
        assertTrue(params.has("packageCount"), params.toString());
    }

    @Test
    void autoUpdateOffersTheSoftwareOfLivePackagesNotYetAutoUpdated() throws Exception {
        long software = 976_000_000L + System.nanoTime() % 10_000_000L;
        // The vendor id is salted like the software id so the vendor name in the answer belongs to
        // this run.
        int vendor = 900_000_000 + (int) (System.nanoTime() % 90_000_000);
        execute("INSERT INTO Vendor (VENDORID, NAME) VALUES (?, ?)", vendor, "vendor-" + vendor);
        execute("INSERT INTO Software (SOFTWARE_ID, SOFTWARE_NAME, PLATFORM_ID, VENDORID) VALUES (?, ?, 2, ?)", software, "emsdc3-sw-" + software, vendor);
        // A package in state 0 for OS platform 2, linked to the software below; that link is what
        // puts the software in the offer list.
        long pkg = id("INSERT INTO SWPackage (PACKAGE_NAME, PACKAGE_STATE, OS_PLATFORM) VALUES (?, 0, 2) RETURNING PACKAGE_ID", "emsdc3-pkg-" + software);
        execute("INSERT INTO PackageToSoftwareRel (PACKAGE_ID, SOFTWARE_ID) VALUES (?, ?)", pkg, software);

        JSONObject offered = null;
        JSONArray list = new JSONObject(read("/dcapi/swDeployment/autoUpdateSWList", "application/autoUpdateSWList.v1+json")).getJSONArray("SWDetails");
        // The whole list is scanned for this software id, since other entries may already be
        // present.
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("swID") == software) {
                offered = list.getJSONObject(i);
            }
        }
        assertTrue(offered != null, list.toString());
        assertEquals("emsdc3-sw-" + software, offered.getString("swName"));
        assertEquals("vendor-" + vendor, offered.getString("vendorName"));

        // Once the software appears in AutoUpdateEnabledSW it must drop out of the list.
        execute("INSERT INTO AutoUpdateEnabledSW (SOFTWARE_ID, SOFTWARE_NAME, PLATFORM_ID) VALUES (?, ?, 2)", software, "emsdc3-sw-" + software);
        // Checked as text over the whole body, so the software id must not appear anywhere in the
        // answer.
        assertFalse(read("/dcapi/swDeployment/autoUpdateSWList", "application/autoUpdateSWList.v1+json").contains(String.valueOf(software)));
    }

    @Test
    void uploadDetailsOfAPatchFileShowItsLinkAndWhetherItsChecksumIsChecked() throws Exception {
        long patch = 977_000_000L + System.nanoTime() % 10_000_000L;
        // A fresh language and platform are inserted so the answer's language description can only
        // come from this test's row; ON CONFLICT DO NOTHING keeps a repeated id from failing.
        int language = 900_000 + (int) (System.nanoTime() % 90_000);
        long platform = 800_000 + System.nanoTime() % 90_000;
        execute("INSERT INTO OSLanguage (LANGUAGEID, DESCRIPTION) VALUES (?, ?) ON CONFLICT DO NOTHING", language, "lang-" + language);
        execute("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", platform, "os-" + platform);
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, ISSUPERCEDED) VALUES (?, ?, 'B-1', 0)", patch, "emsdc3-" + patch);
        execute("INSERT INTO PatchDetails (PATCHID, DESCRIPTION) VALUES (?, 'A fix')", patch);
        execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, ?)", patch, platform);
        // The location's file name "fix-<id>.exe" differs from the Patch row's name, so the
        // patchName assertion shows which table the details read.
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME, PATH) VALUES (?, ?, ?, ?, 'https://example.org/fix.exe')",
                patch, patch, language, "fix-" + patch + ".exe");
        execute("INSERT INTO UploadPatchList (PMLOCATIONID, HOWTOURL) VALUES (?, 'https://example.org/how-to')", patch);
        // A checksum row for the location; the assertion below expects isChecksumRequired false
        // for this patch.
        execute("INSERT INTO PMPatchLocationExtn (PMLOCATIONID, CHECKSUM, ISVALREQUIRED) VALUES (?, 'abc', 1)", patch);

        // Both patchId and languageId select the location row, so the language must match the one
        // inserted above.
        JSONObject details = new JSONObject(read("/dcapi/patch/upload/details?patchId=" + patch + "&languageId=" + language, "application/details.v1+json"));
        assertEquals("success", details.getString("status"), details.toString());
        JSONObject info = details.getJSONObject("patchInfo");
        assertEquals("fix-" + patch + ".exe", info.getString("patchName"), info.toString());
        // The how-to link comes from the UploadPatchList row, not from the location's PATH.
        assertEquals("https://example.org/how-to", info.getString("howtourl"));
        assertEquals("lang-" + language, info.getString("language"));
        assertFalse(info.getBoolean("isChecksumRequired"), info.toString());
    }

    @Test
    void serviceNamesOfTheInventoryAreListedOnceEach() throws Exception {
        String service = "emsdc3svc" + System.nanoTime();
        // Two computers with the same service name; the clock is read again each pass, so their
        // resource ids differ.
        for (int i = 0; i < 2; i++) {
            long computer = 978_000_000L + System.nanoTime() % 10_000_000L;
            execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", computer, "svc-pc-" + computer, customerId);
            // Each computer gets its own inventory component with category 18, the same category
            // the group helper uses.
            long component = id("INSERT INTO InvComponent (COMPUTER_ID, COMPONENT_CATEGORY) VALUES (?, 18) RETURNING COMPONENT_ID", computer);
            execute("INSERT INTO InvServices (COMPONENT_ID, COMPUTER_ID, NAME, DISPLAY_NAME) VALUES (?, ?, ?, ?)", component, computer, service, service);
        }
        JSONArray services = new JSONArray(read("/dcapi/inventory/computers/services?searchString=" + service, "application/services.v1+json"));
        // Two computers report the service, yet it must come back as one entry.
        assertEquals(1, services.length(), services.toString());
        assertEquals(service, services.getJSONObject(0).getString("displayName"), services.toString());
    }

    /** A managed computer of the test customer whose inventory lists it as a member of the group. */
    private static void managedComputerInGroup(long computer, String group) throws Exception {
        // A type-1 resource of the test customer, given MANAGED_STATUS 61 and an inventory
        // component holding one group row named group.
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", computer, "grp-pc-" + computer, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
        long component = id("INSERT INTO InvComponent (COMPUTER_ID, COMPONENT_CATEGORY) VALUES (?, 18) RETURNING COMPONENT_ID", computer);
        execute("INSERT INTO InvGroups (COMPONENT_ID, COMPUTER_ID, NAME) VALUES (?, ?, ?)", component, computer, group);
    }

    @Test
    void groupNamesOfManagedComputersListTheFirstMatch() throws Exception {
        String group = "emsdc3grp" + System.nanoTime();
        // A group name unique to this run, so the search must return exactly this one entry.
        managedComputerInGroup(978_000_000L + System.nanoTime() % 10_000_000L, group);
        JSONArray groups = new JSONArray(read("/dcapi/inventory/computers/groups?searchString=" + group, "application/groups.v1+json"));
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(group, groups.getJSONObject(0).getString("displayName"), groups.toString());
    }

    @Test
    void groupNamesOfComputersOutsideATechniciansScopeAreNotListed() throws Exception {
        // Both group names start with this run's prefix; the search below is for the shorter "zq",
        // which both of them match.
        String group = "zq" + System.nanoTime();
        long mine = 978_000_000L + System.nanoTime() % 10_000_000L;
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A technician with only read roles, added with the same password the request below
            // signs with.
            tech = TestUsers.add(c, "emsdc3-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Inventory_Read");
        }
        managedComputerInGroup(mine, group + "-" + mine);
        managedComputerInGroup(mine + 1, group + "-" + (mine + 1));
        // Only the first computer is mapped to the technician, so only its group may be returned.
        execute("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", tech.loginId(), mine);
        // Built by hand because call always signs as the administrator.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/inventory/computers/groups?searchString=zq")).header("Authorization", tech.basic("s3cret")).header("Accept", "application/groups.v1+json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONArray groups = new JSONArray(response.body());
        // Exactly one group: the computer outside the technician's mapping is left out even though
        // its group name matches the search.
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(group + "-" + mine, groups.getJSONObject(0).getString("displayName"), groups.toString());
    }

    @Test
    void prohibitedSoftwareMailsAreSavedPerRecipient() throws Exception {
        String subject = "Prohibited " + System.nanoTime();
        // The PUT is sent with content type application/updateStatus.v1+json and asks for
        // application/updateEmailAlerts.v1+json. It holds one enabled administrator mail with a
        // run-unique subject and one disabled user mail with an empty recipient.
        HttpResponse<String> saved = call("PUT", "/dcapi/inventory/software/prohibit/emailAlerts", "application/updateStatus.v1+json", "application/updateEmailAlerts.v1+json",
                "{\"adminMailDetails\":{\"sendEmailTo\":\"admin@example.org\",\"senderName\":\"IT\",\"subject\":\"" + subject + "\",\"message\":\"Found\",\"emailEnabled\":true},"
                + "\"userMailDetails\":{\"sendEmailTo\":\"\",\"senderName\":\"IT\",\"subject\":\"Please remove\",\"message\":\"Remove it\",\"emailEnabled\":false}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("success", new JSONObject(saved.body()).getString("status"), saved.body());

        // Read back through the GET with a different media type; each recipient's settings must
        // come back separately, with its own subject and flag.
        JSONObject alerts = new JSONObject(read("/dcapi/inventory/software/prohibit/emailAlerts", "application/configureAlerts.v1+json"));
        assertEquals(subject, alerts.getJSONObject("adminMailDetails").getString("subject"), alerts.toString());
        assertTrue(alerts.getJSONObject("adminMailDetails").getBoolean("emailEnabled"), alerts.toString());
        assertEquals("Please remove", alerts.getJSONObject("userMailDetails").getString("subject"), alerts.toString());
        assertFalse(alerts.getJSONObject("userMailDetails").getBoolean("emailEnabled"), alerts.toString());
    }

    @Test
    void usbAlertShowsTheCustomersMessageAndIsSavedOnlyWithTheSecureUsbRole() throws Exception {
        String subject = "USB " + System.nanoTime();
        // Upserted on CUSTOMER_ID so reruns overwrite the customer's single row instead of failing
        // on it.
        execute("INSERT INTO USBAlertSettings (CUSTOMER_ID, USB_ALERT_ENABLED) VALUES (?, TRUE) ON CONFLICT (CUSTOMER_ID) DO UPDATE SET USB_ALERT_ENABLED = TRUE", customerId);
        // Also upserted per customer. USB_NOTIFY_ONCE_ENABLED TRUE is what the frequency "once"
        // below is read from.
        execute("INSERT INTO USBEndUserAlert (CUSTOMER_ID, ALERT_TITLE, ALERT_MESSAGE, USB_NOTIFY_ONCE_ENABLED) VALUES (?, ?, 'A device was found', TRUE) "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET ALERT_TITLE = EXCLUDED.ALERT_TITLE, ALERT_MESSAGE = EXCLUDED.ALERT_MESSAGE, USB_NOTIFY_ONCE_ENABLED = TRUE",
                customerId, subject);
        JSONObject alert = new JSONObject(read("/dcapi/configuration/USBAlert/settings", "application/USBAlertReportDetails.v1+json"));
        assertTrue(alert.getBoolean("enableAlert"), alert.toString());
        assertEquals(subject, alert.getString("subject"));
        assertEquals("once", alert.getString("frequency"));

        // The administrator holds none of the USB roles, so the save is refused with 401.
        assertEquals(401, call("PUT", "/dcapi/configuration/USBAlert/settings", "application/saveUSBAlertSettings.v1+json", "application/USBAlertSettingsStatus.v1+json",
                "{\"enableAlert\":false,\"subject\":\"other\",\"message\":\"other\",\"frequency\":\"everyTime\"}").statusCode());
        // The refused save must not have changed anything: the subject seeded above is still
        // returned.
        assertEquals(subject, new JSONObject(read("/dcapi/configuration/USBAlert/settings", "application/USBAlertReportDetails.v1+json")).getString("subject"));
    }

    @Test
    void autoUninstallPolicyKeepsTheUserMessageWhenTheAlertIsTurnedOff() throws Exception {
        String message = "Removing it " + System.nanoTime();
        // The numeric settings are sent as JSON strings ("7", "2"); the GET below returns the
        // count as a number, 7.
        HttpResponse<String> on = call("PUT", "/dcapi/inventory/software/prohibit/autoUninstallPolicy", "application/updateAutoUninstallPolicy.v1+json",
                "application/autoUninstallPolicyUpdateStatus.v1+json", "{\"enableAutoUninstallation\":true,\"startupUninstallSoftwareCount\":\"7\","
                + "\"enableNativeAlert\":true,\"nativeUninstallMessage\":\"" + message + "\",\"noOfDaysToWaitToUninstall\":\"2\"}");
        assertEquals(200, on.statusCode(), on.body());
        assertTrue(on.body().contains("Successfully updated"), on.body());
        JSONObject policy = new JSONObject(read("/dcapi/inventory/software/prohibit/autoUninstallPolicy", "application/autoUninstallPolicy.v1+json"));
        // The enabled flag comes back as the string "true", not as a JSON boolean.
        assertEquals("true", policy.getString("enableAutoUninstallation"), policy.toString());
        assertEquals(7, policy.getInt("startupUninstallSoftwareCount"));
        assertEquals(message, policy.getString("nativeUninstallMessage"));

        // Turns the policy and the alert off and sends a different message "x"; this response is
        // not checked, only the state read afterwards.
        call("PUT", "/dcapi/inventory/software/prohibit/autoUninstallPolicy", "application/updateAutoUninstallPolicy.v1+json", "application/autoUninstallPolicyUpdateStatus.v1+json",
                "{\"enableAutoUninstallation\":false,\"startupUninstallSoftwareCount\":\"5\",\"enableNativeAlert\":false,\"nativeUninstallMessage\":\"x\",\"noOfDaysToWaitToUninstall\":\"0\"}");
        policy = new JSONObject(read("/dcapi/inventory/software/prohibit/autoUninstallPolicy", "application/autoUninstallPolicy.v1+json"));
        assertEquals("false", policy.getString("enableNativeAlert"), policy.toString());
        // With the alert off, the stored message is still the one saved while it was on; "x" was
        // not kept.
        assertEquals(message, policy.getString("nativeUninstallMessage"), policy.toString());
    }

    @Test
    void exportMailRecipientStartsTheCustomersCleanupSettings() throws Exception {
        // Removes the customer's row first so the PUT below has to create it from scratch.
        execute("DELETE FROM SystemManagerExportSettings WHERE CUSTOMER_ID = ?", customerId);
        HttpResponse<String> saved = call("PUT", "/dcapi/tools/systemManager/registry/mailStatus", "application/mailInfo.v1+json", "*/*",
                "{\"recipientAddress\":\"ops@example.org\"}");
        assertEquals(204, saved.statusCode(), saved.body());
        // Saving only a recipient creates a row that also holds the cleanup defaults: max-days
        // enabled with 10 days, max-space disabled.
        assertEquals(1, id("SELECT COUNT(*) FROM SystemManagerExportSettings WHERE CUSTOMER_ID = ? AND RECEIVER_MAIL = 'ops@example.org' "
                + "AND IS_MAX_DAYS_ENABLED = 1 AND NUM_OF_DAYS = 10 AND IS_MAX_SPACE_ENABLED = 0", customerId));
    }

    @Test
    void patchDatabaseDetailsRecordWhetherLinuxComputersAreManaged() throws Exception {
        // Both the stored row and the cached value are cleared, so the endpoint has to work the
        // flag out again and write it.
        execute("DELETE FROM OfflineMetaParams WHERE PARAM_NAME = 'IS_LINUX_PLATFORM_EXIST'");
        com.me.devicemanagement.framework.server.cache.CacheAccess.getStringImpl().OrgCache.key("IS_LINUX_PLATFORM_EXIST").remove();
        // The expected value is computed with a query over managed computers (status 61) whose
        // OS_PLATFORM is 3.
        boolean linux = id("SELECT COUNT(*) FROM Computer c JOIN ManagedComputer m ON m.RESOURCE_ID = c.RESOURCE_ID WHERE m.MANAGED_STATUS = 61 AND c.OS_PLATFORM = 3") > 0;
        // The answer body is not used; read only checks for 200.
        read("/dcapi/patch/sync/updateDBDetails", "application/updateDBDetails.v1+json");
        // String.valueOf turns the boolean into "true" or "false", the form the row must hold.
        assertEquals(1, id("SELECT COUNT(*) FROM OfflineMetaParams WHERE PARAM_NAME = 'IS_LINUX_PLATFORM_EXIST' AND PARAM_VALUE = ?", String.valueOf(linux)));
    }

    @Test
    void templatePatchNamesItsSoftwareAndWhetherItIsUpdatedAutomatically() throws Exception {
        long patch = 979_000_000L + System.nanoTime() % 10_000_000L;
        // Five million above the patch id, so the software id differs from the patch id.
        long software = patch + 5_000_000L;
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, "emsdc3-" + patch);
        execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1)", patch);
        execute("INSERT INTO PackageExtn (PATCHID, PACKAGE_NAME, SHOW_IN_TEMPLATE_MANUAL) VALUES (?, ?, 2)", patch, "emsdc3-" + patch);
        execute("INSERT INTO Software (SOFTWARE_ID, SOFTWARE_NAME, PLATFORM_ID) VALUES (?, ?, 1)", software, "emsdc3-app-" + software);
        // The patch-to-software link is what the check uses to name the software.
        execute("INSERT INTO PatchToSoftwareRel (PATCHID, SOFTWARE_ID) VALUES (?, ?)", patch, software);

        JSONObject check = new JSONObject(read("/dcapi/swDeployment/checkAutoUpdateEnabled?patchId=" + patch, "application/checkAutoUpdateEnabled.v1+json"));
        assertEquals(software, check.getLong("softwareID"), check.toString());
        assertEquals("emsdc3-app-" + software, check.getString("swName"), check.toString());
        // No AutoUpdateEnabledSW row exists yet for the software, so isEnabled must be false.
        assertFalse(check.getBoolean("isEnabled"), check.toString());

        // Adding the software to AutoUpdateEnabledSW must turn isEnabled to true for the same
        // patch.
        execute("INSERT INTO AutoUpdateEnabledSW (SOFTWARE_ID, SOFTWARE_NAME, PLATFORM_ID) VALUES (?, ?, 1)", software, "emsdc3-app-" + software);
        assertTrue(new JSONObject(read("/dcapi/swDeployment/checkAutoUpdateEnabled?patchId=" + patch, "application/checkAutoUpdateEnabled.v1+json")).getBoolean("isEnabled"));
    }

    @Test
    void scanHistoryCountsTheSoftwareAddedAndRemovedInEachScan() throws Exception {
        // A managed computer with its resource, managed, computer and inventory rows, so the
        // scan-history endpoint can find it.
        long computer = 981_000_000L + System.nanoTime() % 10_000_000L;
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", computer, "hist-" + computer, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", computer, "hist-" + computer);
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
        execute("INSERT INTO InvComputer (COMPUTER_ID) VALUES (?)", computer);
        long now = System.currentTimeMillis();
        // One completed scan that ended now and started a second earlier; every history row below
        // belongs to it.
        long scan = id("INSERT INTO InvAuditEntry (AUDIT_START_TIME, AUDIT_END_TIME, AUDIT_COMPUTER_COUNT, AUDIT_TYPE, AUDIT_COMPLETION_STATUS) VALUES (?, ?, 1, 1, TRUE) RETURNING AUDIT_ID",
                now - 1000, now);
        // One history row per operation type 1, 4 and 3. Each has one software entry whose id is
        // computer + operation, so the three ids differ.
        for (int operation : new int[] {1, 4, 3}) {
            long history = id("INSERT INTO InvAuditHistory (COMPUTER_ID, AUDIT_ID, OPERATION_TYPE) VALUES (?, ?, ?) RETURNING INV_AUDIT_HISTORY_ID", computer, scan, operation);
            execute("INSERT INTO InvSWAuditHistory (INV_AUDIT_HISTORY_ID, SOFTWARE_ID, INSTALLED_DATE) VALUES (?, ?, ?)", history, computer + operation, now);
        }
        JSONArray scans = new JSONObject(read("/dcapi/inventory/computers/" + computer + "/scanHistory", "application/scanHistoryInfo.v1+json")).getJSONArray("scanHistoryDetails");
        // All three history rows share one audit id, so they are grouped into a single scan entry.
        assertEquals(1, scans.length(), scans.toString());
        assertEquals(scan, scans.getJSONObject(0).getLong("auditID"));
        // Of the three operation types, two are expected to count as added software and one as
        // removed; no hardware history was written, so hardware added is 0.
        assertEquals(2, scans.getJSONObject(0).getInt("softwareAddedCount"), scans.toString());
        assertEquals(1, scans.getJSONObject(0).getInt("softwareRemovedCount"), scans.toString());
        assertEquals(0, scans.getJSONObject(0).getInt("hardwareAddedCount"), scans.toString());
    }
}
