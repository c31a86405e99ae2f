/*
 * Starts one server for the class on a free port and checks two background jobs and one computer
 * summary field through it. Each test seeds rows whose ids or names carry a System.nanoTime part,
 * so runs that share the database do not collide. It then drives the server in one of two ways:
 * over HTTP as a freshly added user through call, or by running a task once through the shared
 * runOnce helper. It checks tables with the shared number helper and deletes its rows in a finally
 * block. The bulk deletion test polls for the address removal with waitFor instead of checking
 * once.
 */
package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.runOnce;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the started server: a deleted user's addresses leave the inventory alerts; MDM devices reach the computers mapped to them. */
class ModernManagementJobsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built so that it takes a free port; call reads the real port
        // back through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sends one request as the user with the shared test password, using the media type for both
     * Accept and Content-Type and naming the default customer in X-Customer. A null body sends no
     * body, which is what the GETs need. The response body is read as a string and the status is
     * not checked here.
     */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
                .header("X-Customer", String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Polls the count every 200 ms, up to 150 times after the first try (about 30 seconds), until
     * it equals expected, and returns the last count found. The caller asserts, so a timeout shows
     * up as a wrong count rather than as an exception.
     */
    private static long waitFor(String query, long expected, Object... values) throws Exception {
        long found = number(query, values);
        for (int i = 0; i < 150 && found != expected; i++) {
            Thread.sleep(200);
            found = number(query, values);
        }
        return found;
    }

    /** Deleting a technician through /emsapi/bulkUsers takes the technician's address out of the inventory alert and scan mail lists. */
    @Test
    void deletedUsersAddressLeavesTheInventoryMailLists() throws Exception {
        // The nanoTime suffix keeps the address unique, so the final count of zero speaks only for
        // this test's rows.
        String email = "inv-" + System.nanoTime() + "@mail.test";
        TestUsers.User admin;
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "p5-admin-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Admin", "All_Managed_Computer", "Settings_Write");
            tech = TestUsers.add(c, "p5-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "Inventory_Read");
            // The contact row and its link to the technician's user id tie the address to the user
            // who is deleted.
            long contact = TestUsers.id(c, "INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID", email);
            TestUsers.id(c, "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?) RETURNING USER_ID", tech.userId(), contact);
        }
        try {
            // The same address goes on both mail lists, so the later wait for zero rows covers
            // both modules at once.
            sql("INSERT INTO EMailAddr (MODULE, SEND_MAIL, EMAIL_ADDR) VALUES ('Inventory', TRUE, ?), ('inventory-schedule', TRUE, ?)", email, email);
            HttpResponse<String> deletion = null;
            // The first pass always runs because deletion starts null, and later passes run only
            // while the answer contains BUD002. If all 50 tries are refused, the last refusal
            // reaches the status assertion.
            for (int i = 0; i < 50 && (deletion == null || deletion.body().contains("BUD002")); i++) {
                // a bulk deletion still pending (of another run on the database) refuses this one until its status is read
                call(admin, "GET", "/emsapi/bulkUsers/deletionStatus", "application/userDeletionStatus.v1+json", null);
                deletion = call(admin, "DELETE", "/emsapi/bulkUsers", "application/bulkUserDeletion.v1+json", "{\"selectedUsers\":[\"" + tech.loginId() + "\"]}");
            }
            assertEquals(200, deletion.statusCode(), deletion.body());
            // Expects no row for the address in any module within waitFor's limit.
            assertEquals(0, waitFor("SELECT COUNT(*) FROM EMailAddr WHERE EMAIL_ADDR = ?", 0, email));
        } finally {
            // Lets the bulk deletion be reported before cleanup, since, as noted above, an
            // unreported one refuses the next deletion; the rows below are removed whether or not
            // the assertions passed.
            TestUsers.awaitBulkDeletionReported(server.getPort(), admin, "s3cret");
            sql("DELETE FROM EMailAddr WHERE EMAIL_ADDR = ?", email);
            // The link row is removed before the contact row it points to.
            sql("DELETE FROM AaaUserContactInfo WHERE USER_ID = ?", tech.userId());
            sql("DELETE FROM AaaContactInfo WHERE EMAILID = ?", email);
        }
    }

    /**
     * The MDM daily task hands every device to the endpoint side: the computer mapped to a device (by its UDID) gets the device's id
     * and its modern management details, also for a device that has no remarks.
     */
    @Test
    void dailyMdmTaskGivesTheMappedComputerTheDevicesDetails() throws Exception {
        // For example, a nanoTime remainder of 12,345 gives device 8,800,012,345, computer
        // 8,800,012,346 and UDID p5-udid-8800012345.
        long device = 8_800_000_000L + System.nanoTime() % 100_000_000L;
        long computer = device + 1;
        String udid = "p5-udid-" + device;
        try {
            // Only the UDID links the device to the computer; status 2 and time 1000 are the
            // values the second assertion expects to find copied onto the computer.
            sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, MANAGED_STATUS, ADDED_TIME) VALUES (?, ?, 2, 1000)", device, udid);
            // a computer's mapping carries its serial, so devices of other tests without one are not taken for it
            sql("INSERT INTO ComputerToDeviceMapping (RESOURCE_ID, UDID, SERVICETAG) VALUES (?, ?, ?)", computer, udid, "p5-serial-" + device);
            // Runs the task once through the shared helper, then checks both effects directly
            // without polling.
            runOnce(com.adventnet.sym.server.mdm.task.MDMGlobalTask.class);
            assertEquals(1, number("SELECT COUNT(*) FROM ComputerToDeviceMapping WHERE RESOURCE_ID = ? AND DEVICE_ID = ?", computer, device));
            // The details row must belong to the computer, not the device, and carry the device's
            // status and added time.
            assertEquals(1, number("SELECT COUNT(*) FROM ModernAppDetails WHERE RESOURCE_ID = ? AND MANAGED_STATUS = 2 AND ADDED_TIME = 1000", computer));
        } finally {
            sql("DELETE FROM ModernAppDetails WHERE RESOURCE_ID = ?", computer);
            sql("DELETE FROM ComputerToDeviceMapping WHERE RESOURCE_ID = ?", computer);
            sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", device);
        }
    }

    /** A computer's summary shows its modern management details while the MDM device mapped to it is managed. */
    @Test
    void computerSummaryShowsModernManagementOfAManagedDevice() throws Exception {
        // For example, a remainder of 42 gives computer 8,900,000,042 and type 900,000 + 42 %
        // 90,000 = 900,042; the type stays within 900,000..989,999 and so fits an int.
        long computer = 8_900_000_000L + System.nanoTime() % 100_000_000L;
        int type = 900_000 + (int) (computer % 90_000);
        // The computer belongs to the same default customer that call names in X-Customer.
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        TestUsers.User admin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "p5-inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read");
        }
        try {
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'WORKGROUP', 1, ?)", computer, "p5pc" + computer, customer);
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
            // a scanned computer: its maker, type and a component
            long maker = number("INSERT INTO InvManufacturer (MANUFACTURER_NAME) VALUES (?) RETURNING MANUFACTURER_ID", "p5maker" + computer);
            sql("INSERT INTO ComputerType (COMPUTER_TYPE_ID, COMPUTER_TYPE) VALUES (?, 'p5type')", type);
            sql("INSERT INTO InvComputer (COMPUTER_ID, MANUFACTURER_ID, COMPUTER_TYPE, TOTAL_RAM_MEMORY, TOTAL_SIZE_GB, FREE_SPACE_GB) VALUES (?, ?, ?, 8589934592, 500, 125)", computer, maker, type);
            sql("INSERT INTO InvComponent (COMPUTER_ID, COMPONENT_CATEGORY) VALUES (?, 18)", computer);
            // With status 2 the first request must show Yes.
            sql("INSERT INTO ModernAppDetails (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 2)", computer);
            HttpResponse<String> managed = call(admin, "GET", "/dcapi/inventory/computers/" + computer + "/summary", "application/computerSummary.v1+json", null);
            assertEquals(200, managed.statusCode(), managed.body());
            assertEquals("Yes", new org.json.JSONObject(managed.body()).getJSONObject("generalSummary").getString("showModernManagementInfo"), managed.body());
            // Changing only the status to 4 turns the same answer to No, so the field follows the
            // status and not merely the presence of the row.
            sql("UPDATE ModernAppDetails SET MANAGED_STATUS = 4 WHERE RESOURCE_ID = ?", computer);
            HttpResponse<String> unmanaged = call(admin, "GET", "/dcapi/inventory/computers/" + computer + "/summary", "application/computerSummary.v1+json", null);
            assertEquals("No", new org.json.JSONObject(unmanaged.body()).getJSONObject("generalSummary").getString("showModernManagementInfo"), unmanaged.body());
        } finally {
            // Rows are deleted children first: details, component and computer, then the maker and
            // type they referenced, then the managed and resource rows.
            sql("DELETE FROM ModernAppDetails WHERE RESOURCE_ID = ?", computer);
            sql("DELETE FROM InvComponent WHERE COMPUTER_ID = ?", computer);
            sql("DELETE FROM InvComputer WHERE COMPUTER_ID = ?", computer);
            sql("DELETE FROM InvManufacturer WHERE MANUFACTURER_NAME = ?", "p5maker" + computer);
            sql("DELETE FROM ComputerType WHERE COMPUTER_TYPE_ID = ?", type);
            sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", computer);
            sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", computer);
        }
    }
}
