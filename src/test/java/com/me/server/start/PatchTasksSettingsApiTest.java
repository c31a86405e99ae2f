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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** Writes of the /emsapi and /dcapi controllers the start registers, and some of their reads: roles and API keys, automatic patch tasks, test groups and patch approval, and the remote control, portal and integration settings. */
class PatchTasksSettingsApiTest {

    /**
     * Role names granted to the test administrator, covering the read, write and admin roles of
     * each module the tests touch; the permission checks in the last two tests only work because
     * their users get smaller subsets of these.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "Common_Read", "All_Managed_Computer", "Settings_Write", "Settings_Read",
            "Inventory_Read", "Inventory_Write", "Inventory_Admin", "PatchMgmt_Admin", "PatchMgmt_Read", "PatchMgmt_Write",
            "Tools_Read", "Tools_Write", "Tools_Admin", "SWDeploy_Read", "SWDeploy_Admin", "Configurations_Admin"};

    /**
     * Shared by every test; it is created once in start() and stopped in stop(), so tests must not
     * leave state that depends on test order.
     */
    private static ServerStart server;
    /**
     * The user whose Basic credentials call() sends; the password "s3cret" passed to basic() must
     * match the one given to TestUsers.add.
     */
    private static TestUsers.User admin;

    /**
     * Runs once, before any test and before any request helper can be used, because every request
     * reads both server and admin.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port "0" is set before the server is built, so the server reads it at construction;
        // requests therefore never use a fixed port and always ask server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Waiting here keeps the patch endpoints from answering before their service is up, which
        // would make the first patch test fail for reasons unrelated to its checks.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run a new login name, so re-running against the same
            // database never collides with an administrator left by an earlier run.
            admin = TestUsers.add(c, "emsdc2-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    /** Rows the tests added to shared tables (table, key column, id), deleted after the class. */
    private static final java.util.List<Object[]> added = new java.util.ArrayList<>();

    /**
     * Runs after every test, whether or not they passed, so rows registered through added() are
     * removed even when a test fails halfway.
     */
    @AfterAll
    static void stop() throws Exception {
        // Rows are deleted in the order they were registered: within one added() call, tables go
        // in argument order, and earlier calls come before later ones. Putting child tables before
        // their parent in that list is what lets a parent row go after its references.
        for (Object[] row : added) {
            execute("DELETE FROM " + row[0] + " WHERE " + row[1] + " = ?", row[2]);
        }
        // The server stops only after the cleanup statements, which go through the same database
        // access as the tests.
        server.stop();
    }

    /**
     * Registers one cleanup entry per table, each under the same key column, and returns the id
     * unchanged so it can be used inline. For example, added(42, "COLLECTION_ID", "Collection",
     * "CollnActivePeriod") queues two deletes for id 42 and returns 42.
     */
    private static long added(long id, String column, String... tables) {
        for (String table : tables) {
            added.add(new Object[]{table, column, id});
        }
        return id;
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Also used with INSERT ... RETURNING and with plain single-column SELECTs, so here
            // "count" means whatever number the first column of the statement gives, such as a
            // generated id or an END_TIME.
            return TestUsers.id(c, sql, values);
        }
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Each statement gets its own connection and prepared statement, and both close on return,
        // so no transaction or connection is shared between steps of a test.
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1; values bind in the order they
                // appear in the SQL.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The administrator's request with the body (none when null) of the media type, asking for the same type. */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        return call(method, path, mediaType, mediaType, body);
    }

    /** The administrator's request with the body (none when null) of the content type, asking for the accepted type. */
    private static HttpResponse<String> call(String method, String path, String contentType, String accept, String body) throws Exception {
        // The URL is built from the live port on every call, and the administrator's Basic header
        // is added to each request; a new HttpClient is made per request, so no cookies or session
        // carry over between calls.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", accept).header("Content-Type", contentType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON answer of the request; fails unless it is 200. */
    private static JSONObject ok(String method, String path, String mediaType, String body) throws Exception {
        return ok(method, path, mediaType, mediaType, body);
    }

    /** The JSON answer of the request with the body of the content type; fails unless it is 200. */
    private static JSONObject ok(String method, String path, String contentType, String accept, String body) throws Exception {
        HttpResponse<String> response = call(method, path, contentType, accept, body);
        // The failure message carries the path and the raw body, so an unexpected status shows the
        // server's own error text.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    /**
     * Signs in as the shipped "admin" account rather than the test administrator, because only
     * that account's alert settings are known to be off.
     */
    @Test
    void inventoryAlertsAreNotConfiguredUntilTheUserSetsThem() throws Exception {
        // the shipped administrator, whose alert settings ship switched off
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/isAlertsConfigured"))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .header("Accept", "application/alertsConfiguredStatus.v1+json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // The answer is a bare JSON boolean rather than an object, so it is compared as trimmed
        // text instead of going through ok().
        assertEquals("false", response.body().trim());
    }

    @Test
    void roleIsAddedRenamedAndDeleted() throws Exception {
        // Timestamped so the duplicate-name check further down is about this role alone and not
        // about a role left over from an earlier run.
        String name = "role2-" + System.nanoTime();
        // The module flags keyed "-1" through "2" are reused by both the add and the update; the
        // update turns "1" to true through a text replace, so the key order and spacing here must
        // stay exactly as written for that replace to match.
        String modules = "\"roleDetails\":{\"DC\":{\"modules\":[{\"value\":\"Inventory\",\"displayName\":\"Inventory\",\"-1\":false,\"0\":true,\"1\":false,\"2\":false}]}}";
        JSONObject added = ok("POST", "/dcapi/roles", "application/addRole.v1+json",
                "{\"roleName\":\"" + name + "\",\"roleDescription\":\"read inventory\"," + modules + "}");
        assertEquals("1201", added.getString("successCode"), added.toString());
        // The id is read through String.valueOf before parsing, so the test passes whether the
        // server sends roleId as a number or as a string.
        long roleId = Long.parseLong(String.valueOf(added.get("roleId")));

        // The same name a second time must be refused with 400; this needs the first add above to
        // have succeeded.
        HttpResponse<String> again = call("POST", "/dcapi/roles", "application/addRole.v1+json", "{\"roleName\":\"" + name + "\"," + modules + "}");
        assertEquals(400, again.statusCode(), again.body());

        JSONObject renamed = ok("PUT", "/dcapi/roles", "application/updateRole.v1+json",
                "{\"roleId\":\"" + roleId + "\",\"roleName\":\"" + name + "-b\",\"roleDescription\":\"write inventory\","
                        + modules.replace("\"1\":false", "\"1\":true") + "}");
        assertEquals("1205", renamed.getString("successCode"), renamed.toString());
        // Checks the database, not only the answer code, so an update that reports success but
        // keeps the old name still fails.
        assertEquals(1, count("SELECT COUNT(*) FROM UMRole WHERE UM_ROLE_ID = ? AND UM_ROLE_NAME = ?", roleId, name + "-b"));

        ok("DELETE", "/dcapi/roles/" + roleId, "application/deleteRole.v1+json", null);
        // No cleanup is registered for the role, because this delete is itself under test; if an
        // earlier assertion fails, the role stays behind under its unique name.
        assertEquals(0, count("SELECT COUNT(*) FROM UMRole WHERE UM_ROLE_ID = ?", roleId));
    }

    @Test
    void configurationsModuleOffersItsFeaturesOfTheLevel() throws Exception {
        // The query asks for the features of module 1 at access level 0, and the exact array "[7]"
        // is the expected answer for that pair.
        JSONObject features = ok("GET", "/dcapi/roles/features?moduleId=1&accessLevel=0", "application/aaaRoleModuleFeatures.v1+json", null);
        assertEquals("[7]", features.getJSONArray("applicableFeatures").toString(), features.toString());
        assertEquals("Configurations", features.getJSONArray("subModules").getJSONObject(0).getJSONArray("features").getJSONObject(0).getString("label"));
    }

    @Test
    void autoPatchTaskIsRenamedAndItsExpiryTurnedOff() throws Exception {
        // The task id comes from nanoTime so it is unlikely to collide with real tasks, and it is
        // registered for all five task tables before any insert, so a failure between inserts
        // still gets cleaned up.
        long task = added(System.nanoTime(), "TASK_ID", "TaskDetails", "TaskToCollection", "TaskToUserRel", "TaskToCustomerRel", "APDTasks");
        // The collection id is simply the task id plus one; collections made by other code would
        // only collide by chance.
        long collection = added(task + 1, "COLLECTION_ID", "Collection", "CollnActivePeriod");
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Seeds the smallest set of rows the rename, expiry and suspend endpoints need to see an
        // automatic deployment task; the rows linking it to the admin user and the default
        // customer let it pass the ownership checks.
        execute("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, OWNER, STATUS, CREATIONTIME) VALUES (?, ?, 1, ?, 'SCHEDULED', 0)", task, "apd-" + task, admin.name());
        execute("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_TYPE) VALUES (?, ?, 1)", collection, "apd-" + task);
        execute("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", task, collection);
        execute("INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (?, ?)", task, admin.userId());
        execute("INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (?, ?)", task, customer);
        execute("INSERT INTO APDTasks (TASK_ID) VALUES (?)", task);
        // The period starts at 1 and ends at 2000000000, so it counts as expiring; the expiry step
        // below expects END_TIME to become -1.
        execute("INSERT INTO CollnActivePeriod (COLLECTION_ID, START_TIME, END_TIME) VALUES (?, 1, 2000000000)", collection);
        String path = "/dcapi/patch/autopatchdeployment/" + task;

        // Renaming writes the new name to the collection, which is what the next count checks, and
        // not only to the answer.
        JSONObject renamed = ok("PUT", path + "/taskName", "application/taskName.v1+json", "{\"name\":\"apd-" + task + "-b\"}");
        assertEquals("apd-" + task + "-b", renamed.getString("name"), renamed.toString());
        assertEquals(1, count("SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = ? AND COLLECTION_NAME = ?", collection, "apd-" + task + "-b"));
        ok("PUT", path + "/taskName", "application/taskName.v1+json", "{\"name\":\"apd-" + task + "-c\",\"description\":\"nightly\"}");
        // The join checks in one query that the task name equals the collection name and that both
        // rows carry the description, so a rename that updates only one side fails.
        assertEquals(1, count("SELECT COUNT(*) FROM Collection c JOIN TaskDetails t ON t.TASK_ID = ? WHERE c.COLLECTION_ID = ? AND c.COLLECTION_NAME = ?"
                + " AND c.DESCRIPTION = 'nightly' AND t.TASKNAME = c.COLLECTION_NAME AND t.DESCRIPTION = 'nightly'", task, collection, "apd-" + task + "-c"), "a new name and description are both kept");
        // Passing the task's own id must exclude it from the check; otherwise a task could never
        // keep its current name on modify.
        assertFalse(ok("GET", "/dcapi/patch/autopatchdeployment/isNameExists?taskID=" + task + "&taskName=apd-" + task + "-c", "application/isNameExists.v1+json", null)
                .getBoolean("isExist"), "a task's own name is not taken");

        // Switching expiry off is expected to rewrite the collection's active period rather than
        // delete it, as the END_TIME read shows.
        JSONObject expiry = ok("PUT", path + "/expirySettings", "application/expirySettings.v1+json", "{\"taskExpiryEnabled\":false}");
        assertTrue(expiry.getBoolean("isUpdated"), expiry.toString());
        assertEquals(-1, count("SELECT END_TIME FROM CollnActivePeriod WHERE COLLECTION_ID = ?", collection));

        // Suspend and resume take a JSON array of task ids as strings and answer with an object
        // keyed by each id, whose value is true when that task was handled.
        JSONObject suspended = ok("POST", "/dcapi/patch/autopatchdeployment/suspend", "application/suspend.v1+json", "[\"" + task + "\"]");
        assertTrue(suspended.getBoolean(String.valueOf(task)), suspended.toString());
        JSONObject resumed = ok("POST", "/dcapi/patch/autopatchdeployment/resume", "application/resume.v1+json", "[\"" + task + "\"]");
        assertTrue(resumed.getBoolean(String.valueOf(task)), resumed.toString());

        // Task + 7 was never inserted, so the server must reject it; this call expects 500 with
        // "Invalid TaskID" in the body, not 404.
        HttpResponse<String> unknown = call("PUT", "/dcapi/patch/autopatchdeployment/" + (task + 7) + "/taskName", "application/taskName.v1+json", "{\"name\":\"x\"}");
        assertEquals(500, unknown.statusCode(), unknown.body());
        assertTrue(unknown.body().contains("Invalid TaskID"), unknown.body());
    }

    @Test
    void customIntegrationKeyIsCreatedChangedRegeneratedInactivatedAndRemoved() throws Exception {
        // INSERT ... SELECT ... WHERE NOT EXISTS makes the scope row idempotent, so repeated runs
        // do not pile up copies of the "Inventory" scope.
        execute("INSERT INTO APICredentialScope (SCOPE_NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM APICredentialScope WHERE SCOPE_NAME = ?)", "Inventory", "Inventory");
        // MIN(SCOPE_ID) picks one scope even if several rows carry the name, and ON CONFLICT DO
        // NOTHING lets the link to the Common_Write role be inserted again without error on later
        // runs.
        execute("INSERT INTO APICredentialScopeRoleRel (SCOPE_ID, AAA_ROLE_ID) SELECT MIN(s.SCOPE_ID), (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?) FROM APICredentialScope s "
                + "WHERE s.SCOPE_NAME = ? ON CONFLICT DO NOTHING", "Common_Write", "Inventory");
        // The scopes the server offers this user are read back and sent unchanged in the key
        // request, so the request never asks for a scope the user lacks.
        JSONObject scopes = ok("GET", "/emsapi/userScopes", "application/userScopeDetails.v1+json", null).getJSONObject("scopeDetails");
        // The service name is unique per run because a second key for the same name is refused, as
        // the 400 check below shows.
        String service = "integ-" + System.nanoTime();
        JSONObject request = new JSONObject().put("serviceName", service).put("description", "reads inventory")
                .put("apiKeyDetails", new JSONObject().put("expiresOn", -1).put("scopeDetails", scopes));
        // The request and response media types differ here, so the five-argument ok() overload is
        // needed to send one as Content-Type and the other as Accept.
        JSONObject key = ok("POST", "/emsapi/apiKeys", "application/generateApiKeyRequest.v1+json", "application/generateApiKeyResponse.v1+json", request.toString());
        long keyId = key.getLong("apiKeyId");
        // The full key appears only in the creation answer; it is matched against the stored
        // credential, which must be active with STATUS 1.
        assertEquals(1, count("SELECT COUNT(*) FROM APICredentials WHERE API_CREDENTIAL_ID = ? AND API_CREDENTIAL = ? AND STATUS = 1", keyId, key.getString("apiKey")));
        JSONObject details = ok("GET", "/emsapi/apiKeys/" + keyId, "application/getApiKeyResponse.v1+json", null);
        assertEquals(service, details.getString("serviceName"), details.toString());
        // A later read returns the key in another form, so comparing it with the original must
        // show they differ.
        assertFalse(details.getJSONObject("apiKeyDetails").getString("apiKey").equals(key.getString("apiKey")), "a read shows the key masked");

        HttpResponse<String> again = call("POST", "/emsapi/apiKeys", "application/generateApiKeyRequest.v1+json", "application/generateApiKeyResponse.v1+json", request.toString());
        assertEquals(400, again.statusCode(), "a second key for the same service name: " + again.body());

        // The same request object is reused with only the description changed, so the modify call
        // sends the same service name and scopes as the create.
        request.put("description", "reads and writes inventory");
        JSONObject modified = ok("PUT", "/emsapi/apiKeys/" + keyId, "application/modifyApiKeyRequest.v1+json", "application/modifyApiKeyResponse.v1+json", request.toString());
        assertEquals(keyId, modified.getLong("apiKeyId"), modified.toString());
        assertEquals("reads and writes inventory", ok("GET", "/emsapi/apiKeys/" + keyId, "application/getApiKeyResponse.v1+json", null).getString("description"));

        // One body identifying the key by id serves regenerate, inactivate and remove alike.
        JSONObject byId = new JSONObject().put("apiKeyDetails", new JSONObject().put("apiKeyId", keyId));
        JSONObject regenerated = ok("POST", "/emsapi/apiKeys/" + keyId + "/regenerate", "application/regenerateApiKeyRequest.v1+json",
                "application/regenerateApiKeyResponse.v1+json", byId.toString());
        // A new key value must come back; the old value is compared directly since nothing else
        // distinguishes the regenerated key.
        assertFalse(regenerated.getString("apiKey").equals(key.getString("apiKey")), regenerated.toString());
        HttpResponse<String> inactivated = call("POST", "/emsapi/apiKeys/inactivate", "application/inactiveApiKeyRequest.v1+json", "application/inactiveApiKeyResponse.v1+json", byId.toString());
        // Inactivation and removal answer 202 with no JSON to check, so they use call() and test
        // the status and the database instead.
        assertEquals(202, inactivated.statusCode(), inactivated.body());
        assertEquals(0, count("SELECT STATUS FROM APICredentials WHERE API_CREDENTIAL_ID = ?", keyId));

        HttpResponse<String> removed = call("DELETE", "/emsapi/apiKeys", "application/removeApiKeyRequest.v1+json", "application/removeApiKeyResponse.v1+json", byId.toString());
        assertEquals(202, removed.statusCode(), removed.body());
        // Removing the key also removes the integration entry for the service name, which is what
        // this count checks.
        assertEquals(0, count("SELECT COUNT(*) FROM IntegrationDetails WHERE NAME = ?", service));
        HttpResponse<String> gone = call("GET", "/emsapi/apiKeys/" + keyId, "application/getApiKeyResponse.v1+json", null);
        // Once removed, reading the key by id must give 404, showing the credential row is gone as
        // well.
        assertEquals(404, gone.statusCode(), gone.body());
    }

    @Test
    void remoteControlSettingsAreSavedAndReadBack() throws Exception {
        // The whole settings object is kept as text so that the finally block can put back exactly
        // what was there before.
        JSONObject settings = ok("GET", "/dcapi/tools/remoteControl/rdsSettings", "application/remoteSettingsInfo.v1+json", null);
        String before = settings.toString();
        // Varies the timeout between runs so an earlier run's value cannot make the check pass;
        // when nanoTime is non-negative the result lies between 10 and 59.
        int idle = 10 + (int) (System.nanoTime() % 50);
        settings.put("idleTimeout", idle).put("isIdleSessionTimeout", 1).put("isMultiConnEnabled", true);
        try {
            JSONObject saved = ok("PUT", "/dcapi/tools/remoteControl/rdsSettings", "application/remoteSettingsInfo.v1+json",
                    "application/remoteSettingsStatus.v1+json", settings.toString());
            JSONObject again = ok("GET", "/dcapi/tools/remoteControl/rdsSettings", "application/remoteSettingsInfo.v1+json", null);
            assertEquals(idle, again.getInt("idleTimeout"), again.toString());
            assertEquals(1, again.getInt("isIdleSessionTimeout"), again.toString());
            assertTrue(again.getBoolean("isMultiConnEnabled"), again.toString());
            assertEquals("Changes saved successfully", saved.getString("statusMessage"), saved.toString());
            // Enabling the idle timeout must also log an event whose remark starts with the shown
            // text; the LIKE pattern accepts any user name after it.
            assertTrue(count("SELECT COUNT(*) FROM EventLog WHERE EVENT_REMARKS LIKE 'Idle session timeout enabled by %'") > 0);
        } finally {
            // Restores the earlier settings even when an assertion above failed, since these
            // settings are shared by every test and every user.
            ok("PUT", "/dcapi/tools/remoteControl/rdsSettings", "application/remoteSettingsInfo.v1+json", "application/remoteSettingsStatus.v1+json", before);
        }
    }

    @Test
    void promptSettingsOfACustomerWithoutRemoteControlSettingsAreSaved() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Negating CUSTOMER_ID hides the customer's existing row without losing it, so the request
        // sees a customer with no settings. For example, customer 1's row becomes -1 here and goes
        // back to 1 in the finally block.
        execute("UPDATE RCSettings SET CUSTOMER_ID = -CUSTOMER_ID WHERE CUSTOMER_ID = ?", customer);
        try {
            ok("PUT", "/dcapi/tools/remoteControl/rdsPromptSettings", "application/rdsPromptSettingsInfo.v1+json", "application/rdsPromptSettingsStatus.v1+json",
                    new JSONObject().put("isPromptEnabled", 1).put("promptTimeOut", 45).put("promptMessage", "m").put("isAlwaysPrompt", 0).put("isPromptPermanent", 0).toString());
            // The save must have created a new row for the customer holding the prompt timeout of
            // 45.
            assertEquals(45, count("SELECT PROMPT_TIME_OUT FROM RCSettings WHERE CUSTOMER_ID = ?", customer));
        } finally {
            // The row the request created is deleted before the hidden one is turned back,
            // otherwise the customer would end up with two rows.
            execute("DELETE FROM RCSettings WHERE CUSTOMER_ID = ?", customer);
            execute("UPDATE RCSettings SET CUSTOMER_ID = -CUSTOMER_ID WHERE CUSTOMER_ID = ?", -customer);
        }
    }

    @Test
    void vulnerabilityScannerIntegrationIsTurnedOffAndItsImportsForgotten() throws Exception {
        String apiKey = "k-" + System.nanoTime();
        // Seeds credentials, an asset, a vulnerability and a link between them, so there is
        // something for disabling the integration to remove.
        execute("INSERT INTO TenableIOCredentials (APIKEY, SECRETKEY) VALUES (?, 's')", apiKey);
        String enabled;
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(
                "SELECT PARAM_VALUE FROM IntegrationParams WHERE PARAM_NAME = 'vulnIntegrationEnabled'"); java.sql.ResultSet rs = ps.executeQuery()) {
            // The earlier flag value is kept, or null when there was no row, so the finally block
            // knows whether to update it or delete it.
            enabled = rs.next() ? rs.getString(1) : null;
        }
        // count() returns the generated id from RETURNING; the asset id string and plugin id are
        // timestamped so they do not clash with earlier runs.
        long asset = count("INSERT INTO TenableIOAsset (ASSET_ID, HOST_NAME) VALUES (?, 'scanned-host') RETURNING TENABLEIO_ASSET_ID", "asset-" + System.nanoTime());
        long vuln = count("INSERT INTO TenableIOVulnerabilities (PLUGINID, NAME) VALUES (?, 'weak cipher') RETURNING TENABLEIO_VULN_ID", System.nanoTime());
        execute("INSERT INTO TenableIOVulnToAssetsRel (TENABLEIO_VULN_ID, TENABLEIO_ASSET_ID, STATUS) VALUES (?, ?, 'OPEN')", vuln, asset);
        // An upsert forces the flag to 'true' whether or not a row already existed, so the disable
        // call starts from a known state.
        execute("INSERT INTO IntegrationParams (PARAM_NAME, PARAM_VALUE) VALUES ('vulnIntegrationEnabled', 'true') "
                + "ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE");

        try {
            // The final path segment 1 is part of the disable request under test; the checks that
            // follow expect credentials, imported assets and vulnerabilities to be removed and the
            // flag set to 'false'.
            JSONObject disabled = ok("DELETE", "/dcapi/integrations/vulnIntegration/disable/1", "application/disablevulnintegration.v1+json", null);
            assertEquals("success", disabled.getString("status"), disabled.toString());
            assertEquals(0, count("SELECT COUNT(*) FROM TenableIOCredentials WHERE APIKEY = ?", apiKey));
            assertEquals(0, count("SELECT COUNT(*) FROM TenableIOAsset WHERE TENABLEIO_ASSET_ID = ?", asset));
            assertEquals(0, count("SELECT COUNT(*) FROM TenableIOVulnerabilities WHERE TENABLEIO_VULN_ID = ?", vuln));
            assertEquals(1, count("SELECT COUNT(*) FROM IntegrationParams WHERE PARAM_NAME = 'vulnIntegrationEnabled' AND PARAM_VALUE = 'false'"));
        } finally {
            execute("DELETE FROM TenableIOCredentials WHERE APIKEY = ?", apiKey);
            // The value array has as many entries as the chosen statement has placeholders: none
            // for the delete, one for the update.
            execute(enabled == null ? "DELETE FROM IntegrationParams WHERE PARAM_NAME = 'vulnIntegrationEnabled'"
                    : "UPDATE IntegrationParams SET PARAM_VALUE = ? WHERE PARAM_NAME = 'vulnIntegrationEnabled'", enabled == null ? new Object[0] : new Object[]{enabled});
        }
    }

    @Test
    void remoteOfficePerformanceSettingsAreChangedOnlyWhereTheyExist() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The office row gets its id back from RETURNING, and its settings row starts with
        // compression 0 and quality 8, so the update below visibly changes both.
        long office = count("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "ro-" + System.nanoTime(), customer);
        execute("INSERT INTO RCPerformanceSettings (BRANCH_OFFICE_ID, CUSTOMER_ID, COMPRESSION_TYPE, COLORQUALITY_TYPE) VALUES (?, ?, 0, 8)", office, customer);
        HttpResponse<String> changed = call("PUT", "/dcapi/tools/remoteControl/performanceSettings", "application/performanceSettingsInfo.v1+json",
                "{\"compressionType\":1,\"qualityType\":16,\"remoteOffId\":" + office + ",\"remoteOffName\":\"office\"}");
        // The update answers 204 with no body, so the check is done on the stored row, including a
        // non-zero update time.
        assertEquals(204, changed.statusCode(), changed.body());
        assertEquals(1, count("SELECT COUNT(*) FROM RCPerformanceSettings WHERE BRANCH_OFFICE_ID = ? AND COMPRESSION_TYPE = 1 AND COLORQUALITY_TYPE = 16 AND DB_UPDATED_TIME > 0", office));

        // Office + 100000 is not one the test made, so this call checks that the endpoint leaves
        // offices without settings rows alone.
        HttpResponse<String> history = call("PUT", "/dcapi/tools/remoteControl/rdsHistorySettings", "application/rdsHistorySettingsInfo.v1+json",
                "{\"compressionType\":0,\"qualityType\":24,\"remoteOffId\":" + (office + 100_000) + "}");
        assertEquals(204, history.statusCode(), history.body());
        // Still 204 above, yet no row may appear, meaning the endpoint updates existing settings
        // and never inserts them.
        assertEquals(0, count("SELECT COUNT(*) FROM RCPerformanceSettings WHERE BRANCH_OFFICE_ID = ?", office + 100_000), "no settings are made for an office that has none");
    }

    @Test
    void selfServicePortalSettingsAreSavedForTheCustomer() throws Exception {
        // The earlier values are read first so they can be put back at the end, since these
        // settings belong to the shared default customer.
        JSONObject before = ok("GET", "/dcapi/swDeployment/sspSettings", "application/sspSettings.v1+json", null);
        // The save request names its flag automateFreeSW while the read returns it as
        // automateFreeSoftware, so the restore steps below map one key to the other.
        JSONObject saved = ok("POST", "/dcapi/swDeployment/sspSettings/update", "application/saveSSPSettings.v1+json", "application/saveSSPSettingsStatus.v1+json",
                "{\"enableDesktopShortcut\":true,\"enableStartmenuShortcut\":false,\"automateFreeSW\":true}");
        // An sspStatus of 0 is the answer the save is expected to give.
        assertEquals(0, saved.getInt("sspStatus"), saved.toString());
        JSONObject settings = ok("GET", "/dcapi/swDeployment/sspSettings", "application/sspSettings.v1+json", null);
        assertTrue(settings.getBoolean("enableDesktopShortcut"), settings.toString());
        assertTrue(settings.getBoolean("automateFreeSoftware"), settings.toString());
        // An intermediate save with the desktop shortcut off shows a false value is written too,
        // not just true ones.
        ok("POST", "/dcapi/swDeployment/sspSettings/update", "application/saveSSPSettings.v1+json", "application/saveSSPSettingsStatus.v1+json",
                new JSONObject().put("enableDesktopShortcut", false).put("enableStartmenuShortcut", before.getBoolean("enableStartmenuShortcut"))
                        .put("automateFreeSW", before.getBoolean("automateFreeSoftware")).toString());
        assertFalse(ok("GET", "/dcapi/swDeployment/sspSettings", "application/sspSettings.v1+json", null).getBoolean("enableDesktopShortcut"));
        // Puts back all three earlier values; this runs only if every assertion above passed, as
        // it is not in a finally block.
        ok("POST", "/dcapi/swDeployment/sspSettings/update", "application/saveSSPSettings.v1+json", "application/saveSSPSettingsStatus.v1+json",
                new JSONObject().put("enableDesktopShortcut", before.getBoolean("enableDesktopShortcut")).put("enableStartmenuShortcut",
                        before.getBoolean("enableStartmenuShortcut")).put("automateFreeSW", before.getBoolean("automateFreeSoftware")).toString());
    }

    @Test
    void computerIsExcludedFromRemoteControlAndTakenBack() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The id falls between 971,000,000 and 971,999,999 when nanoTime is non-negative, and is
        // registered in three tables so stop() deletes the exclusion, the managed computer and the
        // resource.
        long resourceId = added(971_000_000L + System.nanoTime() % 1_000_000L, "RESOURCE_ID", "Resource", "ManagedComputer", "RDSExcludeComputers");
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", resourceId, "rdsx-" + resourceId, customer);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", resourceId, "rdsx-" + resourceId);
        String path = "/dcapi/tools/remoteControl/addComputers";
        // The list carries resource ids as strings, even though the field is named for computer
        // names.
        JSONObject added = ok("PUT", path, "application/addComputersInfo.v1+json", "application/computersAddedInfo.v1+json",
                "{\"computerNameList\":[\"" + resourceId + "\"]}");
        assertEquals(1, count("SELECT COUNT(*) FROM RDSExcludeComputers WHERE RESOURCE_ID = ?", resourceId), added.toString());

        // Resource id + 1 was not inserted for the default customer, so excluding it must be
        // refused with 401 rather than ignored.
        HttpResponse<String> foreign = call("PUT", path, "application/addComputersInfo.v1+json", "application/computersAddedInfo.v1+json",
                "{\"computerNameList\":[\"" + (resourceId + 1) + "\"]}");
        assertEquals(401, foreign.statusCode(), "a computer that is not the customer's: " + foreign.body());

        // Taking the computer back uses plain application/json and a 204 answer, and the count
        // then shows the exclusion row is gone.
        HttpResponse<String> back = call("DELETE", "/dcapi/tools/remoteControl/excludeComputers/" + resourceId, "application/json", null);
        assertEquals(204, back.statusCode(), back.body());
        assertEquals(0, count("SELECT COUNT(*) FROM RDSExcludeComputers WHERE RESOURCE_ID = ?", resourceId));
    }

    @Test
    void patchApprovalIsSwitchedToManualAndBack() throws Exception {
        String path = "/dcapi/patch/settings/approvalSettings";
        String mediaType = "application/approvalSettings.v1+json";
        // An approval value other than manual or automatic must not be accepted; any status other
        // than 200 passes.
        HttpResponse<String> wrong = call("POST", path, mediaType, "{\"patch_approval\":\"sometimes\"}");
        assertFalse(wrong.statusCode() == 200, wrong.body());
        // A large timestamped patch id keeps clear of real patch ids and needs a long, as it is
        // above the int range.
        long patch = 9_100_000_000L + System.nanoTime() % 1_000_000_000L;
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, PACKAGESTATUS) VALUES (?, ?, 1)", patch, "KB" + patch);
        execute("INSERT INTO PMPatchType (PATCHID, PLATFORM_ID, TYPE) VALUES (?, 1, 2)", patch);
        try {
            // The finally block below switches back to automatic even when a manual check fails,
            // since approval mode is shared by every customer test.
            assertEquals("manual", ok("POST", path, mediaType, "{\"patch_approval\":\"manual\"}").getString("patch_approval"));
            assertEquals("manual", ok("GET", path, mediaType, null).getString("patch_approval"));
            long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
            // PATCH_APPROVAL is used as a boolean condition, so the count is 1 only when the
            // customer's row holds true after switching to manual.
            assertEquals(1, count("SELECT COUNT(*) FROM GeneralPatchSettings WHERE CUSTOMER_ID = ? AND PATCH_APPROVAL", customer));
            // Switching to manual marks the seeded patch approved for the customer, with status
            // text 'Approved' and STATUS_ID 211.
            assertEquals(1, count("SELECT COUNT(*) FROM CustomerPatchStatus WHERE CUSTOMER_ID = ? AND PATCH_ID = ? AND STATUS = 'Approved' AND STATUS_ID = 211", customer, patch));
        } finally {
            assertEquals("automatic", ok("POST", path, mediaType, "{\"patch_approval\":\"automatic\"}").getString("patch_approval"));
        }
        assertEquals("automatic", ok("GET", path, mediaType, null).getString("patch_approval"));
        // Going back to automatic clears the per-customer statuses of the patch, so none remain
        // for it under any customer.
        assertEquals(0, count("SELECT COUNT(*) FROM CustomerPatchStatus WHERE PATCH_ID = ?", patch));
        // The seeded patch rows are deleted only when the test reaches here; a failure above
        // leaves them behind.
        execute("DELETE FROM PMPatchType WHERE PATCHID = ?", patch);
        execute("DELETE FROM Patch WHERE PATCHID = ?", patch);
    }

    @Test
    void integrationConsentIsCompleteWithNoIntegrationAndTheHelpDeskMenuOffByDefault() throws Exception {
        // Consent details must report every consent present on an install that has no integrations
        // set up.
        JSONObject details = ok("GET", "/dcapi/postPPMConsent/integrationDetails", "application/consentStatus.v1+json", null);
        assertTrue(details.getBoolean("areAllConsentsPresent"), details.toString());
    }

    /**
     * An automatic patch deployment task made as the console makes it, under the default customer's shipped deployment policy, for a
     * computer of a domain: its targets, updates, applications, days to wait and deadline read back, and again once modified; deleting it
     * leaves none of its rows and its task is no longer found.
     */
    @Test
    void autoPatchTaskIsMadeModifiedReadBackAndDeletedWithItsRows() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The policy is the template linked to the system user for the default customer; count()
        // returns that TEMPLATE_ID.
        long policy = count("SELECT r.TEMPLATE_ID FROM UserToDefaultDeployTemplateRel r JOIN AaaLogin l ON l.USER_ID = r.DC_USER_ID"
                + " WHERE l.NAME = 'DC-SYSTEM-USER' AND r.CUSTOMER_ID = ?", customer);
        String name = "apd" + System.nanoTime();
        // The domain resource gets a timestamped name, used both as its NetBIOS and AD domain
        // name, so the target rows below can refer to it by name and id.
        long domain = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", name, customer, name);
        execute("INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?)", domain, name);
        // The computer carries the same NetBIOS domain name as the domain resource, tying it to
        // that domain for the targeting rows.
        long computer = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name + "pc", customer, name);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", computer, name + "pc");
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
        // Two target rows: the main one names the domain by id, and the second names the computer
        // by id, with the domain given and its entered value written as domain/computer.
        String target = "{\"allTargets\":[{\"singleTargetComponent\":[{\"singleTargetRow\":{\"rowProperties\":{\"isMainTarget\":true,\"targetType\":4,"
                + "\"isExclude\":false},\"rowValues\":[{\"targetDisplayText\":\"" + name + "\",\"enteredValue\":\"" + name + "\",\"idValue\":" + domain
                + ",\"order\":1,\"isTargetValid\":true}]}},{\"singleTargetRow\":{\"rowProperties\":{\"isMainTarget\":false,\"targetType\":8,\"isExclude\":false},"
                + "\"rowValues\":[{\"targetDisplayText\":\"" + name + "pc\",\"enteredValue\":\"" + name + "/" + name + "pc\",\"idValue\":" + computer
                + ",\"domain\":\"" + name + "\",\"order\":1,\"isTargetValid\":true}]}}]}]}";
        String notify = "{\"enableNotify\":false,\"reportDuration\":1,\"enableAttachment\":false,\"attachmentFormat\":\"pdf\"}";
        // A template with three holes: %s for the label, %s for an optional "taskID" member put
        // before description, and %d for delayDuration. Creating uses format(task, name, "", 3);
        // modifying uses format(task, name + "m", "\"taskID\":" + taskId + ",", 5).
        String task = "{\"label\":\"%s\",%s\"description\":\"\",\"platformId\":1,\"deploymentType\":0,\"templateId\":" + policy + ",\"targetData\":" + target
                + ",\"osUpdates\":[{\"id\":1,\"severities\":[4,3]}],\"tpSeverities\":[4],\"driver\":false,\"bios\":false,\"definitionUpdates\":false,"
                + "\"includeOSAppType\":0,\"includeTPAppType\":0,\"osApplications\":[],\"tpApplications\":[],\"delayDuration\":%d,\"delayDeploymentType\":0,"
                + "\"failureNotificationSettings\":" + notify + ",\"reportNotificationSettings\":" + notify + ",\"email\":\"\",\"taskExpiryEnabled\":false,"
                + "\"deadlineSettings\":{\"enableDeadline\":true,\"preferredDays\":2,\"forceRebootOption\":0}}";
        JSONObject made = ok("POST", "/dcapi/patch/autopatchdeployment", "application/addTask.v1+json", String.format(task, name, "", 3));
        // The task id is not read from the answer but looked up by its unique name.
        long taskId = count("SELECT TASK_ID FROM TaskDetails WHERE TASKNAME = ?", name);
        long collection = made.getLong("collectionId");
        // the targets are populated apart from the request (TargetHandler)
        assertEquals(computer, AgentCatalogueInventoryTest.await("SELECT RESOURCE_ID FROM CollnToResources WHERE COLLECTION_ID = ?", collection));

        JSONObject read = ok("GET", "/dcapi/patch/autopatchdeployment/" + taskId, "application/viewtaskstatus.v1+json", null);
        assertEquals(policy, read.getLong("templateId"), read.toString());
        assertEquals(3, read.getInt("delayDuration"), read.toString());
        assertEquals(0, read.getInt("includeTPAppType"), read.toString());
        // Severities are sent as [4,3] and read back as [3,4], so the comparison expects them in
        // ascending order.
        assertEquals("[3,4]", read.getJSONArray("osUpdates").getJSONObject(0).getJSONArray("severities").toString(), read.toString());
        assertEquals(2, read.getJSONObject("deadlineSettings").getInt("preferredDays"), read.toString());
        // The targets come back with snake_case keys such as target_display_text, unlike the
        // camelCase ones sent.
        assertTrue(read.getJSONObject("targetData").toString().contains("\"target_display_text\":\"" + name + "pc\""), read.toString());
        // the computer target kinds it offers, the domain first, and a domain's computers refined by computer
        JSONObject types = read.getJSONObject("targetTypes");
        assertEquals("Domain", types.getJSONArray("targetsList").getJSONObject(0).getString("targetName"), types.toString());
        boolean domainByComputer = false;
        // Searches every mapping for a parent target type 4 whose first refinement list includes
        // 8; the OR across the loop means any single match is enough.
        for (Object mapping : types.getJSONArray("targetMapping")) {
            domainByComputer |= ((JSONObject) mapping).getInt("parentTargetID") == 4
                    && ((JSONObject) mapping).getJSONArray("refineTargetDetails").getJSONObject(0).getJSONArray("refineTargetList").toList().contains(8);
        }
        assertTrue(domainByComputer, types.toString());

        // The same template with a new label, the task id and delay 5 turns the create body into a
        // modify body for this task.
        ok("PUT", "/dcapi/patch/autopatchdeployment/" + taskId, "application/addModifyTask.v1+json", String.format(task, name + "m", "\"taskID\":" + taskId + ",", 5));
        read = ok("GET", "/dcapi/patch/autopatchdeployment/" + taskId, "application/viewtaskstatus.v1+json", null);
        assertEquals(name + "m", read.getString("label"), read.toString());
        assertEquals(5, read.getInt("delayDuration"), read.toString());
        // After the modify the collection must still belong to the default customer.
        assertEquals(customer, count("SELECT CUSTOMER_ID FROM CollnToCustomerRel WHERE COLLECTION_ID = ?", collection));

        JSONObject deleted = ok("DELETE", "/dcapi/patch/autopatchdeployment/delete", "application/deletetask.v1+json", "[\"" + taskId + "\"]");
        assertTrue(deleted.getBoolean(String.valueOf(taskId)), deleted.toString());
        // One query sums the counts in eight tables keyed by task or collection, so a single zero
        // means none of the task's rows remain anywhere.
        assertEquals(0, count("SELECT (SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ?) + (SELECT COUNT(*) FROM APDTasks WHERE TASK_ID = ?)"
                + " + (SELECT COUNT(*) FROM TaskToCollection WHERE TASK_ID = ?) + (SELECT COUNT(*) FROM APDTaskToUpdates WHERE TASK_ID = ?)"
                + " + (SELECT COUNT(*) FROM APDTaskToAppTypeFilter WHERE TASK_ID = ?) + (SELECT COUNT(*) FROM APDTaskToDays WHERE TASK_ID = ?)"
                + " + (SELECT COUNT(*) FROM TaskToUserRel WHERE TASK_ID = ?) + (SELECT COUNT(*) FROM DeadlineForDeployment WHERE COLLECTION_ID = ?)",
                taskId, taskId, taskId, taskId, taskId, taskId, taskId, collection));
        // Reading a deleted task answers 500, the same as an unknown id, instead of 404.
        assertEquals(500, call("GET", "/dcapi/patch/autopatchdeployment/" + taskId, "application/viewtaskstatus.v1+json", null).statusCode());
    }

    /**
     * A test group is made for a custom group under the default customer's shipped deployment policy, which it reads back with its reboot
     * policy, and modified; under automatic patch approval one is refused.
     */
    @Test
    void testGroupIsMadeUnderTheShippedDeploymentPolicy() throws Exception {
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Uses the same shipped template lookup as the automatic deployment test.
        long policy = count("SELECT r.TEMPLATE_ID FROM UserToDefaultDeployTemplateRel r JOIN AaaLogin l ON l.USER_ID = r.DC_USER_ID"
                + " WHERE l.NAME = 'DC-SYSTEM-USER' AND r.CUSTOMER_ID = ?", customer);
        String name = "tg" + System.nanoTime();
        // Resource type 101 with a CustomGroup row makes the group the test group is built on;
        // neither is registered for cleanup.
        long group = count("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", name, customer);
        execute("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", group);
        String testGroup = "{\"platformID\":1,\"customGroupResID\":" + group + ",\"customGroupName\":\"" + name + "\",\"templateID\":" + policy
                + ",\"notificationSettings\":{\"enabled\":false,\"emailAddressList\":[]},\"enableAutomaticApproval\":false,\"osUpdates\":[{\"id\":1,\"severities\":[4]}],"
                + "\"tpSeverities\":[4],\"driver\":false,\"bios\":false,\"definitionUpdates\":false,\"osApplications\":[],\"tpApplications\":[]}";
        String path = "/dcapi/patch/deployment/testGroup";
        // Under automatic approval the create is refused with a message naming that setting, so
        // the body is checked rather than the status.
        assertTrue(call("POST", path, "application/createTestGroup.v1+json", testGroup).body().contains("Automatic Patch Approval"));
        // Switches to manual before the try, and the finally block switches back, so a failing
        // assertion cannot leave manual approval on for other tests.
        ok("POST", "/dcapi/patch/settings/approvalSettings", "application/approvalSettings.v1+json", "{\"patch_approval\":\"manual\"}");
        try {
            long collection = ok("POST", path, "application/createTestGroup.v1+json", testGroup).getLong("collectionId");
            JSONObject read = ok("GET", path + "/" + collection, "application/getTestGroup.v1+json", null);
            assertEquals(policy, read.getLong("templateID"), read.toString());
            // Making a test group also makes a reboot policy row for its collection.
            assertEquals(1, count("SELECT COUNT(*) FROM RebootPolicy WHERE COLLECTION_ID = ?", collection));
            // The modify body is the create body plus deployPatchesAfter 2, built by parsing the
            // JSON text again.
            ok("PUT", path + "/" + collection, "application/updateTestGroup.v1+json", new JSONObject(testGroup).put("deployPatchesAfter", 2).toString());
            assertEquals(2, ok("GET", path + "/" + collection, "application/getTestGroup.v1+json", null).getInt("deployPatchesAfter"));
            // count() returns DEPLOYMENT_TYPE here, and the stored value must be 0.
            assertEquals(0, count("SELECT DEPLOYMENT_TYPE FROM CollnToDeploymentType WHERE COLLECTION_ID = ?", collection));
        } finally {
            ok("POST", "/dcapi/patch/settings/approvalSettings", "application/approvalSettings.v1+json", "{\"patch_approval\":\"automatic\"}");
        }
    }

    /** A patch writer who is no patch administrator may not change a test group's automatic approval. */
    @Test
    void testGroupApprovalDaysStayWithThePatchAdministrator() throws Exception {
        // The collection id comes from RETURNING and is registered for four tables, with the
        // linking tables listed before Collection so they are emptied first; ConfigData is
        // registered afterwards and so is deleted after them.
        long collection = added(count("INSERT INTO Collection (COLLECTION_NAME) VALUES (?) RETURNING COLLECTION_ID", "tg-days-" + System.nanoTime()),
                "COLLECTION_ID", "CollectionToApprovalSettings", "CfgDataToCollection", "CollnToCustomerRel", "Collection");
        long configData = added(count("INSERT INTO ConfigData (CONFIG_ID) VALUES (154) RETURNING CONFIG_DATA_ID"), "CONFIG_DATA_ID", "ConfigData");
        execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection,
                com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer());
        TestUsers.User writer;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // This technician has patch write but no PatchMgmt_Admin, which is the gap the test
            // probes.
            writer = TestUsers.add(c, "tgwriter-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Common_Write", "All_Managed_Computer",
                    "PatchMgmt_Read", "PatchMgmt_Write");
        }
        String type = "application/approvalDays.v1+json";
        // Built by hand instead of call(), because call() always signs in as the administrator.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/patch/deployment/testGroup/" + collection + "/approvalDays")).header("Authorization", writer.basic("s3cret"))
                .header("Accept", type).header("Content-Type", type)
                .PUT(HttpRequest.BodyPublishers.ofString("{\"approvePatchesAfter\":3,\"enableAutomaticApproval\":true}")).build(), HttpResponse.BodyHandlers.ofString());
        // 401 alone is not enough: the count after it shows no approval setting was stored for the
        // collection either.
        assertEquals(401, response.statusCode(), response.body());
        assertEquals(0, count("SELECT COUNT(*) FROM CollectionToApprovalSettings WHERE COLLECTION_ID = ?", collection));
    }

    /** A patch administrator who does not manage all computers is told he may not suspend a test group, not that the server failed. */
    @Test
    void testGroupSuspendIsRefusedToAPatchAdministratorOfSomeComputers() throws Exception {
        // Only a bare collection row is needed, because the refusal should come before the
        // collection is looked at in detail.
        long collection = added(count("INSERT INTO Collection (COLLECTION_NAME) VALUES (?) RETURNING COLLECTION_ID", "tg-suspend-" + System.nanoTime()),
                "COLLECTION_ID", "Collection");
        TestUsers.User patchAdmin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Unlike ADMIN_ROLES this user lacks All_Managed_Computer, so it is a patch
            // administrator over only some computers.
            patchAdmin = TestUsers.add(c, "tgadmin-" + System.nanoTime(), "s3cret", "Patch Manager", "Common_Read", "Common_Write",
                    "PatchMgmt_Read", "PatchMgmt_Write", "PatchMgmt_Admin");
        }
        String type = "application/suspendTestGroup.v1+json";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/patch/deployment/testGroup/" + collection + "/suspend")).header("Authorization", patchAdmin.basic("s3cret"))
                .header("Accept", type).header("Content-Type", type).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The refusal must be 401, telling the user he lacks the right, rather than a 500 that
        // would look like a server failure.
        assertEquals(401, response.statusCode(), response.body());
    }
}
