/*
 * Starts one ServerStart for the whole class on a free port and creates an administrator holding a
 * broad role set. Each test then drives /dcapi and /emsapi write endpoints over HTTP as that
 * administrator and checks the outcome two ways: in the JSON answer and directly in the database
 * through RelationalAPI connections. send builds every request and ok asserts a 200 answer and
 * parses it. count, text and execute run SQL, while computer and customGroupOf seed rows. start
 * must run before any test because send reads both the server's port and the admin user. Seeded
 * names carry System.nanoTime suffixes so repeated runs do not collide, and tests that change
 * shared settings put the old values back in finally blocks.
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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Write jobs of /dcapi and /emsapi called with a real body: software deployment (default auto-update policy,
 * package clean-up settings, package deletion, taking a package off several portals), patch (declined patches of a group, a computer's
 * patch scan), inventory (block policy, prohibited software and its user requests, product number, inventory scan), tools (remote
 * control prompt, wake-up now), reports (EMS query reports), configuration helpers (repository script file and sharing, target
 * suggestions, schedule time check), e-mail templates, quick links and the security add-on's unmanaged lists.
 */
class InventoryPackagesApiTest {

    /**
     * Role names handed to TestUsers.add in start for the one user every request below runs as; an
     * endpoint this class calls is reached with exactly these roles.
     */
    private static final String[] ADMIN_ROLES = {"All_Managed_Computer", "Common_Write", "Configurations_Read", "Configurations_Write", "Inventory_Write",
            "Inventory_Admin", "Settings_Write", "PatchMgmt_Admin", "PatchMgmt_Read", "PatchMgmt_Write", "SWDeploy_Admin", "SWDeploy_Read", "SWDeploy_Write",
            "Tools_Read", "Tools_Write", "Tools_Admin", "Report_Read", "Report_Write", "SOM_Read", "SOM_Write"};

    /**
     * Shared by all tests: built and started once in start, stopped once in stop; send asks it for
     * the live port.
     */
    private static ServerStart server;
    /**
     * The user behind every request's Basic authorization; its name, user id and login id also
     * appear in the database assertions, so it must be set before any test runs.
     */
    private static TestUsers.User admin;
    /**
     * Default customer id, read once in start and used to tie every seeded Resource, software and
     * office row to the same customer the server answers for.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is set before the server is built so it listens on a free port; send then asks
        // server.getPort for the real number instead of assuming one.
        System.setProperty("http.port", "0");
        // The home directory is resolved against the working directory of the test run.
        server = new ServerStart(new File("home"));
        server.start();
        // Read only after server.start, like the user creation below, so every database call in
        // setup happens once the server is up.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each class run a fresh login name. Some assertions depend
            // on that: the test at 360 expects exactly one matching EventLog row for this name.
            // The password here must stay equal to the one send passes to admin.basic.
            admin = TestUsers.add(c, "emsdc7-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        // Only the server is stopped; rows the tests seeded and did not remove themselves stay in
        // the database.
        server.stop();
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        // Used both for SELECT COUNT(*) and for INSERT ... RETURNING, where it yields the new
        // row's key; each call opens its own connection and closes it when done.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** The answer to a request with the body by the administrator. */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new HttpClient per call; the whole answer body is read as a string so tests can both
        // parse it and print it on failure.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of an answer that must be 200. */
    private static JSONObject ok(HttpResponse<String> response) {
        // The body is passed as the assertion message so a failed status shows the server's error
        // text. Parsing assumes a JSON object; endpoints that answer an array are parsed by the
        // test itself, as at 580.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Values bind in order to 1-based parameter positions; execute is used rather than
        // executeUpdate's result, so the same helper serves INSERT, UPDATE and DELETE.
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The text of the first column of the first row the query answers, null when there is none. */
    private static String text(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read; null on no row is what the
                // restore logic in finally blocks uses to tell that a setting had no row before.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A managed Windows computer of the workgroup. */
    private static long computer() throws Exception {
        // Creates the three rows that make a Windows computer in WORKGROUP share one RESOURCE_ID:
        // Resource, ManagedComputer and Computer. The name, e.g. pc7-123456789, is unique per call
        // and also stored as FULL_NAME.
        String name = "pc7-" + System.nanoTime();
        long id = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'WORKGROUP') RETURNING RESOURCE_ID", name, customerId);
        // count is used only for RETURNING here; its result is dropped since the key is already
        // known.
        count("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", id, name);
        count("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", id);
        return id;
    }

    @Test
    void defaultAutoUpdatePolicyIsChangedToAnExistingPolicyOnly() throws Exception {
        String name = "cfg7-policy-" + System.nanoTime();
        // The policy is created through the API rather than by SQL, and its id comes from the
        // policyId field of the answer.
        long policy = ok(send("POST", "/dcapi/swDeployment/autoUpdatePolicy", "application/addAutoUpdatePolicy.v1+json", "{\"policyName\":\"" + name
                + "\",\"policyDescription\":\"d\",\"updateEnabledForUDT\":true,\"updateEnabledForSSP\":false,\"retainPrePostActivity\":true,\"retainPackageDescription\":false}"))
                .getLong("policyId");
        // The old default is captured before any change so the finally block can restore it
        // exactly, or delete the row when there was none.
        String before = text("SELECT PARAM_VALUE FROM SdParams WHERE PARAM_NAME = 'DEFAULT_POLICY_ID'");
        try {
            JSONObject changed = ok(send("PUT", "/dcapi/swDeployment/autoUpdatePolicy/changeDefaultPolicy?policyId=" + policy, "application/json", ""));
            assertEquals(name, changed.getString("policyName"));
            assertEquals(String.valueOf(policy), text("SELECT PARAM_VALUE FROM SdParams WHERE PARAM_NAME = 'DEFAULT_POLICY_ID'"));
            // The offset targets an id far past the one just created, which the test expects no
            // policy to have. The next assertion then checks that a 404 leaves the stored default
            // untouched.
            assertEquals(404, send("PUT", "/dcapi/swDeployment/autoUpdatePolicy/changeDefaultPolicy?policyId=" + (policy + 1_000_000L), "application/json", "").statusCode());
            assertEquals(String.valueOf(policy), text("SELECT PARAM_VALUE FROM SdParams WHERE PARAM_NAME = 'DEFAULT_POLICY_ID'"), "an unknown policy leaves the default");
        } finally {
            // Restore runs before the policy is deleted, so the default never points at a removed
            // policy after the test.
            if (before == null) {
                execute("DELETE FROM SdParams WHERE PARAM_NAME = 'DEFAULT_POLICY_ID'");
            } else {
                execute("UPDATE SdParams SET PARAM_VALUE = ? WHERE PARAM_NAME = 'DEFAULT_POLICY_ID'", before);
            }
            execute("DELETE FROM AutoUpdatePolicy WHERE POLICY_ID = ?", policy);
        }
    }

    @Test
    void packageCleanupSettingsAreSavedWithWhoSavedThemAndOutOfRangeCountsFallBack() throws Exception {
        // Both columns are read as text through ::text so the finally block can write them back
        // with ::boolean and ::integer casts whatever their types.
        String[] before = {text("SELECT ENABLE_CLEANUP_FOR_AUTOUPDATE::text FROM SWPackageCleanupSettings"), text("SELECT NO_OF_RECENT_AUTOUPDATE_PKGS::text FROM SWPackageCleanupSettings")};
        try {
            assertEquals("Package Cleanup Settings SuccessFully Updated", ok(send("POST", "/dcapi/swDeployment/savePackageCleanupSettings", "application/savePackageCleanup.v1+json",
                    "{\"isEnableAutoUpdateCleanup\":true,\"noOfRecentAutoUpdatePkgs\":5}")).getString("remarks"));
            // Besides the values, the save records the administrator's user id as the modifier;
            // the assertion requires exactly one row matching all three.
            assertEquals(1, count("SELECT COUNT(*) FROM SWPackageCleanupSettings WHERE ENABLE_CLEANUP_FOR_AUTOUPDATE = TRUE AND NO_OF_RECENT_AUTOUPDATE_PKGS = 5 AND MODIFIED_USER_ID = ?", admin.userId()));
            ok(send("POST", "/dcapi/swDeployment/savePackageCleanupSettings", "application/savePackageCleanup.v1+json", "{\"isEnableAutoUpdateCleanup\":false,\"noOfRecentAutoUpdatePkgs\":9}"));
            // Worked case: 9 recent packages is requested and 2 is stored, since the endpoint
            // replaces counts over 8 with 2 while the boolean is still saved as sent.
            assertEquals(1, count("SELECT COUNT(*) FROM SWPackageCleanupSettings WHERE ENABLE_CLEANUP_FOR_AUTOUPDATE = FALSE AND NO_OF_RECENT_AUTOUPDATE_PKGS = 2"), "more than 8 keeps 2");
            // Two saves still leave a single row, so a later save overwrites the earlier one
            // instead of adding a row.
            assertEquals(1, count("SELECT COUNT(*) FROM SWPackageCleanupSettings"), "one row of settings");
        } finally {
            // A null first value means there was no row to read; the row the test caused is then
            // deleted, otherwise both old values are written back.
            if (before[0] == null) {
                execute("DELETE FROM SWPackageCleanupSettings");
            } else {
                execute("UPDATE SWPackageCleanupSettings SET ENABLE_CLEANUP_FOR_AUTOUPDATE = ?::boolean, NO_OF_RECENT_AUTOUPDATE_PKGS = ?::integer", before[0], before[1]);
            }
        }
    }

    @Test
    void remoteControlPromptIsSwitchedForTheCustomer() throws Exception {
        // Read as text per customer so the value can be restored with ::integer; when no row
        // existed, nothing is restored.
        String before = text("SELECT IS_PROMPT_ENABLED::text FROM RCSettings WHERE CUSTOMER_ID = ?", customerId);
        try {
            assertEquals(204, send("PUT", "/dcapi/tools/remoteControl/promptUser?promptUser=0", "application/json", "").statusCode());
            assertEquals(0, count("SELECT IS_PROMPT_ENABLED FROM RCSettings WHERE CUSTOMER_ID = ?", customerId));
            assertEquals(204, send("PUT", "/dcapi/tools/remoteControl/promptUser?promptUser=1", "application/json", "").statusCode());
            assertEquals(1, count("SELECT IS_PROMPT_ENABLED FROM RCSettings WHERE CUSTOMER_ID = ?", customerId));
            // A non-numeric promptUser answers 500, and the test makes no claim about the stored
            // value after it.
            assertEquals(500, send("PUT", "/dcapi/tools/remoteControl/promptUser?promptUser=yes", "application/json", "").statusCode(), "not a number");
        } finally {
            if (before != null) {
                execute("UPDATE RCSettings SET IS_PROMPT_ENABLED = ?::integer WHERE CUSTOMER_ID = ?", before, customerId);
            }
        }
    }

    @Test
    void declinedPatchesOfACustomGroupAreSetChangedRemovedAndDropped() throws Exception {
        long pc = computer();
        // Same rows customGroupOf creates: a Resource with RESOURCE_TYPE 101, its CustomGroup row
        // and one member, the new computer.
        long group = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, 'WORKGROUP') RETURNING RESOURCE_ID", "cfg7-cg-" + System.nanoTime(), customerId);
        count("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1) RETURNING RESOURCE_ID", group);
        count("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", group, pc);
        // Worked value: with nanoTime ending in 123456, patch is 970123456 and the second patch
        // 970123457; the range 970,000,000 to 970,999,999 keeps runs apart.
        long patch = 970_000_000L + System.nanoTime() % 1_000_000L;
        String declined = "{\"customGroupResID\":" + group + ",\"customers\":[" + customerId + "],\"description\":\"first\",\"patches\":[{\"id\":" + patch + "},{\"id\":" + (patch + 1) + "}]}";

        ok(send("POST", "/dcapi/patch/declinePatch", "application/createDeclinePatch.v1+json", declined));
        assertEquals(2, count("SELECT COUNT(*) FROM DeclinedPatches WHERE GROUP_RESOURCE_ID = ? AND CUSTOMER_ID = ?", group, customerId));
        assertEquals("first", text("SELECT DESCRIPTION FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", group));

        // The replace changes the description and cuts the second patch object:
        // [{"id":970123456},{"id":970123457}] becomes [{"id":970123456}]. The update is thus sent
        // with one patch fewer.
        ok(send("PUT", "/dcapi/patch/declinePatch/" + group, "application/updateDeclinePatch.v1+json", declined.replace("first", "second").replace("},{\"id\":" + (patch + 1), "")));
        assertEquals("second", text("SELECT DESCRIPTION FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", group));
        // count returns PATCH_ID here; the next line confirms it is the only row, so the patch
        // left out was dropped, not kept.
        assertEquals(patch, count("SELECT PATCH_ID FROM DeclinedPatches WHERE GROUP_RESOURCE_ID = ?", group), "a patch left out of the change is declined no more");
        assertEquals(1, count("SELECT COUNT(*) FROM DeclinedPatches WHERE GROUP_RESOURCE_ID = ?", group));

        // The patches to remove go in the DELETE body as a bare JSON array of ids, and the group
        // comes from the path.
        ok(send("DELETE", "/dcapi/patch/declinePatch/" + group + "/patches", "application/removeDeclinedPatches.v1+json", "[" + patch + "]"));
        assertEquals(0, count("SELECT COUNT(*) FROM DeclinedPatches WHERE GROUP_RESOURCE_ID = ?", group));

        // An update may carry applications and families instead of patches; each lands in its own
        // table keyed by the group.
        ok(send("PUT", "/dcapi/patch/declinePatch/" + group, "application/updateDeclinePatch.v1+json", "{\"customGroupResID\":" + group + ",\"customers\":[" + customerId
                + "],\"applications\":[{\"id\":71}],\"families\":[{\"id\":72}]}"));
        assertEquals(71, count("SELECT PRODUCT_ID FROM DCDeclinedApplications WHERE GROUP_RESOURCE_ID = ?", group));
        assertEquals(72, count("SELECT FAMILY_ID FROM DCDeclinedFamily WHERE GROUP_RESOURCE_ID = ?", group));
        ok(send("DELETE", "/dcapi/patch/declinePatch/" + group + "/applications", "application/removeDeclinedApplications.v1+json", "[71]"));
        ok(send("DELETE", "/dcapi/patch/declinePatch/" + group + "/families", "application/removeDeclinedFamilies.v1+json", "[72]"));
        // The two counts are summed, so the assertion fails if either table still holds a row.
        assertEquals(0, count("SELECT COUNT(*) FROM DCDeclinedApplications WHERE GROUP_RESOURCE_ID = ?", group) + count("SELECT COUNT(*) FROM DCDeclinedFamily WHERE GROUP_RESOURCE_ID = ?", group));
        ok(send("DELETE", "/dcapi/patch/declinePatch/" + group, "application/json", ""));
        assertEquals(0, count("SELECT COUNT(*) FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", group));
        // A create with no patches, applications or families is refused with 400, and the next
        // line checks that it did not recreate the dropped group row.
        assertEquals(400, send("POST", "/dcapi/patch/declinePatch", "application/createDeclinePatch.v1+json",
                "{\"customGroupResID\":" + group + ",\"customers\":[" + customerId + "]}").statusCode(), "nothing to decline: the request is refused as bad");
        assertEquals(0, count("SELECT COUNT(*) FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", group));
    }

    @Test
    void emsQueryReportIsRunSavedListedExportedAndDeleted() throws Exception {
        String name = "cfg7-query-" + System.nanoTime();
        // The report query selects the administrator's own login row, so both the run and the
        // export are expected to contain the admin name.
        String query = "{\"reportName\":\"" + name + "\",\"query\":\"select NAME from AaaLogin where NAME = '" + admin.name() + "'\"}";
        JSONObject run = ok(send("POST", "/emsapi/reports/queryReports/data", "application/queryReport.v1+json", query));
        // The column comes back under the lowercase key name in the first row of rows.
        assertEquals(admin.name(), run.getJSONArray("rows").getJSONObject(0).getString("name"));
        long reportId = ok(send("POST", "/emsapi/reports/queryReports", "application/queryReport.v1+json", query)).getLong("reportID");
        assertTrue(ok(send("GET", "/emsapi/reports/queryReports", "application/json", "")).toString().contains(name));
        // Export goes through the /dcapi path while run, save, list and delete use /emsapi; the
        // body is raw CSV, so only the status and the name's presence are checked.
        HttpResponse<String> csv = send("POST", "/dcapi/reports/queryReports/export?format=csv", "application/queryReport.v1+json", query);
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.body().contains(admin.name()), csv.body());
        assertEquals(204, send("DELETE", "/emsapi/reports/queryReports/" + reportId, "application/json", "").statusCode());
        // After the 204 delete, the report name no longer appears anywhere in the list answer.
        assertTrue(!ok(send("GET", "/emsapi/reports/queryReports", "application/json", "")).toString().contains(name));
    }

    @Test
    void computersProductNumberIsSetAndItsAlertClosedForTheTechnician() throws Exception {
        long pc = computer();
        // The product number travels as a query parameter with an empty body, and is stored per
        // computer in InvComputerExtn.
        assertEquals("success", ok(send("PUT", "/dcapi/inventory/computers/" + pc + "/productNumber?productNumber=PN-" + pc, "application/updateProductNumber.v1+json", "")).getString("status"));
        assertEquals("PN-" + pc, text("SELECT PRODUCT_NUMBER FROM InvComputerExtn WHERE COMPUTER_ID = ?", pc));
        assertEquals("success", ok(send("DELETE", "/dcapi/inventory/computers/" + pc + "/alertMessage?alertType=showWarrantyAlert", "application/deleteAlertMessage.v1+json", "")).getString("status"));
        // The alert is closed per technician: the row is keyed by admin.loginId, not userId, and
        // holds the text false.
        assertEquals("false", text("SELECT PARAM_VALUE FROM InvTechParams WHERE TECH_ID = ? AND PARAM_NAME = 'showWarrantyAlert'", admin.loginId()));
    }

    @Test
    void inventoryScanOfAComputerIsStartedFollowedAndStopped() throws Exception {
        long pc = computer();
        // The current payload names the computers in resourceIDsArray; the answer must report
        // success and a positive jobID.
        JSONObject started = ok(send("POST", "/dcapi/inventory/computers/scan", "application/inventoryScan.v1+json", "{\"resourceIDsArray\":[" + pc + "]}"));
        assertEquals("success", started.getString("status"), started.toString());
        assertTrue(started.getLong("jobID") > 0, started.toString());
        // The same request with resourceIDs is refused, yet the status request below still uses
        // resourceIDs.
        assertEquals(400, send("POST", "/dcapi/inventory/computers/scan", "application/inventoryScan.v1+json", "{\"resourceIDs\":[" + pc + "]}").statusCode(),
                "the old payload is refused");
        JSONObject status = ok(send("POST", "/dcapi/inventory/computers/scan/status", "application/scanStatus.v1+json", "{\"resourceIDs\":[" + pc + "]}"));
        // With one computer asked about, the four counts must add to 1, whatever state the scan is
        // in when the status is read.
        assertEquals(1, status.getInt("NOTDONE_COUNT") + status.getInt("SUCCESS_COUNT") + status.getInt("FAILURE_COUNT") + status.getInt("INPROGRESS_COUNT"), status.toString());
        assertEquals("success", ok(send("POST", "/dcapi/inventory/computers/scan/stop", "application/stopInventoryScan.v1+json", "")).getString("status"));
    }

    @Test
    void computerIsWokenNowAndTheWakeUpLogged() throws Exception {
        long pc = computer();
        // Events for the admin with EVENT_ID 1601 are counted first, so the assertion below needs
        // exactly one new row, whatever earlier tests logged.
        long events = count("SELECT COUNT(*) FROM EventLog WHERE EVENT_ID = 1601 AND LOGON_USER_NAME = ?", admin.name());
        // Ids are sent as JSON strings in resourceIDs, and a successful call answers 204 with no
        // body.
        HttpResponse<String> woken = send("POST", "/dcapi/tools/wol/tasks/executeWakeupNow", "application/WakeupNowInfo.v1+json", "{\"resourceIDs\":[\"" + pc + "\"]}");
        assertEquals(204, woken.statusCode(), woken.body());
        assertEquals(events + 1, count("SELECT COUNT(*) FROM EventLog WHERE EVENT_ID = 1601 AND LOGON_USER_NAME = ?", admin.name()));
    }
    /** A static custom group of the computer. */
    private static long customGroupOf(long computer) throws Exception {
        // The group gets a unique cfg7-cg- name, a CustomGroup row with GROUP_TYPE and
        // GROUP_CATEGORY 1, and the given computer as its only member.
        long group = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, 'WORKGROUP') RETURNING RESOURCE_ID", "cfg7-cg-" + System.nanoTime(), customerId);
        count("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1) RETURNING RESOURCE_ID", group);
        count("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", group, computer);
        return group;
    }

    @Test
    void blockPolicyIsChangedAndRemoved() throws Exception {
        long group = customGroupOf(computer());
        String app = "cfg7-app-" + System.nanoTime();
        // The doubled escapes make the JSON text C:\\cfg7\\ and the parsed path
        // C:\cfg7\cfg7-app-123.exe for an app named cfg7-app-123.
        ok(send("POST", "/dcapi/inventory/block", "application/createNewPolicy.v1+json", "{\"customGroupID\":" + group + ",\"policyDescription\":\"first\",\"existingAppIDs\":[],"
                + "\"deletedAppIDs\":[],\"editedApplications\":[],\"newApplications\":[{\"applicationName\":\"" + app + "\",\"applicationVersion\":\"1.0\",\"blockMethod\":1,"
                + "\"pathRuleData\":{\"path\":\"C:\\\\cfg7\\\\" + app + ".exe\"}}]}"));
        // The policy's ids are found by walking the database from the unique application name:
        // ApplicationDetails, then PolicyToApplicationRel, then CfgDataToCollection, where the
        // policy id is the CONFIG_DATA_ID.
        long appId = count("SELECT APP_ID FROM ApplicationDetails WHERE APP_NAME = ?", app);
        long policy = count("SELECT POLICY_ID FROM PolicyToApplicationRel WHERE APP_ID = ?", appId);
        long collection = count("SELECT COLLECTION_ID FROM CfgDataToCollection WHERE CONFIG_DATA_ID = ?", policy);
        // The collection's directory comes from DCMetaDataUtil for this customer and collection,
        // and must hold inv-block-exec-config.xml after creation.
        assertTrue(new File(com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collection), "inv-block-exec-config.xml").isFile(),
                "the agents' file is named after the block policies' kind");

        // The update keeps the application by listing its id in existingAppIDs and changes only
        // the description.
        JSONObject changed = ok(send("PUT", "/dcapi/inventory/block/" + policy, "application/updatePolicy.v1+json", "{\"customGroupID\":" + group
                + ",\"policyDescription\":\"second\",\"existingAppIDs\":[" + appId + "],\"deletedAppIDs\":[],\"editedApplications\":[],\"newApplications\":[]}"));
        assertEquals("success", changed.getString("status"), changed.toString());
        assertEquals("second", ok(send("GET", "/dcapi/inventory/block/" + policy + "/details", "application/json", "")).getString("description"));

        assertEquals("success", ok(send("DELETE", "/dcapi/inventory/block/" + policy, "application/deletePolicy.v1+json", "")).getString("status"));
        assertEquals(0, count("SELECT COUNT(*) FROM PolicyDetails WHERE POLICY_ID = ?", policy));
        // After deletion the PolicyDetails row is gone, and a PUT on the removed id answers 401
        // rather than 404.
        assertEquals(401, send("PUT", "/dcapi/inventory/block/" + policy, "application/updatePolicy.v1+json", "{}").statusCode(), "a removed policy");
    }

    @Test
    void blockPolicyEditedKeepsItsConfiguration() throws Exception {
        long group = customGroupOf(computer());
        String app = "cfg7-app-" + System.nanoTime();
        // Four slots, in order: description, existing app ids, edited applications, new
        // applications.
        String policyOf = "{\"customGroupID\":" + group + ",\"policyDescription\":\"%s\",\"existingAppIDs\":[%s],\"deletedAppIDs\":[],\"editedApplications\":[%s],"
                + "\"newApplications\":[%s]}";
        // Three slots: an optional prefix such as "applicationID":17, the application name, and
        // the file name used in the path.
        String rule = "{%s\"applicationName\":\"%s\",\"applicationVersion\":\"1.0\",\"blockMethod\":1,\"pathRuleData\":{\"path\":\"C:\\\\cfg7\\\\%s.exe\"}}";
        // Creation uses the template with nothing existing or edited and one new rule whose name
        // and file are both app.
        ok(send("POST", "/dcapi/inventory/block", "application/createNewPolicy.v1+json", String.format(policyOf, "first", "", "", String.format(rule, "", app, app))));
        long appId = count("SELECT APP_ID FROM ApplicationDetails WHERE APP_NAME = ?", app);
        long policy = count("SELECT POLICY_ID FROM PolicyToApplicationRel WHERE APP_ID = ?", appId);
        // The edit renames the application and adds another, which deploys the policy's configuration again.
        ok(send("PUT", "/dcapi/inventory/block/" + policy, "application/updatePolicy.v1+json", String.format(policyOf, "second", "",
                String.format(rule, "\"applicationID\":" + appId + ",", app + "-renamed", app), String.format(rule, "", app + "-more", app + "-more"))));
        // After the edit, whose reason the comment above gives, the policy must still map to
        // exactly one collection row, not a second one.
        assertEquals(1, count("SELECT COUNT(*) FROM CfgDataToCollection WHERE CONFIG_DATA_ID = ?", policy), "the policy is still its configuration");
        // appId, a long, fills a %s slot through String.format, giving existingAppIDs [appId] with
        // no edits and no new rules.
        JSONObject changed = ok(send("PUT", "/dcapi/inventory/block/" + policy, "application/updatePolicy.v1+json", String.format(policyOf, "third", appId, "", "")));
        assertEquals("success", changed.getString("status"), changed.toString());
        // Two blocked applications are expected: the renamed one and the -more one added by the
        // previous edit, which stays although the third edit lists only appId and deletes nothing.
        assertEquals(2, ok(send("GET", "/dcapi/inventory/block/" + policy + "/details", "application/json", "")).getJSONArray("blockedApplications").length());
    }

    @Test
    void softwareIsProhibitedItsRequestApprovedAndAllowedAndCommented() throws Exception {
        // The software starts with IS_USAGE_PROHIBITED 0; the test expects 2 after prohibiting and
        // 1 after allowing.
        long software = count("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID, SW_TYPE, IS_USAGE_PROHIBITED) VALUES (?, ?, 0, 0) RETURNING SOFTWARE_ID", "cfg7-sw-" + System.nanoTime(), customerId);
        String ids = "{\"softwareIDs\":[" + software + "]}";
        assertEquals("success", ok(send("POST", "/dcapi/inventory/software/prohibit", "application/json", ids)).getString("status"));
        assertEquals(2, count("SELECT IS_USAGE_PROHIBITED FROM InvSW WHERE SOFTWARE_ID = ?", software));
        String domain = "CFG7DOM" + System.nanoTime();
        // The domain's Resource uses the same string as name and NETBIOS name, and the computer
        // below is put in that domain.
        count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
        long pc = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", "pc7-" + System.nanoTime(), customerId, domain);
        count("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, 'pc7') RETURNING RESOURCE_ID", pc);
        // A pending user request for the software, with PSW_APPROVAL_STATUS 0 and the current time
        // in milliseconds.
        execute("INSERT INTO InvSWProhibitedExcReq (RESOURCE_ID, SOFTWARE_ID, REQUESTED_USER_NAME, REQUEST_MESSAGE, PSW_APPROVAL_STATUS, REQUESTED_AT) VALUES (?, ?, 'user7', 'need it', 0, ?)",
                pc, software, System.currentTimeMillis());
        // The software is recorded as installed through a component of the computer, so the
        // approval below has an install to audit under COMPONENT_ID.
        long component = count("INSERT INTO InvComponent (COMPUTER_ID, COMPONENT_CATEGORY) VALUES (?, 18) RETURNING COMPONENT_ID", pc);
        execute("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID) VALUES (?, ?, ?)", component, pc, software);
        JSONObject approved = ok(send("PUT", "/dcapi/inventory/software/prohibit/userRequest?softwareID=" + software + "&resourceID=" + pc, "application/approveUserRequest.v1+json",
                "{\"approvalStatus\":\"Approved\",\"comments\":\"granted\"}"));
        assertEquals("success", approved.getString("status"), approved.toString());
        // Three columns joined with spaces are checked at once: approval status, the admin
        // comments and PSW_APPROVAL_STATUS, expected to read Approved granted 1.
        assertEquals("Approved granted 1", text("SELECT APPROVAL_STATUS || ' ' || ADMIN_MESSAGE || ' ' || PSW_APPROVAL_STATUS FROM InvSWProhibitedExcReq WHERE SOFTWARE_ID = ?", software));
        assertEquals("user7", text("SELECT REQUESTED_BY FROM InvSWProhibitedAudit WHERE COMPONENT_ID = ? AND REMARKS = 'dc.inv.psw.REQ_PROCESS_REMARKS_APPROVED'", component));
        assertEquals("success", ok(send("DELETE", "/dcapi/inventory/software/prohibit", "application/json", ids)).getString("status"));
        assertEquals(1, count("SELECT IS_USAGE_PROHIBITED FROM InvSW WHERE SOFTWARE_ID = ?", software));
        // Allowing the software again deletes its pending user requests as well.
        assertEquals(0, count("SELECT COUNT(*) FROM InvSWProhibitedExcReq WHERE SOFTWARE_ID = ?", software), "an allowed software keeps no user requests");

        assertEquals("success", ok(send("PUT", "/dcapi/inventory/software/" + software + "/comment?comment=kept", "application/updateComment.v1+json", "")).getString("status"));
        assertEquals("kept", text("SELECT COMMENTS FROM InvSW WHERE SOFTWARE_ID = ?", software));
        // Without the comment parameter the endpoint still answers 200, and the refusal is only in
        // the status text.
        assertEquals("No comment provided to update the software",
                ok(send("PUT", "/dcapi/inventory/software/" + software + "/comment", "application/updateComment.v1+json", "")).getString("status"));
    }

    @Test
    void packageCheckedForUseIsDeleted() throws Exception {
        String name = "cfg7-pkg-" + System.nanoTime();
        String body = new JSONObject().put("name", name).put("type", "msi").put("licenseType", "free").put("sourceType", "networkShare")
                .put("rootPath", "\\\\127.0.0.1\\apps").put("isAllCustomerPkg", "false").put("uploadViaDCServer", "false")
                .put("applicationName", "Notes").put("manufacturer", "Notes team").put("version", "2.1")
                .put("msiProperties", new JSONObject().put("msiFileName", "\\\\127.0.0.1\\apps\\notes.msi").put("installationProperties", "/qn")
                        .put("uninstallationProperties", "")).toString();
        long pkg = ok(send("POST", "/dcapi/swDeployment/addPackage/windows", "application/addPackageWindows.v1+json", body)).getLong("packageId");
        String ids = "{\"packageIds\":[" + pkg + "]}";
        // A package no configuration uses comes back alone in pkgIdToDelete, with
        // isConfigDefforSameCust false.
        JSONObject use = ok(send("POST", "/dcapi/swDeployment/package/checkForDeletion", "application/PackageIds.v1+json", ids));
        assertEquals("[" + pkg + "]", use.getJSONArray("pkgIdToDelete").toString(), use.toString());
        assertEquals(false, use.getBoolean("isConfigDefforSameCust"), use.toString());
        assertEquals("success", ok(send("POST", "/dcapi/swDeployment/package/deletePackages", "application/PackageIds.v1+json", ids)).getString("status"));
        // The package row stays after deletion; only its PACKAGE_STATE changes, to 2.
        assertEquals(2, count("SELECT PACKAGE_STATE FROM SWPackage WHERE PACKAGE_ID = ?", pkg), "a deleted package is kept in the deleted state");
    }

    @Test
    void deletingPackagesOfWhichNoneIsClearedSucceedsWithNothingDeleted() throws Exception {
        // An empty id list still answers success.
        assertEquals("success", ok(send("POST", "/dcapi/swDeployment/package/deletePackages", "application/PackageIds.v1+json", "{\"packageIds\":[]}")).getString("status"));
    }

    @Test
    void repositoryScriptsFileIsRewrittenAndTheScriptShared() throws Exception {
        String name = "cfg7-" + System.nanoTime() + ".ps1";
        // The script file is uploaded raw as the body, with its module and name in the query; the
        // answer's file_id links it to the script created next.
        long file = ok(send("POST", "/emsapi/files?module=Script_Repo&fileName=" + name, "application/octet-stream", "Write-Host hi")).getLong("file_id");
        long script = ok(send("POST", "/dcapi/configuration/scriptRepository/script", "application/scriptDetails.v1+json",
                "{\"scriptFile\":{\"fileID\":" + file + "},\"platform\":\"Windows\",\"description\":\"says hi\"}")).getLong("scriptId");

        assertEquals("success", ok(send("PUT", "/dcapi/configuration/scriptRepository/" + script + "/file", "application/scriptFileDetails.v1+json",
                "{\"content\":\"Write-Host changed\",\"fileName\":\"" + name + "\"}")).getString("status"));
        // The file's disk path comes from the DCFiles row linked to the script, so the read below
        // checks the bytes the server wrote at that recorded place.
        String location = text("SELECT d.FILE_SYSTEM_LOCATION FROM ScriptRepo s JOIN DCFiles d ON d.FILE_ID = s.FILE_ID WHERE s.SCRIPT_ID = ?", script);
        assertEquals("Write-Host changed", java.nio.file.Files.readString(java.nio.file.Path.of(location)));

        ok(send("POST", "/dcapi/configuration/scriptRepository/scripts/" + script + "/share", "application/scriptId.v1+json", ""));
        // The share records the administrator as sharing user.
        assertEquals(admin.userId(), count("SELECT SHARED_USER_ID FROM SharedScripts WHERE SCRIPT_ID = ?", script));
        // Exactly 1 holds only because admin has a fresh name each class run and this is the only
        // share done over HTTP here.
        assertEquals(1, count("SELECT COUNT(*) FROM EventLog WHERE EVENT_ID = 137 AND LOGON_USER_NAME = ?", admin.name()));
    }

    /** The retry of shares that could not be uploaded (no upload form is set up here) keeps the share pending and leaves no text copy behind. */
    @Test
    void sharedScriptWhoseUploadFailsStaysPendingWithoutACopy() throws Exception {
        String name = "cfg7s-" + System.nanoTime() + ".ps1";
        long file = ok(send("POST", "/emsapi/files?module=Script_Repo&fileName=" + name, "application/octet-stream", "Write-Host hi")).getLong("file_id");
        long script = ok(send("POST", "/dcapi/configuration/scriptRepository/script", "application/scriptDetails.v1+json",
                "{\"scriptFile\":{\"fileID\":" + file + "},\"platform\":\"Windows\",\"description\":\"says hi\"}")).getLong("scriptId");
        execute("INSERT INTO SharedScripts (SCRIPT_ID, SHARED_TIME, SHARED_USER_ID) VALUES (?, 0, ?)", script, admin.userId()); // a pending share
        try {
            // Called directly in the test's JVM, not over HTTP, because the retry is not an
            // endpoint.
            com.adventnet.sym.server.config.ScriptRepoUtil.uploadShareFailedScripts();
            assertEquals(0, count("SELECT SHARED_TIME FROM SharedScripts WHERE SCRIPT_ID = ?", script));
            String location = text("SELECT d.FILE_SYSTEM_LOCATION FROM ScriptRepo s JOIN DCFiles d ON d.FILE_ID = s.FILE_ID WHERE s.SCRIPT_ID = ?", script);
            // The file beside the script with .txt in place of .ps1 must not exist after the
            // retry.
            assertTrue(!new File(location.replace(".ps1", ".txt")).exists(), location);
        } finally {
            // Only the share row is removed; the script and its file stay.
            execute("DELETE FROM SharedScripts WHERE SCRIPT_ID = ?", script);
        }
    }

    @Test
    void scheduledTimeIsValidOnlyInTheFutureOfItsZone() throws Exception {
        // The time is written like 01/01/2099, 10:00 with its zone given apart; a year far ahead
        // is valid and one long past is not.
        assertEquals(true, ok(send("POST", "/dcapi/validateScheduledTime", "application/json", "{\"onceTime\":\"01/01/2099, 10:00\",\"taskTimeZone\":\"UTC\"}")).getBoolean("isvalid"));
        assertEquals(false, ok(send("POST", "/dcapi/validateScheduledTime", "application/json", "{\"onceTime\":\"01/01/2001, 10:00\",\"taskTimeZone\":\"UTC\"}")).getBoolean("isvalid"));
        // An ISO-like text answers 500 rather than isvalid false.
        assertEquals(500, send("POST", "/dcapi/validateScheduledTime", "application/json", "{\"onceTime\":\"2099-01-01 10:00\",\"taskTimeZone\":\"UTC\"}").statusCode(), "another format");
    }

    @Test
    void scheduledTimeWithoutItsZoneIsAPreconditionFailure() throws Exception {
        // Leaving out taskTimeZone answers 412, not 400 or 500.
        assertEquals(412, send("POST", "/dcapi/validateScheduledTime", "application/json", "{\"onceTime\":\"01/01/2099, 10:00\"}").statusCode());
    }

    @Test
    void targetSuggestionsListTheComputersOfADomain() throws Exception {
        String domain = "CFG7DOM" + System.nanoTime();
        String name = "pc7-" + System.nanoTime();
        // Same rows as computer(), but in a fresh domain, so the domain scope below can match this
        // one computer only.
        long id = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
        count("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", id, name);
        count("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", id);
        // Asks for target type 8 within scope type 4 limited to the new domain's name; the empty
        // configID is sent as is.
        JSONObject list = ok(send("POST", "/dcapi/target/targetsList", "application/targetDetails.v1+json",
                "{\"configID\":\"\",\"platformID\":1,\"targetType\":8,\"scopeType\":4,\"scopeList\":[\"" + domain + "\"]}")).getJSONObject("valueList");
        // The computer sits two levels down: the first group in valueList.values, then that
        // group's first entry in values.
        JSONObject computer = list.getJSONArray("values").getJSONObject(0).getJSONArray("values").getJSONObject(0);
        assertEquals(name, computer.getString("name"), list.toString());
        assertEquals(id, computer.getLong("id"));
        assertEquals(1, list.getJSONArray("values").getJSONObject(0).getJSONArray("values").length(), list.toString());
    }

    @Test
    void patchScanOfAComputerIsStartedAndStopped() throws Exception {
        long pc = computer();
        // The status row is seeded by hand with SCAN_STATUS_ID 229 so the test can see it change
        // to 227 on start and 226 on stop.
        execute("INSERT INTO PatchClientScanStatus (RESOURCE_ID, SCAN_STATUS_ID, SCAN_STATUS) VALUES (?, 229, 0)", pc);
        assertEquals("inProgress", ok(send("POST", "/dcapi/patch/systems/scanSystem?resourceID=" + pc, "application/json", "{}")).getString("status"));
        assertEquals(227, count("SELECT SCAN_STATUS_ID FROM PatchClientScanStatus WHERE RESOURCE_ID = ?", pc));
        assertEquals(true, ok(send("GET", "/dcapi/patch/systems/scanStatus?resourceID=" + pc, "application/json", "")).getBoolean("inProgress"));
        assertEquals("success", ok(send("POST", "/dcapi/patch/systems/stopScan?resourceID=" + pc, "application/json", "{}")).getString("status"));
        assertEquals(false, ok(send("GET", "/dcapi/patch/systems/scanStatus?resourceID=" + pc, "application/json", "")).getBoolean("inProgress"));
        // Stopping records id 226 with the interrupted-scan remark, read as one string joined by a
        // space.
        assertEquals("226 dc.wc.inv.common.PATCH_SCAN_FAILED_INTERRUPTED", text("SELECT SCAN_STATUS_ID || ' ' || REMARKS FROM PatchClientScanStatus WHERE RESOURCE_ID = ?", pc));
        // A second stop answers 200 with status failure, since no scan is left.
        assertEquals("failure", ok(send("POST", "/dcapi/patch/systems/stopScan?resourceID=" + pc, "application/json", "{}")).getString("status"), "no scan left to stop");
    }
    @Test
    void eventsEmailTemplateIsTheUsersOwnUntilResetToTheDefault() throws Exception {
        long n = System.nanoTime();
        long subCategory = count("INSERT INTO EMSEventSubCategory (SUB_CATEGORY_NAME) VALUES (?) RETURNING SUB_CATEGORY_ID", "cfg7-sub-" + n);
        // Worked value: n % 90,000,000 = 12,345,678 gives event code 822,345,678; codes stay
        // between 810,000,000 and 899,999,999.
        long eventCode = 810_000_000L + n % 90_000_000L;
        count("INSERT INTO EMSEvents (EVENT_CODE, EVENT_NAME, SUB_CATEGORY_ID) VALUES (?, ?, ?) RETURNING EVENT_ID", eventCode, "cfg7-event-" + n, subCategory);
        // The default template is owned by the DC-SYSTEM-USER login's user id, looked up inline,
        // and shares the event's sub category.
        count("INSERT INTO NotificationTemplate (TEMPLATE_NAME, SUB_CATEGORY_ID, CREATED_BY) VALUES (?, ?, ?) RETURNING TEMPLATE_ID", "cfg7-default-" + n, subCategory,
                count("SELECT USER_ID FROM AaaLogin WHERE NAME = 'DC-SYSTEM-USER'"));
        String path = "/dcapi/emailTemplates/" + eventCode;

        // A PUT with subject and description stores the user's own template, which the GET then
        // reports with defaultTemplate false.
        assertEquals(200, send("PUT", path, "application/emailTemplate.v1+json", "{\"subject\":\"own " + n + "\",\"description\":\"body\"}").statusCode());
        JSONObject own = ok(send("GET", path, "application/json", ""));
        assertEquals("own " + n, own.getString("subject"), own.toString());
        assertEquals(false, own.getBoolean("defaultTemplate"), own.toString());

        assertEquals(200, send("PUT", path, "application/emailTemplate.v1+json", "{\"defaultTemplate\":true}").statusCode());
        assertEquals(true, ok(send("GET", path, "application/json", "")).getBoolean("defaultTemplate"));
        // A subject without a description answers 400.
        assertEquals(400, send("PUT", path, "application/emailTemplate.v1+json", "{\"subject\":\"no body\"}").statusCode());
        // An event code with no seeded event, the next one up, answers 404.
        assertEquals(404, send("PUT", "/dcapi/emailTemplates/" + (eventCode + 1), "application/emailTemplate.v1+json", "{\"defaultTemplate\":true}").statusCode());
    }

    @Test
    void quickLinksOfAConsolePageAreHiddenForTheUser() throws Exception {
        String module = "cfg7-module-" + System.nanoTime();
        // The module name is unique per run and the page is 3; hiding answers 204 with no body.
        assertEquals(204, send("PUT", "/dcapi/quickLinks/" + module + "/3", "application/quickLinks.v1+json", "{\"showHideStatus\":\"hide\"}").statusCode());
        assertEquals("hide", ok(send("GET", "/dcapi/quickLinks/" + module + "/3", "application/json", "")).getString("showHideStatus"));
        // A body without showHideStatus answers 400.
        assertEquals(400, send("PUT", "/dcapi/quickLinks/" + module + "/3", "application/quickLinks.v1+json", "{}").statusCode());
    }

    @Test
    void computersAndGroupsOutsideTheSecurityAddOnAreListedAsUnmanaged() throws Exception {
        long pc = computer();
        String name = text("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", pc);
        // The computer is put in a new branch office before it is searched for as unmanaged.
        long office = count("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "cfg7-office-" + pc, customerId);
        count("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?) RETURNING RESOURCE_ID", pc, office);
        long group = customGroupOf(pc);
        String groupName = text("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", group);

        JSONObject computers = ok(send("POST", "/dcapi/addons/unmanagedResources", "application/resourceFilters.v1+json", "{\"searchStr\":\"" + name + "\",\"rangeIndex\":0,\"limit\":10}"));
        assertEquals(pc, computers.getJSONArray("unmanagedComputerInfo").getJSONObject(0).getLong("resourceId"), computers.toString());
        JSONObject groups = ok(send("POST", "/dcapi/addons/unmanagedCGs", "application/customGroupFilters.v1+json", "{\"searchStr\":\"" + groupName + "\",\"rangeIndex\":0,\"limit\":10}"));
        // The group's members array must be exactly [pc], the one member customGroupOf added.
        assertEquals("[" + pc + "]", groups.getJSONArray("unmanagedCustomGroups").getJSONObject(0).getJSONArray("members").toString(), groups.toString());

        // Marking the computer as security-managed takes it out of the unmanaged search for the
        // same name.
        execute("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", pc);
        assertEquals(0, ok(send("POST", "/dcapi/addons/unmanagedResources", "application/resourceFilters.v1+json", "{\"searchStr\":\"" + name + "\",\"rangeIndex\":0,\"limit\":10}"))
                .getJSONArray("unmanagedComputerInfo").length(), "a computer the add-on manages");
    }

    @Test
    void securityManagedComputerIsFoundByPartOfItsName() throws Exception {
        long pc = computer();
        long office = count("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "cfg7-office-" + pc, customerId);
        count("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?) RETURNING RESOURCE_ID", pc, office);
        execute("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", pc);
        // substring(4) drops the pc7- prefix: pc7-123456789 becomes 123456789, so the search uses
        // only part of the name.
        String part = text("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", pc).substring(4);
        JSONObject found = ok(send("POST", "/dcapi/addons/securityResources", "application/resourceFilters.v1+json", "{\"searchStr\":\"" + part + "\",\"rangeIndex\":0,\"limit\":10}"));
        assertEquals(pc, found.getJSONArray("managedComputerInfo").getJSONObject(0).getLong("resourceId"), found.toString());
    }

    @Test
    void packageIsTakenOffTheSelfServicePortalsOfSeveralGroupsAtOnce() throws Exception {
        long pc = computer();
        String name = "cfg7-ssp-" + System.nanoTime();
        // Same package body as packageCheckedForUseIsDeleted, built inline; only packageId is
        // taken from the answer.
        long pkg = ok(send("POST", "/dcapi/swDeployment/addPackage/windows", "application/addPackageWindows.v1+json", new JSONObject().put("name", name).put("type", "msi")
                .put("licenseType", "free").put("sourceType", "networkShare").put("rootPath", "\\\\127.0.0.1\\apps").put("isAllCustomerPkg", "false")
                .put("uploadViaDCServer", "false").put("applicationName", "Notes").put("manufacturer", "Notes team").put("version", "2.1")
                .put("msiProperties", new JSONObject().put("msiFileName", "\\\\127.0.0.1\\apps\\notes.msi").put("installationProperties", "/qn")
                        .put("uninstallationProperties", "")).toString())).getLong("packageId");
        String[] collections = new String[2];
        long[] groups = new long[2];
        for (int i = 0; i < 2; i++) {
            groups[i] = customGroupOf(pc);
            // Each group gets a CustomGroupExtn row created and owned by the administrator before
            // its portal is published.
            count("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY, IS_SHARED, CG_STATE) VALUES (?, ?, ?, FALSE, 1) RETURNING RESOURCE_ID", groups[i], admin.userId(), admin.userId());
            ok(send("POST", "/dcapi/swDeployment/publishGroup/create", "application/publishPackage.v1+json", "{\"groupResourceId\":\"" + groups[i]
                    + "\",\"configType\":1,\"packageDetails\":[{\"packageId\":" + pkg + ",\"packageApproval\":0}]}"));
            // Each group's published collection id is read back and kept as a string, the form the
            // disassociate body sends.
            collections[i] = String.valueOf(ok(send("GET", "/dcapi/swDeployment/ssp/customGroupPublished?groupResourceId=" + groups[i], "application/json", "")).getLong("collectionId"));
        }
        // One request takes the package off both collections; success is an integer status of 0.
        JSONObject taken = ok(send("POST", "/dcapi/swDeployment/publish/mulDisassociatePackage", "application/mulDisassociatePackage.v1+json",
                "{\"packageId\":\"" + pkg + "\",\"collectionIds\":[\"" + collections[0] + "\",\"" + collections[1] + "\"]}"));
        assertEquals(0, taken.getInt("status"), taken.toString());
        for (long group : groups) {
            // After it, neither group reports a selection.
            assertEquals(0, ok(send("GET", "/dcapi/swDeployment/ssp/customGroupPublished?groupResourceId=" + group, "application/json", "")).getInt("cgSelected"));
        }
    }

    @Test
    void usersLoggedOnToComputersAreListedBeforeAShutdown() throws Exception {
        long pc = computer();
        long idle = computer();
        // One computer has two users and the other holds '--'; only the first must be listed, its
        // names split on the comma into a JSON array.
        execute("INSERT INTO AgentContact (RESOURCE_ID, LOGGED_ON_USERS) VALUES (?, 'anna,ben')", pc);
        execute("INSERT INTO AgentContact (RESOURCE_ID, LOGGED_ON_USERS) VALUES (?, '--')", idle);
        JSONObject users = ok(send("POST", "/dcapi/tools/shutdown/getLoggedOnUsers", "application/getLoggedOnUsersParams.v1+json",
                "{\"computers\":[\"" + pc + "\",\"" + idle + "\"]}"));
        assertEquals(1, users.getJSONArray("usersList").length(), "a computer nobody is logged on to is left out: " + users);
        JSONObject entry = users.getJSONArray("usersList").getJSONObject(0);
        // The resource id comes back as a string, not a number.
        assertEquals(String.valueOf(pc), entry.getString("resourceID"));
        assertEquals("[\"anna\",\"ben\"]", entry.getJSONArray("users").toString());
    }

    @Test
    void softwareLicenseIsAddedWithItsSoftwareTypedChangedAndDeleted() throws Exception {
        String software = "cfg7-lic-" + System.nanoTime();
        long pc = computer();
        // Copy count and computer list are sent as strings; selectedComputerList holds the single
        // computer id.
        JSONObject added = ok(send("POST", "/dcapi/inventory/software/license", "application/addLicense.v1+json", "{\"softwareName\":\"" + software
                + "\",\"softwareVersion\":\"1.0\",\"noOfCopiesPurchased\":\"5\",\"licenseName\":\"" + software + "-license\",\"licenseEdition\":\"0\",\"selectedComputerList\":\"" + pc + "\"}"));
        assertEquals("success", added.getString("status"), added.toString());
        // The software is found by its unique name and UPDATE_SOURCE 1, then its license through
        // InvLicenseToSWRel.
        long softwareId = count("SELECT SOFTWARE_ID FROM InvSW WHERE SOFTWARE_NAME = ? AND UPDATE_SOURCE = 1", software);
        long licenseId = count("SELECT LICENSE_ID FROM InvLicenseToSWRel WHERE MANAGED_SW_ID = ?", softwareId);
        assertEquals(5, count("SELECT TOTAL_COPIES FROM InvSWLicense WHERE LICENSE_ID = ?", licenseId));
        long details = count("SELECT LICENSE_DETAILS_ID FROM InvSWLicenseDetails WHERE LICENSE_ID = ? AND LICENSE_NAME = ?", licenseId, software + "-license");
        // The license details row is tied to the chosen computer through InvSWLicToResourceRel.
        assertEquals(pc, count("SELECT RESOURCE_ID FROM InvSWLicToResourceRel WHERE LICENSE_DETAILS_ID = ?", details));

        // The new type travels as licenseTypeID in the query and the software ids in the body;
        // SW_TYPE becomes 2.
        assertEquals("success", ok(send("PUT", "/dcapi/inventory/software/licenseType?licenseTypeID=2", "application/updateLicenseType.v1+json",
                "{\"softwareIDs\":[" + softwareId + "]}")).getString("status"));
        assertEquals(2, count("SELECT SW_TYPE FROM InvSW WHERE SOFTWARE_ID = ?", softwareId));

        JSONObject changed = ok(send("PUT", "/dcapi/inventory/software/" + softwareId + "/license/" + details, "application/licenseUpdate.v1+json",
                "{\"softwareName\":\"" + software + "\",\"softwareVersion\":\"1.0\",\"noOfCopiesPurchased\":\"8\",\"licenseName\":\"" + software + "-license\",\"licenseEdition\":\"0\"}"));
        assertEquals("success", changed.getString("status"), changed.toString());
        assertEquals(8, count("SELECT NO_OF_COPIES FROM InvSWLicenseDetails WHERE LICENSE_DETAILS_ID = ?", details));
        // With one details row, the license total follows its copies: 5 before and 8 after the
        // update.
        assertEquals(8, count("SELECT TOTAL_COPIES FROM InvSWLicense WHERE LICENSE_ID = ?", licenseId));
        JSONObject removed = ok(send("DELETE", "/dcapi/inventory/software/license", "application/deleteLicense.v1+json",
                "{\"softwareID\":\"" + softwareId + "\",\"licenseDetailsID\":[" + details + "]}"));
        // Deleting one details id reports deleteSuccessCount 1 and removes that row.
        assertEquals(1, removed.getInt("deleteSuccessCount"), removed.toString());
        assertEquals(0, count("SELECT COUNT(*) FROM InvSWLicenseDetails WHERE LICENSE_DETAILS_ID = ?", details));
    }

    @Test
    void licenseEditionIsSavedAndRetiredAndASoftwareFiledUnderACategory() throws Exception {
        String edition = "cfg7-ed-" + System.nanoTime();
        long id = ok(send("POST", "/dcapi/inventory/software/license/licenseEdition", "application/licenseEditionDetails.v1+json",
                "{\"licenseEditionName\":\"" + edition + "\",\"licenseMetric\":\"singleUser\",\"licenseSubscriptionType\":\"perpetual\"}")).getLong("licenseEdition");
        // count returns LICENSE_METRIC here; singleUser is expected to be stored as 1 for this
        // name and customer.
        assertEquals(1, count("SELECT LICENSE_METRIC FROM InvSWLicenseEdition WHERE LICENSE_EDITION_ID = ? AND EDITION_NAME = ? AND CUSTOMER_ID = ?", id, edition, customerId));
        assertEquals(400, send("POST", "/dcapi/inventory/software/license/licenseEdition", "application/licenseEditionDetails.v1+json",
                "{\"licenseEditionName\":\"" + edition + "-2\",\"licenseMetric\":\"perLitre\"}").statusCode(), "an unknown metric");
        assertEquals(204, send("DELETE", "/dcapi/inventory/software/license/licenseEdition?licenseEditionID=" + id, "application/json", "").statusCode());
        // Only active rows are counted, so a delete that just clears IS_ACTIVE also passes.
        assertEquals(0, count("SELECT COUNT(*) FROM InvSWLicenseEdition WHERE LICENSE_EDITION_ID = ? AND IS_ACTIVE", id));

        String category = "cfg7-cat-" + System.nanoTime();
        long software = count("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID, SW_TYPE, IS_USAGE_PROHIBITED) VALUES (?, ?, 0, 0) RETURNING SOFTWARE_ID", category + "-sw", customerId);
        // The category is created empty; the software is filed under it by the later update, with
        // the category id in the query.
        ok(send("POST", "/dcapi/inventory/software/category", "application/createCategory.v1+json", "{\"categoryName\":\"" + category + "\",\"softwareIDs\":[]}"));
        long categoryId = count("SELECT SW_CATEGORY_ID FROM InvSWCategory WHERE SW_CATEGORY_NAME = ?", category);
        assertEquals("success", ok(send("PUT", "/dcapi/inventory/software/category?softwareCategoryID=" + categoryId, "application/updateCategory.v1+json",
                "{\"softwareIDs\":[" + software + "]}")).getString("status"));
        assertEquals(categoryId, count("SELECT SW_CATEGORY_ID FROM InvSWCategoryRel WHERE SOFTWARE_ID = ?", software));
    }
    /**
     * Reads that stopped on rows the schema lacked: a domain's controllers in the Active Directory reports (with their resource
     * type's label; a resource of another type is refused 400), a scanned computer's scan history with its software's usage
     * (software as a scan adds it, without a license type) and the feature details of the configurations module for a role.
     */
    @Test
    void domainControllersScanHistoryAndRoleFeatureDetailsAnswerGoodInput() throws Exception {
        String domain = "AD7" + System.nanoTime();
        // A domain resource plus two computers in it, only one of which has an ADDomainController
        // row.
        long domainId = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
        long controller = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", "dc-" + domain, customerId, domain);
        count("INSERT INTO ADDomainController (RESOURCE_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", controller, domain);
        count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", "pc-" + domain, customerId, domain);
        HttpResponse<String> controllers = send("GET", "/dcapi/reports/activeDirectory/domainControllers?domainID=" + domainId, "application/json", "");
        assertEquals(200, controllers.statusCode(), controllers.body());
        // The answer is a JSON array, so it is parsed directly rather than through ok, and must
        // hold only the controller.
        assertEquals(1, new org.json.JSONArray(controllers.body()).length(), "the domain's other computer is no controller: " + controllers.body());
        JSONObject listed = new org.json.JSONArray(controllers.body()).getJSONObject(0);
        assertEquals(controller, listed.getLong("ID"));
        assertEquals("Computer", listed.getString("resourceType"));
        // Passing a computer's id as domainID answers 400.
        assertEquals(400, send("GET", "/dcapi/reports/activeDirectory/domainControllers?domainID=" + controller, "application/json", "").statusCode());

        long pc = computer();
        count("INSERT INTO InvComputer (COMPUTER_ID) VALUES (?) RETURNING COMPUTER_ID", pc);
        long audit = count("INSERT INTO InvAuditEntry (AUDIT_START_TIME, AUDIT_TYPE) VALUES (1, 1) RETURNING AUDIT_ID");
        long maker = count("INSERT INTO InvManufacturer (MANUFACTURER_NAME) VALUES (?) RETURNING MANUFACTURER_ID", "maker7-" + System.nanoTime());
        // No SW_TYPE is set, so the history is expected to report the license type Unidentified.
        long software = count("INSERT INTO InvSW (SOFTWARE_NAME, SOFTWARE_VERSION, MANUFACTURER_ID, CUSTOMER_ID) VALUES ('Editor7', '1.0', ?, ?) RETURNING SOFTWARE_ID",
                maker, customerId);
        long change = count("INSERT INTO InvAuditHistory (COMPUTER_ID, AUDIT_ID, OPERATION_TYPE) VALUES (?, ?, 1) RETURNING INV_AUDIT_HISTORY_ID", pc, audit);
        // An added-software entry with SW_USAGE_TYPE 2, expected below to read Occasionally.
        execute("INSERT INTO InvSWAuditHistory (INV_AUDIT_HISTORY_ID, SOFTWARE_ID, SW_USAGE_TYPE, INSTALLED_DATE) VALUES (?, ?, 2, 0)", change, software);
        JSONObject history = ok(send("GET", "/dcapi/inventory/computers/" + pc + "/history?auditID=" + audit, "application/json", ""));
        assertEquals("Occasionally", history.getJSONArray("softwareAddedList").getJSONObject(0).getString("softwareUsage"), history.toString());
        assertEquals("Unidentified", history.getJSONArray("softwareAddedList").getJSONObject(0).getString("licenseType"), "a scan sets no license type");

        long role = count("SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = 'Administrator'");
        // Reads the Administrator role's features for module 1, which must include Configurations.
        JSONObject features = ok(send("GET", "/dcapi/roles/" + role + "/featureDetails?moduleId=1", "application/json", ""));
        assertTrue(features.getString("functionsAllowed").contains("Configurations"), features.toString());
    }
}
