/*
 * Starts one server on a free port, waits for the patch service, and adds an administrator with
 * configuration, deployment, patch and device roles before any test runs. Each test builds its own
 * domain, computer and repository script through computerAndScript. It wraps form details in the
 * request JSON that configuration assembles, then posts it to a save, deploy or modify route.
 * Results are checked by reading the collection back over HTTP, by polling list views, or by
 * querying rows and reading the agents' files written for the collection or domain. Server and
 * administrator are static and shared, while each test's rows carry nanoTime-based names.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.manual_deployment.core.PatchConfigImplement;

/**
 * Configurations for a computer through the started server (/dcapi/configuration): saved, deployed, and read back by computer;
 * the agents' files of a collection, its trash, templates and targets.
 */
class ConfigurationsApiTest {

    /**
     * Roles of the shared administrator. Tests that check filtering by role create their own users
     * with fewer roles instead.
     */
    private static final String[] ROLES = {"All_Managed_Computer", "Common_Write", "Configurations_Read", "Configurations_Write", "SWDeploy_Read", "SWDeploy_Write", "PatchMgmt_Read", "PatchMgmt_Write", "Config_Epr", "SecUSB_Epr"};

    /**
     * All tests share this server, and stop shuts it down once after the last test.
     */
    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 leaves the choice of a free port to the operating system, and every URL reads the
        // real port back from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Runs after the server start and before the user is added, so the patch routes and patch
        // tables used by several tests are ready first.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login unique across runs against the same database.
            admin = TestUsers.add(c, "configs-" + System.nanoTime(), "s3cret", "Administrator", ROLES);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A managed Windows computer of a domain, and a repository script with its file. */
    private record Computer(long id, String name, long domainId, String domain, long scriptId) {
    }

    private static Computer computerAndScript() throws Exception {
        // The no-argument form used by the Windows tests makes a computer of platform 1. The Mac
        // and Linux tests call the overload with 2 and 3.
        return computerAndScript(1);
    }

    /**
     * Every call makes a new domain and computer, so the targets of one test never include another
     * test's computer.
     */
    private static Computer computerAndScript(int platform) throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String domain = "CFGDOM" + System.nanoTime();
        String name = "pc-" + System.nanoTime();
        String script = "cfg-" + System.nanoTime() + ".bat";
        // The script lives in a fresh temporary directory. DCFiles stores its absolute path and
        // size, so the file must be written before the rows.
        Path file = Files.createTempDirectory("cfg").resolve(script);
        Files.writeString(file, "echo configured\r\n");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The domain's Resource row comes first, because the computer's Resource and the
            // ManagedDomain row both name the domain. Both rows belong to the default customer.
            long domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?) RETURNING RESOURCE_ID", computer, platform);
            // The returned file id links the script to its content. CONTENT_LENGTH and FILE_SIZE
            // both get the file's byte count, 17 for "echo configured" plus CR LF.
            long fileId = TestUsers.id(c, "INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, MODULE_NAME, CONTENT_LENGTH) VALUES (?, ?, 'Script_Repo', ?) RETURNING FILE_ID", script, file.toString(), Files.size(file));
            // The script is offered to all customers, shares the computer's platform value, takes
            // no arguments and accepts exit code 0.
            long scriptId = TestUsers.id(c, "INSERT INTO ScriptRepo (SCRIPT_NAME, OS_PLATFORM, IS_FOR_ALL_CUSTOMERS, DESCRIPTION, SCRIPT_ARGS, ENC_TYPE, EXIT_CODE, CUSTOMER_ID, FILE_ID, FILE_SIZE) "
                    + "VALUES (?, ?, TRUE, 'configures', '', 0, 0, ?, ?, ?) RETURNING SCRIPT_ID", script, platform, customerId, fileId, Files.size(file));
            return new Computer(computer, name, domainId, domain, scriptId);
        }
    }

    /**
     * main is true only for the domain row that configuration puts first. The given value object
     * is changed in place by put and gains order 1 and isTargetValid true.
     */
    private static JSONObject targetRow(boolean main, String type, JSONObject value) {
        return new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", main).put("targetType", type).put("isExclude", false))
                .put("rowValues", new JSONArray().put(value.put("order", 1).put("isTargetValid", true))));
    }

    /** A Windows custom script configuration of the computer's repository script, targeting the computer in its domain. */
    private static String scriptConfiguration(Computer pc, String configName) {
        // Fills in windows as the platform field for the Windows script routes.
        return scriptConfiguration(pc, configName, "windows");
    }

    private static String scriptConfiguration(Computer pc, String configName, String platform) {
        // Runs the repository script once with logging on and no arguments, accepting exit code 0.
        // The script id is sent as a string.
        JSONObject details = new JSONObject().put("executionType", "repository").put("execFrequency", "once").put("enableLogging", true)
                .put("arguments", "").put("scriptId", String.valueOf(pc.scriptId())).put("exitCodes", "0").put("execCount", "1");
        // A script configuration always has configType Computer and so always targets the computer
        // as well as its domain.
        return configuration(pc, "Computer", platform, configName, new JSONArray().put(details)).toString();
    }

    /** A configuration of the kind with the details of its form, for the computer in its domain (Computer) or for the domain's users (User). */
    private static JSONObject configuration(Computer pc, String configType, String platform, String configName, JSONArray details) {
        // The domain row, targetType 4, is always present and always the main target, and its
        // idValue is the domain's Resource id.
        JSONArray targets = new JSONArray()
                .put(targetRow(true, "4", new JSONObject().put("targetDisplayText", pc.domain()).put("enteredValue", pc.domain()).put("idValue", pc.domainId())));
        // User configurations target only the domain. Computer configurations add the computer as
        // a non-main targetType 8 row whose enteredValue is domain/name, for example CFGDOM7/pc-9.
        if (configType.equals("Computer")) {
            targets.put(targetRow(false, "8", new JSONObject().put("targetDisplayText", pc.name()).put("enteredValue", pc.domain() + "/" + pc.name())
                    .put("idValue", pc.id()).put("domain", pc.domain())));
        }
        // The label gets a fresh nanoTime, so a collection can later be found or compared by name.
        // Retry, notification and the three apply options start off, and callers change single
        // keys with put on the returned object.
        return new JSONObject().put("label", "cfg-" + System.nanoTime()).put("configType", configType).put("platform", platform).put("collectionType", 1)
                .put("noOfRetries", 2).put("logonStartupMinRetry", 1).put("refreshMinRetry", 1).put("enableRetry", false).put("enableNotification", false)
                .put("applyAlways", false).put("applyAtStartupLogon", false).put("applyAtRefresh", false)
                .put("targetData", new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", targets))))
                .put("configDetails", new JSONArray().put(new JSONObject().put("configName", configName).put("details", details)));
    }

    /**
     * Posts as the shared administrator.
     */
    private static HttpResponse<String> post(String path, String mediaType, String body) throws Exception {
        return post(admin, path, mediaType, body);
    }

    private static HttpResponse<String> post(TestUsers.User user, String path, String mediaType, String body) throws Exception {
        // Sets Content-Type but no Accept header. Callers read the JSON answer through stored or
        // directly.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The id of the collection the request stored; fails unless it answers 200. */
    private static long stored(HttpResponse<String> response) {
        // The body is the message, so a refused save shows the server's error instead of a bare
        // status.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getLong("collectionId");
    }

    private static long collectionStatus(long collectionId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Reads the collection's CollectionStatus value. The tests assert 1 after a draft
            // save, 2 after a deploy or resume, and 5 after a suspend.
            return TestUsers.id(c, "SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collectionId);
        }
    }

    /** The configuration of the collection that the computer's configuration view lists, with its status there; fails when it is not listed. */
    private static JSONObject listedFor(long computer, long collectionId) throws Exception {
        // Asks the computer's configuration view for configurations of every type.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/ConfigCompDetailTasks?RESOURCE_ID=" + computer + "&configType=All"))
                .header("Authorization", admin.basic("s3cret")).build();
        // Keeps the last attempt's rows for the failure message. The loop below tries up to 50
        // times, 200 ms apart, which is about ten seconds plus request time.
        JSONArray rows = null;
        // The targets of a saved configuration are worked out by a background task.
        for (int attempt = 0; attempt < 50; attempt++) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            rows = new JSONObject(response.body()).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                // Matches on the collection id column, and getLong throws if a row lacks that
                // column.
                if (rows.getJSONObject(i).getLong("Collection.COLLECTION_ID") == collectionId) {
                    return rows.getJSONObject(i);
                }
            }
            Thread.sleep(200);
        }
        // Includes the rows of the last attempt, so a failure shows what the view did list.
        throw new AssertionError("collection " + collectionId + " is not listed for computer " + computer + ": " + rows);
    }

    @Test
    void scriptConfigurationSavedAsDraftStaysADraftForTheComputer() throws Exception {
        Computer pc = computerAndScript();
        // persistAs=Draft saves the collection without deploying it.
        long collectionId = stored(post("/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        // 1 is the status a draft save is expected to leave.
        assertEquals(1, collectionStatus(collectionId));
        assertEquals("CUSTOM_SCRIPT", listedFor(pc.id(), collectionId).getString("Configuration.CONFIG_NAME"));
    }

    @Test
    void deployedScriptConfigurationIsDeployedToTheComputer() throws Exception {
        Computer pc = computerAndScript();
        // Deploys with immediate=false, and the status must already read 2 when the response has
        // arrived.
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy?immediate=false", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        assertEquals(2, collectionStatus(collectionId));
        JSONObject row = listedFor(pc.id(), collectionId);
        // 121 is the config id the view reports for this script configuration. The template list
        // below is keyed by the same number.
        assertEquals(121, row.getInt("ConfigData.CONFIG_ID"));
        // A Number here means the computer has a CollnToResources status for the collection. get
        // throws if the key is absent.
        assertTrue(row.get("CollnToResources.STATUS") instanceof Number, row.toString());
    }

    @Test
    void scriptDeployedFromTheComputersActionsIsDeployedToIt() throws Exception {
        Computer pc = computerAndScript();
        // The quick-deploy route takes only the computer and script ids, with no target JSON, and
        // still yields a CUSTOM_SCRIPT collection.
        long collectionId = stored(post("/dcapi/configuration/deployScriptImmediately", "application/deployScriptImmediately.v1+json",
                new JSONObject().put("resourceId", pc.id()).put("scriptId", pc.scriptId()).toString()));
        assertEquals(2, collectionStatus(collectionId));
        assertEquals("CUSTOM_SCRIPT", listedFor(pc.id(), collectionId).getString("Configuration.CONFIG_NAME"));
    }

    @Test
    void detailsOfAnotherConfigurationAreRefused() throws Exception {
        Computer pc = computerAndScript();
        // Posts to a Windows script route with the Mac script's configName. Only the errorCode in
        // the body is checked, not the status code.
        HttpResponse<String> response = post("/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOMSCRIPT_OSX"));
        assertEquals(21404, new JSONObject(response.body()).getInt("errorCode"), response.body());
    }

    @Test
    void macAndLinuxScriptConfigurationsAreDeployedToTheirComputers() throws Exception {
        // Platforms 2 and 3 are paired with the mac and linux routes, media types and platform
        // fields.
        Computer mac = computerAndScript(2);
        long macCollection = stored(post("/dcapi/configuration/mac/customScript/deploy", "application/deployMacCustomScript.v1+json",
                scriptConfiguration(mac, "CUSTOMSCRIPT_OSX", "mac")));
        assertEquals(2, collectionStatus(macCollection));
        assertEquals("CUSTOMSCRIPT_OSX", listedFor(mac.id(), macCollection).getString("Configuration.CONFIG_NAME"));
        Computer linux = computerAndScript(3);
        long linuxCollection = stored(post("/dcapi/configuration/linux/customScript/deploy", "application/deployLinuxCustomScript.v1+json",
                scriptConfiguration(linux, "CUSTOMSCRIPT_LINUX", "linux")));
        assertEquals(2, collectionStatus(linuxCollection));
        assertEquals("CUSTOMSCRIPT_LINUX", listedFor(linux.id(), linuxCollection).getString("Configuration.CONFIG_NAME"));
    }

    @Test
    void linuxComputerConfigurationsOfBothApplyKindsAreListedInTheirOwnFiles() throws Exception {
        Computer linux = computerAndScript(3);
        String deploy = "/dcapi/configuration/linux/customScript/deploy";
        String type = "application/deployLinuxCustomScript.v1+json";
        // Three deployments to one computer. Two apply once, and one, made below, has applyAlways
        // set.
        long once = stored(post(deploy, type, scriptConfiguration(linux, "CUSTOMSCRIPT_LINUX", "linux")));
        long trashedOnce = stored(post(deploy, type, scriptConfiguration(linux, "CUSTOMSCRIPT_LINUX", "linux")));
        // Reparses the built JSON to switch applyAlways on, keeping everything else, including
        // that call's own new label.
        long always = stored(post(deploy, type, new JSONObject(scriptConfiguration(linux, "CUSTOMSCRIPT_LINUX", "linux")).put("applyAlways", true).toString()));
        // each move to the trash rewrites the domain's list of the moved collection's apply kind
        for (long trashed : new long[]{trashedOnce, always}) {
            // The trashed once-collection and the always-collection go in separate requests, so
            // the domain's list is rewritten once for each kind.
            ok(send("POST", "/dcapi/configuration/moveToTrash", "application/moveConfigToTrash.v1+json", "application/moveConfigToTrashStatus.v1+json",
                    new JSONObject().put("collectionIds", new JSONArray().put(trashed)).toString()));
        }
        // The domain's computer-linux.xml for the default customer must still name the one
        // collection that was never trashed.
        String list = Files.readString(Path.of(DCMetaDataUtil.getInstance().getXMLFilePathForDomain(CustomerInfoUtil.getInstance().getDefaultCustomer(), linux.domain(),
                "computer-linux.xml")));
        assertTrue(list.contains("collection_id=\"" + once + "\""), list);
    }

    @Test
    void scriptConfigurationSavedAsTemplateIsListedUnderItsConfiguration() throws Exception {
        // persistAs=Template answers with a templateId instead of a collectionId, so stored is not
        // used here.
        HttpResponse<String> saved = post("/dcapi/configuration/windows/customScript?persistAs=Template", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(computerAndScript(), "CUSTOM_SCRIPT"));
        assertEquals(200, saved.statusCode(), saved.body());
        long templateId = new JSONObject(saved.body()).getLong("templateId");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/configuration/template/list"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/templatesList.v1+json").build();
        HttpResponse<String> list = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, list.statusCode(), list.body());
        // Templates are listed under their config id, and the script's templates sit under 121.
        JSONArray templates = new JSONObject(list.body()).getJSONArray("121");
        boolean listed = false;
        for (int i = 0; i < templates.length(); i++) {
            // Checks every entry, and a single match is enough.
            listed |= templates.getLong(i) == templateId;
        }
        assertTrue(listed, list.body());
    }

    @Test
    void configurationAndTemplateOfAUserHoldingTheConfigurationFeaturesAreListed() throws Exception {
        TestUsers.User featured;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // This user holds the configuration feature roles but none of the deployment, patch or
            // device roles of the shared administrator.
            featured = TestUsers.add(c, "configs-f-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Common_Write",
                    "Configurations_Read", "Configurations_Write", "ConfigFeaturesCommon_Read", "ConfigFeaturesCommon_Write");
        }
        Computer pc = computerAndScript();
        long collectionId = stored(post(featured, "/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        HttpResponse<String> saved = post(featured, "/dcapi/configuration/windows/customScript?persistAs=Template", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT"));
        assertEquals(200, saved.statusCode(), saved.body());
        long templateId = new JSONObject(saved.body()).getLong("templateId");
        // Both views are read as the featured user, so each assertion checks that user's own
        // listing.
        assertTrue(listed(featured, "/view/EmberHometabConfigurationsView?_PL=1000000", "Collection.COLLECTION_ID", collectionId));
        assertTrue(listed(featured, "/view/ConfigUserDefinedTemplateView?_PL=1000000", "DCTemplate.TEMPLATE_ID", templateId));
    }

    /**
     * A user of a role that the role form makes for the Patch Management module alone (a module without features, which brings
     * the configuration features' common roles) lists the patch configurations only, filtered by their feature.
     */
    @Test
    void roleOfThePatchModuleListsThePatchConfigurationsOnly() throws Exception {
        Computer pc = computerAndScript();
        // The modulo keeps the seeded patch id below one billion while still varying from run to
        // run.
        long patchId = System.nanoTime() % 1_000_000_000L;
        String role = "configs-pm-" + System.nanoTime();
        // A single module entry for Patch Management. The numbered keys are sent exactly as the
        // role form sends them.
        JSONObject module = new JSONObject().put("value", "Patch Management").put("-1", false).put("0", true).put("1", true).put("2", true);
        // The role is created through the roles route by the administrator, and only the status
        // code is checked.
        assertEquals(200, post("/dcapi/roles", "application/addRole.v1+json", new JSONObject().put("roleName", role)
                .put("roleDetails", new JSONObject().put("desktopCentral", new JSONObject().put("modules", new JSONArray().put(module)))).toString()).statusCode());
        TestUsers.User manager;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.id(c, "INSERT INTO Patch (PATCHID, PATCHNAME) VALUES (?, 'kb') RETURNING PATCHID", patchId);
            // The user's login equals the role name, and the user gets the new role plus
            // managed-computer access.
            manager = TestUsers.add(c, role, "s3cret", role, "All_Managed_Computer");
            // Syncs the new role's authorized roles on the same connection, after looking the role
            // id up by name.
            com.me.devicemanagement.framework.server.authorization.RoleHandler.syncAuthorizedRoles(c, TestUsers.id(c, "SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = ?", role));
        }
        // A PATCH_UNINSTALL draft for the seeded patch. continueDeployment is added to the body
        // after configuration builds it.
        long patch = stored(post("/dcapi/configuration/patch?persistAs=Draft", "application/persistPatch.v1+json", configuration(pc, "Computer", "windows", "PATCH_UNINSTALL",
                new JSONArray().put(new JSONObject().put("patchIDs", new JSONArray().put(patchId)))).put("continueDeployment", false).toString()));
        long script = stored(post("/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json", scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        String view = "/view/EmberHometabConfigurationsView?_PL=1000000";
        // The patch draft must be listed for the patch user and the script draft must not. Both
        // target the same computer, so only their feature separates them.
        assertTrue(listed(manager, view, "Collection.COLLECTION_ID", patch) && !listed(manager, view, "Collection.COLLECTION_ID", script));
    }

    /** The collection as GET /dcapi/configuration/{id} answers it; fails unless it answers 200. */
    private static JSONObject readBack(long collectionId) throws Exception {
        // The answer carries status, label, configType, enableRetry and configDetails, which the
        // tests read.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/configuration/" + collectionId))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/collectionDetails.v1+json").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void kindsOfEachPlatformAreDeployedOrSavedAndReadBack() throws Exception {
        Computer windows = computerAndScript(1);
        Computer mac = computerAndScript(2);
        Computer linux = computerAndScript(3);
        JSONObject message = new JSONObject().put("msgOperation", "create").put("msgTitle", "Maintenance").put("msgContent", "Tonight").put("msgStyle", "info");
        JSONObject permission = new JSONObject().put("path", "C:\\Data").put("objectType", "fileFolder")
                .put("permissions", new JSONArray().put(new JSONObject().put("trustee", "Users").put("access", "read").put("type", "allow")));
        // One id is shared by the Patch, SWPackage and relation rows, so the Linux install
        // detail's packageId resolves to a package.
        long linuxPackage = System.nanoTime() % 1_000_000_000L;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.id(c, "INSERT INTO Patch (PATCHID, PATCHNAME) VALUES (?, 'editor') RETURNING PATCHID", linuxPackage);
            TestUsers.id(c, "INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE) VALUES (?, 'editor', 0) RETURNING PACKAGE_ID", linuxPackage);
            TestUsers.id(c, "INSERT INTO SWPackageToPatchRel (PACKAGE_ID, PATCHID) VALUES (?, ?) RETURNING PACKAGE_ID", linuxPackage, linuxPackage);
        }
        // computer, path, form media type, config type, name, details, the detail read back (its path below the details), deployed or saved as a draft
        Object[][] kinds = {
            {windows, "windows/messageBox", "WindowsMessageBox", "Computer", "MESSAGE_BOX", new JSONArray().put(message), "msgTitle", true},
            {windows, "windows/envVariable", "WindowsEnvVariable", "User", "ENVIRONMENT_VARIABLE",
                new JSONArray().put(new JSONObject().put("variableName", "Maintenance").put("value", "1")), "variableName", false},
            {mac, "mac/energySaver", "MacEnergySaver", "Computer", "ENERGYSAVER_OSX", new JSONArray().put(new JSONObject().put("systemSleepTimerBattery", 15)),
                "systemSleepTimerBattery", true},
            {mac, "mac/messageBox", "MacMessageBox", "User", "MESSAGEBOX_OSX", new JSONArray().put(message), "msgTitle", false},
            {linux, "linux/messageBox", "LinuxMessageBox", "User", "MESSAGEBOX_LINUX", new JSONArray().put(message), "msgTitle", true},
            {linux, "linuxSoftware", "LinuxSoftware", "Computer", "LINUX_INSTALLER",
                new JSONArray().put(new JSONObject().put("packageId", linuxPackage).put("operation", "install")), "packageId", false},
            // kinds kept in rows below their configuration's (a local user's properties, a backup's folders) or with defaults the readers assume
            {windows, "windows/userMgmt", "WindowsUserMgmt", "Computer", "USER_MANAGEMENT", new JSONArray().put(new JSONObject().put("action", "add")
                .put("userName", "clerk").put("password", "Pw1!").put("confirmPassword", "Pw1!").put("addMember", "Users")), "userName", true},
            {windows, "windows/folderBackup", "FolderBackup", "User", "FILE_BACKUP",
                new JSONArray().put(new JSONObject().put("sourceFolder", "C:\\Docs").put("destinationFolder", "\\\\srv\\backup")), "sourceFolder", true},
            {windows, "windows/wifi", "WindowsWifi", "Computer", "WIRELESS", new JSONArray().put(new JSONObject().put("wirelessAction", "enable").put("wifiProfiles",
                new JSONArray().put(new JSONObject().put("wirelessSettingAction", "new").put("wifiProfileName", "Office").put("securityType", "Open")))), "wirelessAction", true},
            {mac, "mac/fileFolderOperation", "MacFileFolderOperation", "Computer", "FILE_FOLDER_OSX",
                new JSONArray().put(new JSONObject().put("action", "delete").put("type", "deleteFile").put("sourceFile", "/tmp/old.log")), "sourceFile", true},
            {windows, "windows/permissionMgmt", "WindowsPermissionMgmt", "Computer", "PERMISSION_MANAGEMENT", new JSONArray().put(permission), "permissions/0/access", true},
            {mac, "mac/gateKeeper", "MacGateKeeper", "Computer", "GATEKEEPER_OSX", new JSONArray().put(new JSONObject().put("gatekeeperSetting", 2)), "gatekeeperSetting", true},
            {windows, "windows/scheduler", "WindowsScheduler", "Computer", "SCHEDULER", new JSONArray().put(new JSONObject().put("taskName", "Backup").put("action", "create")
                .put("applicationName", "C:\\tools\\backup.exe").put("timePeriod", "weekly").put("daysOfTheWeek", new JSONArray().put("MON")).put("weekStartTime", "2030-01-07, 22:00:00")),
                "applicationName", true},
            {windows, "windows/msOffice", "WindowsMSOffice", "User", "OFFICE", new JSONArray().put(new JSONObject().put("version", "2016").put("excelEnableAutoRecovery", "enable")
                .put("excelAutoRecoverFolder", "C:\\Recover")), "excelAutoRecoverFolder", false},
            {windows, "windows/commonFolderRedirection", "WindowsCommonFolderRedirection", "Computer", "COMMON_FOLDER_REDIRECTION",
                new JSONArray().put(new JSONObject().put("commonDesktop", "\\\\srv\\desktop")), "commonDesktop", false},
            {windows, "windows/shortcut", "Shortcut", "User", "SHORTCUT", new JSONArray().put(new JSONObject().put("shortcutName", "Editor")
                .put("targetApp", "C:\\Windows\\notepad.exe").put("shortcutLocation", "userDesktop")), "targetApp", true},
            {windows, "windows/ipPrinter", "WindowsIPPrinter", "Computer", "IP_PRINTER", new JSONArray().put(new JSONObject().put("action", "add").put("printerDisplayName", "Floor 2")
                .put("dnsNameOrIP", "printer2.local").put("driverType", "preInstalledDriver").put("driverName", "HP Universal")), "dnsNameOrIP", true},
            // neither the wallpaper nor the screensaver changed
            {windows, "windows/display", "Display", "User", "DISPLAY", new JSONArray().put(new JSONObject().put("wallpaperAction", "retainExistingSetting").put("wallpaperPosition", "center")
                .put("screenaverAction", "retainExistingSetting").put("screensaverWaitTime", 10)), "screensaverWaitTime", true}};
        // Each row is saved or deployed, read back, then compared on its name and one chosen
        // detail.
        for (Object[] kind : kinds) {
            Computer pc = (Computer) kind[0];
            JSONArray details = (JSONArray) kind[5];
            boolean deploy = (Boolean) kind[7];
            // Comparing by identity picks the platform field from which of the three computers the
            // row uses.
            String platform = pc == windows ? "windows" : pc == mac ? "mac" : "linux";
            // deployments retry (with the minimum retry options of the kind's ConfigurationParams)
            String body = configuration(pc, (String) kind[3], platform, (String) kind[4], details).put("enableRetry", deploy).toString();
            // For windows/messageBox this posts to /dcapi/configuration/windows/messageBox/deploy
            // with application/deployWindowsMessageBox.v1+json. A draft instead posts to
            // ?persistAs=Draft with application/persistWindowsMessageBox.v1+json.
            long collectionId = stored(deploy ? post("/dcapi/configuration/" + kind[1] + "/deploy", "application/deploy" + kind[2] + ".v1+json", body)
                    : post("/dcapi/configuration/" + kind[1] + "?persistAs=Draft", "application/persist" + kind[2] + ".v1+json", body));
            JSONObject read = readBack(collectionId);
            // The read-back status is text: DEPLOYED or DRAFT.
            assertEquals(deploy ? "DEPLOYED" : "DRAFT", read.getString("status"), read.toString());
            assertEquals(deploy, read.getBoolean("enableRetry"));
            JSONObject config = read.getJSONArray("configDetails").getJSONObject(0);
            assertEquals(kind[4], config.getString("configName"));
            String key = (String) kind[6];
            // A leading slash makes the key a JSON pointer, so permissions/0/access reads the
            // first permission's access. Comparing toString ignores whether a value is a number or
            // a string, so 15 and "15" both give 15.
            assertEquals(details.getJSONObject(0).query("/" + key).toString(), config.getJSONArray("details").getJSONObject(0).query("/" + key).toString(), read.toString());
        }
    }

    @Test
    void deployedWindowsWifiProfileWritesItsProfileXml() throws Exception {
        JSONArray details = new JSONArray().put(new JSONObject().put("wirelessAction", "enable").put("wifiProfiles",
                new JSONArray().put(new JSONObject().put("wirelessSettingAction", "new").put("wifiProfileName", "Lobby").put("securityType", "Open"))));
        // Deploys one new open Wi-Fi profile named Lobby to a new Windows computer.
        long collectionId = stored(post("/dcapi/configuration/windows/wifi/deploy", "application/deployWindowsWifi.v1+json",
                configuration(computerAndScript(), "Computer", "windows", "WIRELESS", details).toString()));
        String path;
        // Follows the collection's config data to its items and their wireless rows to find the
        // path where the profile XML was written.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement query = c.prepareStatement("SELECT s.PROFILE_XML_FILE_PATH FROM WirelessSettingsConfig s "
                + "JOIN ConfigDataItem i ON i.CONFIG_DATA_ITEM_ID = s.CONFIG_DATA_ITEM_ID JOIN CfgDataToCollection d ON d.CONFIG_DATA_ID = i.CONFIG_DATA_ID WHERE d.COLLECTION_ID = ?")) {
            query.setLong(1, collectionId);
            ResultSet rs = query.executeQuery();
            // Yields null when no wireless row exists, and the next assertion then fails with that
            // null path in its message.
            path = rs.next() ? rs.getString(1) : null;
        }
        assertTrue(path != null && Files.exists(Path.of(path)), "the stored profile XML " + path);
        // The file is stored encrypted, so the crypto API decrypts it before the check for the
        // profile's name element.
        assertTrue(ApiFactoryProvider.getCryptoAPI().decrypt(Files.readString(Path.of(path)), 9).contains("<name>Lobby</name>"));
    }

    @Test
    void deployedConfigurationIsSuspendedAndResumedByItsAdministrator() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy?immediate=false", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        // The body is empty JSON, and the path's collection id names what to suspend, and later
        // what to resume.
        HttpResponse<String> suspended = post("/dcapi/configuration/" + collectionId + "/suspend", "application/suspendCollection.v1+json", "{}");
        assertEquals(200, suspended.statusCode(), suspended.body());
        // Suspension moves the status to 5, and resuming brings it back to 2.
        assertEquals(5, collectionStatus(collectionId));
        HttpResponse<String> resumed = post("/dcapi/configuration/" + collectionId + "/resume", "application/resumeCollection.v1+json", "{}");
        assertEquals(200, resumed.statusCode(), resumed.body());
        assertEquals(2, collectionStatus(collectionId));
    }

    @Test
    void modifiedConfigurationSentWithoutItsCollectionTypeIsDeployed() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        // Same script and targets but a new label. Removing collectionType checks that the modify
        // route manages without it.
        JSONObject body = new JSONObject(scriptConfiguration(pc, "CUSTOM_SCRIPT"));
        body.remove("collectionType");
        // The modify must answer the same collection id, not a new one.
        assertEquals(collectionId, stored(post("/dcapi/configuration/" + collectionId + "/deploy", "application/deployConfig.v1+json", body.toString())));
        // The label read back is the new one, which shows the modification was stored.
        assertEquals(body.getString("label"), readBack(collectionId).getString("label"));
    }

    @Test
    void displayWithoutItsConfigTypeIsRefusedAsMissingInputAndCollectionWithoutPersistAsIsNotSaved() throws Exception {
        Computer pc = computerAndScript();
        // A DISPLAY configuration whose configType is removed before the deploy.
        JSONObject display = configuration(pc, "Computer", "windows", "DISPLAY", new JSONArray().put(new JSONObject().put("screensaverWaitTime", 10)));
        display.remove("configType");
        HttpResponse<String> deployed = post("/dcapi/configuration/windows/display/deploy", "application/deployDisplay.v1+json", display.toString());
        // Only errorMsg is checked, not the status code.
        assertEquals("dc.config.errormsg.input_missing", new JSONObject(deployed.body()).getString("errorMsg"), deployed.body());
        // isSingleConfig is false and no persistAs query parameter is sent.
        JSONObject collection = new JSONObject(scriptConfiguration(pc, "CUSTOM_SCRIPT")).put("isSingleConfig", false);
        // The answer is 204, and no Collection row carries the label, so nothing was saved.
        assertEquals(204, post("/dcapi/configuration/collection", "application/persistCollection.v1+json", collection.toString()).statusCode());
        assertEquals(0, value("SELECT COUNT(*) FROM Collection WHERE COLLECTION_NAME = ?", collection.getString("label")));
    }

    @Test
    void yetToApplyRemarkOfAComputerThatNeverContactedTheServerIsItsOwn() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        // A GET with no body and no Content-Type. The path names the collection, then the
        // computer.
        JSONObject remarks = ok(send("GET", "/dcapi/configuration/" + collectionId + "/" + pc.id() + "/yetToApplyRemarks", null,
                "application/excludeDevicesList.v1+json", null));
        // linkHelpDoc must be false, which the message names as a remark other than the generic
        // one.
        assertFalse(remarks.getBoolean("linkHelpDoc"), "not the generic remark: " + remarks);
    }

    @Test
    void patchUninstallOfTwoPatchesKeepsEachPatch() throws Exception {
        Computer pc = computerAndScript();
        // Two consecutive patch ids below one billion, first and first + 1.
        long first = System.nanoTime() % 1_000_000_000L;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (long patch : new long[] {first, first + 1}) {
                TestUsers.id(c, "INSERT INTO Patch (PATCHID, PATCHNAME) VALUES (?, 'kb') RETURNING PATCHID", patch);
            }
        }
        JSONObject body = configuration(pc, "Computer", "windows", "PATCH_UNINSTALL", new JSONArray().put(new JSONObject().put("patchIDs", new JSONArray().put(first).put(first + 1))))
                .put("continueDeployment", false);
        long collectionId = stored(post("/dcapi/configuration/patch?persistAs=Draft", "application/persistPatch.v1+json", body.toString()));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Two distinct config data ids means the two patches were kept in separate config data
            // rows of the collection, not merged into one.
            assertEquals(2, TestUsers.id(c, "SELECT COUNT(DISTINCT p.CONFIG_DATA_ID) FROM CfgDataToCollection r JOIN InstallPatchConfig p ON p.CONFIG_DATA_ID = r.CONFIG_DATA_ID "
                    + "WHERE r.COLLECTION_ID = ? AND p.PATCH_ID IN (?, ?)", collectionId, first, first + 1));
        }
        // Exactly one execution window row must exist for the collection.
        assertEquals(1, value("SELECT COUNT(*) FROM CollectionExecWindow WHERE COLLECTION_ID = ?", collectionId), "the patch deployment's settings are kept");
        JSONArray read = readBack(collectionId).getJSONArray("configDetails");
        // One configDetails entry whose first details object lists both ids. With first = 5 the
        // expected text is "1 [5,6]".
        assertEquals("1 [" + first + "," + (first + 1) + "]", read.length() + " " + read.getJSONObject(0).getJSONArray("details").getJSONObject(0).getJSONArray("patchIDs"));
    }

    /** A patch configuration that cannot be saved answers the failure, not the bundle it was given as if saved. */
    @Test
    void patchConfigurationThatCannotBeSavedAnswersTheFailure() {
        // An empty Properties cannot be saved, so the call must throw SyMException rather than
        // return.
        assertThrows(SyMException.class, () -> new PatchConfigImplement().persistCollection(new Properties()));
    }

    /** A Mac font or network share removed with the action in another letter case is removed alone, not with all the others. */
    @Test
    void removeActionInAnyLetterCaseRemovesTheNamedMacItemOnly() throws Exception {
        Computer mac = computerAndScript(2);
        // The action is sent as "Remove" with a capital R, and so is the share's operationType
        // below.
        long font = stored(post("/dcapi/configuration/mac/font?persistAs=Draft", "application/persistMacFont.v1+json", configuration(mac, "Computer", "mac", "FONTS_OSX",
                new JSONArray().put(new JSONObject().put("action", "Remove").put("fontName", "Menlo.ttc"))).toString()));
        long share = stored(post("/dcapi/configuration/mac/networkShare?persistAs=Draft", "application/persistMacNetworkShare.v1+json", configuration(mac, "Computer", "mac",
                "NETWORKSHARES_OSX", new JSONArray().put(new JSONObject().put("operationType", "Remove").put("url", "smb://srv/share"))).toString()));
        JSONObject removedFont = storedDetails(font, "Computer");
        JSONObject removedShare = storedDetails(share, "Computer");
        // Both are expected back as lowercase "remove". optString gives an empty string for a
        // missing fontName, so a lost name still fails the comparison.
        assertEquals("remove Menlo.ttc, remove smb://srv/share", removedFont.getString("action") + " " + removedFont.optString("fontName") + ", "
                + removedShare.getString("operationType") + " " + removedShare.getString("url"));
    }

    /** A registry multi-string value whose line ends in a caret is read back with its lines as they were given. */
    @Test
    void multiStringLineEndingInACaretIsReadBackAsItsOwnLine() throws Exception {
        // The Java literal holds two lines, C:\Data^ and D:\Logs, and the first ends in a caret.
        JSONObject value = new JSONObject().put("registryType", "manual").put("action", "writeValue").put("headerKey", "HKEY_LOCAL_MACHINE").put("subKey", "Software\\Acme")
                .put("valueName", "Paths").put("dataType", "regMultiSZ").put("multiValueData", "C:\\Data^\nD:\\Logs");
        long collectionId = stored(post("/dcapi/configuration/windows/registry?persistAs=Draft", "application/persistRegistry.v1+json",
                configuration(computerAndScript(), "Computer", "windows", "CUSTOM_REGISTRY", new JSONArray().put(value)).toString()));
        assertEquals("C:\\Data^\nD:\\Logs", storedDetails(collectionId, "Computer").getString("multiValueData"));
    }

    /** A modern Mac configuration, kept by MDM as a profile, is deployed, read back and modified. */
    @Test
    void modernMacConfigurationIsDeployedReadBackAndModified() throws Exception {
        JSONObject energySaver = new JSONObject().put("portableBatterySettings", new JSONObject().put("systemSleepTime", 10).put("wakeOnLan", false))
                .put("portableAcpowerSettings", new JSONObject().put("systemSleepTime", 0).put("wakeOnLan", true));
        Computer pc = computerAndScript(2);
        // Uses MacEnergySaver as configName through the modern Mac route, and storedDetails
        // expects configType Computer back.
        long collectionId = stored(post("/dcapi/configuration/mac/modernMacEnergySaver/deploy", "application/deployModernMac.v1+json",
                configuration(pc, "Computer", "mac", "MacEnergySaver", new JSONArray().put(energySaver)).toString()));
        // The autoboxed Integer 10 must equal the number the pointer query returns, so an
        // int-sized number must come back.
        assertEquals(10, storedDetails(collectionId, "Computer").query("/portableBatterySettings/systemSleepTime"));
        // Changes the same object the first body was built from. configuration wraps it in a new
        // array for the modify.
        energySaver.getJSONObject("portableBatterySettings").put("systemSleepTime", 25);
        assertEquals(collectionId, stored(post("/dcapi/configuration/" + collectionId + "/deploy", "application/deployConfig.v1+json",
                configuration(pc, "Computer", "mac", "MacEnergySaver", new JSONArray().put(energySaver)).toString())));
        assertEquals(25, storedDetails(collectionId, "Computer").query("/portableBatterySettings/systemSleepTime"));
    }

    /** A secure USB configuration keeps the device instance and the vendor it excludes: read back, in its agents' file and through a modify. */
    @Test
    void secureUsbConfigurationKeepsItsDeviceAndVendorExclusions() throws Exception {
        Computer pc = computerAndScript();
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String instance = "INSERT INTO USBDeviceInstance (DEVICE_INSTANCE_ID, RESOURCE_TYPE_ID, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING USB_DEVICE_ID";
        // Two device instances with unique instance ids. The second is excluded together with its
        // vendor.
        long device = value(instance, "USBSTOR\\DISK&VEN_A\\" + System.nanoTime(), customerId);
        long vendorDevice = value(instance, "USBSTOR\\DISK&VEN_B\\" + System.nanoTime(), customerId);
        long vendor = value("INSERT INTO USBDeviceVendor (DEVICE_VENDOR_NAME, RESOURCE_TYPE_ID, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING USB_DEVICE_VENDOR_ID", "USBSTOR\\VEN_B", customerId);
        // The first exclusion names a device alone, and the second names a device and its vendor.
        JSONArray exclusions = new JSONArray().put(new JSONObject().put("usbDeviceId", device)).put(new JSONObject().put("usbDeviceId", vendorDevice).put("usbDeviceVendorId", vendor));
        JSONObject body = configuration(pc, "Computer", "windows", "SECURE_USB",
                new JSONArray().put(new JSONObject().put("DiskDrive", new JSONObject().put("action", "block").put("excludeDevices", exclusions))));
        long collectionId = stored(post("/dcapi/configuration/windows/secureUSB/deploy", "application/deploySecureUSB.v1+json", body.toString()));
        JSONArray read = storedDetails(collectionId, "Computer").getJSONObject("DiskDrive").getJSONArray("excludeDevices");
        // Reads the device id of the first exclusion and the vendor id of the second, in the order
        // they were sent.
        assertEquals(device + " " + vendor, read.getJSONObject(0).getLong("usbDeviceId") + " " + read.getJSONObject(1).getLong("usbDeviceVendorId"), read.toString());
        String file = collectionFile(collectionId, "secure-usb-config.xml");
        // The collection's secure-usb-config.xml must carry a device relation, a vendor relation
        // and the vendor itself.
        assertTrue(file.contains("<USBDevicePolicyConfigRel ") && file.contains("<USBVendorPolicyConfigRel ") && file.contains("<USBDeviceVendor "), file);
        // Removing from exclusions also changes body, because body holds this same array.
        exclusions.remove(0);
        stored(post("/dcapi/configuration/" + collectionId + "/deploy", "application/deployConfig.v1+json", body.toString()));
        read = storedDetails(collectionId, "Computer").getJSONObject("DiskDrive").getJSONArray("excludeDevices");
        // After the modify, only the vendor exclusion is left.
        assertEquals("1 " + vendor, read.length() + " " + read.getJSONObject(0).getLong("usbDeviceVendorId"), read.toString());
        // The modify must keep both device instances, including the one it no longer excludes.
        assertEquals(2, value("SELECT COUNT(*) FROM USBDeviceInstance WHERE USB_DEVICE_ID IN (?, ?)", device, vendorDevice), "the excluded devices stay the customer's");
    }

    /** The details of the collection's configuration, as GET /dcapi/configuration/{id} answers them, after checking its config type. */
    private static JSONObject storedDetails(long collectionId, String configType) throws Exception {
        JSONObject collection = readBack(collectionId);
        assertEquals(configType, collection.getString("configType"), collection.toString());
        // Returns only the first configuration's first details object.
        return collection.getJSONArray("configDetails").getJSONObject(0).getJSONArray("details").getJSONObject(0);
    }

    /** Whether the view answers the user a row whose column holds the id. */
    private static boolean listed(TestUsers.User user, String path, String alias, long id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            // optLong gives 0 for a missing column, so rows without the alias never match a real
            // id.
            if (rows.getJSONObject(i).optLong(alias) == id) {
                return true;
            }
        }
        return false;
    }

    private static HttpResponse<String> send(String method, String path, String mediaType, String accept, String body) throws Exception {
        // Accept is always set, and a null body sends no body at all.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", admin.basic("s3cret"))
                .header("Accept", accept).method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // GETs pass null here and so send no Content-Type.
        if (mediaType != null) {
            request.header("Content-Type", mediaType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static long value(String sql, Object... params) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each call opens and closes its own connection.
            return TestUsers.id(c, sql, params);
        }
    }

    private static String collectionFile(long collectionId, String name) throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Reads the named file from the collection's directory for the default customer.
        return Files.readString(Path.of(DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId), name));
    }

    private static JSONObject alert(int warnDays) {
        // Alert details where only warnPwdExpireDays differs between calls.
        return new JSONObject().put("warnPwdExpireDays", warnDays).put("warnOnDriveSpace", 300).put("purgeOnTemp", true).put("purgeFileType", "*.tmp")
                .put("promptUser", false).put("purgeFileSize", 20);
    }

    @Test
    void collectionOfTwoKindsWritesAFileOfEachKindAndKeepsItsConfigurationsWhenModified() throws Exception {
        Computer pc = computerAndScript();
        // Setting isSingleConfig to false makes the script configuration a collection, to which an
        // ALERT configuration is added.
        JSONObject collection = new JSONObject(scriptConfiguration(pc, "CUSTOM_SCRIPT")).put("isSingleConfig", false);
        collection.getJSONArray("configDetails").put(new JSONObject().put("configName", "ALERT").put("details", new JSONArray().put(alert(10))));
        long collectionId = stored(post("/dcapi/configuration/collection/deploy", "application/deployCollection.v1+json", collection.toString()));
        assertTrue(collectionFile(collectionId, "custom-script-config.xml").contains("<CustomScriptConfig "));
        // Each kind writes its own file into the collection's directory.
        assertTrue(collectionFile(collectionId, "alert-config.xml").contains("warn_pswd_expire_days=\"10\""));
        JSONArray read = ok(send("GET", "/dcapi/configuration/" + collectionId, null, "application/collectionDetails.v1+json", null)).getJSONArray("configDetails");
        assertEquals("CUSTOM_SCRIPT,ALERT", read.getJSONObject(0).getString("configName") + "," + read.getJSONObject(1).getString("configName"));

        // Packs the alert's config data id and its warning days into one number. For example, id
        // 42 with 10 days gives 4210.
        String alertOf = "SELECT d.CONFIG_DATA_ID * 100 + a.WARN_PSWD_EXPIRE_DAYS FROM AlertConfig a JOIN CfgDataToCollection d ON d.CONFIG_DATA_ID = a.CONFIG_DATA_ID WHERE d.COLLECTION_ID = ?";
        long before = value(alertOf, collectionId);
        collection.getJSONArray("configDetails").getJSONObject(1).put("details", new JSONArray().put(alert(7)));
        ok(send("POST", "/dcapi/configuration/" + collectionId + "?persistAs=Draft", "application/persistConfig.v1+json", "application/configPersistStatus.v1+json",
                collection.toString()));
        // The same id with 7 days gives 4207, three less. A new id or an unchanged setting would
        // give another number, and this holds while the days stay below 100.
        assertEquals(before - 3, value(alertOf, collectionId), "the alert keeps its id with the new setting");
    }

    @Test
    void announcementIsReadBackForItsModifyForm() throws Exception {
        Computer pc = computerAndScript();
        // One hour ahead, in the form the read-back must return unchanged.
        String start = new SimpleDateFormat("dd-MM-yyyy, HH:mm").format(new Date(System.currentTimeMillis() + 3_600_000));
        JSONObject announcement = new JSONObject().put("label", "ann-" + System.nanoTime()).put("isModify", false).put("configType", "Computer")
                .put("targetDetails", new JSONObject().put("targetType", "Computer").put("targetValue", pc.name()).put("envType", "1"))
                .put("configDetails", new JSONArray().put(new JSONObject().put("configName", "ANNOUNCEMENT").put("toolDetails", new JSONObject()
                        .put("title", "maintenance").put("message", "restart tonight").put("startTime", start).put("repeatFrequency", "1"))));
        // The deploy answer spells its key collectionID.
        long collectionId = ok(send("POST", "/dcapi/tools/announcement/deploy", "application/announcementCollectionDetails.v1+json",
                "application/announcementDeployStatus.v1+json", announcement.toString())).getLong("collectionID");
        JSONObject form = ok(send("GET", "/dcapi/tools/announcement/" + collectionId + "/details", null, "application/collectionDetails.v1+json", null));
        JSONObject tool = form.getJSONArray("configDetails").getJSONObject(0).getJSONObject("toolDetails");
        // Joined with @ so that one assertion compares both fields.
        assertEquals("restart tonight@" + start, tool.getString("message") + "@" + tool.getString("startTime"));
    }

    @Test
    void configurationNamedTwiceIsMovedToTrash() throws Exception {
        long deployed = stored(post("/dcapi/configuration/windows/customScript/deploy", "application/deployWindowsCustomScript.v1+json", scriptConfiguration(computerAndScript(), "CUSTOM_SCRIPT")));
        // The same collection id is sent twice in one request.
        ok(send("POST", "/dcapi/configuration/moveToTrash", "application/moveConfigToTrash.v1+json", "application/moveConfigToTrashStatus.v1+json",
                new JSONObject().put("collectionIds", new JSONArray().put(deployed).put(deployed)).toString()));
        // 3 is the collection state the tests expect after a move to trash.
        assertEquals(3, value("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", deployed));
    }

    @Test
    void configurationsMovedToTrashAreRestoredAndEmptied() throws Exception {
        Computer pc = computerAndScript();
        long deployed = stored(post("/dcapi/configuration/windows/customScript/deploy", "application/deployWindowsCustomScript.v1+json", scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        long draft = stored(post("/dcapi/configuration/linux/customScript?persistAs=Draft", "application/persistLinuxCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOMSCRIPT_LINUX", "linux")));
        String state = "SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?";
        ok(send("POST", "/dcapi/configuration/moveToTrash", "application/moveConfigToTrash.v1+json", "application/moveConfigToTrashStatus.v1+json",
                new JSONObject().put("collectionIds", new JSONArray().put(deployed).put(draft)).toString()));
        assertEquals(3, value(state, deployed));
        // The file name of the domain's trash list comes from the metadata key TrashMetaData.
        String trash = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(CustomerInfoUtil.getInstance().getDefaultCustomer(), pc.domain(),
                DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("TrashMetaData"));
        assertTrue(Files.readString(Path.of(trash)).contains("collection_id=\"" + deployed + "\""), "the domain's agents are told of the trashed collection");
        ok(send("POST", "/dcapi/configuration/trash/restore?collectionId=" + deployed, "application/restoreTrashConfig.v1+json",
                "application/restoreTrashConfigStatus.v1+json", "{}"));
        // A restored collection goes back to state 0.
        assertEquals(0, value(state, deployed));
        assertFalse(Files.readString(Path.of(trash)).contains("collection_id=\"" + deployed + "\""), "the restored collection leaves the domain's trash file");
        assertEquals("success", ok(send("DELETE", "/dcapi/configuration/trash/empty", "application/emptyTrash.v1+json", "application/emptyTrashStatus.v1+json", "{}"))
                .getString("status"));
        // The draft that stayed in the trash reads 2 after emptying, while the restored one keeps
        // 0.
        assertEquals(2, value(state, draft), "the trash is emptied");
        assertEquals(0, value(state, deployed), "the restored collection stays");
        // Read before the purge, because afterwards this join finds nothing.
        long script = value("SELECT s.CONFIG_DATA_ID FROM CustomScriptConfig s JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = s.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ?", draft);
        // Runs the daily configurations job once instead of waiting for its schedule.
        ScheduledJobsTest.runOnce(com.adventnet.sym.server.config.task.ConfigurationsDailyScheduler.class);
        // The two counts must add up to zero, which means both the collection row and its script
        // row are gone.
        assertEquals(0, value("SELECT (SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = ?) + (SELECT COUNT(*) FROM CustomScriptConfig WHERE CONFIG_DATA_ID = ?)",
                draft, script), "the emptied collection is purged daily with its kind's rows");
    }

    @Test
    void templateIsModifiedAndPublished() throws Exception {
        HttpResponse<String> saved = post("/dcapi/configuration/windows/customScript?persistAs=Template", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(computerAndScript(), "CUSTOM_SCRIPT"));
        long templateId = ok(saved).getLong("templateId");
        // A body built for another computer, with its own new label.
        JSONObject changed = new JSONObject(scriptConfiguration(computerAndScript(), "CUSTOM_SCRIPT"));
        // PUT must answer with the same template id.
        assertEquals(templateId, ok(send("PUT", "/dcapi/configuration/template/" + templateId, "application/modifyTemplate.v1+json",
                "application/modifyTemplateStatus.v1+json", changed.toString())).getLong("templateId"));
        assertEquals(changed.getString("label"), ok(send("GET", "/dcapi/configuration/template/" + templateId, null, "application/templateDetails.v1+json", null))
                .getString("label"));
        // The modify must update the template, not add a second one.
        assertEquals(1, value("SELECT COUNT(*) FROM CollectionTemplate WHERE TEMPLATE_ID = ?", templateId), "no second template");
        // Publishes by a list of template ids, here just one.
        ok(send("POST", "/dcapi/configuration/template/publish", "application/TemplateIDs.v1+json", "application/templatePublishStatus.v1+json",
                new JSONObject().put("templateIds", new JSONArray().put(templateId)).toString()));
        assertTrue(ok(send("GET", "/dcapi/configuration/template/" + templateId + "/publishedState", null, "application/publishedStatus.v1+json", null))
                .getBoolean("publishedStatus"));
    }

    @Test
    void targetsOfADeployedConfigurationAreReplaced() throws Exception {
        Computer pc = computerAndScript();
        Computer other = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        // Sends only the targetData of a configuration built for the other computer.
        JSONObject targets = new JSONObject().put("targetData", new JSONObject(scriptConfiguration(other, "CUSTOM_SCRIPT")).getJSONObject("targetData"));
        ok(send("PUT", "/dcapi/target/" + collectionId + "/updateTargetData", "application/updateTargetData.v1+json", "application/updateTargetData.v1+json",
                targets.toString()));
        String filter = collectionFile(collectionId, "filter.xml");
        // The collection's filter.xml must quote the new computer's name and no longer the old
        // one's.
        assertTrue(filter.contains("\"" + other.name() + "\"") && !filter.contains("\"" + pc.name() + "\""), filter);
    }
}
