/*
 * Checks that MEDCTrackerUACImpl reports the TotUserLoginCount and LstLoginAt usage counters
 * inside DCUser_Details. The test sets both counters through METrackerUtil and reads the figures
 * back. Each counter's earlier value is read directly from METrackParams first and restored in
 * finally: written back if it existed, deleted if it did not.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The user-management usage figures report the login count and the last login time that the server keeps as
 * usage counters (METrackParams), each read under its own name.
 */
class MEDCTrackerUACImplTest {

    @Test
    void loginCountAndLastLoginTimeAreReportedFromTheirCounters() throws Exception {
        ServerStart.applySchema(new File("home"));
        // These are the stored values before the test; null means the counter did not exist yet.
        String count = counter("TotUserLoginCount");
        String lastLogin = counter("LstLoginAt");
        try {
            METrackerUtil.addOrUpdateMETrackParams("TotUserLoginCount", "7");
            METrackerUtil.addOrUpdateMETrackParams("LstLoginAt", "1700000000000");

            JSONObject userDetails = new JSONObject(new MEDCTrackerUACImpl().getTrackerProperties().getProperty("DCUser_Details"));

            assertEquals(7, userDetails.getInt("TotUserLoginCount"));
            // This value is beyond int range, so it is read with getLong.
            assertEquals(1700000000000L, userDetails.getLong("LstLoginAt"));
        } finally {
            restore("TotUserLoginCount", count);
            restore("LstLoginAt", lastLogin);
        }
    }

    /**
     * Returns the stored value for the name, or null when there is no row.
     */
    private static String counter(String name) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM METrackParams WHERE PARAM_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * A saved value is written back. A null means the counter did not exist before, so its row is
     * deleted instead of being left with the test value.
     */
    private static void restore(String name, String value) throws Exception {
        if (value != null) {
            METrackerUtil.addOrUpdateMETrackParams(name, value);
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM METrackParams WHERE PARAM_NAME = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }
}
