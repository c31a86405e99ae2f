/*
 * Writes, in one test, three devices that each have a name, a location row and a recent-location
 * link. Two belong to the test's customer on different platforms, and one belongs to another
 * customer. It then asks LocationReportUtil to render the DeviceLocationReport PDF for platform 2
 * into a temp file and reads page 1's text back. Only the customer's platform-2 device and its
 * coordinates may appear. The finally block deletes the file and the rows.
 */
package com.adventnet.sym.webclient.mdm.reports.schedulereport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.db.api.RelationalAPI;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/** The scheduled location report's PDF lists the customer's devices of the asked platform with their last known location. */
class LocationReportUtilTest {

    /**
     * Binds the values to placeholders 1..n in order and runs the statement, ignoring any result.
     */
    private static void sql(Connection c, String statement, Object... values) throws Exception {
        try (PreparedStatement st = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    @Test
    void thePdfListsTheCustomersDevicesOfThePlatformWithTheirLocation() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Ids fall in 9,000,000,000 to 9,999,999,999. The same value serves as the customer id, so
        // the other customer is id+1, which is used only as a CUSTOMER_ID value.
        long id = System.nanoTime() % 1_000_000_000L + 9_000_000_000L;
        long customerId = id;
        long[] devices = {id, id + 1, id + 2};
        // an Android device of the customer, an iOS device of the customer, an Android device of another customer
        Object[][] kinds = {{2, customerId, "12.5", "77.25"}, {1, customerId, "1.5", "2.5"}, {2, customerId + 1, "3.5", "4.5"}};
        File pdf = File.createTempFile("location", ".pdf");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (int i = 0; i < devices.length; i++) {
                sql(c, "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", devices[i], "loc-" + devices[i], kinds[i][1]);
                sql(c, "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, 2)", devices[i], "loc-" + devices[i], kinds[i][0]);
                sql(c, "INSERT INTO ManagedDeviceExtn (MANAGED_DEVICE_ID, NAME) VALUES (?, ?)", devices[i], "phone-" + devices[i]);
                // The location detail id reuses the device id, which keeps it unique per device
                // and lets DeviceRecentLocation point at it directly.
                sql(c, "INSERT INTO MdDeviceLocationDetails (LOCATION_DETAIL_ID, RESOURCE_ID, LATITUDE, LONGITUDE, LOCATED_TIME) VALUES (?, ?, ?, ?, ?)", devices[i], devices[i], kinds[i][2], kinds[i][3], System.currentTimeMillis());
                sql(c, "INSERT INTO DeviceRecentLocation (RESOURCE_ID, LOCATION_DETAIL_ID) VALUES (?, ?)", devices[i], devices[i]);
            }
        }
        try {
            HttpReqWrapper request = new HttpReqWrapper("");
            request.setParameter("platform", "2");
            try (FileOutputStream out = new FileOutputStream(pdf)) {
                // The stream is closed by try-with-resources before PdfReader opens the file, so
                // the PDF is complete when read.
                new LocationReportUtil().generatePdfReport("DeviceLocationReport", request, out, customerId);
            }
            PdfReader reader = new PdfReader(pdf.getPath());
            // Only page 1 is read, so the expected rows must fit on the first page.
            String text = new PdfTextExtractor(reader).getTextFromPage(1);
            assertTrue(text.contains("phone-" + devices[0]), text);
            // Coordinates are expected as latitude, comma, space, longitude.
            assertTrue(text.contains("12.5, 77.25"), text);
            // Device 1 is excluded by platform and device 2 by customer, even though device 2
            // shares device 0's platform.
            assertFalse(text.contains("phone-" + devices[1]), text);
            assertFalse(text.contains("phone-" + devices[2]), text);
        } finally {
            // Rows are deleted child-first: the recent-location link, the location, the extension,
            // ManagedDevice, then Resource.
            pdf.delete();
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                for (long d : devices) {
                    sql(c, "DELETE FROM DeviceRecentLocation WHERE RESOURCE_ID = ?", d);
                    sql(c, "DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = ?", d);
                    sql(c, "DELETE FROM ManagedDeviceExtn WHERE MANAGED_DEVICE_ID = ?", d);
                    sql(c, "DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", d);
                    sql(c, "DELETE FROM Resource WHERE RESOURCE_ID = ?", d);
                }
            }
        }
    }
}
