/*
 * Starts one real server for the whole class, adds an administrator with wide write roles, and
 * sends HTTP requests with basic authentication to the /dcapi and /emsapi endpoints. Each test
 * then reads the database to check the rows the server wrote. Every test shares the one server,
 * administrator and default customer. Each test makes its own rows, with names or ids built from
 * System.nanoTime so that runs and tests do not collide, and some tests delete those rows in
 * finally blocks. The helpers open a new connection for each query or statement, so a check sees
 * what the server has committed. start must run before any test and stop after all of them.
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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The /dcapi write jobs that keep what a user closed or hid on the console's pages (alerts, messages, the new-configuration icon, the left tree, getting started), the configuration items (repository scripts, Windows services, USB exclusions, firewall ports) and a computer's product number and prohibited software. */
class ConsolePagesConfigItemsApiTest {

    /**
     * Roles given to the shared administrator through TestUsers.add; the technician in the
     * software test gets a much shorter list, which is what puts that software out of its scope.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "All_Managed_Computer", "Inventory_Write", "Inventory_Admin", "Settings_Write",
            "Configurations_Read", "Configurations_Write", "Configurations_Admin"};

    /**
     * Static and set once in start, so every test talks to the same running server.
     */
    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * The default customer's id; tests write it into the rows they insert and check that the
     * server stored rows for this customer.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; no request hard-codes a port, each one asks
        // server.getPort() for the real one.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Read only after start, once the server's database access is up.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login unique across reruns against the same database;
            // "s3cret" is the password that send puts into every Authorization header.
            admin = TestUsers.add(c, "emsdc5-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        // Tests also pass INSERT ... RETURNING and SELECT SERVICE_ID statements here, so the
        // answer can be a new row's id and not only a count.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Each call gets its own connection and statement, closed in reverse order; values are
        // bound from index 1 in the order given, and setObject leaves the type choice to the
        // driver.
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute, not executeUpdate, so the same helper runs inserts and deletes alike.
            ps.execute();
        }
    }

    /** The answer to a request with the body by the administrator. */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        return send(admin, method, path, mediaType, body);
    }

    /** The answer to a request with the body by the user. */
    private static HttpResponse<String> send(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        // Every request goes to loopback on the server's real port; Content-Type carries the
        // versioned media type each endpoint expects, and the body string is sent even for GET and
        // DELETE, where tests pass "".
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client for each request, so no connection or cookie state carries over from one
        // request to the next.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The status field of a 200 answer. */
    private static String status(HttpResponse<String> response) {
        // The body is the assertion message, so a wrong status shows the server's answer; a 200
        // without a status field fails inside getString.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getString("status");
    }

    /** A managed computer of the default customer. */
    private static long newComputer() throws Exception {
        // For example, a nanoTime of 123_456_789_012 gives 9_700_000_000 + 56_789_012 =
        // 9_756_789_012, far from ids that other rows are likely to use.
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        // The Resource row is written first and the ManagedComputer row reuses its id and name;
        // the type and status numbers are passed as they stand.
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'dc5dom')", id, "dc5pc" + id, customerId);
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?)", id, "dc5pc" + id);
        return id;
    }

    @Test
    void productNumberIsWrittenAndChanged() throws Exception {
        long computer = newComputer();
        // The path ends with the empty productNumber parameter, so each request only appends its
        // value.
        String path = "/dcapi/inventory/computers/" + computer + "/productNumber?productNumber=";
        assertEquals("success", status(send("PUT", path + "PN-1", "application/updateProductNumber.v1+json", "")));
        assertEquals(1, count("SELECT COUNT(*) FROM InvComputerExtn WHERE COMPUTER_ID = ? AND PRODUCT_NUMBER = 'PN-1'", computer));
        // A second PUT for the same computer must change the existing row, which now also records
        // update type 1, and must not add a second row.
        assertEquals("success", status(send("PUT", path + "PN-2", "application/updateProductNumber.v1+json", "")));
        assertEquals(1, count("SELECT COUNT(*) FROM InvComputerExtn WHERE COMPUTER_ID = ? AND PRODUCT_NUMBER = 'PN-2' AND PRODUCT_NUMBER_UPDATE_TYPE = 1", computer));
        HttpResponse<String> unknown = send("PUT", "/dcapi/inventory/computers/" + (computer + 1) + "/productNumber?productNumber=PN-3",
                "application/updateProductNumber.v1+json", "");
        // Only the error code in the body is checked, not the HTTP status.
        assertEquals(25903, new JSONObject(unknown.body()).getInt("errorCode"), "no such computer: the resource is not available");
        // The failed request must not create an extension row for the unknown id.
        assertEquals(0, count("SELECT COUNT(*) FROM InvComputerExtn WHERE COMPUTER_ID = ?", computer + 1));
    }

    @Test
    void alertMessageIsClosedForTheTechnician() throws Exception {
        long computer = newComputer();
        String alert = "dc5Alert" + System.nanoTime();
        assertEquals("success", status(send("DELETE", "/dcapi/inventory/computers/" + computer + "/alertMessage?alertType=" + alert,
                "application/deleteAlertMessage.v1+json", "")));
        // Closing is stored per technician under admin.loginId(), while the other user tests key
        // their rows by userId().
        assertEquals(1, count("SELECT COUNT(*) FROM InvTechParams WHERE PARAM_NAME = ? AND TECH_ID = ? AND PARAM_VALUE = 'false'", alert, admin.loginId()));
        assertEquals("success", status(send("DELETE", "/dcapi/inventory/computers/" + computer + "/alertMessage?alertType=" + alert,
                "application/deleteAlertMessage.v1+json", "")));
        // The second close must update or keep the row, never insert a duplicate.
        assertEquals(1, count("SELECT COUNT(*) FROM InvTechParams WHERE PARAM_NAME = ?", alert), "closing again keeps one row");
        // The closed-alert row is removed so the user's parameters do not pile up across runs.
        execute("DELETE FROM InvTechParams WHERE PARAM_NAME = ?", alert);
    }

    @Test
    void newIconIsHiddenForTheUser() throws Exception {
        // An int id, for example 800_000_000 + 56_789_012 = 856_789_012, small enough for the cast
        // to keep it intact.
        int config = (int) (800_000_000 + System.nanoTime() % 100_000_000);
        String name = "dc5-config-" + config;
        execute("INSERT INTO Configuration (CONFIG_ID, CONFIG_NAME) VALUES (?, ?)", config, name);
        try {
            assertEquals("success", status(send("POST", "/dcapi/configuration/hideNewIcon?configName=" + name, "application/configHideNewIcon.v1+json", "")));
            // The request names the configuration, but the server stores the flag under its id, so
            // the check builds the parameter name from config.
            assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE PARAM_NAME = ? AND USER_ACCOUNT_ID = ? AND PARAM_VALUE = 'false'",
                    "showNewIconForConfig" + config, admin.userId()));
            assertEquals("success", status(send("POST", "/dcapi/configuration/hideNewIcon?configName=" + name, "application/configHideNewIcon.v1+json", "")));
            assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE PARAM_NAME = ?", "showNewIconForConfig" + config), "hiding again adds nothing");
        } finally {
            // Cleanup runs even when an assertion fails; the user parameter is deleted before the
            // configuration it names.
            execute("DELETE FROM UserParams WHERE PARAM_NAME = ?", "showNewIconForConfig" + config);
            execute("DELETE FROM Configuration WHERE CONFIG_ID = ?", config);
        }
    }

    @Test
    void softwareIsProhibitedAndAllowedInScopeOnly() throws Exception {
        // RETURNING makes count hand back the generated SOFTWARE_ID; the row starts with
        // IS_USAGE_PROHIBITED 1.
        long software = count("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID, SW_TYPE, SW_FAMILY, IS_USAGE_PROHIBITED) VALUES (?, ?, 0, 1, 1) RETURNING SOFTWARE_ID",
                "dc5-sw-" + System.nanoTime(), customerId);
        // Gives the software an OS platform row, as the access-type update expects to find it.
        execute("INSERT INTO InvSWToOSRel (SOFTWARE_ID, OS_PLATFORM) VALUES (?, 1)", software);
        String body = "{\"softwareIDs\":[" + software + "]}";
        // accessTypeID is copied into IS_USAGE_PROHIBITED: 2 here, then 1 again two requests
        // later.
        assertEquals("success", status(send("PUT", "/dcapi/inventory/software/accessType?accessTypeID=2", "application/updateAccessType.v1+json", body)));
        assertEquals(1, count("SELECT COUNT(*) FROM InvSW WHERE SOFTWARE_ID = ? AND IS_USAGE_PROHIBITED = 2", software));
        assertEquals("success", status(send("PUT", "/dcapi/inventory/software/accessType?accessTypeID=1", "application/updateAccessType.v1+json", body)));
        assertEquals(1, count("SELECT COUNT(*) FROM InvSW WHERE SOFTWARE_ID = ? AND IS_USAGE_PROHIBITED = 1", software));
        // A missing accessTypeID still answers 200, and the problem appears only in the status
        // text.
        assertEquals("Access Type Not Provided", status(send("PUT", "/dcapi/inventory/software/accessType", "application/updateAccessType.v1+json", body)));

        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            technician = TestUsers.add(c, "emsdc5-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Write", "Inventory_Write", "Inventory_Read");
        }
        // Same body and access type as the administrator's first request, so only the user's scope
        // differs.
        HttpResponse<String> outOfScope = send(technician, "PUT", "/dcapi/inventory/software/accessType?accessTypeID=2", "application/updateAccessType.v1+json", body);
        assertEquals(400, outOfScope.statusCode(), outOfScope.body());
        assertEquals(1, count("SELECT COUNT(*) FROM InvSW WHERE SOFTWARE_ID = ? AND IS_USAGE_PROHIBITED = 1", software), "software on none of the technician's computers stays");
    }

    @Test
    void leftTreeIsHiddenAndShownForTheUser() throws Exception {
        // A successful write answers 204 with no body, so it is read back with GET.
        assertEquals(204, send("PUT", "/dcapi/leftTree/status", "application/leftTreeStatus.v1+json", "{\"showLeftTree\":false}").statusCode());
        assertEquals(false, new JSONObject(send("GET", "/dcapi/leftTree/status", "application/json", "").body()).getBoolean("showLeftTree"));
        // The string "TRUE" is taken as true, so case and JSON type do not matter for this field.
        assertEquals(204, send("PUT", "/dcapi/leftTree/status", "application/leftTreeStatus.v1+json", "{\"showLeftTree\":\"TRUE\"}").statusCode());
        assertEquals(true, new JSONObject(send("GET", "/dcapi/leftTree/status", "application/json", "").body()).getBoolean("showLeftTree"));
        HttpResponse<String> missing = send("PUT", "/dcapi/leftTree/status", "application/leftTreeStatus.v1+json", "{}");
        // The request without showLeftTree is rejected with 400.
        assertEquals(400, missing.statusCode(), missing.body());
        // The stored value is still 'true' from the earlier PUT, so the rejected request left it
        // alone; the administrator ends with the tree shown.
        assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'SHOW_TREE_NAVIGATION' AND PARAM_VALUE = 'true'", admin.userId()));
    }

    @Test
    void gettingStartedIsClosedOnlyForListedPages() throws Exception {
        String path = "/dcapi/gettingStarted/status";
        String type = "application/gettingStartedInfo.v1+json";
        // isClosed is sent as the string "true" and stored as 'true' under the page's parameter
        // name.
        assertEquals(200, send("PUT", path, type, "{\"gettingStartedParam\":\"INV_GETTING_STARTED_CLOSE\",\"isClosed\":\"true\"}").statusCode());
        assertEquals(1, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'INV_GETTING_STARTED_CLOSE' AND PARAM_VALUE = 'true'", admin.userId()));
        // A name not on the server's list answers 304 and writes nothing, so a client cannot add
        // arbitrary user parameters.
        assertEquals(304, send("PUT", path, type, "{\"gettingStartedParam\":\"dc5-not-listed\",\"isClosed\":\"true\"}").statusCode());
        assertEquals(0, count("SELECT COUNT(*) FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = 'dc5-not-listed'", admin.userId()));
        HttpResponse<String> missing = send("PUT", path, type, "{\"gettingStartedParam\":\"INV_GETTING_STARTED_CLOSE\"}");
        assertEquals(400, missing.statusCode(), missing.body());
        // The 400 body names the missing field.
        assertTrue(missing.body().contains("isClosed"), missing.body());
    }

    @Test
    void closableMessageIsClosedForTheUserOnThePage() throws Exception {
        long n = System.nanoTime();
        // PAGE_ID is the number in the URLs, while MSG_PAGE_ID is the generated key that the group
        // links use; the two are different values.
        long pageId = 8_000_000 + n % 1_000_000;
        long pageRow = count("INSERT INTO MsgPage (MSG_PAGE_NAME, PAGE_ID) VALUES (?, ?) RETURNING MSG_PAGE_ID", "dc5-page-" + n, pageId);
        // Two groups on the same page, one closable and one not, so closing can be checked against
        // both.
        long closable = count("INSERT INTO MsgGroup (MSG_GROUP_NAME, IS_CLOSABLE) VALUES (?, TRUE) RETURNING MSG_GROUP_ID", "dc5-group-" + n);
        long fixed = count("INSERT INTO MsgGroup (MSG_GROUP_NAME, IS_CLOSABLE) VALUES (?, FALSE) RETURNING MSG_GROUP_ID", "dc5-fixed-" + n);
        execute("INSERT INTO MsgGroupToPage (MSG_GROUP_ID, MSG_PAGE_ID) VALUES (?, ?), (?, ?)", closable, pageRow, fixed, pageRow);
        // The message name starts with "dc5m" + n and the other with "dc5k" + n, so a page body
        // can be searched for each by prefix.
        long message = count("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_GROUP_ID) VALUES (?, 't', 'c', ?) RETURNING MSG_CONTENT_ID", "dc5m" + n + "_WRITE", closable);
        long kept = count("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_GROUP_ID) VALUES (?, 't', 'c', ?) RETURNING MSG_CONTENT_ID", "dc5k" + n + "_WRITE", fixed);
        // Both messages are switched on globally, so both appear before anything is closed.
        execute("INSERT INTO MsgToGlobalStatus (MSG_CONTENT_ID, MSG_STATUS) VALUES (?, TRUE), (?, TRUE)", message, kept);
        assertTrue(send("GET", "/dcapi/dcMessages/" + pageId, "application/json", "").body().contains("dc5m" + n), "shown before it is closed");

        assertEquals(200, send("PUT", "/dcapi/dcMessages/" + pageId + "/" + message, "application/json", "").statusCode());
        // The closed state is kept per message, user and PAGE_ID, not per MSG_PAGE_ID.
        assertEquals(1, count("SELECT COUNT(*) FROM MsgContentUserStatus WHERE MSG_CONTENT_ID = ? AND USER_ID = ? AND PAGE_ID = ?", message, admin.userId(), pageId));
        String shown = send("GET", "/dcapi/dcMessages/" + pageId, "application/json", "").body();
        assertFalse(shown.contains("dc5m" + n), shown);
        // The other group's message still shows, so closing hides one message and not the whole
        // page.
        assertTrue(shown.contains("dc5k" + n), shown);

        HttpResponse<String> notClosable = send("PUT", "/dcapi/dcMessages/" + pageId + "/" + kept, "application/json", "");
        // Closing a message from a non-closable group fails with 500 and writes no row for any
        // user.
        assertEquals(500, notClosable.statusCode(), notClosable.body());
        assertEquals(0, count("SELECT COUNT(*) FROM MsgContentUserStatus WHERE MSG_CONTENT_ID = ?", kept));
    }

    /** The id of a file uploaded into the script repository's module. */
    private static long uploadScript(String name) throws Exception {
        // The raw body is the script's content; the fileName's extension decides the script type
        // later, so .ps1 and .sh give different results.
        HttpResponse<String> uploaded = send("POST", "/emsapi/files?module=Script_Repo&fileName=" + name, "application/octet-stream", "Write-Host hi");
        assertEquals(200, uploaded.statusCode(), uploaded.body());
        // The returned file_id is what the repository request passes as scriptFile.fileID.
        return new JSONObject(uploaded.body()).getLong("file_id");
    }

    @Test
    void uploadedScriptIsAddedForTheCustomerAndRemoved() throws Exception {
        String name = "dc5-" + System.nanoTime() + ".ps1";
        String type = "application/scriptDetails.v1+json";
        // uploadScript runs while the body is built, so the file exists before the add request is
        // sent.
        HttpResponse<String> added = send("POST", "/dcapi/configuration/scriptRepository/script", type,
                "{\"scriptFile\":{\"fileID\":" + uploadScript(name) + "},\"platform\":\"Windows\",\"description\":\"says hi\",\"arguments\":\"-v\"}");
        assertEquals("success", status(added));
        long script = new JSONObject(added.body()).getLong("scriptId");
        // SCRIPT_TYPE 'PS1' comes from the .ps1 name, and the join checks that the script is tied
        // to the default customer.
        assertEquals(1, count("SELECT COUNT(*) FROM ScriptRepo s JOIN ScriptRepoToCustomerRel r ON r.SCRIPT_ID = s.SCRIPT_ID "
                + "WHERE s.SCRIPT_ID = ? AND s.SCRIPT_NAME = ? AND s.SCRIPT_TYPE = 'PS1' AND r.CUSTOMER_ID = ?", script, name, customerId));
        JSONObject details = new JSONObject(send("GET", "/dcapi/configuration/scriptRepository/getScriptDetails/" + script, "application/getScriptDetails.v1+json", "").body());
        assertTrue(details.toString().contains("says hi"), details.toString());

        String shell = "dc5-" + System.nanoTime() + ".sh";
        HttpResponse<String> wrongPlatform = send("POST", "/dcapi/configuration/scriptRepository/script", type,
                "{\"scriptFile\":{\"fileID\":" + uploadScript(shell) + "},\"platform\":\"Windows\"}");
        // A .sh file under the Windows platform fails with 500 and adds no repository row.
        assertEquals(500, wrongPlatform.statusCode(), "a shell script is no Windows script");
        assertEquals(0, count("SELECT COUNT(*) FROM ScriptRepo WHERE SCRIPT_NAME = ?", shell));

        HttpResponse<String> removed = send("DELETE", "/dcapi/configuration/scriptRepository/" + script, "application/scriptId.v1+json", "");
        assertEquals(200, removed.statusCode(), removed.body());
        // Deleting by id removes the ScriptRepo row itself.
        assertEquals(0, count("SELECT COUNT(*) FROM ScriptRepo WHERE SCRIPT_ID = ?", script));
    }

    @Test
    void customWindowsServiceIsEditedButNotOntoATakenName() throws Exception {
        long n = System.nanoTime();
        // The second service exists only to hold a name that the first one is then refused.
        for (String name : new String[] {"dc5svc" + n, "dc5other" + n}) {
            assertEquals(200, send("POST", "/dcapi/configuration/windows/service", "application/addService.v1+json",
                    "{\"serviceName\":\"" + name + "\",\"displayName\":\"" + name + " shown\",\"description\":\"d\"}").statusCode());
        }
        // SELECT SERVICE_ID makes count return the new service's id.
        long service = count("SELECT SERVICE_ID FROM ServiceEntry WHERE SERVICE_NAME = ?", "dc5svc" + n);
        String path = "/dcapi/configuration/windows/service/" + service;
        String type = "application/editService.v1+json";
        // Keeping the service's own name is allowed, so the name check must skip the service being
        // edited.
        HttpResponse<String> edited = send("PUT", path, type, "{\"serviceName\":\"dc5svc" + n + "\",\"displayName\":\"Renamed " + n + "\",\"description\":\"new\"}");
        assertEquals("success", status(edited));
        assertEquals(1, count("SELECT COUNT(*) FROM ServiceEntry WHERE SERVICE_ID = ? AND DISPLAY_NAME = ? AND DESCRIPTION = 'new'", service, "Renamed " + n));

        // The other service's name in capitals still clashes, so names are compared ignoring case.
        HttpResponse<String> taken = send("PUT", path, type, "{\"serviceName\":\"DC5OTHER" + n + "\",\"displayName\":\"x " + n + "\"}");
        assertEquals(412, taken.statusCode(), "the other service's name, ignoring case: " + taken.body());
        // The refused edit leaves the service's own name unchanged.
        assertEquals(1, count("SELECT COUNT(*) FROM ServiceEntry WHERE SERVICE_ID = ? AND SERVICE_NAME = ?", service, "dc5svc" + n));
    }

    @Test
    void predefinedWindowsServiceIsNotEdited() throws Exception {
        long n = System.nanoTime();
        // Inserted directly with INPUT_TYPE 2 and no customer relation row, unlike the services
        // added through the API.
        long service = count("INSERT INTO ServiceEntry (SERVICE_NAME, DISPLAY_NAME, DESCRIPTION, INPUT_TYPE) VALUES (?, ?, 'kept', 2) RETURNING SERVICE_ID", "dc5pre" + n, "Pre " + n);
        HttpResponse<String> edited = send("PUT", "/dcapi/configuration/windows/service/" + service, "application/editService.v1+json",
                "{\"serviceName\":\"dc5pre" + n + "\",\"displayName\":\"Renamed " + n + "\",\"description\":\"new\"}");
        assertEquals(412, edited.statusCode(), "a predefined service has no customer of its own: " + edited.body());
        // Display name and description keep their inserted values after the 412.
        assertEquals(1, count("SELECT COUNT(*) FROM ServiceEntry WHERE SERVICE_ID = ? AND DISPLAY_NAME = ? AND DESCRIPTION = 'kept'", service, "Pre " + n));
    }

    @Test
    void usbDeviceAndItsVendorAreExcludedForTheCustomer() throws Exception {
        // For example 700_000_000 + 56_789_012 = 756_789_012; the device type name is built from
        // it, so each run gets its own type.
        int deviceType = (int) (700_000_000 + System.nanoTime() % 100_000_000);
        String deviceName = "dc5usb" + deviceType;
        execute("INSERT INTO USBDeviceType (RESOURCE_TYPE_ID, DEVICENAME) VALUES (?, ?)", deviceType, deviceName);
        String path = "/dcapi/configuration/secureUSB/addExcludeDevice";
        String type = "application/deviceDetails.v1+json";
        // Each "\\\\" in the Java source is "\\" in the string, which JSON turns into one
        // backslash, so the server receives USB\VID_0781&PID_5567\4C53 followed by the type id.
        String instance = "USB\\\\VID_0781&PID_5567\\\\4C53" + deviceType;
        try {
            HttpResponse<String> one = send("POST", path, type, "{\"deviceName\":\"" + deviceName + "\",\"exclusionType\":\"deviceInstance\",\"deviceInstanceId\":\"" + instance + "\"}");
            assertEquals(200, one.statusCode(), one.body());
            // The id of the instance row that the server created for the customer.
            long device = new JSONObject(one.body()).getLong("usbDeviceId");
            assertEquals(1, count("SELECT COUNT(*) FROM USBDeviceInstance WHERE USB_DEVICE_ID = ? AND RESOURCE_TYPE_ID = ? AND CUSTOMER_ID = ?", device, deviceType, customerId));

            HttpResponse<String> vendor = send("POST", path, type, "{\"deviceName\":\"" + deviceName + "\",\"exclusionType\":\"allInstanceOfVendor\",\"deviceInstanceId\":\"" + instance + "\"}");
            assertEquals(200, vendor.statusCode(), vendor.body());
            JSONObject added = new JSONObject(vendor.body());
            // A vendor exclusion for an instance already stored reuses that row.
            assertEquals(device, added.getLong("usbDeviceId"), "the same instance row");
            // The vendor is the bus prefix plus the first segment after the backslash, so
            // USB\VID_0781&PID_5567\... gives USB\VID_0781.
            assertEquals("USB\\VID_0781", added.getString("vendorName"));
            HttpResponse<String> storage = send("POST", path, type, "{\"deviceName\":\"" + deviceName + "\",\"exclusionType\":\"allInstanceOfVendor\","
                    + "\"deviceInstanceId\":\"USBSTOR\\\\DISK&VEN_KINGSTON&PROD_DT\\\\" + deviceType + "\"}");
            // For a storage id the segment starting VEN_ is taken, so
            // USBSTOR\DISK&VEN_KINGSTON&PROD_DT\... gives USBSTOR\VEN_KINGSTON.
            assertEquals("USBSTOR\\VEN_KINGSTON", new JSONObject(storage.body()).getString("vendorName"), "a storage id's vendor, not its device class");
            String listed = send("GET", "/dcapi/configuration/secureUSB/" + deviceName + "/excludeDevicesList", "application/json", "").body();
            // The list for the device name shows both the instance and the vendor-wide exclusion.
            assertTrue(listed.contains("4C53" + deviceType) && listed.contains("allInstanceOfVendor"), listed);

            assertEquals(500, send("POST", path, type, "{\"deviceName\":\"" + deviceName + "\",\"deviceInstanceId\":\"x\"}").statusCode(), "no exclusion type");
        } finally {
            // The link rows are deleted first because their subquery selects from
            // USBDeviceInstance; deleting the instances first would leave those links unmatched.
            // Vendors and the type go last.
            execute("DELETE FROM USBDeviceInsToVendor WHERE USB_DEVICE_ID IN (SELECT USB_DEVICE_ID FROM USBDeviceInstance WHERE RESOURCE_TYPE_ID = ?)", deviceType);
            execute("DELETE FROM USBDeviceInstance WHERE RESOURCE_TYPE_ID = ?", deviceType);
            execute("DELETE FROM USBDeviceVendor WHERE RESOURCE_TYPE_ID = ?", deviceType);
            execute("DELETE FROM USBDeviceType WHERE RESOURCE_TYPE_ID = ?", deviceType);
        }
    }

    @Test
    void firewallPortIsAddedForTheCustomerOnce() throws Exception {
        String name = "dc5port" + System.nanoTime();
        // One body is used for both adds, so the second add repeats the name, port and protocol
        // exactly; the port is sent and stored as text.
        String port = "{\"portName\":\"" + name + "\",\"portNumber\":\"8443\",\"protocol\":\"TCP\",\"dependentService\":\"web\"}";
        assertEquals("success", status(send("POST", "/dcapi/configuration/windows/firewall/port", "application/addFirewallPort.v1+json", port)));
        assertEquals(1, count("SELECT COUNT(*) FROM FirewallEntry f JOIN FirewallEntryToCustomerRel r ON r.FIREWALL_ID = f.FIREWALL_ID "
                + "WHERE f.PORT_FRIENDLY_NAME = ? AND f.PORT = '8443' AND f.PROTOCOL = 'TCP' AND r.CUSTOMER_ID = ?", name, customerId));
        // The list endpoint returns the new port among the customer's entries.
        String listed = send("GET", "/dcapi/configuration/windows/firewall/port", "application/json", "").body();
        assertTrue(listed.contains(name), listed);
        HttpResponse<String> again = send("POST", "/dcapi/configuration/windows/firewall/port", "application/addFirewallPort.v1+json", port);
        // A repeated add answers 412, so status() is not used here, because it expects 200.
        assertEquals(412, again.statusCode(), again.body());
        // Only one entry exists under the name after the refused repeat.
        assertEquals(1, count("SELECT COUNT(*) FROM FirewallEntry WHERE PORT_FRIENDLY_NAME = ?", name));
    }
}
