/*
 * Starts one embedded server for the whole class and adds an administrator with read roles, then
 * checks three endpoints over HTTP with Basic authorization. Each test first writes its own rows
 * through the sql and id helpers, which open a fresh connection per call. It then reads the
 * endpoint through get, which fails the test on any status other than 200 and returns the body.
 * The server and admin fields are static, so start must run before any test and stop after all of
 * them.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Jobs that feature flags switch by edition: with no Professional licence (the licence stand-in refuses every
 * licence) on this product, the USB reports, the self-service portal's dashboard and the patch feature messages answer.
 */
class FlagsTest {

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; requests then go to whatever port server.getPort()
        // reports.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login name unique on a reused database; the password
            // must match the one get passes to admin.basic.
            admin = TestUsers.add(c, "flags-" + System.nanoTime(), "s3cret", "Administrator",
                    "All_Managed_Computer", "Common_Read", "PatchMgmt_Read", "SWDeploy_Read", "Report_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Binds the values in order as parameters 1, 2, … with setObject and runs the statement on its
     * own connection; any result is discarded.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Used with INSERT … RETURNING statements, so the long returned is the generated key of the
     * new row.
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    private static String get(String path, String mediaType) throws Exception {
        // The Accept header carries the versioned media type each endpoint expects.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", mediaType).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The failure message holds the path and the server's body, so a refused request shows
        // why.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void usbDetailsReportListsTheDevicesInsertedIntoTheComputers() throws Exception {
        // n is below 1,000,000,000, so 800_000_000L + n lies between 800,000,000 and 1,799,999,999
        // and serves as both the device type id and the device id.
        long n = System.nanoTime() % 1_000_000_000L;
        long computer = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, 'WG') RETURNING RESOURCE_ID",
                "usb-pc-" + n, CustomerInfoUtil.getInstance().getDefaultCustomer());
        // The type, the device details and the event form a chain from the type name down to the
        // computer, and the report needs every link to show the device.
        sql("INSERT INTO USBDeviceType (RESOURCE_TYPE_ID, DEVICENAME) VALUES (?, ?)", 800_000_000L + n, "flags-disk-" + n);
        sql("INSERT INTO InvUSBDeviceDetails (USB_DEVICE_ID, USB_DEVICE_TYPE_ID, DEVICE_NAME) VALUES (?, ?, ?)", 800_000_000L + n, 800_000_000L + n, "stick-" + n);
        sql("INSERT INTO InvUSBDeviceEvents (RESOURCE_ID, USB_DEVICE_ID, TIME_DURATION, STATUS) VALUES (?, ?, 60, 1)", computer, 800_000_000L + n);
        try {
            // deviceFilter names only this run's type, so one row is expected even when other USB
            // data exists.
            JSONArray rows = new JSONObject(get("/view/USBReportDetailsView?deviceFilter=flags-disk-" + n, "application/json")).getJSONArray("rows");
            assertEquals(1, rows.length(), rows.toString());
            assertEquals("stick-" + n, rows.getJSONObject(0).getString("InvUSBDeviceDetails.DEVICE_NAME"));
        } finally {
            // Deletes run in the reverse order of the inserts, with events before details before
            // type before the computer.
            sql("DELETE FROM InvUSBDeviceEvents WHERE RESOURCE_ID = ?", computer);
            sql("DELETE FROM InvUSBDeviceDetails WHERE USB_DEVICE_ID = ?", 800_000_000L + n);
            sql("DELETE FROM USBDeviceType WHERE RESOURCE_TYPE_ID = ?", 800_000_000L + n);
            sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", computer);
        }
    }

    @Test
    void selfServicePortalSummaryAnswersTheCustomersSavings() throws Exception {
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String saved = null;
        // The existing summary is read as one comma-joined string so finally can put it back;
        // saved stays null when the customer has no row.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT TICKET_COUNT || ',' || TOTAL_TIME_SAVED || ',' || TOTAL_COST_SAVED FROM SSPCustomerwiseSummary WHERE CUSTOMER_ID = ?")) {
            ps.setLong(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                saved = rs.next() ? rs.getString(1) : null;
            }
        }
        try {
            // The upsert sets known values whether or not a row already existed.
            sql("INSERT INTO SSPCustomerwiseSummary (CUSTOMER_ID, TOTAL_COST_SAVED, TOTAL_TIME_SAVED, TICKET_COUNT) VALUES (?, 7.5, 3600, 41) "
                    + "ON CONFLICT (CUSTOMER_ID) DO UPDATE SET TOTAL_COST_SAVED = 7.5, TOTAL_TIME_SAVED = 3600, TICKET_COUNT = 41", customerId);
            JSONArray summary = new JSONArray(get("/dcapi/sspdashboard/summary", "application/overallSSPSummary.v1+json"));
            // The third element of the array must be the tickets entry, and its count is the
            // TICKET_COUNT of 41 written above.
            assertEquals("tickets", summary.getJSONObject(2).getString("type"), summary.toString());
            assertEquals(41, summary.getJSONObject(2).getJSONObject("data").getInt("count"), summary.toString());
        } finally {
            // A null means there was no row before, so the test's row is removed. Otherwise the
            // text is split and parsed back; for example "41,3600,7.5" restores 41, 3600 and 7.5.
            if (saved == null) {
                sql("DELETE FROM SSPCustomerwiseSummary WHERE CUSTOMER_ID = ?", customerId);
            } else {
                String[] v = saved.split(",");
                sql("UPDATE SSPCustomerwiseSummary SET TICKET_COUNT = ?, TOTAL_TIME_SAVED = ?, TOTAL_COST_SAVED = ? WHERE CUSTOMER_ID = ?",
                        Long.valueOf(v[0]), Long.valueOf(v[1]), Double.valueOf(v[2]), customerId);
            }
        }
    }

    @Test
    void oracleAndPardusFeatureMessagesAreShownToPatchReaders() throws Exception {
        long n = System.nanoTime();
        // The nanoTime remainder puts pageId between 8,000,000 and 8,999,999; the messages
        // endpoint is addressed by this PAGE_ID, not by the generated MSG_PAGE_ID.
        long pageId = 8_000_000 + n % 1_000_000;
        long page = id("INSERT INTO MsgPage (MSG_PAGE_NAME, PAGE_ID) VALUES (?, ?) RETURNING MSG_PAGE_ID", "flags-page-" + n, pageId);
        long group = id("INSERT INTO MsgGroup (MSG_GROUP_NAME, MSG_HANDLER) VALUES (?, 'com.adventnet.sym.webclient.patch.PatchMsgHandler') RETURNING MSG_GROUP_ID", "flags-group-" + n);
        // Linking the group to the page is what makes the page list the group's messages.
        sql("INSERT INTO MsgGroupToPage (MSG_GROUP_ID, MSG_PAGE_ID) VALUES (?, ?)", group, page);
        for (String name : new String[] {"ORACLE_FEATURE_MSG", "PARDUS_FEATURE_MSG"}) {
            // MSG_NAME is unique, so an existing message with that name is moved into this run's
            // group instead of the insert failing.
            long content = id("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_GROUP_ID) VALUES (?, 'title', 'content', ?) "
                    + "ON CONFLICT (MSG_NAME) DO UPDATE SET MSG_GROUP_ID = EXCLUDED.MSG_GROUP_ID RETURNING MSG_CONTENT_ID", name, group);
            // Delete-then-insert leaves one enabled global status per message, whatever an earlier
            // run left.
            sql("DELETE FROM MsgToGlobalStatus WHERE MSG_CONTENT_ID = ?", content);
            sql("INSERT INTO MsgToGlobalStatus (MSG_CONTENT_ID, MSG_STATUS) VALUES (?, TRUE)", content);
        }
        String messages = get("/emsapi/messages/" + pageId, "application/messages.v1+json");
        assertTrue(messages.contains("ORACLE_FEATURE_MSG"), messages);
        assertTrue(messages.contains("PARDUS_FEATURE_MSG"), messages);
    }
}
