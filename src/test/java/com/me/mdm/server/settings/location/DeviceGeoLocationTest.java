/*
 * Stores a Resource and a ManagedDevice row for fresh ids before each test and deletes them
 * afterwards, along with any location rows. The tracked case adds a LocationSettings row for the
 * customer, feeds one location through LocationDataHandler and reads it back through
 * DCModernMgmtUtilImpl. The untracked case stores no settings and expects the error properties and
 * error keys instead.
 */
package com.me.mdm.server.settings.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.galderel.integration.mdm.DCModernMgmtUtilImpl;
import com.me.mdm.server.location.LocationDataHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A device's location as the endpoint side's device page reads it from MDM. */
class DeviceGeoLocationTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own ids; for example,
     * nanoTime 123456789012 gives customer 7456789012 and device 7456789013.
     */
    private final long customer = System.nanoTime() % 1000000000L + 7000000000L;
    private final long device = customer + 1;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", device, "geo-" + device, customer);
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2)", device, "geo-" + device);
    }

    @AfterEach
    void clean() throws Exception {
        // Location rows go first, then the settings, then ManagedDevice before the Resource row
        // whose id it shares.
        sql("DELETE FROM DeviceRecentLocation WHERE RESOURCE_ID = ?", device);
        sql("DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = ?", device);
        sql("DELETE FROM LocationSettings WHERE CUSTOMER_ID = ?", customer);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", device);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", device);
    }

    /**
     * Binds values to the placeholders in order, starting at index 1, and opens a connection per
     * statement; execute serves both INSERT and DELETE.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (java.sql.Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    @Test
    void aTrackedDeviceShowsItsRecentLocation() throws Exception {
        sql("INSERT INTO LocationSettings (CUSTOMER_ID, TRACKING_STATUS) VALUES (?, 1)", customer);
        // Latitude is sent as the string 12.97 and must come back as that same string; the time
        // 1000 is read back through Number, so any numeric type passes.
        new LocationDataHandler().deviceLocationUpdates(device, new JSONObject().put("Latitude", "12.97").put("Longitude", "77.59").put("LocationUpdationTime", 1000L));

        DCModernMgmtUtilImpl mdm = new DCModernMgmtUtilImpl();
        HashMap location = mdm.getRecentDeviceLocationDetails(device, customer);
        assertEquals("12.97", location.get("LATITUDE"));
        assertEquals(1000L, ((Number) location.get("LOCATED_TIME")).longValue());
        assertEquals(Boolean.FALSE, mdm.getDeviceGeoTrackingErrorRenderingProperties(device, customer).get("showError"));
        assertTrue(mdm.getLocationErrorMap(device).isEmpty());
    }

    @Test
    void anUntrackedDeviceSaysWhy() throws Exception {
        DCModernMgmtUtilImpl mdm = new DCModernMgmtUtilImpl();
        HashMap properties = mdm.getDeviceGeoTrackingErrorRenderingProperties(device, customer);
        assertEquals(Boolean.TRUE, properties.get("showError"));
        assertEquals("mdm.location.error.tracking_disabled", properties.get("errorRemarks"));
        assertEquals("Location tracking is not enabled.", properties.get("errorMessage"));
        HashMap errors = mdm.getLocationErrorMap(device);
        // This test records no location for the device, and both error keys are expected.
        assertTrue(errors.containsKey("TRACKING_DISABLED") && errors.containsKey("NO_LOCATION"));
    }
}
