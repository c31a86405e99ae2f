/*
 * Measures the device control tracker by differences between two getTrackerProperties snapshots.
 * Between them the test inserts two policies, their device policy and file access rows, one
 * trusted device and two audit events, all with ids offset from a per-run base. The finally block
 * deletes these rows, children first.
 */
package com.me.smp.dcm.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.medc.METrackerDeviceControlImpl;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The device control usage tracker, run as the tracker framework runs it (getTrackerProperties):
 * two published Windows device policies, one blocking removable storage but trusting a removable
 * storage device (counted as Allow), one leaving removable storage unchanged; one device audited
 * twice.
 */
class METrackerDeviceControlTest {

    /**
     * Multiplied by 100 so that one run's ids, B+1 to B+42, stay below the next possible base.
     */
    private static final long B = System.nanoTime() % 1_000_000_000L * 100 + 8_000_000_000_000L;

    private static void sql(String statement, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * optInt with a default of 0 lets a field that appears only in the later snapshot be counted
     * from zero.
     */
    private static int delta(Properties before, Properties after, String key, String field) {
        return section(after, key).optInt(field, 0) - section(before, key).optInt(field, 0);
    }

    /**
     * A section may be stored as a JSONObject or as JSON text; text is parsed, so the caller
     * always gets an object.
     */
    private static JSONObject section(Properties props, String key) {
        Object value = props.get(key);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
    }

    @Test
    void policiesTrustedDevicesAndAuditAreCounted() throws Exception {
        ServerStart.applySchema(new File("home"));
        Properties before = new METrackerDeviceControlImpl().getTrackerProperties();
        try {
            // Both rows have STATUS 2 and PLATFORM_ID 1 and are not deleted, which gives the
            // Published delta of 2.
            sql("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, PLATFORM_ID, STATUS, IS_DELETED) VALUES (?, ?, 'Device', 1, 2, FALSE), (?, ?, 'Device', 1, 2, FALSE)", B + 1, "dcp " + B, B + 2, "dcp2 " + B);
            // Policy B+1 has DISABLED_DEVICES 6 and policy B+2 has NO_CHANGE_DEVICES 2. The
            // assertions expect B+1 as Allow, because it trusts a device, and B+2 as No_change.
            sql("INSERT INTO DevicePolicy (DEVICE_POLICY_ID, POLICY_ID, DISABLED_DEVICES, NO_CHANGE_DEVICES) VALUES (?, ?, 6, 0), (?, ?, 0, 2)", B + 11, B + 1, B + 12, B + 2);
            // Only B+1's device policy turns read-only on, hence a Read_Only delta of 1.
            sql("INSERT INTO DPFileAccessControl (DEVICE_POLICY_ID, ENABLE_READONLY) VALUES (?, TRUE), (?, FALSE)", B + 11, B + 12);
            // The whitelist value equals the audited devices' instance path, and the next rows tie
            // it to device type 2 and to policy B+1.
            sql("INSERT INTO WhitelistDetails (WHITELIST_ID, WHITELIST_TYPE, WHITELIST_VALUE, IS_DELETED) VALUES (?, 1, ?, FALSE)", B + 21, "USBSTOR\\Disk\\" + B);
            sql("INSERT INTO WhitelistToDeviceType (WHITELIST_ID, SUPPORTED_DEVICE_TYPE_ID) VALUES (?, 2)", B + 21);
            sql("INSERT INTO PolicyToWhitelistRel (POLICY_TD_ID, POLICY_ID, WHITELIST_ID) VALUES (?, ?, ?)", B + 31, B + 1, B + 21);
            sql("INSERT INTO DeviceAuditEvents (DEVICEAUDIT_ID, SUPPORTED_DEVICE_TYPE_ID, DEVICE_INSTANCE_PATH) VALUES (?, 2, ?), (?, 2, ?)", B + 41, "USBSTOR\\Disk\\" + B, B + 42, "USBSTOR\\Disk\\" + B);

            Properties after = new METrackerDeviceControlImpl().getTrackerProperties();

            assertEquals(2, delta(before, after, "OverallPolicy_Status", "Published"));
            assertEquals(1, delta(before, after, "RSD_ADVANCED_SETTING", "Allow"));
            assertEquals(0, delta(before, after, "RSD_ADVANCED_SETTING", "Block"));
            assertEquals(1, delta(before, after, "RSD_ADVANCED_SETTING", "No_change"));
            assertEquals(1, delta(before, after, "RSD_ADVANCED_SETTING", "Read_Only"));
            // Per-type sections are keyed by the device type id as a string, here "2".
            assertEquals(1, delta(before, after, "Trusted_Device", "2"));
            assertEquals(2, delta(before, after, "DeviceAudit_By_Type", "2"));
            // Both audit events share one instance path, so two events count as one unique device.
            assertEquals(1, delta(before, after, "UniqueDevice", "2"));
            // Counted as rows of the DeviceAuditEvents table.
            assertEquals(2, delta(before, after, "Table_Data", "DeviceAuditEvents"));
        } finally {
            sql("DELETE FROM DeviceAuditEvents WHERE DEVICEAUDIT_ID IN (?, ?)", B + 41, B + 42);
            sql("DELETE FROM PolicyToWhitelistRel WHERE POLICY_TD_ID = ?", B + 31);
            sql("DELETE FROM WhitelistToDeviceType WHERE WHITELIST_ID = ?", B + 21);
            sql("DELETE FROM WhitelistDetails WHERE WHITELIST_ID = ?", B + 21);
            sql("DELETE FROM DPFileAccessControl WHERE DEVICE_POLICY_ID IN (?, ?)", B + 11, B + 12);
            sql("DELETE FROM DevicePolicy WHERE DEVICE_POLICY_ID IN (?, ?)", B + 11, B + 12);
            sql("DELETE FROM Policy WHERE POLICY_ID IN (?, ?)", B + 1, B + 2);
        }
    }
}
