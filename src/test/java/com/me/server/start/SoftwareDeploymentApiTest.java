/*
 * Starts the server once on a free port with a fresh administrator, then drives its
 * software-deployment, configuration, self-service portal and dashboard endpoints over HTTP with
 * Basic authentication. Tests seed rows straight into the database through RelationalAPI
 * connections and `TestUsers` helpers, add MSI packages through the API, then deploy, publish or
 * query them. They check both the JSON answers and the tables behind them. The static `server` and
 * `admin` are set in `@BeforeAll`, and every helper reads them, so nothing here works before
 * `start` finishes. No test removes its rows, so names and ids carry a `System.nanoTime()` suffix
 * to keep tests apart in the shared database.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Software packages through the started server (/dcapi/swDeployment): a Windows installer on a network share is added
 * and listed, deployed to a computer by a configuration, and published to a computer group's self-service portal.
 */
class SoftwareDeploymentApiTest {

    /**
     * Roles given to the test admin next to the Administrator role, covering computers,
     * configurations and software deployment at read, write and admin level.
     */
    private static final String[] ROLES = {"All_Managed_Computer", "Common_Write", "Configurations_Read", "Configurations_Write",
            "SWDeploy_Read", "SWDeploy_Write", "SWDeploy_Admin"};

    /**
     * Set once in start and shared by every test; helpers read its port for each request.
     */
    private static ServerStart server;
    /**
     * The account every request authenticates as; `computer()` also records it as creator and
     * owner of each group.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // A zero port lets the system pick a free one, which is why request URLs read
        // `server.getPort()` instead of a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Blocks until the patch service is up, so the user insert and the patch-table tests that
        // follow run against a started service.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login unique when the same home database is reused;
            // the password here must match the one passed to basic in send and pdf.
            admin = TestUsers.add(c, "swdeploy-" + System.nanoTime(), "s3cret", "Administrator", ROLES);
        }
    }

    @AfterAll
    static void stop() {
        // Only stops the server; rows created by the tests stay in the database.
        server.stop();
    }

    /** A managed Windows computer of a domain and a user of that domain, and a static computer group holding the computer that the admin owns. */
    private record Computer(long id, String name, long domainId, String domain, long groupId, long userId, String userName) {
    }

    /**
     * Builds the fixture in one connection, feeding each id returned by RETURNING into the inserts
     * that follow. A domain resource and its ManagedDomain row come first. Then come a computer
     * resource with ManagedComputer and Computer rows, and a group resource with CustomGroup,
     * CustomGroupExtn and a membership row for the computer. A user resource is last. The
     * computer, group and user all carry the domain's name as DOMAIN_NETBIOS_NAME, so they sit in
     * one domain. The admin must already exist, so this only works after start.
     */
    private static Computer computer() throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String domain = "SDDOM" + System.nanoTime();
        String name = "sdpc-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The domain's name serves as both NAME and DOMAIN_NETBIOS_NAME; softwareConfiguration
            // later sends it as the display and entered value of the domain target.
            long domainId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, ?, ?) RETURNING RESOURCE_ID", domain, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME) VALUES (?, ?) RETURNING RESOURCE_ID", domainId, domain);
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", name, customerId, domain);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
            long group = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 101, ?, ?) RETURNING RESOURCE_ID", "sdgrp-" + System.nanoTime(), customerId, domain);
            TestUsers.id(c, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE) RETURNING RESOURCE_ID", group);
            // The admin's user id goes in as both creator and owner, so the admin owns the group
            // it publishes to.
            TestUsers.id(c, "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY, IS_SHARED, CG_STATE) VALUES (?, ?, ?, FALSE, 1) RETURNING RESOURCE_ID", group, admin.userId(), admin.userId());
            // Puts the computer into the group, so a package published to the group reaches this
            // computer.
            TestUsers.id(c, "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING GROUP_RESOURCE_ID", group, computer);
            String userName = "sduser-" + System.nanoTime();
            long user = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 2, ?, ?) RETURNING RESOURCE_ID", userName, customerId, domain);
            return new Computer(computer, name, domainId, domain, group, user, userName);
        }
    }

    /**
     * Sends one request to loopback and returns the response unchecked, so callers can assert a
     * 404, 406 or any failure themselves. A null body becomes an empty body, as GET needs.
     * Content-Type is set only when given. A new HttpClient is made for each call.
     */
    private static HttpResponse<String> send(String method, String path, String contentType, String accept, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", accept)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails with the response body as the message unless the status is exactly 200, so an error
     * text from the server shows in the failure; otherwise answers the body.
     */
    private static String ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String get(String path, String accept) throws Exception {
        return ok(send("GET", path, null, accept, null));
    }

    /** Adds a free MSI package installed from a network share; answers its id. */
    private static long addMsiPackage(String name) throws Exception {
        // Starts from an object holding only the name; the other overload fills in every other
        // field.
        return addMsiPackage(new JSONObject().put("name", name));
    }

    /** The same, with the given package properties (such as a save-as of another package). */
    private static long addMsiPackage(JSONObject properties) throws Exception {
        String body = properties.put("type", "msi").put("licenseType", "free").put("sourceType", "networkShare")
                .put("rootPath", "\\\\127.0.0.1\\apps").put("isAllCustomerPkg", "false").put("uploadViaDCServer", "false")
                .put("applicationName", "Notes").put("manufacturer", "Notes team").put("version", "2.1")
                .put("msiProperties", new JSONObject().put("msiFileName", "\\\\127.0.0.1\\apps\\notes.msi").put("installationProperties", "/qn")
                        .put("uninstallationProperties", ""))
                .toString();
        // The same vendor media type is sent as both Content-Type and Accept.
        String media = "application/addPackageWindows.v1+json";
        // The answer must be 200 and carry packageId; getLong fails the test if it is missing.
        return new JSONObject(ok(send("POST", "/dcapi/swDeployment/addPackage/windows", media, media, body))).getLong("packageId");
    }

    /**
     * Wraps one target value into a single-row target with the given type and main flag, never
     * excluded. It adds order 1 and isTargetValid true to the passed object itself, so the object
     * is changed as well as wrapped.
     */
    private static JSONObject targetRow(boolean main, String type, JSONObject value) {
        return new JSONObject().put("singleTargetRow", new JSONObject()
                .put("rowProperties", new JSONObject().put("isMainTarget", main).put("targetType", type).put("isExclude", false))
                .put("rowValues", new JSONArray().put(value.put("order", 1).put("isTargetValid", true))));
    }

    /** A Windows software configuration installing the package on the computer in its domain, run as the given user kind. */
    private static String softwareConfiguration(Computer pc, long packageId, String installAs) {
        // Uses target type 8 and names the computer by its name and id, as a Computer
        // configuration.
        return softwareConfiguration(pc, packageId, installAs, "Computer", "8", pc.name(), pc.id());
    }

    /** The same for a target of the type (8 a computer, 9 a user) in the computer's domain, as a configuration of the type (Computer, User). */
    private static String softwareConfiguration(Computer pc, long packageId, String installAs, String configType, String targetType, String targetName, long targetId) {
        // Two rows: the main one carries the domain's name and id under type 4, and the second
        // names the target. Its enteredValue joins domain and name with a slash, e.g.
        // SDDOM123/sdpc-456, and it repeats the domain.
        JSONArray targets = new JSONArray()
                .put(targetRow(true, "4", new JSONObject().put("targetDisplayText", pc.domain()).put("enteredValue", pc.domain()).put("idValue", pc.domainId())))
                .put(targetRow(false, targetType, new JSONObject().put("targetDisplayText", targetName).put("enteredValue", pc.domain() + "/" + targetName)
                        .put("idValue", targetId).put("domain", pc.domain())));
        // packageId is sent as a string here, while the read-back in
        // configurationOfTwoPackagesKeepsBoth reads it with getLong. The root path matches the
        // share the package was added from.
        JSONObject details = new JSONObject().put("packageId", String.valueOf(packageId)).put("operation", "install").put("installAs", installAs)
                .put("copyOption", "none").put("rootPath", "\\\\127.0.0.1\\apps").put("isRootPathValid", true);
        // collectionType is 2 for a User configuration and 1 for anything else; retries,
        // notifications and re-application are all turned off.
        return new JSONObject().put("label", "sd-" + System.nanoTime()).put("configType", configType).put("platform", "windows")
                .put("collectionType", configType.equals("User") ? 2 : 1)
                .put("noOfRetries", 2).put("logonStartupMinRetry", 1).put("refreshMinRetry", 1).put("enableRetry", false).put("enableNotification", false)
                .put("applyAlways", false).put("applyAtStartupLogon", false).put("applyAtRefresh", false)
                .put("targetData", new JSONObject().put("allTargets", new JSONArray().put(new JSONObject().put("singleTargetComponent", targets))))
                .put("configDetails", new JSONArray().put(new JSONObject().put("configName", "WINDOWS_INSTALLER").put("details", new JSONArray().put(details))))
                .toString();
    }

    /**
     * immediate=false is part of every deployment; the response is returned unchecked so a refused
     * deployment can be asserted.
     */
    private static HttpResponse<String> deploy(String body) throws Exception {
        return send("POST", "/dcapi/configuration/windows/software/deploy?immediate=false", "application/deployWindowsSoftware.v1+json",
                "application/configDeployStatus.v1+json", body);
    }

    /**
     * Reads how the package is used, e.g. configDefinedCount, packagePublished and
     * packagePublishedCount in the tests below.
     */
    private static JSONObject associated(long packageId) throws Exception {
        return new JSONObject(get("/dcapi/swDeployment/packageAssociatedDetails?packageID=" + packageId, "application/associatedDetails.v1+json"));
    }

    @Test
    void msiPackageOnANetworkShareIsAddedAndListed() throws Exception {
        String name = "notes-" + System.nanoTime();
        long packageId = addMsiPackage(name);
        // %5B%5D is the percent-encoded form of [], so the parameter is platform[]=windows;
        // searching by the unique name lets the test expect exactly one row.
        JSONArray packages = new JSONArray(get("/dcapi/swDeployment/createdPackagesList?platform%5B%5D=windows&searchPackage=" + name,
                "application/createdPackages.v1+json"));
        // The list is printed on failure so an unexpected extra or missing package can be seen.
        assertEquals(1, packages.length(), packages.toString());
        assertEquals(String.valueOf(packageId), packages.getJSONObject(0).getString("packageId"));
        assertEquals("msi", packages.getJSONObject(0).getString("packageType"));
        // A free package is not listed among the commercial ones.
        assertEquals(0, new JSONArray(get("/dcapi/swDeployment/createdPackagesList?platform%5B%5D=windows&licenseFilter=commercial&searchPackage=" + name,
                "application/createdPackages.v1+json")).length());
        // The package was added with licenseType free, and the details report it as nonCommercial.
        JSONObject details = new JSONObject(get("/dcapi/swDeployment/packageDetails?packageID=" + packageId, "application/packageDetails.v1+json"));
        assertEquals("\\\\127.0.0.1\\apps\\notes.msi", details.getJSONObject("msiProperties").getString("msiFileName"));
        assertEquals("/qn", details.getJSONObject("msiProperties").getString("installationProperties"));
        assertEquals("nonCommercial", details.getString("licenseType"));
        // The name just added must be reported as already taken.
        assertTrue(new JSONObject(get("/dcapi/swDeployment/checkPackageName?packageName=" + name, "application/checkPackageName.v1+json"))
                .getBoolean("isAlreadyAdded"));
    }

    @Test
    void eachSaveAsOfAPackageCountsAsAClone() throws Exception {
        // The source package whose clone count is checked; each copy gets its own unique name.
        long source = addMsiPackage("notes-" + System.nanoTime());
        for (int i = 0; i < 2; i++) {
            // Each copy points back to the source by id, sent as a string, and is added through
            // the same endpoint as any package.
            addMsiPackage(new JSONObject().put("name", "notes-copy-" + System.nanoTime()).put("saveAs", "true").put("sourcePackageId", String.valueOf(source)));
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Two save-as copies of one source must leave its CLONE_COUNT at exactly 2;
            // TestUsers.id is used here to read a single number from a SELECT.
            assertEquals(2, TestUsers.id(c, "SELECT CLONE_COUNT FROM PackageCloneCount WHERE PACKAGE_ID = ?", source));
        }
    }

    /** A software template of the patch database names its download, and the package made of it until that package is deleted; a superseded one is not shown. */
    @Test
    void templateDetailsNameItsDownloadAndThePackageMadeOfIt() throws Exception {
        // Makes an id unlikely to clash with existing patches, e.g. nanoTime 123_456_789_012_345
        // leaves remainder 56_789_012_345 and gives 956_789_012_345. The same number serves as
        // PATCHID, PMLOCATIONID and PACKAGE_ID, tying all six rows together.
        long patch = 900_000_000_000L + System.nanoTime() % 100_000_000_000L;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The patch starts not superseded; the last step of the test changes that.
            TestUsers.id(c, "INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED, SBID, PACKAGESTATUS) VALUES (?, 'editor', 0, 0, 2) RETURNING PATCHID", patch);
            TestUsers.id(c, "INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (?, 0, 1) RETURNING PATCHID", patch);
            TestUsers.id(c, "INSERT INTO PackageExtn (PATCHID, PACKAGE_NAME, EXTENSION, PACKAGE_SIZE, SHOW_IN_TEMPLATE_MANUAL, AUTOMATED_STATUS) VALUES (?, 'editor', 3, 2048, 0, 1) RETURNING PATCHID", patch);
            // The location row holds the download URL that the first answer must report as
            // packageLocationPath.
            TestUsers.id(c, "INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME, PATH) VALUES (?, ?, 1, 'editor.exe', 'http://127.0.0.1/editor.exe') RETURNING PATCHID", patch, patch);
            // Links a created package to the template through SWPackageToPatchRel, with
            // PACKAGE_STATE 1 at first.
            TestUsers.id(c, "INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE) VALUES (?, 'editor', 1) RETURNING PACKAGE_ID", patch);
            TestUsers.id(c, "INSERT INTO SWPackageToPatchRel (PACKAGE_ID, PATCHID) VALUES (?, ?) RETURNING PACKAGE_ID", patch, patch);
        }
        String path = "/dcapi/swDeployment/templatePackageDetail?packageId=" + patch;
        JSONObject details = new JSONObject(get(path, "application/templatePackageDetails.v1+json"));
        assertEquals("http://127.0.0.1/editor.exe", details.getString("packageLocationPath"));
        // The answer must name the package linked to the template by its id.
        assertEquals(patch, details.getLong("packageId"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Changes only the package's state to 2; the template rows stay as they were.
            TestUsers.id(c, "UPDATE SWPackage SET PACKAGE_STATE = 2 WHERE PACKAGE_ID = ? RETURNING PACKAGE_ID", patch);
        }
        // After the state change the template must no longer report a created package.
        assertFalse(new JSONObject(get(path, "application/templatePackageDetails.v1+json")).getBoolean("isPackageAlreadyCreated"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Marks the patch superseded, pointing SBID at patch + 1; after that the answer must
            // lack packageLocationPath.
            TestUsers.id(c, "UPDATE Patch SET ISSUPERCEDED = 1, SBID = ? WHERE PATCHID = ? RETURNING PATCHID", patch + 1, patch);
        }
        assertFalse(new JSONObject(get(path, "application/templatePackageDetails.v1+json")).has("packageLocationPath"));
    }

    @Test
    void detailsOfAnUnknownPackageAreNotFound() throws Exception {
        // Long.MAX_VALUE serves as the unknown id; send is called directly because ok would fail
        // on the expected 404.
        HttpResponse<String> response = send("GET", "/dcapi/swDeployment/packageDetails?packageID=" + Long.MAX_VALUE, null,
                "application/packageDetails.v1+json", null);
        assertEquals(404, response.statusCode(), response.body());
    }

    @Test
    void packageDeployedToAComputerIsListedForIt() throws Exception {
        Computer pc = computer();
        long packageId = addMsiPackage("notes-" + System.nanoTime());
        // The deployment must answer 200 and carry collectionId, which links the checks below.
        long collectionId = new JSONObject(ok(deploy(softwareConfiguration(pc, packageId, "systemUser")))).getLong("collectionId");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The second query packs package, operation and privilege into one number, e.g.
            // package 57 installed as the system user gives 5700 + 10 + 2 = 5712. This only works
            // while OPERATION and PRIVILEGE_OPTION stay single digits.
            assertEquals(2, TestUsers.id(c, "SELECT STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collectionId));
            // Installed (operation 1) as the system user (privilege 2).
            assertEquals(packageId * 100 + 12, TestUsers.id(c, "SELECT p.PACKAGE_ID * 100 + p.OPERATION * 10 + p.PRIVILEGE_OPTION FROM SWPackageConfig p "
                    + "JOIN CfgDataToCollection r ON r.CONFIG_DATA_ID = p.CONFIG_DATA_ID WHERE r.COLLECTION_ID = ?", collectionId));
        }
        // Polls because the row appears only after the background targeting work; the computer's
        // id selects the view.
        JSONObject row = listed("ConfigCompDetailTasks", pc.id(), collectionId);
        assertEquals("WINDOWS_INSTALLER", row.getString("Configuration.CONFIG_NAME"));
        // Only checks that the status is a number; its value is not checked.
        assertTrue(row.get("CollnToResources.STATUS") instanceof Number, row.toString());
        JSONObject associated = associated(packageId);
        assertEquals(1, associated.getInt("configDefinedCount"), associated.toString());
        // The view is asked with plain application/json, and exactly one configuration must
        // reference the package.
        JSONArray configurations = new JSONObject(get("/view/AssociatedConfigurationView?packageID=" + packageId, "application/json")).getJSONArray("rows");
        assertEquals(1, configurations.length(), configurations.toString());
        assertEquals(collectionId, configurations.getJSONObject(0).getLong("Collection.COLLECTION_ID"));
    }

    @Test
    void configurationOfTwoPackagesKeepsBoth() throws Exception {
        Computer pc = computer();
        long first = addMsiPackage("notes-" + System.nanoTime());
        long second = addMsiPackage("notes-" + System.nanoTime());
        // Starts from the one-package body and appends a second detail to its first configDetails
        // entry.
        JSONObject body = new JSONObject(softwareConfiguration(pc, first, "systemUser"));
        JSONArray details = body.getJSONArray("configDetails").getJSONObject(0).getJSONArray("details");
        // Copies the first detail through toMap before changing packageId, so the first detail
        // keeps the first package's id.
        details.put(new JSONObject(details.getJSONObject(0).toMap()).put("packageId", String.valueOf(second)));
        long collectionId = new JSONObject(ok(deploy(body.toString()))).getLong("collectionId");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Counting distinct CONFIG_DATA_IDs over both packages checks that each package got
            // its own configuration data in the one collection.
            assertEquals(2, TestUsers.id(c, "SELECT COUNT(DISTINCT p.CONFIG_DATA_ID) FROM SWPackageConfig p JOIN CfgDataToCollection r ON r.CONFIG_DATA_ID = p.CONFIG_DATA_ID "
                    + "WHERE r.COLLECTION_ID = ? AND p.PACKAGE_ID IN (?, ?)", collectionId, first, second));
        }
        // Collecting "id operation interact" strings in a set makes the check independent of the
        // order the details come back in.
        java.util.Set<String> read = new java.util.HashSet<>();
        for (Object detail : new JSONObject(get("/dcapi/configuration/" + collectionId, "application/collectionDetails.v1+json"))
                .getJSONArray("configDetails").getJSONObject(0).getJSONArray("details")) {
            // allowUserToInteract was never sent, so the expected false is the value the server
            // stores when it is left out.
            read.add(((JSONObject) detail).getLong("packageId") + " " + ((JSONObject) detail).getString("operation") + " " + ((JSONObject) detail).getBoolean("allowUserToInteract"));
        }
        assertEquals(java.util.Set.of(first + " install false", second + " install false"), read);
    }

    /** The row of the collection in the resource's configuration view (ConfigCompDetailTasks, ConfigUserDetailTasks); fails when it is not listed. */
    private static JSONObject listed(String view, long resourceId, long collectionId) throws Exception {
        // The targets of a deployed configuration are worked out by a background task.
        for (int attempt = 0; attempt < 50; attempt++) {
            // configType=All asks for every configuration kind of the resource, so a Computer or a
            // User configuration can be found.
            JSONArray rows = new JSONObject(get("/view/" + view + "?RESOURCE_ID=" + resourceId + "&configType=All", "application/json")).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                // A match is by collection id alone; the first matching row is returned.
                if (rows.getJSONObject(i).getLong("Collection.COLLECTION_ID") == collectionId) {
                    return rows.getJSONObject(i);
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("collection " + collectionId + " is not listed in " + view + " for " + resourceId);
    }

    @Test
    void packageDeployedToAUserIsListedForTheUser() throws Exception {
        Computer pc = computer();
        long packageId = addMsiPackage("notes-" + System.nanoTime());
        // A User configuration targeting the domain user with target type 9, installed as the
        // target user; softwareConfiguration sets collectionType to 2 for it.
        long collectionId = new JSONObject(ok(deploy(softwareConfiguration(pc, packageId, "targetUser", "User", "9", pc.userName(), pc.userId()))))
                .getLong("collectionId");
        // The user's view is polled by the user's resource id, not the computer's.
        assertEquals("WINDOWS_INSTALLER", listed("ConfigUserDetailTasks", pc.userId(), collectionId).getString("Configuration.CONFIG_NAME"));
        // 13 is operation 1 times ten plus privilege 3, read from the collection's package
        // configuration.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Installed (operation 1) as the user it targets (privilege 3).
            assertEquals(13, TestUsers.id(c, "SELECT p.OPERATION * 10 + p.PRIVILEGE_OPTION FROM SWPackageConfig p "
                    + "JOIN CfgDataToCollection r ON r.CONFIG_DATA_ID = p.CONFIG_DATA_ID WHERE r.COLLECTION_ID = ?", collectionId));
        }
    }

    @Test
    void packageInstalledForTheTargetUserIsRefusedForAComputer() throws Exception {
        Computer pc = computer();
        long packageId = addMsiPackage("notes-" + System.nanoTime());
        // Installing as the target user in a Computer configuration must be refused; any status of
        // 400 or above passes.
        HttpResponse<String> response = deploy(softwareConfiguration(pc, packageId, "targetUser"));
        assertTrue(response.statusCode() >= 400, response.body());
        // The refusal must leave no configuration defined for the package.
        assertEquals(0, associated(packageId).getInt("configDefinedCount"));
    }

    /** Publishes the package to the computer's group; answers what the group's portal status tells. */
    private static JSONObject publish(Computer pc, long packageId) throws Exception {
        // Creates the publish entry for the group with one package, sending the group id as a
        // string and packageApproval 0; the same media type is used both ways.
        String media = "application/publishPackage.v1+json";
        ok(send("POST", "/dcapi/swDeployment/publishGroup/create", media, media, new JSONObject().put("groupResourceId", String.valueOf(pc.groupId()))
                .put("configType", 1).put("packageDetails", new JSONArray().put(new JSONObject().put("packageId", packageId).put("packageApproval", 0))).toString()));
        // The status read right after publishing is returned so callers can read cgSelected and
        // collectionId.
        return published(pc);
    }

    private static JSONObject published(Computer pc) throws Exception {
        // Reads the group's publish status; the tests rely on cgSelected and collectionId from it.
        return new JSONObject(get("/dcapi/swDeployment/ssp/customGroupPublished?groupResourceId=" + pc.groupId(), "application/customGroupPublished.v1+json"));
    }

    @Test
    void packagePublishedToAComputerGroupIsOnItsPortal() throws Exception {
        Computer pc = computer();
        long packageId = addMsiPackage("notes-" + System.nanoTime());
        // The group must now count as published, with cgSelected 1.
        JSONObject published = publish(pc, packageId);
        assertEquals(1, published.getInt("cgSelected"), published.toString());
        // The publish status's collectionId identifies the portal configuration to read back.
        JSONObject modify = new JSONObject(get("/dcapi/swDeployment/ssp/modifyGroupDetails?groupResourceId=" + pc.groupId() + "&collectionId="
                + published.getLong("collectionId"), "application/modifyGroupDetails.v1+json"));
        // The first added package must be the one published; package ids come back as strings
        // here.
        assertEquals(String.valueOf(packageId), modify.getJSONArray("addedPackages").getJSONObject(0).getString("packageId"), modify.toString());
        JSONObject associated = associated(packageId);
        assertEquals("yes", associated.getString("packagePublished"), associated.toString());
        assertEquals(1, associated.getInt("packagePublishedCount"));
        // The same collection must report one package for the group.
        JSONObject group = new JSONObject(get("/dcapi/swDeployment/publish/groupDetails?collectionId=" + published.getLong("collectionId"),
                "application/groupDetails.v1+json"));
        assertEquals(1, group.getInt("packageCount"), group.toString());
    }

    @Test
    void lastPackageStaysOnThePortalUntilItsGroupIsDeleted() throws Exception {
        Computer pc = computer();
        long packageId = addMsiPackage("notes-" + System.nanoTime());
        long collectionId = publish(pc, packageId).getLong("collectionId");
        String group = String.valueOf(pc.groupId());
        // Tries to take the only package off the group's portal.
        HttpResponse<String> refused = send("POST", "/dcapi/swDeployment/publish/disassociatePackage", "application/disassociatePackage.v1+json",
                "application/disassociatePackage.v1+json", new JSONObject().put("groupResourceId", group).put("collectionId", String.valueOf(collectionId))
                        .put("packageId", packageId).toString());
        // The server refuses with 406, and the group stays published.
        assertEquals(406, refused.statusCode(), refused.body());
        assertEquals(1, published(pc).getInt("cgSelected"));
        String media = "application/deletePublishGroup.v1+json";
        // Deletes the publish group with the same collection, config type and package list used
        // when creating it.
        ok(send("POST", "/dcapi/swDeployment/publishGroup/delete", media, media, new JSONObject().put("groupResourceId", group)
                .put("collectionId", String.valueOf(collectionId)).put("configType", 1)
                .put("packageDetails", new JSONArray().put(new JSONObject().put("packageId", packageId).put("packageApproval", 0))).toString()));
        // After the delete the group is no longer published, and neither is the package.
        assertEquals(0, published(pc).getInt("cgSelected"));
        assertEquals("no", associated(packageId).getString("packagePublished"));
    }

    /** Runs the statement with the values in order. */
    private static void sql(String sql, Object... values) throws Exception {
        // Opens and closes its own connection for each statement.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(c, sql, values);
        }
    }

    @Test
    void portalDashboardCountsInstallationsKeepsTheSavingsCurrencyAndExportsItsPdf() throws Exception {
        Computer pc = computer();
        String name = "ssp-" + System.nanoTime();
        long packageId = addMsiPackage(name);
        // Adds the computer to the office named Local Office through INSERT ... SELECT; if no such
        // office exists nothing is inserted and the PDF check at the end fails.
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) SELECT ?, BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'Local Office'", pc.id());
        for (int i = 0; i < 4; i++) {
            // Four usage rows for the package, computer and user, each with ACTION_TYPE 0 and
            // duration 60, stamped with the current time.
            sql("INSERT INTO SSPUsageReport (PACKAGE_ID, COMPUTER_RESOURCE_ID, USER_RESOURCE_ID, ACTION_TYPE, ACTION_DURATION, ACTION_LAUNCH_TIME) VALUES (?, ?, ?, 0, 60, now())",
                    packageId, pc.id(), pc.userId());
        }
        // Sums count over every entry carrying the package's unique name, so split entries still
        // add up, e.g. 3 and 1 give 4.
        JSONArray packages = new JSONArray(get("/dcapi/sspdashboard/mostInstalledPackages", "application/mostInstalledPackages.v1+json"));
        long installs = 0;
        for (int i = 0; i < packages.length(); i++) {
            installs += name.equals(packages.getJSONObject(i).getString("packageName")) ? packages.getJSONObject(i).getLong("count") : 0;
        }
        assertEquals(4, installs, packages.toString());
        // Only checks the answers are not empty, since other tests' data share the same database.
        assertFalse(new JSONArray(get("/dcapi/sspdashboard/usersCount", "application/usersCountInRO.v1+json")).isEmpty());
        assertFalse(new JSONArray(get("/dcapi/sspdashboard/packagesCount", "application/packagesCountInRO.v1+json")).isEmpty());

        // Turns the savings calculation on with cost 25 in EUR; the settings read back must keep
        // the currency.
        ok(send("POST", "/dcapi/swDeployment/sspSettings/update", "application/saveSSPSettings.v1+json", "application/saveSSPSettingsStatus.v1+json",
                "{\"isRoiConfigured\":true,\"roiCost\":\"25\",\"roiCurrency\":\"EUR\"}"));
        assertEquals("EUR", new JSONObject(get("/dcapi/swDeployment/sspSettings", "application/sspSettings.v1+json")).getString("roiCurrency"));

        // before any installation through the portal: the customer's summary ships and the package's comes with the package
        assertEquals(200, pdf("&packageID=" + packageId).statusCode());
        // Reads the package's file under the default customer's client-data folder,
        // sw<packageId>.xml in swpackage, and checks it holds no SSPPackagewiseSummary.
        assertFalse(java.nio.file.Files.readString(new File("home/webapps/DesktopCentral/client-data/" + CustomerInfoUtil.getInstance().getDefaultCustomer() + "/swpackage/sw"
                + packageId + ".xml").toPath()).contains("SSPPackagewiseSummary"), "the agents' package file holds no summary");
        // The customer-wide PDF is parsed from the raw bytes; page numbers start at 1.
        PdfReader reader = new PdfReader(pdf("").body());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        // The extracted text must mention both the branch office added above and the currency
        // saved above.
        assertTrue(text.indexOf("Local Office") >= 0 && text.indexOf("EUR") >= 0, text.toString());
    }

    /** The self-service dashboard's PDF (report 9200) with the further query. */
    private static HttpResponse<byte[]> pdf(String query) throws Exception {
        // Unlike send, this sets no Accept header, reads the body as bytes for the PDF parser and
        // returns the response unchecked; query is appended to the fixed reportID parameter.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/sspdashboard/pdf/download?reportID=9200"
                + query)).header("Authorization", admin.basic("s3cret")).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void prePostDialogShowsForAPolicyWithScriptsAndAPackageWithACustomScript() throws Exception {
        // A package that gets a custom pre/post script below.
        long packageId = addMsiPackage("prepost-" + System.nanoTime());
        long policy;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The policy row's id is reused as the action's template id; each insert's returned id
            // feeds the next.
            policy = TestUsers.id(c, "INSERT INTO DeploymentTemplates (TEMPLATE_NAME) VALUES (?) RETURNING TEMPLATE_ID", "policy-" + System.nanoTime());
            long action = TestUsers.id(c, "INSERT INTO PrePostDeploymentActions (DEPLOYMENT_TEMPLATE_ID, DEPLOYMENT_ACTION, PLATFORM_ID) VALUES (?, 1, 1) RETURNING ACTION_ID", policy);
            TestUsers.id(c, "INSERT INTO ScriptAction (ACTION_ID, SCRIPT_ARGS, ENC_TYPE, PLATFORM_ID) VALUES (?, '', 9, 1) RETURNING SCRIPT_ACTION_ID", action);
            // A configuration-data row labelled pre-script, linked to the package as its custom
            // script.
            long script = TestUsers.id(c, "INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (121, 'pre-script') RETURNING CONFIG_DATA_ID");
            TestUsers.update(c, "INSERT INTO SWPkgPrePostConfigRel (PACKAGE_ID, CONFIG_DATA_ID, DEPLOYMENT_TYPE, DEPLOYMENT_ACTION) VALUES (?, ?, 1, 1)", packageId, script);
        }
        String media = "application/showPrePostInfoDialog.v1+json";
        // Filled with the policy and package ids, e.g. {"templateID":"12","packageID":["57"]},
        // with both ids sent as strings.
        String body = "{\"templateID\":\"%d\",\"packageID\":[\"%d\"]}";
        // The dialog must show for the scripted policy together with the scripted package.
        assertTrue(new JSONObject(ok(send("POST", "/dcapi/swDeployment/deploymentPolicy/showPrePostInfoDialog", media, media,
                String.format(body, policy, packageId)))).getBoolean("showPrePostInfoDialog"));
        // With the same policy and a freshly added package without scripts, the dialog must not
        // show.
        assertFalse(new JSONObject(ok(send("POST", "/dcapi/swDeployment/deploymentPolicy/showPrePostInfoDialog", media, media,
                String.format(body, policy, addMsiPackage("plain-" + System.nanoTime()))))).getBoolean("showPrePostInfoDialog"), "a package without scripts");
    }

    @Test
    void publishedGroupModifiedKeepsItsConfigurationAndGainsThePackage() throws Exception {
        Computer pc = computer();
        long first = addMsiPackage("notes-" + System.nanoTime());
        long second = addMsiPackage("notes-" + System.nanoTime());
        // The collection from the first publish, which the modify request must keep.
        long collectionId = publish(pc, first).getLong("collectionId");
        long configuration;
        // Reads the lowest configuration id of the collection before and after modifying, to show
        // the first configuration survives.
        String firstConfiguration = "SELECT MIN(CONFIG_DATA_ID) FROM CfgDataToCollection WHERE COLLECTION_ID = ?";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            configuration = TestUsers.id(c, firstConfiguration, collectionId);
        }
        String media = "application/modifyPackageGroup.v1+json";
        // The modify request lists both packages, the first included again, so it states the full
        // set the group should hold.
        ok(send("POST", "/dcapi/swDeployment/publishGroup/modify", media, media, new JSONObject().put("groupResourceId", String.valueOf(pc.groupId()))
                .put("collectionId", String.valueOf(collectionId)).put("configType", 1).put("packageDetails", new JSONArray()
                        .put(new JSONObject().put("packageId", first).put("packageApproval", 0)).put(new JSONObject().put("packageId", second).put("packageApproval", 0)))
                .toString()));
        JSONObject modify = new JSONObject(get("/dcapi/swDeployment/ssp/modifyGroupDetails?groupResourceId=" + pc.groupId() + "&collectionId=" + collectionId,
                "application/modifyGroupDetails.v1+json"));
        // Both packages must now be on the group's portal.
        assertEquals(2, modify.getJSONArray("addedPackages").length(), modify.toString());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The lowest configuration id must be unchanged, showing the group's configuration was
            // kept rather than replaced.
            assertEquals(configuration, TestUsers.id(c, firstConfiguration, collectionId));
        }
    }
}
