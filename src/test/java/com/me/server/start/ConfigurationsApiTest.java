package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** Configurations for a computer through the started server (/dcapi/configuration): saved, deployed, and read back by computer. */
class ConfigurationsApiTest {

    private static final String[] ROLES = {"All_Managed_Computer", "Common_Write", "Configurations_Read", "Configurations_Write"};

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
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
        return computerAndScript(1);
    }

    private static Computer computerAndScript(int platform) throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String domain = "CFGDOM" + System.nanoTime();
        String name = "pc-" + System.nanoTime();
        String script = "cfg-" + System.nanoTime() + ".bat";
        Path file = Files.createTempDirectory("cfg").resolve(script);
        Files.writeString(file, "echo configured\r\n");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?) RETURNING RESOURCE_ID", computer, platform);
            long fileId = TestUsers.id(c, "INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, MODULE_NAME, CONTENT_LENGTH) VALUES (?, ?, 'Script_Repo', ?) RETURNING FILE_ID", script, file.toString(), Files.size(file));
            long scriptId = TestUsers.id(c, "INSERT INTO ScriptRepo (SCRIPT_NAME, OS_PLATFORM, IS_FOR_ALL_CUSTOMERS, DESCRIPTION, SCRIPT_ARGS, ENC_TYPE, EXIT_CODE, CUSTOMER_ID, FILE_ID, FILE_SIZE) "
                    + "VALUES (?, ?, TRUE, 'configures', '', 0, 0, ?, ?, ?) RETURNING SCRIPT_ID", script, platform, customerId, fileId, Files.size(file));
            return new Computer(computer, name, domainId, domain, scriptId);
        }
    }

    private static JSONObject targetRow(boolean main, String type, JSONObject value) {
        return new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", main).put("targetType", type).put("isExclude", false))
                .put("rowValues", new JSONArray().put(value.put("order", 1).put("isTargetValid", true))));
    }

    /** A Windows custom script configuration of the computer's repository script, targeting the computer in its domain. */
    private static String scriptConfiguration(Computer pc, String configName) {
        return scriptConfiguration(pc, configName, "windows");
    }

    private static String scriptConfiguration(Computer pc, String configName, String platform) {
        JSONObject details = new JSONObject().put("executionType", "repository").put("execFrequency", "once").put("enableLogging", true)
                .put("arguments", "").put("scriptId", String.valueOf(pc.scriptId())).put("exitCodes", "0").put("execCount", "1");
        return configuration(pc, configName, platform, "Computer", details);
    }

    /** A configuration of one kind with the details, of the config type, targeting the computer in its domain. */
    private static String configuration(Computer pc, String configName, String platform, String configType, JSONObject details) {
        JSONArray targets = new JSONArray()
                .put(targetRow(true, "4", new JSONObject().put("targetDisplayText", pc.domain()).put("enteredValue", pc.domain()).put("idValue", pc.domainId())))
                .put(targetRow(false, "8", new JSONObject().put("targetDisplayText", pc.name()).put("enteredValue", pc.domain() + "/" + pc.name())
                        .put("idValue", pc.id()).put("domain", pc.domain())));
        return new JSONObject().put("label", "cfg-" + System.nanoTime()).put("configType", configType).put("platform", platform).put("collectionType", 1)
                .put("noOfRetries", 2).put("logonStartupMinRetry", 1).put("refreshMinRetry", 1).put("enableRetry", false).put("enableNotification", false)
                .put("applyAlways", false).put("applyAtStartupLogon", false).put("applyAtRefresh", false)
                .put("targetData", new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", targets))))
                .put("configDetails", new JSONArray().put(new JSONObject().put("configName", configName).put("details", new JSONArray().put(details))))
                .toString();
    }

    private static HttpResponse<String> post(String path, String mediaType, String body) throws Exception {
        return post(admin, path, mediaType, body);
    }

    private static HttpResponse<String> post(TestUsers.User user, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The id of the collection the request stored; fails unless it answers 200. */
    private static long stored(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getLong("collectionId");
    }

    private static long collectionStatus(long collectionId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, "SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collectionId);
        }
    }

    /** The configuration of the collection that the computer's configuration view lists, with its status there; fails when it is not listed. */
    private static JSONObject listedFor(long computer, long collectionId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/ConfigCompDetailTasks?RESOURCE_ID=" + computer + "&configType=All"))
                .header("Authorization", admin.basic("s3cret")).build();
        JSONArray rows = null;
        // The targets of a saved configuration are worked out by a background task.
        for (int attempt = 0; attempt < 50; attempt++) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            rows = new JSONObject(response.body()).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getLong("Collection.COLLECTION_ID") == collectionId) {
                    return rows.getJSONObject(i);
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("collection " + collectionId + " is not listed for computer " + computer + ": " + rows);
    }

    @Test
    void scriptConfigurationSavedAsDraftStaysADraftForTheComputer() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        assertEquals(1, collectionStatus(collectionId));
        assertEquals("CUSTOM_SCRIPT", listedFor(pc.id(), collectionId).getString("Configuration.CONFIG_NAME"));
    }

    @Test
    void deployedScriptConfigurationIsDeployedToTheComputer() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/windows/customScript/deploy?immediate=false", "application/deployWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOM_SCRIPT")));
        assertEquals(2, collectionStatus(collectionId));
        JSONObject row = listedFor(pc.id(), collectionId);
        assertEquals(121, row.getInt("ConfigData.CONFIG_ID"));
        assertTrue(row.get("CollnToResources.STATUS") instanceof Number, row.toString());
    }

    @Test
    void scriptDeployedFromTheComputersActionsIsDeployedToIt() throws Exception {
        Computer pc = computerAndScript();
        long collectionId = stored(post("/dcapi/configuration/deployScriptImmediately", "application/deployScriptImmediately.v1+json",
                new JSONObject().put("resourceId", pc.id()).put("scriptId", pc.scriptId()).toString()));
        assertEquals(2, collectionStatus(collectionId));
        assertEquals("CUSTOM_SCRIPT", listedFor(pc.id(), collectionId).getString("Configuration.CONFIG_NAME"));
    }

    @Test
    void detailsOfAnotherConfigurationAreRefused() throws Exception {
        Computer pc = computerAndScript();
        HttpResponse<String> response = post("/dcapi/configuration/windows/customScript?persistAs=Draft", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(pc, "CUSTOMSCRIPT_OSX"));
        assertEquals(21404, new JSONObject(response.body()).getInt("errorCode"), response.body());
    }

    @Test
    void macAndLinuxScriptConfigurationsAreDeployedToTheirComputers() throws Exception {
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
    void scriptConfigurationSavedAsTemplateIsListedUnderItsConfiguration() throws Exception {
        HttpResponse<String> saved = post("/dcapi/configuration/windows/customScript?persistAs=Template", "application/persistWindowsCustomScript.v1+json",
                scriptConfiguration(computerAndScript(), "CUSTOM_SCRIPT"));
        assertEquals(200, saved.statusCode(), saved.body());
        long templateId = new JSONObject(saved.body()).getLong("templateId");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/configuration/template/list"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/templatesList.v1+json").build();
        HttpResponse<String> list = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, list.statusCode(), list.body());
        JSONArray templates = new JSONObject(list.body()).getJSONArray("121");
        boolean listed = false;
        for (int i = 0; i < templates.length(); i++) {
            listed |= templates.getLong(i) == templateId;
        }
        assertTrue(listed, list.body());
    }

    @Test
    void configurationAndTemplateOfAUserHoldingTheConfigurationFeaturesAreListed() throws Exception {
        TestUsers.User featured;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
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
        assertTrue(listed(featured, "/view/EmberHometabConfigurationsView?_PL=1000000", "Collection.COLLECTION_ID", collectionId));
        assertTrue(listed(featured, "/view/ConfigUserDefinedTemplateView?_PL=1000000", "DCTemplate.TEMPLATE_ID", templateId));
    }

    /**
     * Configurations of the kinds whose classes the deploy names (Windows permissions as computer and user, the Mac
     * Gatekeeper) and of a modern Mac kind, kept by MDM as a profile: each is deployed, read back and modified.
     */
    @Test
    void configurationsOfWindowsMacAndModernKindsAreDeployedReadBackAndModified() throws Exception {
        JSONObject permission = new JSONObject().put("path", "C:\\Data").put("objectType", "fileFolder")
                .put("permissions", new JSONArray().put(new JSONObject().put("trustee", "Users").put("access", "read").put("type", "allow")));
        JSONObject energySaver = new JSONObject().put("portableBatterySettings", new JSONObject().put("systemSleepTime", 10).put("wakeOnLan", false))
                .put("portableAcpowerSettings", new JSONObject().put("systemSleepTime", 0).put("wakeOnLan", true));
        Object[][] kinds = {
                {1, "windows/permissionMgmt", "WindowsPermissionMgmt", "PERMISSION_MANAGEMENT", "windows", "Computer", permission, "/permissions/0/access", "read", "modify"},
                {1, "windows/permissionMgmt", "WindowsPermissionMgmt", "PERMISSION_MANAGEMENT", "windows", "User", permission, "/permissions/0/access", "read", "fullControl"},
                {2, "mac/gateKeeper", "MacGateKeeper", "GATEKEEPER_OSX", "mac", "Computer", new JSONObject().put("gatekeeperSetting", 2), "/gatekeeperSetting", 2, 3},
                {2, "mac/modernMacEnergySaver", "ModernMac", "MacEnergySaver", "mac", "Computer", energySaver, "/portableBatterySettings/systemSleepTime", 10, 25}};
        for (Object[] kind : kinds) {
            Computer pc = computerAndScript((Integer) kind[0]);
            JSONObject details = new JSONObject(kind[6].toString());
            long collectionId = stored(post("/dcapi/configuration/" + kind[1] + "/deploy", "application/deploy" + kind[2] + ".v1+json",
                    configuration(pc, (String) kind[3], (String) kind[4], (String) kind[5], details)));
            assertEquals(kind[8], storedDetails(collectionId, (String) kind[5]).query((String) kind[7]), kind[3] + " " + kind[5]);
            String pointer = (String) kind[7];
            ((JSONObject) details.query(pointer.substring(0, pointer.lastIndexOf('/')))).put(pointer.substring(pointer.lastIndexOf('/') + 1), kind[9]);
            assertEquals(collectionId, stored(post("/dcapi/configuration/" + collectionId + "/deploy", "application/deployConfig.v1+json",
                    configuration(pc, (String) kind[3], (String) kind[4], (String) kind[5], details))));
            assertEquals(kind[9], storedDetails(collectionId, (String) kind[5]).query(pointer), kind[3] + " " + kind[5]);
        }
    }

    /** The details of the collection's configuration, as GET /dcapi/configuration/{id} answers them, after checking its config type. */
    private static JSONObject storedDetails(long collectionId, String configType) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/configuration/" + collectionId))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/collectionDetails.v1+json").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject collection = new JSONObject(response.body());
        assertEquals(configType, collection.getString("configType"), response.body());
        return collection.getJSONArray("configDetails").getJSONObject(0).getJSONArray("details").getJSONObject(0);
    }

    /** Whether the view answers the user a row whose column holds the id. */
    private static boolean listed(TestUsers.User user, String path, String alias, long id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optLong(alias) == id) {
                return true;
            }
        }
        return false;
    }
}
