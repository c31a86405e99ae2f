/*
 * Stores a Resource row for fresh ids before each test and, through actions, a ManagedDevice row
 * with the OWNED_BY value the test picks. It then asks
 * MDMInventoryActionListenerImpl.mdmInventoryActions for that device and indexes the returned
 * actions by name. The tests check which actions are left out entirely and which are listed with
 * isEnabled true or false, with and without a LostModeTrackInfo row. Rows are removed after each
 * test, lost mode first and Resource last.
 */
package com.me.mdm.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The inventory actions MDM hands the endpoint side for a managed device. */
class MDMInventoryActionListenerImplTest {

    /**
     * nanoTime 123456789012 gives customer 8456789012 and device 8456789013; each new test
     * instance gets new ids.
     */
    private final long customer = System.nanoTime() % 1000000000L + 8000000000L;
    private final long device = customer + 1;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", device, "inv-actions-" + device, customer);
    }

    @AfterEach
    void clean() throws Exception {
        sql("DELETE FROM LostModeTrackInfo WHERE RESOURCE_ID = ?", device);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", device);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", device);
    }

    private static void sql(String statement, Object... values) throws Exception {
        try (java.sql.Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private Map<String, JSONObject> actions(int ownedBy) throws Exception {
        // ManagedDevice is inserted here rather than in setUp because OWNED_BY differs per test,
        // so each test calls actions once.
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, 1, 2, ?)", device, "inv-actions-" + device, ownedBy);
        JSONObject reply = new MDMInventoryActionListenerImpl().mdmInventoryActions(new JSONObject().put("CUSTOMER_ID", customer).put("deviceID", device));
        assertTrue(reply.getBoolean("isSuccessfull"));
        Map<String, JSONObject> byName = new HashMap<>();
        JSONArray list = reply.getJSONArray("actions");
        for (int i = 0; i < list.length(); i++) {
            // A later action with the same name replaces an earlier one in the map.
            byName.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
        }
        return byName;
    }

    @Test
    void aCorporateDeviceInLostModeCanBeWipedAndLeaveLostMode() throws Exception {
        sql("INSERT INTO LostModeTrackInfo (RESOURCE_ID, TRACKING_STATUS) VALUES (?, 4)", device);
        Map<String, JSONObject> actions = actions(1);
        // containsKey checks that an action is left out; the getBoolean checks below need the
        // action to be listed and fail if it is missing.
        assertFalse(actions.containsKey("scan"));
        assertFalse(actions.containsKey("restart"));
        assertFalse(actions.containsKey("enable_lost_mode"));
        assertTrue(actions.get("disable_lost_mode").getBoolean("isEnabled"));
        assertTrue(actions.get("complete_wipe").getBoolean("isEnabled"));
        assertFalse(actions.get("fetch_location").getBoolean("isEnabled"));
    }

    @Test
    void aPersonalDeviceHasNoCompleteWipe() throws Exception {
        Map<String, JSONObject> actions = actions(2);
        assertTrue(actions.containsKey("enable_lost_mode"));
        assertFalse(actions.get("complete_wipe").getBoolean("isEnabled"));
        // A disabled action carries its reason in remarks, which is compared here word for word.
        assertEquals("A complete wipe is for corporate devices only.", actions.get("complete_wipe").getString("remarks"));
        assertTrue(actions.get("corporate_wipe").getBoolean("isEnabled"));
    }
}
