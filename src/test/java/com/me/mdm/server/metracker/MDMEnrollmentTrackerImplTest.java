/*
 * Reads the enrollment tracker's figures, inserts one ManagedDevice row, reads them again, and
 * checks how much each figure changed. Comparing deltas rather than absolute values keeps the test
 * independent of other devices already in the database. The row is deleted in a finally block on
 * the same connection.
 */
package com.me.mdm.server.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.metrack.DMModuleTrackerResultSet;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The enrollment usage figures count the devices the server manages, by platform and ownership. */
class MDMEnrollmentTrackerImplTest {

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set before the schema is applied.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    private static Map figures() {
        // The tracker's result set wraps a map from figure names to values.
        return (Map) ((DMModuleTrackerResultSet) new MDMEnrollmentTrackerImpl().getTrackerProperties()).getData();
    }

    /**
     * Figures are numeric strings, so both are parsed before subtracting. For example, "5" after
     * and "4" before gives 1.
     */
    private static long delta(Map before, Map after, String figure) {
        return Long.parseLong((String) after.get(figure)) - Long.parseLong((String) before.get(figure));
    }

    @Test
    void aManagedPersonalAndroidDeviceIsCounted() throws Exception {
        // The id falls between 700000000000 and 700099999999. A remainder of 12345678, for
        // example, gives 700012345678.
        long resourceId = 700000000000L + System.nanoTime() % 100000000L;
        Map before = figures();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // Only ManagedDevice is written, with no Resource row; the figures are read from this
            // table alone.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, 2, 2, 2)")) {
                insert.setLong(1, resourceId);
                insert.setString(2, "tracker-" + resourceId);
                insert.executeUpdate();
            }
            try {
                Map after = figures();
                assertEquals(1, delta(before, after, "managed_device_count"));
                assertEquals(1, delta(before, after, "managed_android_device_count"));
                assertEquals(0, delta(before, after, "managed_ios_device_count"));
                assertEquals(1, delta(before, after, "managed_personal_device_count"));
                assertEquals(1, delta(before, after, "device_without_request_count"));
            } finally {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?")) {
                    delete.setLong(1, resourceId);
                    delete.executeUpdate();
                }
            }
        }
    }
}
