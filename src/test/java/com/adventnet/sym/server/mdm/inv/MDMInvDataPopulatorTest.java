/*
 * Drives DeclarativeManagementDeviceFilevaultInfoResponse.processQueuedCommand with FileVault
 * status messages for the fixed RESOURCE_ID 97201 and reads MDMDeviceFileVaultInfo back through
 * JDBC. The test clears the row, reports enabled, and sets IS_PERSONAL_RECOVERY_KEY directly. It
 * then reports disabled and checks that the second report changes only the column it carries and
 * leaves the other columns as they were.
 */
package com.adventnet.sym.server.mdm.inv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementDeviceFilevaultInfoResponse;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A Mac's FileVault report (declarative management status) is stored for the device. */
class MDMInvDataPopulatorTest {

    /**
     * A fixed id, so the delete at the start of the test removes any row left by an earlier run.
     */
    private static final long DEVICE = 97201L;

    /**
     * Builds {"RESOURCE_ID":97201,"message":{"diskmanagement":{"filevault":{"enabled":...}}}} and
     * hands it to the response handler.
     */
    private static void report(boolean enabled) throws Exception {
        JSONObject params = new JSONObject().put("RESOURCE_ID", DEVICE)
                .put("message", new JSONObject().put("diskmanagement", new JSONObject().put("filevault", new JSONObject().put("enabled", enabled))));
        new DeclarativeManagementDeviceFilevaultInfoResponse().processQueuedCommand(params);
    }

    @Test
    void fileVaultStateIsStoredAndLaterReportsKeepTheOtherValues() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM MDMDeviceFileVaultInfo WHERE RESOURCE_ID = " + DEVICE);
        }
        report(true);
        // Booleans are compared as the strings the JDBC driver returns for this column, "t" and
        // "f".
        assertEquals("t", row("IS_ENCRYPTION_ENABLED"));

        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Set outside the handler, so the next report can show that it leaves this column
            // alone.
            st.execute("UPDATE MDMDeviceFileVaultInfo SET IS_PERSONAL_RECOVERY_KEY = TRUE WHERE RESOURCE_ID = " + DEVICE);
        }
        report(false);
        assertEquals("f", row("IS_ENCRYPTION_ENABLED"));
        assertEquals("t", row("IS_PERSONAL_RECOVERY_KEY"));
        assertNull(row("PERSONAL_RECOVERY_KEY_IDENTIFIER"), "a value never reported stays unset");
    }

    /**
     * Returns the column's value from the device's row as a string, or null when no row exists;
     * the column name is placed into the SQL text, and only constants are passed here.
     */
    private static String row(String column) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT " + column + " FROM MDMDeviceFileVaultInfo WHERE RESOURCE_ID = " + DEVICE)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
