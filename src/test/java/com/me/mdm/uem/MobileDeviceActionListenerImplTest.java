/*
 * Checks the FETCH_RAP_MOBILE_DEVICE_DETAILS action of the modern management API against rows the
 * test writes itself. setUp applies the schema and adds three devices of one customer id: tablet
 * and phone with agent type 101, a third device with type 3. It also adds a tools-action row for
 * the phone and meeting rows of status 1 for the tablet and 2 for the phone. devices() sends the
 * request and returns its list, and clean deletes every row by resource id after each test. The
 * assertions expect searching and plain listing to return only the type-101 devices, recent
 * sessions only the phone, and live sessions only the tablet.
 */
package com.me.mdm.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.galderel.integration.mdm.GaldeRelDCModernMgmtAPIImpl;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The remote access agent's mobile devices that the remote access tools list with the computers. */
class MobileDeviceActionListenerImplTest {

    /**
     * Customer id from nanoTime modulo 10^9 plus 7×10^9; e.g. a nanoTime ending in 123456789 gives
     * 7123456789. Rows of separate runs then rarely share ids.
     */
    private final long customer = System.nanoTime() % 1000000000L + 7000000000L;
    /**
     * The device ids follow the customer id, and JUnit makes a new instance for each test, so each
     * test gets its own ids.
     */
    private final long tablet = customer + 1;
    private final long phone = customer + 2;
    private final long otherAgent = customer + 3;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        device(tablet, "rap-tablet-" + customer, 101);
        device(phone, "rap-phone-" + customer, 101);
        // The third device's name also contains "tablet", so its absence from the TABLET search
        // rests on its agent type 3 alone.
        device(otherAgent, "rap-tablet-other-" + customer, 3);
        // Only the phone has a tools-action row, and the recent-sessions assertion expects just
        // the phone.
        sql("INSERT INTO ToolsActionStatus (RESOURCE_ID, FEATURE_CODE, LAST_UPDATED_TIME) VALUES (?, 1, ?)", phone, System.currentTimeMillis());
        // The live-session test expects only the tablet, the device whose meeting status is 1.
        sql("INSERT INTO RCOnGoingMeetings (RESOURCE_ID, MEETING_STATUS, LOGIN_ID, MEETING_REQUEST_TIME) VALUES (?, 1, 1, ?)", tablet, System.currentTimeMillis());
        sql("INSERT INTO RCOnGoingMeetings (RESOURCE_ID, MEETING_STATUS, LOGIN_ID, MEETING_REQUEST_TIME) VALUES (?, 2, 1, ?)", phone, System.currentTimeMillis());
    }

    @AfterEach
    void clean() throws Exception {
        // For each id, the rows referring to the resource are deleted before its Resource row.
        for (long id : new long[]{tablet, phone, otherAgent}) {
            sql("DELETE FROM ToolsActionStatus WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM RCOnGoingMeetings WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", id);
            sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", id);
        }
    }

    /**
     * The ManagedDevice row reuses the device name as its UDID.
     */
    private void device(long id, String name, int agentType) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", id, name, customer);
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, AGENT_TYPE) VALUES (?, ?, 2, 2, ?)", id, name, agentType);
    }

    /**
     * Binds values to placeholders 1..n in order on a fresh connection; the connection and
     * statement close even when execute throws.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (java.sql.Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * The filter holds generic_search only when search isn't null. The test fails unless
     * isSuccessfull is true, and mobile_device_list is returned.
     */
    private JSONArray devices(String action, String search) {
        JSONObject filter = new JSONObject();
        if (search != null) {
            filter.put("generic_search", search);
        }
        JSONObject reply = new GaldeRelDCModernMgmtAPIImpl().mobileDeviceActionListener(MobileDeviceAction.FETCH_RAP_MOBILE_DEVICE_DETAILS,
                new JSONObject().put("action", action).put("CUSTOMER_ID", customer).put("filter", filter));
        assertTrue(reply.getBoolean("isSuccessfull"));
        return reply.getJSONArray("mobile_device_list");
    }

    @Test
    void searchAndRecentSessionsListOnlyTheRemoteAccessAgentsDevices() {
        JSONArray found = devices("fetch_rap_devices", "TABLET");
        assertEquals(1, found.length());
        // resourceID comes back as a string, so the id is compared as text.
        assertEquals(String.valueOf(tablet), found.getJSONObject(0).getString("resourceID"));
        // Without a search both type-101 devices are listed and the type-3 one isn't.
        assertEquals(2, devices("fetch_rap_devices", null).length());
        JSONArray recent = devices("fetch_recent_session_rap_devices", null);
        assertEquals(1, recent.length());
        assertEquals("rap-phone-" + customer, recent.getJSONObject(0).getString("deviceName"));
    }

    @Test
    void liveSessionsAreTheDevicesWithAMeetingInProgress() {
        JSONArray live = devices("fetch_live_session_rap_devices", null);
        assertEquals(1, live.length());
        assertEquals(String.valueOf(tablet), live.getJSONObject(0).getString("resourceID"));
    }
}
