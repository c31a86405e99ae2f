/*
 * Sets up two groups, sets and modes for a fresh customer through plain SQL, each mode bound to
 * its own group, then submits settings that bind both modes to the second group. The handler must
 * refuse with COM0008 and leave the first mode's stored group as it was.
 */
package com.me.mdm.server.switchmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A customer's personal and work mode sets, saved with the device groups their modes are bound to. */
class SwitchWorkModeSettingsHandlerTest {

    /**
     * One set in the request's shape: the set's id and name plus a single mode named work bound to
     * groupId.
     */
    private static JSONObject set(long setId, long modeId, long groupId) {
        JSONObject mode = new JSONObject().put("mode_id", modeId).put("mode_name", "work").put("group_id", groupId);
        return new JSONObject().put("set_id", setId).put("set_name", "set " + setId).put("mode_details", new JSONArray().put(mode));
    }

    @Test
    void modeMovedToTheGroupAnotherModeKeepsIsRefused() throws Exception {
        ServerStart.applySchema(new File("home"));
        // A nanoTime customer id keeps these rows apart from any other customer's modes and
        // groups.
        long customer = System.nanoTime();
        long[] groups = new long[2];
        long[] sets = new long[2];
        long[] modes = new long[2];
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (int i = 0; i < 2; i++) {
                groups[i] = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "group " + i, customer);
                TestUsers.id(c, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 6, 1) RETURNING RESOURCE_ID", groups[i]);
                sets[i] = TestUsers.id(c, "INSERT INTO WorkModeSetDetails (SET_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING SET_ID", "set " + i, customer);
                modes[i] = TestUsers.id(c, "INSERT INTO ModeDetails (MODE_NAME, CUSTOMER_ID) VALUES ('work', ?) RETURNING MODE_ID", customer);
                TestUsers.id(c, "INSERT INTO ModeToGroupRel (SET_ID, MODE_ID, GROUP_ID) VALUES (?, ?, ?) RETURNING SET_ID", sets[i], modes[i], groups[i]);
            }
        }
        // Only the first mode's group changes: it moves to groups[1], which the second mode keeps.
        JSONObject settings = new JSONObject().put("MODE_SETTINGS", new JSONArray().put(set(sets[0], modes[0], groups[1])).put(set(sets[1], modes[1], groups[1])));

        APIHTTPException refused = assertThrows(APIHTTPException.class, () -> new SwitchWorkModeSettingsHandler().saveWorkModeSettings(settings, customer, 1L));

        assertEquals("COM0008", refused.getErrorCode());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The refusal must not have stored the move: the first mode's binding still reads
            // groups[0].
            assertEquals(groups[0], TestUsers.id(c, "SELECT GROUP_ID FROM ModeToGroupRel WHERE MODE_ID = ?", modes[0]));
        }
    }
}
