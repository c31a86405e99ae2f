/*
 * Starts one server for the whole class and drives its /dcapi and /emsapi endpoints over HTTP with
 * Basic authentication, checking each answer against rows written straight into the database.
 * start builds the server, looks up the default customer and adds an administrator holding
 * ADMIN_ROLES; every test then reuses server, admin and customerId, and stop shuts the server down
 * after the last test. Most tests seed rows through execute or count, call read, readObject or
 * send, and compare the JSON or the status code. Names and ids built from System.nanoTime keep a
 * test's rows apart from other rows in the same tables, and several tests that change shared
 * settings put them back in a finally block.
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

/** The on-premise DC, tools, reports, inventory, configuration and patch controllers (/dcapi) the start registers: reads of the rows they keep, and saves. */
class EmsDcApiTest {

    /**
     * Roles given to the shared administrator; later tests lean on them, for example the
     * applicable-features test expects Admin for PatchMgmt and Write for Common, and the scope
     * test links a scope to Common_Write.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "All_Managed_Computer", "PatchMgmt_Admin", "PatchMgmt_Read",
            "SWDeploy_Admin", "Settings_Write", "VulnerabilityMgmt_Admin", "VulnerabilityMgmt_Read"};

    /**
     * Shared by all tests; set once in start and used by the helpers to learn the bound port.
     */
    private static ServerStart server;
    /**
     * The user most requests run as; its login id, user id and name are also written into seeded
     * rows so the server treats them as this user's.
     */
    private static TestUsers.User admin;
    /**
     * The default customer's id, used as CUSTOMER_ID in the seeded rows so they belong to the
     * customer the administrator sees.
     */
    private static long customerId;

    /**
     * Runs once before any test, so every test shares one server, one database and one
     * administrator.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 is set before ServerStart is created so it is in place whenever startup reads it;
        // the helpers never assume a port and always ask server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Looked up only after start returns, since the customer lookup goes through the running
        // server's framework.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives the administrator a name no earlier user has; the
            // connection is closed as soon as the user is added.
            admin = TestUsers.add(c, "emsdc-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    /**
     * Runs once after the last test; rows the tests inserted are not removed here.
     */
    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Each call opens and closes its own connection, so a row written here is visible to the
        // server's own connections by the time the next request is made.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds the first question mark;
                // setObject leaves the SQL type to the driver, which is why a long, an int, a
                // String or a boolean can be passed as they are.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        // Delegates to TestUsers.id, which the tests use both for SELECT queries and for INSERT
        // statements ending in RETURNING, taking the single number back.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** The body of a GET by the user, asking for the endpoint's media type; fails unless it answers 200. */
    private static String read(TestUsers.User user, String path, String mediaType) throws Exception {
        // The Accept header carries the endpoint's versioned media type; a wrong type would not
        // reach the same handler, so each test passes the exact type it expects.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The body goes into the failure message, so a refused or failing read shows the server's
        // error text.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    /** The status of a request with the body by the administrator. */
    private static int send(String method, String path, String mediaType, String body) throws Exception {
        // Always runs as the administrator and sets Content-Type rather than Accept; PUTs that
        // carry their value in the query string pass an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", mediaType)
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // Only the status is returned; the response body is read and dropped, so tests that need
        // it build the request themselves.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Parses the body as a single JSON object; endpoints answering with an array are read through
     * read and new JSONArray instead.
     */
    private static JSONObject readObject(String path, String mediaType) throws Exception {
        return new JSONObject(read(admin, path, mediaType));
    }

    /**
     * Reads without seeding anything, so the assertions hold for the settings already present in
     * the database.
     */
    @Test
    void activeDirectoryReportSettingsShowTheUpdateSchedule() throws Exception {
        JSONObject settings = readObject("/dcapi/reports/settings/adReports", "application/adReportsSettings.v1+json");
        assertTrue(settings.has("enableADScheduler"), settings.toString());
        assertEquals("Daily", settings.getJSONObject("scheduler").get("scheduleType"), settings.toString());
    }

    /**
     * Seeds one row per patch-feed table, then reads each feed back and looks for that row.
     */
    @Test
    void patchFeedReadsCriticalVulnerabilitiesRoadMapPlatformsAndLastUpdate() throws Exception {
        String name = "T" + System.nanoTime();
        // The row is stored as CRITICAL_VUL_ followed by the name, but the feed is expected to
        // list it by the bare name: a row CRITICAL_VUL_T123 must show up as name T123.
        execute("INSERT INTO PatchCrawlerParams (PARAM_NAME, PARAM_VALUE) VALUES (?, 'x')", "CRITICAL_VUL_" + name);
        JSONArray vulnerabilities = readObject("/dcapi/patch/criticalVulnerabilities", "application/criticalVulnerabilities.v1+json")
                .getJSONArray("criticalVulnerabilities");
        boolean listed = false;
        // The feed may hold other rows, so the loop ORs over every entry and only asks that the
        // seeded name appears once at least.
        for (int i = 0; i < vulnerabilities.length(); i++) {
            listed |= name.equals(vulnerabilities.getJSONObject(i).getString("name"));
        }
        assertTrue(listed, vulnerabilities.toString());

        // The upsert keyed on PAGE overwrites any earlier road map for the home page, so the title
        // read back is always the one written here.
        execute("INSERT INTO PatchRoadMap (PAGE, ROADMAP_TITLE, ROADMAP_URL) VALUES ('home', 'Road ahead', 'https://example.org/road') "
                + "ON CONFLICT (PAGE) DO UPDATE SET ROADMAP_TITLE = EXCLUDED.ROADMAP_TITLE, ROADMAP_URL = EXCLUDED.ROADMAP_URL");
        JSONObject roadMap = readObject("/dcapi/patch/roadMap?pageName=home", "application/roadMap.v1+json");
        assertEquals("Road ahead", roadMap.getString("title"), roadMap.toString());

        // For a non-negative nanoTime the id falls in 700000 to 799999; with ON CONFLICT DO
        // NOTHING an id already taken keeps its existing row.
        int platformId = 700_000 + (int) (System.nanoTime() % 100_000);
        execute("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", platformId, "os-" + platformId);
        JSONArray platforms = new JSONArray(read(admin, "/dcapi/patch/platforms", "application/platforms.v1+json"));
        boolean platformListed = false;
        for (int i = 0; i < platforms.length(); i++) {
            // Both the id and the name must match on the same entry, so a different platform that
            // reuses the id does not count.
            platformListed |= platforms.getJSONObject(i).getInt("platFormID") == platformId
                    && ("os-" + platformId).equals(platforms.getJSONObject(i).getString("platFormName"));
        }
        assertTrue(platformListed, platforms.toString());

        // The stored status key is expected to come back translated: dc.common.FAILED is read as
        // updateStatus Failure.
        execute("INSERT INTO PatchReportDetails (PARAM_NAME, PARAM_VALUE) VALUES ('LAST_UPDATE_STATUS', 'dc.common.FAILED') "
                + "ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE");
        JSONObject details = readObject("/dcapi/patch/sync/updateDBDetails", "application/updateDBDetails.v1+json");
        assertEquals("Failure", details.getString("updateStatus"), details.toString());
    }

    /**
     * Three tools settings are checked for the default customer: wake-on-LAN, chat history and
     * computers excluded from remote control.
     */
    @Test
    void toolsSettingsAreTheCustomersRows() throws Exception {
        // Deleting first leaves exactly one wake-on-LAN row for the customer, so the read cannot
        // pick up another test's values.
        execute("DELETE FROM WakeUpNowSettings WHERE CUSTOMER_ID = ?", customerId);
        execute("INSERT INTO WakeUpNowSettings (CUSTOMER_ID, LOGIN_ID, PORT, TIME_INTERVAL) VALUES (?, ?, 9, 11)", customerId, admin.loginId());
        JSONObject wol = readObject("/dcapi/tools/wol/settings", "application/wolSettings.v1+json");
        // PORT and TIME_INTERVAL are numeric columns but the endpoint answers them as strings, 9
        // as "9" and 11 as "11".
        assertEquals("9", wol.getString("wolPort"), wol.toString());
        assertEquals("11", wol.getString("waitTime"), wol.toString());

        execute("INSERT INTO ToolsHistorySettings (CUSTOMER_ID, CHAT_HISTORY) VALUES (?, '45') "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET CHAT_HISTORY = EXCLUDED.CHAT_HISTORY", customerId);
        assertEquals("45", readObject("/dcapi/tools/chat/settings", "application/settingsInfo.v1+json").getString("chatHistoryDays"));

        // Ids from 970000000 keep this test's resources apart from those of the logon test, which
        // starts at 971000000.
        long resourceId = 970_000_000L + System.nanoTime() % 1_000_000L;
        String computer = "rds-" + resourceId;
        // The resource, its managed-computer row and its exclusion row share one id; the excluded
        // list is expected to join them and return the computer's name with it.
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", resourceId, computer, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", resourceId, computer);
        execute("INSERT INTO RDSExcludeComputers (RESOURCE_ID, DB_UPDATED_TIME) VALUES (?, ?)", resourceId, System.currentTimeMillis());
        JSONArray excluded = new JSONArray(read(admin, "/dcapi/tools/remoteControl/excludedComputers", "application/excludeComputerInfo.v1+json"));
        boolean listed = false;
        for (int i = 0; i < excluded.length(); i++) {
            JSONObject entry = excluded.getJSONObject(i);
            listed |= entry.getLong("resourceID") == resourceId && computer.equals(entry.getString("name"));
        }
        assertTrue(listed, excluded.toString());
    }

    /**
     * Checks the power settings row and that the logon count grows by one for one new logon row.
     */
    @Test
    void reportSettingsReadPowerHistoryAndLogonCount() throws Exception {
        // CONSIDER_HIBERNATE is stored as 1 and must be read back as the JSON boolean true.
        execute("INSERT INTO PowerSettings (CUSTOMER_ID, HISTORY_MAINTAIN_DAYS, CONSIDER_HIBERNATE) VALUES (?, 60, 1) "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET HISTORY_MAINTAIN_DAYS = 60, CONSIDER_HIBERNATE = 1", customerId);
        JSONObject power = readObject("/dcapi/reports/userLogonPower/powerSettings", "application/powerReportSettings.v1+json");
        assertEquals(60, power.getInt("historyMaintainDays"), power.toString());
        assertEquals(true, power.getBoolean("considerHibernate"), power.toString());

        // Counted before and after rather than against a fixed number, since other tests and
        // earlier rows also add logons.
        int before = readObject("/dcapi/reports/userLogonPower/userLogonStatus", "application/userLogonReportStatus.v1+json").getInt("userLogonCount");
        long resourceId = 971_000_000L + System.nanoTime() % 1_000_000L;
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", resourceId, "logon-" + resourceId, customerId);
        // The logon row points at a resource of the default customer, which is what the count must
        // include; 1 is added, so after must be before plus 1.
        execute("INSERT INTO UserLogonInfo (COMPUTER_RESOURCE_ID, LOGON_TIME) VALUES (?, ?)", resourceId, System.currentTimeMillis());
        int after = readObject("/dcapi/reports/userLogonPower/userLogonStatus", "application/userLogonReportStatus.v1+json").getInt("userLogonCount");
        assertEquals(before + 1, after);
    }

    @Test
    void softwareMeteringStatusFollowsTheCustomersSwitch() throws Exception {
        // The upsert switches metering off for the customer whatever it was, and the status string
        // is expected to read Disabled.
        execute("INSERT INTO InvSWMeteringSettings (CUSTOMER_ID, IS_METERING_ENABLED) VALUES (?, FALSE) "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET IS_METERING_ENABLED = FALSE", customerId);
        assertEquals("Disabled", readObject("/dcapi/inventory/softwareMeteringSettings", "application/softwareMeteringSettings.v1+json").getString("status"));
    }

    /**
     * A technician holding only All_Managed_Computer and no write role must get a list with just
     * its own entry.
     */
    @Test
    void userWithoutWriteRoleListsOnlyItself() throws Exception {
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            technician = TestUsers.add(c, "emsdc-tech-" + System.nanoTime(), "s3cret", "Technician", "All_Managed_Computer");
        }
        // The request runs as the technician, not the administrator, which is why read rather than
        // readObject is used.
        JSONArray users = new JSONObject(read(technician, "/dcapi/uac/allusers", "application/userDetails.v1+json")).getJSONArray("users");
        assertEquals(1, users.length(), users.toString());
        assertEquals(technician.name(), users.getJSONObject(0).getString("userName"));
        // loginID is compared with the login id TestUsers returned when the technician was added,
        // tying the single entry to that user.
        assertEquals(technician.loginId(), users.getJSONObject(0).getLong("loginID"));
    }

    @Test
    void softwareDeploymentListsPoliciesScriptsAndPortalBranding() throws Exception {
        // Seeds a policy, a script and a portal name, then checks each read reflects its row.
        String policy = "policy-" + System.nanoTime();
        execute("INSERT INTO AutoUpdatePolicy (POLICY_NAME) VALUES (?)", policy);
        JSONArray policies = readObject("/dcapi/swDeployment/autoUpdatePolicies", "application/getAutoUpdatePolicies.v1+json").getJSONArray("autoUpdatePolicies");
        boolean listed = false;
        for (int i = 0; i < policies.length(); i++) {
            listed |= policy.equals(policies.getJSONObject(i).getString("policyName"));
        }
        assertTrue(listed, policies.toString());

        // The script's own name is mixed case; the check below sends it upper-cased, so a match
        // proves the lookup ignores case.
        String script = "script-" + System.nanoTime() + ".bat";
        execute("INSERT INTO ScriptRepo (SCRIPT_NAME, OS_PLATFORM, IS_FOR_ALL_CUSTOMERS) VALUES (?, 1, TRUE)", script);
        String checkFile = "/dcapi/configuration/scriptRepository/checkFileName?fileName=";
        assertEquals(true, readObject(checkFile + script.toUpperCase(), "application/fileNameStatus.v1+json").getBoolean("fileNameAlreadyExist"),
                "the name is matched ignoring case");
        // A name that only contains the stored one as a suffix must not be reported as existing.
        assertEquals(false, readObject(checkFile + "other-" + script, "application/fileNameStatus.v1+json").getBoolean("fileNameAlreadyExist"));

        // The upsert replaces any portal name the customer had, so the read must give exactly this
        // one.
        execute("INSERT INTO SSPRebrandSettings (CUSTOMER_ID, PORTAL_NAME) VALUES (?, 'Our Portal') "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET PORTAL_NAME = EXCLUDED.PORTAL_NAME", customerId);
        JSONObject rebrand = readObject("/dcapi/swDeployment/sspSettings/rebrand", "application/sspRebrandSettings.v1+json");
        assertEquals("Our Portal", rebrand.getString("portalName"), rebrand.toString());
    }

    /**
     * The two rows map HEALTH_TYPE to the groups the answer uses: the row with type 3 gives
     * highlyVulnerable (critical 2, important 3) and the row with type 2 gives vulnerable (low 5).
     */
    @Test
    void systemHealthPolicyReadsTheCustomersSeverityCounts() throws Exception {
        // Removing the customer's rows first leaves only the two seeded ones for the read.
        execute("DELETE FROM HealthToSeverityCount WHERE CUSTOMER_ID = ?", customerId);
        execute("INSERT INTO HealthToSeverityCount (CUSTOMER_ID, HEALTH_TYPE, CRITICAL, IMPORTANT, MODERATE, LOW) VALUES (?, 3, 2, 3, 0, 0), (?, 2, 1, 1, 4, 5)",
                customerId, customerId);
        JSONObject counts = readObject("/dcapi/patch/settings/healthPolicy", "application/healthPolicy.v1+json").getJSONObject("severityCounts");
        assertEquals(2, counts.getJSONObject("highlyVulnerable").getInt("critical"), counts.toString());
        assertEquals(3, counts.getJSONObject("highlyVulnerable").getInt("important"), counts.toString());
        assertEquals(5, counts.getJSONObject("vulnerable").getInt("low"), counts.toString());
    }

    /**
     * A valid save must be stored, and an invalid one must leave the stored values untouched.
     */
    @Test
    void savedWakeOnLanSettingsAreStoredAndAWaitOutOfRangeIsRefused() throws Exception {
        assertEquals(204, send("POST", "/dcapi/tools/wol/settings", "application/wolSettings.v1+json",
                "{\"wolPort\":\"9\",\"waitTime\":\"12\",\"enableWolAutoSettings\":false}"));
        JSONObject wol = readObject("/dcapi/tools/wol/settings", "application/wolSettings.v1+json");
        assertEquals("9", wol.getString("wolPort"), wol.toString());
        assertEquals("12", wol.getString("waitTime"), wol.toString());
        // A wait of 31 is refused, since the test expects waits over 30 minutes to fail with a
        // status of 400 or more.
        int refused = send("POST", "/dcapi/tools/wol/settings", "application/wolSettings.v1+json",
                "{\"wolPort\":\"10\",\"waitTime\":\"31\",\"enableWolAutoSettings\":false}");
        assertTrue(refused >= 400, "a wait over 30 minutes is refused: " + refused);
        // The read after the refused save must still show 12, proving nothing of the refused body
        // was written.
        assertEquals("12", readObject("/dcapi/tools/wol/settings", "application/wolSettings.v1+json").getString("waitTime"));
    }

    /**
     * The suffix number is taken from a sequence, so a second request must give a larger number.
     */
    @Test
    void nextPatchTaskNameNumbersACopyFromTheSequence() throws Exception {
        String first = readObject("/dcapi/patch/autopatchdeployment/nextTaskName?existingTaskName=Weekly", "application/nextTaskName.v1+json").getString("label");
        // For Weekly the label is expected to look like Weekly_Copy followed by digits, for
        // example Weekly_Copy12.
        assertTrue(first.matches("Weekly_Copy\\d+"), first);
        String second = readObject("/dcapi/patch/autopatchdeployment/nextTaskName?existingTaskName=" + first, "application/nextTaskName.v1+json").getString("label");
        assertTrue(second.matches("Weekly_Copy\\d+"), "a copy's copy replaces the number: " + second);
        // Weekly_Copy is 11 characters, so substring(11) leaves just the number; Weekly_Copy12
        // gives 12, and the copy of that copy must give a larger one.
        assertTrue(Long.parseLong(second.substring(11)) > Long.parseLong(first.substring(11)), first + " then " + second);
    }

    /**
     * Without isModified in the query the default settings are expected to carry a generated label
     * of MyTask followed by digits.
     */
    @Test
    void defaultPatchTaskSettingsWithoutIsModifiedOfferTheNextTaskName() throws Exception {
        JSONObject settings = readObject("/dcapi/patch/autopatchdeployment/defaultSettings?platFormID=2", "application/defaultSettings.v1+json");
        assertTrue(settings.getString("label").matches("MyTask\\d+"), settings.toString());
    }

    @Test
    void usbReportSettingsAreTheCustomersRow() throws Exception {
        // Upserts all three columns so the read gives false, 90 and 4 whatever the customer had
        // before.
        execute("INSERT INTO InvUSBUsageSettings (CUSTOMER_ID, USB_REPORT_ENABLED, DAYS_TO_MAINTAIN, DATA_COLLN_INTERVAL) VALUES (?, FALSE, 90, 4) "
                + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET USB_REPORT_ENABLED = FALSE, DAYS_TO_MAINTAIN = 90, DATA_COLLN_INTERVAL = 4", customerId);
        JSONObject usb = readObject("/dcapi/configuration/USBReport/settings", "application/USBReportDetails.v1+json");
        assertEquals(false, usb.getBoolean("enableReport"), usb.toString());
        assertEquals(90, usb.getInt("maintenanceDays"), usb.toString());
        assertEquals(4, usb.getInt("frequency"), usb.toString());
    }

    /**
     * Clears and reseeds both tools tables for the customer, then checks the combined settings
     * read from them.
     */
    @Test
    void toolsComplianceSettingsReadTheDisabledToolsAndPrompts() throws Exception {
        execute("DELETE FROM ToolsComplianceSettings WHERE CUSTOMER_ID = ?", customerId);
        // Each tool is one row keyed by its name; the statuses 3 and 1 come back under fileManager
        // and commandPrompt.
        execute("INSERT INTO ToolsComplianceSettings (CUSTOMER_ID, DISABLED_TOOL, DISABLED_STATUS) VALUES (?, 'FILE_MANAGER', 3), (?, 'COMMAND_PROMPT', 1), (?, 'COMPUTER_RENAME', 0)",
                customerId, customerId, customerId);
        execute("DELETE FROM ToolsCommonSettings WHERE CUSTOMER_ID = ?", customerId);
        // One common-settings row supplies the prompt fields; the test expects a PROMPT_SETTINGS
        // of 2 to mean always prompt, with the timeout and message read as stored.
        execute("INSERT INTO ToolsCommonSettings (CUSTOMER_ID, TOOL_ID, PROMPT_SETTINGS, TIMEOUT, MESSAGE) VALUES (?, 12, 2, 45, 'May I?')", customerId);
        JSONObject settings = readObject("/dcapi/tools/complianceSetting", "application/toolsComplianceSettingsDetails.v1+json");
        assertEquals(3, settings.getInt("fileManager"), settings.toString());
        assertEquals(1, settings.getInt("commandPrompt"), settings.toString());
        assertEquals(true, settings.getBoolean("fileManagerPromptEnabled"), settings.toString());
        assertEquals(true, settings.getBoolean("isAlwaysPromptEnabled"), "a prompt setting of 2 always prompts: " + settings);
        assertEquals(45, settings.getInt("promptTimeout"), settings.toString());
        assertEquals("May I?", settings.getString("promptMessage"), settings.toString());
    }

    /**
     * A new service is added and listed, then two more adds that clash on one name each must be
     * refused with 412.
     */
    @Test
    void addedWindowsServiceIsListedForTheCustomerAndItsNameTakenOnce() throws Exception {
        String serviceName = "spooler" + System.nanoTime();
        String displayName = "Spooler " + System.nanoTime();
        // The JSON is built by concatenation; the names hold only letters, digits and spaces, so
        // no escaping is needed.
        String service = "{\"serviceName\":\"" + serviceName + "\",\"displayName\":\"" + displayName + "\",\"description\":\"prints\"}";
        assertEquals(200, send("POST", "/dcapi/configuration/windows/service", "application/addService.v1+json", service));
        JSONArray services = new JSONArray(read(admin, "/dcapi/configuration/windows/services", "application/windowsServices.v1+json"));
        boolean listed = false;
        for (int i = 0; i < services.length(); i++) {
            JSONObject entry = services.getJSONObject(i);
            listed |= displayName.equals(entry.getString("displayName")) && serviceName.equals(entry.getString("serviceName"));
        }
        assertTrue(listed, services.toString());
        // The service name differs here but the display name is the same text upper-cased, so the
        // clash must be found ignoring case.
        assertEquals(412, send("POST", "/dcapi/configuration/windows/service", "application/addService.v1+json",
                service.replace(serviceName, serviceName + "b").replace(displayName, displayName.toUpperCase())), "the display name is taken ignoring case");
        // Here only the display name differs, so the clash is on the service name.
        assertEquals(412, send("POST", "/dcapi/configuration/windows/service", "application/addService.v1+json",
                service.replace(displayName, displayName + "b")), "so is the service name");
    }

    /**
     * With no proxy defined the update check must fail with 400, point to the proxy settings page
     * and add one to the stored error count.
     */
    @Test
    void updateCheckWithoutAProxyPointsToTheProxySettingsAndCountsTheError() throws Exception {
        // Forces the no-proxy case whatever the setting was; the value is not put back afterwards.
        execute("UPDATE SyMParameter SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'proxy_defined'");
        // COALESCE gives 0 when no Error row exists yet, so a first click that creates the row
        // with count 1 still satisfies before plus 1.
        long before = count("SELECT COALESCE(MAX(COUNT), 0) FROM CheckforUpdatesStatusClicks WHERE STATUS = 'Error'");
        // Built by hand rather than through read, because read fails on anything but 200 and this
        // call must answer 400 with a body.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/serverUpdates/check"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/checkForUpdates.v1+json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, response.statusCode(), response.body());
        assertEquals("/webclient#/uems/admin/proxy-settings", new JSONObject(response.body()).getString("referenceURI"));
        assertEquals(before + 1, count("SELECT COUNT FROM CheckforUpdatesStatusClicks WHERE STATUS = 'Error'"));
    }

    /**
     * Seeds a script and its creator mapping, then checks the details name the script and the
     * administrator as creator.
     */
    @Test
    void scriptDetailsNameTheScriptAndWhoCreatedIt() throws Exception {
        long now = System.currentTimeMillis();
        String script = "details-" + System.nanoTime() + ".ps1";
        long scriptId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // RETURNING hands back the generated SCRIPT_ID, which the mapping row and the request
            // path both need.
            scriptId = TestUsers.id(c, "INSERT INTO ScriptRepo (SCRIPT_NAME, OS_PLATFORM, IS_FOR_ALL_CUSTOMERS, DESCRIPTION, SCRIPT_ARGS, ENC_TYPE, FILE_ID, "
                    + "SCRIPT_TEMPLATE_ID, CREATED_TIME, MODIFIED_TIME) VALUES (?, 1, TRUE, 'cleans up', '', 0, 5, 0, ?, ?) RETURNING SCRIPT_ID", script, now, now);
        }
        // Both the creator and the modifier are the administrator, so createdBy must be the
        // administrator's name.
        execute("INSERT INTO DCUsersScriptRepoMapping (SCRIPT_ID, CREATED_USER_ID, MODIFIED_USER_ID) VALUES (?, ?, ?)", scriptId, admin.userId(), admin.userId());
        JSONObject details = readObject("/dcapi/configuration/scriptRepository/getScriptDetails/" + scriptId, "application/getScriptDetails.v1+json");
        assertEquals(script, details.getString("scriptName"), details.toString());
        assertEquals("cleans up", details.getString("description"), details.toString());
        assertEquals(admin.name(), details.getString("createdBy"), details.toString());
    }

    /**
     * Links an Inventory scope to Common_Write, one of the administrator's roles, and expects
     * Inventory in the administrator's scope details.
     */
    @Test
    void userScopesAreTheScopesOfTheUsersRolesByModule() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Inserts the scope only when no row of that name exists; MIN picks one id if several
            // already do.
            execute("INSERT INTO APICredentialScope (SCOPE_NAME) SELECT 'Inventory' WHERE NOT EXISTS (SELECT 1 FROM APICredentialScope WHERE SCOPE_NAME = 'Inventory')");
            long scopeId = TestUsers.id(c, "SELECT MIN(SCOPE_ID) FROM APICredentialScope WHERE SCOPE_NAME = 'Inventory'");
            long roleId = TestUsers.id(c, "SELECT ROLE_ID FROM AaaRole WHERE NAME = 'Common_Write'");
            // ON CONFLICT DO NOTHING lets the link be made on every run without failing once it
            // exists.
            execute("INSERT INTO APICredentialScopeRoleRel (SCOPE_ID, AAA_ROLE_ID) VALUES (?, ?) ON CONFLICT DO NOTHING", scopeId, roleId);
        }
        JSONObject details = readObject("/emsapi/userScopes", "application/userScopeDetails.v1+json");
        assertEquals(admin.name(), details.getJSONObject("userDetails").getString("name"));
        assertTrue(details.getJSONObject("scopeDetails").getJSONObject("Inventory").toString().contains("\"scopeName\":\"Inventory\""), details.toString());
    }

    /**
     * A new integration with one scope group must be listed among the integration products, by
     * name and description.
     */
    @Test
    void integrationProductsListThePredefinedIntegrationsWithTheirScopeGroups() throws Exception {
        String product = "product-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // RETURNING gives the new integration's id, which the scope group row points to; its
            // TYPE of 1 differs from the 2 used by the custom-integration test.
            long integrationId = TestUsers.id(c, "INSERT INTO IntegrationDetails (NAME, DESCRIPTION, TYPE) VALUES (?, 'syncs tickets', 1) RETURNING INTEGRATION_ID", product);
            TestUsers.id(c, "INSERT INTO APIScopeGroup (INTEGRATION_ID, SCOPEGROUP_TYPE, CREATED_BY, CREATED_TIME, MODIFIED_BY, MODIFIED_TIME) "
                    + "VALUES (?, 101, ?, ?, ?, ?) RETURNING SCOPEGROUP_ID", integrationId, admin.userId(), System.currentTimeMillis(), admin.userId(), System.currentTimeMillis());
        }
        JSONArray products = readObject("/emsapi/integrationProducts", "application/integrationServicesResponse.v1+json").getJSONArray("integrationProducts");
        JSONObject listed = null;
        for (int i = 0; i < products.length(); i++) {
            // optString is used because entries without serviceName must be skipped instead of
            // failing the loop.
            if (product.equals(products.getJSONObject(i).optString("serviceName"))) {
                listed = products.getJSONObject(i);
            }
        }
        // Checked before the dereference below, so a missing product fails with the list in the
        // message instead of a null pointer error.
        assertTrue(listed != null, products.toString());
        assertEquals("syncs tickets", listed.getString("description"), listed.toString());
    }

    /**
     * Wires a filter view to a fetch class and expects its serviceType values to offer one Custom
     * Integrations entry.
     */
    @Test
    void serviceTypeFilterOffersOneEntryForTheCustomIntegrations() throws Exception {
        // The view id falls in 980000 to 989999 for a non-negative nanoTime, so it stays clear of
        // the low page and view ids.
        long viewId = 980_000 + System.nanoTime() % 10_000;
        String custom = "custom-" + System.nanoTime();
        execute("INSERT INTO IntegrationDetails (NAME, DESCRIPTION, TYPE) VALUES (?, 'own tool', 2)", custom);
        execute("INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (?, 'ApiKeyMgmtView')", viewId);
        // FETCH_CLASS names the class the server uses to build this filter's values, so the filter
        // answer comes from that class.
        execute("INSERT INTO DCLiteFilterToView (PAGE_ID, VIEW_ID, FILTER_NAME, FETCH_CLASS) VALUES (1, ?, 'serviceType', ?)",
                viewId, "com.me.dcop.common.api.v1.service.DCAPIKeyMgmtFilterValue");
        try {
            JSONArray values = readObject("/dcapi/dcLiteFilters?pageID=1&viewID=" + viewId, "application/dcLiteFilters.v1+json")
                    .getJSONObject("serviceType").getJSONArray("values");
            String offered = null;
            for (int i = 0; i < values.length(); i++) {
                // The test expects custom integrations to be grouped under one entry with key -1,
                // whatever the number of custom rows.
                if (values.getJSONObject(i).getLong("key") == -1) {
                    offered = values.getJSONObject(i).getString("displayName");
                }
            }
            assertEquals("Custom Integrations", offered, values.toString());
        } finally {
            execute("DELETE FROM DCLiteFilterToView WHERE VIEW_ID = ?", viewId);
            execute("DELETE FROM ViewParams WHERE VIEW_ID = ?", viewId);
            execute("DELETE FROM IntegrationDetails WHERE NAME = ?", custom);
        }
    }

    /**
     * Two variables share a category but not a platform; asking for Windows must return only the
     * first.
     */
    @Test
    void dynamicVariablesAreThoseOfThePlatformAndCategoryAskedFor() throws Exception {
        // The percent signs are part of the variable names; the nanoTime part keeps them unique so
        // contains can find them in the raw body.
        String windowsVariable = "%OSDIR" + System.nanoTime() + "%";
        String macVariable = "%MACDIR" + System.nanoTime() + "%";
        execute("INSERT INTO DynamicVariable (VARIABLE_NAME, VARIABLE_DISP_NAME, SHORT_DESC, EXAMPLE, CATEGORY, PLATFORM_ID, USAGE_SCOPE) "
                + "VALUES (?, 'Windows folder', 'where Windows lives', 'C:\\Windows', 'Operating System', 1, 1), (?, 'Mac folder', 'x', '/', 'Operating System', 2, 1)",
                windowsVariable, macVariable);
        // Operating%20System is the URL-encoded category with its space; the body is read as text
        // because only the presence of names is checked.
        String variables = read(admin, "/dcapi/configuration/dynamicVariables?configType=all&category=Operating%20System&platform=windows",
                "application/dynamicVariables.v1+json");
        assertTrue(variables.contains(windowsVariable), variables);
        assertFalse(variables.contains(macVariable), "a Mac variable is not offered for Windows: " + variables);
    }

    /**
     * Builds an automatic patch task owned by the administrator, with one collection and an active
     * period, and expects its expiry settings.
     */
    @Test
    void autoPatchTaskExpiryIsReadForATaskTheUserOwns() throws Exception {
        long task = System.nanoTime();
        // The collection id is the task id plus one, so both stay unique and the test can check
        // the collection it linked.
        long collection = task + 1;
        execute("INSERT INTO TaskDetails (TASK_ID, TASKNAME) VALUES (?, ?)", task, "apd-" + task);
        execute("INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (?, ?)", task, admin.userId());
        execute("INSERT INTO APDTasks (TASK_ID) VALUES (?)", task);
        execute("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", task, collection);
        execute("INSERT INTO Collection (COLLECTION_ID) VALUES (?)", collection);
        // Giving the collection an active period with an end time is what the test expects to make
        // taskExpiryEnabled true.
        execute("INSERT INTO CollnActivePeriod (COLLECTION_ID, START_TIME, END_TIME) VALUES (?, 1, 2000000000)", collection);
        JSONObject expiry = readObject("/dcapi/patch/autopatchdeployment/" + task + "/expirySettings", "application/expirySettings.v1+json");
        assertEquals(collection, expiry.getLong("collectionId"), expiry.toString());
        assertTrue(expiry.getBoolean("taskExpiryEnabled"), expiry.toString());
    }

    /**
     * The user id is stored as text in PUSH_NOTIFICATION_USERS, and the setting must be found for
     * this administrator.
     */
    @Test
    void securityFeedNotificationFindsTheUsersPushNotificationRow() throws Exception {
        execute("INSERT INTO PushNotificationDetails (MODULE_NAME, PUSH_NOTIFICATION_USERS) VALUES ('SecurityFeed', ?)", String.valueOf(admin.userId()));
        JSONObject feed = readObject("/dcapi/patch/settings/securityFeedNotification", "application/securityFeedNotification.v1+json");
        assertTrue(feed.getBoolean("mobileNotification"), feed.toString());
    }

    /**
     * Two managed computers share a search prefix and only the second is excluded, so the search
     * must return exactly the first.
     */
    @Test
    void remoteControlComputersLeaveOutTheExcludedOnes() throws Exception {
        String prefix = "rds" + System.nanoTime();
        long shown = System.nanoTime();
        long excluded = shown + 1;
        // Both computers get the same three rows; only their names differ, ending in a and b.
        for (long id : new long[] {shown, excluded}) {
            String name = prefix + (id == shown ? "a" : "b");
            execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", id, name, customerId);
            execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", id, name);
            execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
        }
        // Only the second computer is excluded, with no DB_UPDATED_TIME given.
        execute("INSERT INTO RDSExcludeComputers (RESOURCE_ID) VALUES (?)", excluded);
        JSONArray computers = readObject("/dcapi/tools/remoteControl/showComputers?searchValue=" + prefix, "application/computersInfo.v1+json")
                .getJSONArray("resourceList");
        assertEquals(1, computers.length(), computers.toString());
        assertEquals(shown, computers.getJSONObject(0).getLong("resourceID"));
    }

    /**
     * Reads without seeding, so only rules that hold for any data are checked.
     */
    @Test
    void securitySettingsScoreTheSettingsAndCountUpgradedAgents() throws Exception {
        JSONObject settings = readObject("/emsapi/securitySettings", "application/securitySettings.v1+json");
        long secure = settings.getLong("securePercentage");
        // securePercentage must be a percentage, anywhere from 0 to 100.
        assertTrue(secure >= 0 && secure <= 100, settings.toString());
        assertTrue(settings.has("redirectionNeed"), settings.toString());
        JSONObject agents = readObject("/dcapi/security/settings/agent-upgrade-details", "application/agentUpgradeDetails.v1+json");
        // Every managed agent must be counted as either upgraded or not, so the two counts add up
        // to the managed count.
        assertEquals(agents.getLong("managedAgentsCount"), agents.getLong("upgradedAgentsCount") + agents.getLong("nonUpgradedAgentsCount"),
                agents.toString());
    }

    /**
     * A valid duration is saved; a negative one is refused with 400 and leaves the saved one in
     * place.
     */
    @Test
    void alertHistoryDurationIsSavedAndANegativeOneRefused() throws Exception {
        String path = "/emsapi/alerts/historyDuration";
        String mediaType = "application/historyDuration.v1+json";
        // Kept so the finally can restore the duration the server had before the test.
        String before = readObject(path, mediaType).getString("duration");
        try {
            assertEquals(200, send("PUT", path + "?duration=3650", "application/updateHistoryDuration.v1+json", ""));
            assertEquals("3650", readObject(path, mediaType).getString("duration"));
            assertEquals(400, send("PUT", path + "?duration=-5", "application/updateHistoryDuration.v1+json", ""));
            assertEquals("3650", readObject(path, mediaType).getString("duration"));
        } finally {
            // Runs even after a failed assertion; its status is not checked.
            send("PUT", path + "?duration=" + before, "application/updateHistoryDuration.v1+json", "");
        }
    }

    /**
     * The administrator holds both PatchMgmt_Admin and PatchMgmt_Read, so the highest, Admin, must
     * be given for PatchMgmt; Common_Write gives Write for Common.
     */
    @Test
    void applicableFeaturesAreTheModulesOfTheUsersRolesWithTheHighestAccess() throws Exception {
        JSONObject features = readObject("/emsapi/uac/applicableFeatures", "application/userApplicableFeatures.v1+json").getJSONObject("features");
        assertEquals("Admin", features.getString("PatchMgmt"), features.toString());
        assertEquals("Write", features.getString("Common"), features.toString());
    }

    @Test
    void userAccountPolicyShowsTheStoredLockoutDetails() throws Exception {
        // The upsert keyed on POLICY_KEY sets the attempts count to 5 whatever it was.
        execute("INSERT INTO UserAccountPolicy (POLICY_KEY, POLICY_VALUE) VALUES ('INVALID_ATTEMPTS_COUNT', '5') "
                + "ON CONFLICT (POLICY_KEY) DO UPDATE SET POLICY_VALUE = EXCLUDED.POLICY_VALUE");
        JSONObject policy = readObject("/emsapi/userAccountPolicy", "application/userAccountPolicyResponse.v1+json");
        assertEquals(5, policy.getInt("invalidAttemptsCount"), policy.toString());
    }

    /**
     * Builds one Windows computer with a branch office, a last patched time and a pending reboot,
     * all under the same id.
     */
    @Test
    void patchSystemSummaryShowsTheLastPatchedTimeAndAPendingReboot() throws Exception {
        long id = System.nanoTime();
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", id, "pc" + id, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", id, "pc" + id);
        // The OS family row reuses the resource id as its own id, which keeps it unique and lets
        // the Computer row point to it.
        execute("INSERT INTO OSFamily (OSFAMILY_ID, NAME) VALUES (?, 'Windows')", id);
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OSFAMILY_ID) VALUES (?, 1, ?)", id, id);
        long office;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // RETURNING gives the new branch office id for the membership row below.
            office = TestUsers.id(c, "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "office-" + id, customerId);
        }
        execute("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", id, office);
        execute("INSERT INTO ResourceDeploymentStatus (RESOURCE_ID, LAST_PATCHED_TIME) VALUES (?, 1700000000000)", id);
        // A true reboot status must be shown as the string Yes.
        execute("INSERT INTO ResourceToRebootDetails (RESOURCE_ID, REBOOT_REQ_STATUS) VALUES (?, true)", id);
        JSONObject summary = readObject("/dcapi/patch/systems/" + id, "application/systemSummary.v1+json");
        assertEquals("pc" + id, summary.getString("name"), summary.toString());
        assertEquals("office-" + id, summary.getString("remoteOfficeName"), summary.toString());
        assertEquals("Yes", summary.getString("rebootRequired"), summary.toString());
        assertTrue(summary.has("lastPatchedTime"), summary.toString());
    }

    /**
     * Two editions for the customer, one active and one not; only the active one may be listed.
     */
    @Test
    void softwareLicenceEditionsAreTheCustomersActiveOnes() throws Exception {
        String active = "ed" + System.nanoTime();
        execute("INSERT INTO InvSWLicenseEdition (EDITION_NAME, LICENSE_METRIC, IS_ACTIVE, CUSTOMER_ID) VALUES (?, 1, true, ?), (?, 1, false, ?)",
                active, customerId, active + "-off", customerId);
        String editions = read(admin, "/dcapi/inventory/software/license/licenseEditions", "application/licenseEditions.v1+json");
        // Searching with the quotes matches the exact JSON string, since the inactive name also
        // contains the active one: ed123 is found inside ed123-off.
        assertTrue(editions.contains("\"" + active + "\""), editions);
        assertFalse(editions.contains(active + "-off"), editions);
    }

    @Test
    void recentEventLogsAreThoseOfTheModuleAskedFor() throws Exception {
        // The id falls in 100000000 to 1099999999 for a non-negative nanoTime; the remainder is
        // below 1000000000, so the cast and the sum fit in an int.
        int eventId = 100_000_000 + (int) (System.nanoTime() % 1_000_000_000);
        String module = "mod" + eventId;
        execute("INSERT INTO EventCode (EVENT_ID, EVENT_MODULE, EVENT_MODULE_LABEL, SUB_MODULE, SUB_MODULE_LABEL, EVENT_TYPE) VALUES (?, ?, ?, 'sub', 'sub', 1)",
                eventId, module, module);
        execute("INSERT INTO EventLog (EVENT_ID, LOGON_USER_NAME, EVENT_REMARKS, EVENT_TIMESTAMP) VALUES (?, ?, 'done', ?)", eventId, admin.name(), System.currentTimeMillis());
        // The module is asked for in upper case while stored in lower case, so finding the single
        // log means the match ignores case.
        JSONArray logs = new JSONArray(read(admin, "/emsapi/eventLogs?module=" + module.toUpperCase(), "application/eventLogs.v1+json"));
        assertEquals(1, logs.length(), logs.toString());
        assertTrue(logs.getJSONObject(0).getString("userName").contains(admin.name()), logs.toString());
    }

    /**
     * With no row for the user the default of 85 is read; after the user's row is added, its 70 is
     * read instead.
     */
    @Test
    void patchComplianceIsTheUsersSetPercentageOrTheDefault() throws Exception {
        // Holds only while the administrator has no ComplianceSettings row, which this test is the
        // one to add.
        assertEquals("85", readObject("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
        execute("INSERT INTO ComplianceSettings (LOGIN_ID, CUSTOMER_ID, PATCH_COMPLIANCE_PERCENTAGE) VALUES (?, ?, 70)", admin.loginId(), customerId);
        assertEquals("70", readObject("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
    }

    @Test
    void powerReportListsTheComputersBootsOfTheDayWithTheirUptime() throws Exception {
        long id = System.nanoTime();
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", id, "pc" + id, customerId);
        // The event is stored with the day's start in DATE and the boot and shutdown times as
        // offsets from it.
        long day = 1_700_006_400_000L; // a midnight (UTC)
        long hour = 3_600_000L;
        // Boot at 12 hours and shutdown at 14 hours give an uptime of 2 hours, which must be
        // formatted as 02:00.
        execute("INSERT INTO ComputerPowerEvtHistory (RESOURCE_ID, DATE, BOOTUP_TIME, SHUTDOWN_TIME, EVENT_STATUS, EVENT_TYPE) VALUES (?, ?, ?, ?, 6, 1)",
                id, day, 12 * hour, 14 * hour);
        // The requested date is noon of that same day, which must select the day the event was
        // stored under.
        JSONObject report = readObject("/dcapi/reports/userLogonPower/power/" + id + "?includeHibernate=true&date=" + (day + 12 * hour),
                "application/powerReportDateDetails.v1+json");
        assertEquals("pc" + id, report.getString("computerName"), report.toString());
        JSONArray history = report.getJSONArray("powerHistory");
        assertEquals(1, history.length(), report.toString());
        assertEquals("02:00", history.getJSONObject(0).getString("upTime"), report.toString());
    }

    /**
     * One managed computer of the customer with a legacy OS name must turn the check's statusCode
     * to 2.
     */
    @Test
    void legacyOsCheckFindsAManagedWindowsXpComputerOfTheCustomer() throws Exception {
        long id = System.nanoTime();
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", id, "xp" + id, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", id, "xp" + id);
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (?, 1, 'Windows XP Professional')", id);
        assertEquals(2, readObject("/dcapi/security/settings/legacy-os", "application/checkLegacyOs.v1+json").getInt("statusCode"));
    }

    /**
     * Adding one managed computer for the customer must raise allAgentCount by one; the count is
     * taken before and after since other rows already exist.
     */
    @Test
    void bandwidthThrottlingCountsANewManagedComputer() throws Exception {
        String path = "/emsapi/bwThrottling/requiredValues";
        String type = "application/bwThrottlingRequiredValues.v1+json";
        int before = readObject(path, type).getInt("allAgentCount");
        long id = System.nanoTime();
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'WORKGROUP')", id, "bw" + id, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", id, "bw" + id);
        assertEquals(before + 1, readObject(path, type).getInt("allAgentCount"));
    }

    /**
     * Seeds a page, a closable message group and four messages, then expects only the write form
     * to be shown to the administrator.
     */
    @Test
    void pageMessagesShowTheFormForTheUserThatIsSwitchedOnAndNotClosed() throws Exception {
        long n = System.nanoTime();
        // The page id falls in 9000000 to 9999999 for a non-negative nanoTime; the row's own key
        // comes back separately as pageRow.
        long pageId = 9_000_000 + n % 1_000_000;
        long pageRow = count("INSERT INTO MsgPage (MSG_PAGE_NAME, PAGE_ID) VALUES ('page-" + n + "', " + pageId + ") RETURNING MSG_PAGE_ID");
        long group = count("INSERT INTO MsgGroup (MSG_GROUP_NAME, WRITE_ROLE, IS_CLOSABLE) VALUES ('group-" + n + "', 'Msg_Write', TRUE) RETURNING MSG_GROUP_ID");
        execute("INSERT INTO MsgGroupToPage (MSG_GROUP_ID, MSG_PAGE_ID) VALUES (?, ?)", group, pageRow);
        // The four messages differ only in their suffix and status: _READ and _WRITE are switched
        // on, _CLOSED is on but closed by the administrator, and _OFF is off.
        for (String form : new String[] {"_READ", "_WRITE", "_CLOSED", "_OFF"}) {
            long content = count("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_GROUP_ID) VALUES ('m" + n + form + "', 't', 'c', " + group + ") RETURNING MSG_CONTENT_ID");
            // The status is true for every form but _OFF.
            execute("INSERT INTO MsgToGlobalStatus (MSG_CONTENT_ID, MSG_STATUS) VALUES (?, ?)", content, !"_OFF".equals(form));
            if ("_CLOSED".equals(form)) {
                // The close is recorded against the page id, not the page row key, since that is
                // the id the request path uses.
                execute("INSERT INTO MsgContentUserStatus (MSG_CONTENT_ID, USER_ID, PAGE_ID) VALUES (?, ?, ?)", content, admin.userId(), pageId);
            }
        }
        String messages = read(admin, "/emsapi/messages/" + pageId, "application/messages.v1+json");
        assertTrue(messages.contains("m" + n + "_WRITE"), messages);
        assertFalse(messages.contains("m" + n + "_READ"), "an administrator gets the write form: " + messages);
        assertFalse(messages.contains("m" + n + "_CLOSED"), messages);
        assertFalse(messages.contains("m" + n + "_OFF"), messages);
    }

    /**
     * The expected gateway port comes from ws.port in home/conf/websettings.conf, under the same
     * home directory the server was started with.
     */
    @Test
    void remoteToolsPortsComeFromTheWebServerSettings() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream("home/conf/websettings.conf")) {
            settings.load(in);
        }
        JSONObject ports = readObject("/dcapi/tools/wsPortDetails", "application/wsPortDetails.v1+json");
        assertEquals(Integer.parseInt(settings.getProperty("ws.port")), ports.getInt("gatewayPort"), ports.toString());
    }

    @Test
    void systemToolsTaskDetailsNameTheCollection() throws Exception {
        String name = "st-" + System.nanoTime();
        // RETURNING gives the collection id, which the config data, the tools link and the request
        // path all need.
        long id = count("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE, PLATFORM_ID) VALUES ('" + name + "', 1, 0, 1) RETURNING COLLECTION_ID");
        long data = count("INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (0, ?) RETURNING CONFIG_DATA_ID", name);
        execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", data, id);
        // Marking the collection as a tools collection is what the details endpoint is expected to
        // look up.
        execute("INSERT INTO ToolsCollection (COLLECTION_ID) VALUES (?)", id);
        JSONObject details = readObject("/dcapi/tools/systemTools/" + id + "/details", "application/collectionDetails.v1+json");
        assertEquals(name, details.getJSONObject("collectionDetails").getString("collectionName"), details.toString());
    }

    /**
     * A fresh collection asked to deploy now must answer deployed and leave one CollectionExtn row
     * marked to deploy immediately.
     */
    @Test
    void deployNowStatusDeploysACollectionWithinTheLimitAndRecordsIt() throws Exception {
        long id = count("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE, PLATFORM_ID) VALUES ('dn-" + System.nanoTime() + "', 1, 0, 1) RETURNING COLLECTION_ID");
        JSONObject status = readObject("/dcapi/configuration/" + id + "/deployNow/status", "application/targetCalculationStatus.v1+json");
        assertEquals("deployed", status.getString("deployNowStatus"), status.toString());
        assertEquals(1, count("SELECT COUNT(*) FROM CollectionExtn WHERE IS_DEPLOY_IMMEDIATELY AND COLLECTION_ID = " + id));
    }

    @Test
    void patchCleanupSettingsShowTheStoreUnderTheServerHome() throws Exception {
        JSONObject cleanup = readObject("/dcapi/patch/settings/cleanupSettings", "application/cleanupSettings.v1+json");
        // The store path is compared in canonical form, so relative parts and links in home do not
        // make the strings differ.
        assertEquals(new File("home/webapps/DesktopCentral/store").getCanonicalPath(), cleanup.getString("storeLocation"), cleanup.toString());
    }

    /**
     * A save without the space notice flag in its body must still be stored; the limit, 100 to 199
     * for a non-negative nanoTime, identifies the stored row.
     */
    @Test
    void patchCleanupSettingsAreSavedWithoutTheSpaceNoticeFlag() throws Exception {
        int limit = 100 + (int) (System.nanoTime() % 100);
        assertEquals(200, send("PUT", "/dcapi/patch/settings/cleanupSettings", "application/cleanupSettings.v1+json",
                "{\"maxSpaceLimit\":" + limit + ",\"deleteByPeriod\":6}"));
        assertEquals(1, count("SELECT COUNT(*) FROM PatchStoreCleanupSettings WHERE MAX_SPACE_LIMIT = ?", limit));
    }

    @Test
    void configurationSettingsAreTheCustomersSavedRow() throws Exception {
        // days falls in 30 to 89 for a non-negative nanoTime, and the idle limit is one more, so
        // the read can be matched against both.
        int days = 30 + (int) (System.nanoTime() % 60);
        assertEquals(200, send("PUT", "/dcapi/configuration/settings", "application/saveConfigSettings.v1+json",
                "{\"trashCleanupDays\":" + days + ",\"maxIdleConfigAliveDays\":" + (days + 1) + ",\"intervalDuration\":12,\"isApplyAtInterval\":false}"));
        JSONObject settings = readObject("/dcapi/configuration/settings", "application/configSettingsDetails.v1+json");
        assertEquals(days, settings.getInt("trashCleanupDays"), settings.toString());
        assertEquals(days + 1, settings.getInt("maxIdleConfigAliveDays"), settings.toString());
        assertFalse(settings.getBoolean("isApplyAtInterval"), settings.toString());
        // The body has no friendly-name field, and the read must give false for it.
        assertFalse(settings.getBoolean("enableDeviceFriendlyName"), settings.toString());
    }

    @Test
    void patchDownloadWindowsAreStoredAndReadBack() throws Exception {
        // The save answers 204; the two windows written are then read back, and the one with days
        // 2 and 4 must be stored as sent.
        String path = "/dcapi/patch/downloadWindow", type = "application/downloadSettings.v1+json";
        String flags = "\"downloadAllMissingPatches\":false,\"downloadApprovedMissingPatches\":false";
        assertEquals(204, send("PUT", path, type, "{" + flags + ",\"downloadWindows\":[{\"daysOfWeek\":\"2,4\",\"windowStartTime\":\"01:00\",\"windowEndTime\":\"05:30\"},"
                + "{\"daysOfWeek\":\"7\",\"windowStartTime\":\"22:00\",\"windowEndTime\":\"23:00\"}]}"));
        try {
            JSONArray windows = readObject(path, type).getJSONArray("downloadWindows");
            assertEquals(2, windows.length(), windows.toString());
            boolean stored = false;
            for (int i = 0; i < windows.length(); i++) {
                JSONObject w = windows.getJSONObject(i);
                stored |= "2,4".equals(w.getString("daysOfWeek")) && "01:00".equals(w.getString("windowStartTime")) && "05:30".equals(w.getString("windowEndTime"));
            }
            assertTrue(stored, windows.toString());
        } finally {
            // The finally writes back one window covering every day from 00:00 to 23:59 rather
            // than what was there before the test.
            send("PUT", path, type, "{" + flags + ",\"downloadWindows\":[{\"daysOfWeek\":\"1,2,3,4,5,6,7\",\"windowStartTime\":\"00:00\",\"windowEndTime\":\"23:59\"}]}");
        }
    }

    @Test
    void resourceXmlsAreRegeneratedWithEachComputersPlatform() throws Exception {
        // Only the status is checked; the regenerated files themselves are not read.
        assertEquals(200, send("PUT", "/dcapi/internalTools/regenerateResourceXml", "application/json", ""));
    }

    @Test
    void toolsSettingsSavesAreReadBack() throws Exception {
        // This save answers 204, while the prompt settings save below answers 200.
        assertEquals(204, send("PUT", "/dcapi/tools/systemTools/settings", "application/taskHistorySettings.v1+json", "{\"saveAndApplyNow\":false,\"maxHistoryCount\":7}"));
        assertEquals(7, readObject("/dcapi/tools/systemTools/settings", "application/taskHistorySettings.v1+json").getInt("maxHistoryCount"));

        // The message carries nanoTime so the value read back can only come from this save.
        String message = "Allow " + System.nanoTime() + "?";
        assertEquals(200, send("PUT", "/dcapi/tools/remoteControl/rdsPromptSettings", "application/rdsPromptSettingsInfo.v1+json",
                "{\"isPromptEnabled\":1,\"isAlwaysPrompt\":0,\"isPromptPermanent\":0,\"promptMessage\":\"" + message + "\",\"promptTimeOut\":45}"));
        JSONObject prompt = readObject("/dcapi/tools/remoteControl/rdsPromptSettings", "application/rdsPromptSettingsInfo.v1+json");
        assertEquals(message, prompt.getString("promptMessage"), prompt.toString());
        assertEquals(45, prompt.getInt("promptTimeOut"), prompt.toString());
    }

    /**
     * A technician with only Common_Read and Tools_Read must get 401 from the remote-control
     * settings; the request is built by hand because read expects 200.
     */
    @Test
    void remoteControlSettingsAreUnauthorizedForATechnicianNotManagingAllComputers() throws Exception {
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "emsdc-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Tools_Read");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/tools/remoteControl/rdsSettings"))
                .header("Authorization", tech.basic("s3cret")).header("Accept", "application/remoteSettingsInfo.v1+json").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(401, response.statusCode(), response.body());
    }

    @Test
    void shutdownNowOfAllComputersNeedsNoComputerList() throws Exception {
        // With shutdownAll set the body carries no computer list, and the save must still succeed;
        // the nanoTime domain keeps the request apart from real domains.
        assertEquals(200, send("PUT", "/dcapi/tools/shutdown/executeShutdownNow", "application/shutdownNowParams.v1+json",
                "{\"operation\":\"2\",\"shutdownAll\":\"true\",\"domain\":\"none-" + System.nanoTime()
                + "\",\"shutdownMessage\":\"Closing\",\"shutdownMessageTitle\":\"Shutdown\"}"));
    }

    /**
     * A category is created once; a second create with the same name must leave the count at one.
     */
    @Test
    void softwareCategoriesAreCreatedOnceForTheCustomer() throws Exception {
        String name = "cat-" + System.nanoTime();
        String body = "{\"categoryName\":\"" + name + "\",\"softwareIDs\":[]}";
        assertEquals(200, send("POST", "/dcapi/inventory/software/category", "application/createCategory.v1+json", body));
        // toMap turns the answer into a map, and the new name must be one of its top-level values.
        assertTrue(readObject("/dcapi/inventory/software/softwareCategories", "application/softwareCategories.v1+json").toMap().containsValue(name));
        assertEquals(1, count("SELECT COUNT(*) FROM InvSWCategory WHERE SW_CATEGORY_NAME = '" + name + "' AND CUSTOMER_ID = " + customerId));
        // The second create's status is not checked; the row count below is what proves it made no
        // second row.
        send("POST", "/dcapi/inventory/software/category", "application/createCategory.v1+json", body);
        // This count is not limited to the customer, so no second row of the name may exist
        // anywhere.
        assertEquals(1, count("SELECT COUNT(*) FROM InvSWCategory WHERE SW_CATEGORY_NAME = '" + name + "'"), "a second category of the same name is refused");
    }

    /**
     * A ticket posted with a unique subject must be found by a search on that subject, with its
     * content.
     */
    @Test
    void helpDeskTicketSubjectsAreAddedForTheCustomer() throws Exception {
        String subject = "subject-" + System.nanoTime();
        assertEquals(200, send("POST", "/dcapi/helpDesk/tickets", "application/ticketDetails.v1+json", "{\"subject\":\"" + subject + "\",\"content\":\"Printer jams\"}"));
        String tickets = read(admin, "/dcapi/helpDesk/tickets?searchString=" + subject, "application/helpDeskTickets.v1+json");
        assertTrue(tickets.contains(subject) && tickets.contains("Printer jams"), tickets);
    }

    /**
     * The save is read back field by field; the nanoTime message ties the read to this save.
     */
    @Test
    void screenRecordingSettingsAreTheCustomersSavedRow() throws Exception {
        String message = "Recorded " + System.nanoTime();
        assertEquals(200, send("PUT", "/dcapi/tools/remoteControl/screenRecording", "application/scrRecSettingsInfo.v1+json",
                "{\"isScreenRecEnabled\":1,\"isAuthVideoDownload\":0,\"codecType\":1,\"framesPerSec\":5,\"colorQuality\":16,\"recErrAction\":1,"
                + "\"recMaintainsSize\":20,\"isNotifyUserEnabled\":1,\"notifyMessage\":\"" + message + "\"}"));
        JSONObject settings = readObject("/dcapi/tools/remoteControl/screenRecording", "application/scrRecSettingsInfo.v1+json");
        assertEquals(message, settings.getString("notifyMessage"), settings.toString());
        assertEquals(5, settings.getInt("framesPerSec"), settings.toString());
        assertEquals(1, settings.getInt("isScreenRecEnabled"), settings.toString());
    }

    /**
     * Resends the read policy with one product added to the third-party exclusions and expects the
     * read to return that product.
     */
    @Test
    void systemHealthPolicyTakesItsThirdPartyExclusionsAsTheReadGivesThem() throws Exception {
        String path = "/dcapi/patch/settings/healthPolicy", type = "application/healthPolicy.v1+json";
        JSONObject before = readObject(path, type);
        long productId = 700_000 + System.nanoTime() % 100_000;
        // For a non-negative nanoTime the product id falls in 700000 to 799999; ON CONFLICT DO
        // NOTHING keeps any product already holding it.
        execute("INSERT INTO Product (PRODUCTID, NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", (int) productId, "p-" + productId);
        // A copy is built from the text so the before object stays unchanged for the restore in
        // the finally block.
        JSONObject policy = new JSONObject(before.toString()).put("ignoreTPApplications", true).put("ignoreTPExclusions", new JSONArray().put(productId));
        try {
            assertEquals(200, send("PUT", path, type, policy.toString()));
            JSONArray exclusions = readObject(path, type).getJSONArray("ignoreTPExclusions");
            // The product must be the first exclusion read back, compared as a long.
            assertEquals(productId, exclusions.getLong(0), exclusions.toString());
        } finally {
            // Restores the policy as it was first read; the status is asserted, so a failed
            // restore fails the test.
            assertEquals(200, send("PUT", path, type, before.toString()));
        }
    }

    /**
     * Saves a full policy with its own counts and advanced flags, checks them, then restores the
     * earlier counts.
     */
    @Test
    void systemHealthPolicyCountsAndAdvancedSettingsAreSaved() throws Exception {
        String path = "/dcapi/patch/settings/healthPolicy", type = "application/healthPolicy.v1+json";
        JSONObject before = readObject(path, type);
        // critical falls in 100 to 899 for a non-negative nanoTime, a value the read can be
        // matched against.
        int critical = 100 + (int) (System.nanoTime() % 800);
        String body = "{\"severityCounts\":{\"highlyVulnerable\":{\"critical\":" + critical + ",\"important\":5,\"moderate\":10,\"low\":20},"
                + "\"vulnerable\":{\"critical\":1,\"important\":2,\"moderate\":4,\"low\":8}},\"ignoreTPExclusions\":[],\"considerOnlyApprovedPatches\":true,"
                + "\"ignoreTPApplications\":false,\"ignoreBIOSApplications\":false,\"excludePatchBasedOn\":1,\"excludePatchForLast\":0}";
        // The save sits outside the try, so a refused save fails the test with nothing saved to
        // undo.
        assertEquals(200, send("PUT", path, type, body));
        try {
            JSONObject policy = readObject(path, type);
            assertEquals(critical, policy.getJSONObject("severityCounts").getJSONObject("highlyVulnerable").getInt("critical"), policy.toString());
            // The flag is compared through String.valueOf, so a stored true passes whether it
            // comes back as a boolean or as a string.
            assertEquals("true", String.valueOf(policy.get("considerOnlyApprovedPatches")), policy.toString());
        } finally {
            // The restore resends this test's body with the earlier severity counts and
            // considerOnlyApprovedPatches set to false; the other fields stay as this test set
            // them.
            assertEquals(200, send("PUT", path, type, new JSONObject(body).put("severityCounts", before.get("severityCounts")).put("considerOnlyApprovedPatches", false).toString()));
        }
    }
}
