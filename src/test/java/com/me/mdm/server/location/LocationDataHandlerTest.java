/*
 * Runs two Windows quick-scan responses carrying a latitude and a longitude through
 * WindowsQuickScanCommand, then checks the location tables for a fixed device id. The quickScan
 * helper builds a SyncML Results message with two RemoteFind Location items. It converts the
 * message with XML2SyncMLMessageConverter and passes it along with a device JSON. The test clears
 * the device's location rows before and after the scans.
 */
package com.me.mdm.server.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.core.windows.commands.WindowsQuickScanCommand;
import com.me.mdm.framework.syncml.xml.XML2SyncMLMessageConverter;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Windows device's quick scan that reports its location: the location is kept and becomes the device's recent one.
 */
class LocationDataHandlerTest {

    /**
     * Fixed id with no Resource or ManagedDevice row; the location rows refer to it directly.
     */
    private static final long DEVICE = 778801L;

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    private static void quickScan(String latitude, String longitude) throws Exception {
        // The coordinates are spliced in as the Data text of the Latitude and Longitude items,
        // under CmdRef MDMQuickScan.
        String syncML = "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>"
                + "<SessionID>1</SessionID><MsgID>2</MsgID><Target><LocURI>https://127.0.0.1/mdm/client/v1/wpserver</LocURI></Target>"
                + "<Source><LocURI>LOC-DEVICE-1</LocURI></Source></SyncHdr><SyncBody>"
                + "<Results><CmdID>3</CmdID><MsgRef>1</MsgRef><CmdRef>MDMQuickScan</CmdRef>"
                + "<Item><Source><LocURI>./Vendor/MSFT/RemoteFind/Location/Latitude</LocURI></Source><Data>" + latitude + "</Data></Item>"
                + "<Item><Source><LocURI>./Vendor/MSFT/RemoteFind/Location/Longitude</LocURI></Source><Data>" + longitude + "</Data></Item>"
                + "</Results><Final/></SyncBody></SyncML>";
        // The UDID here matches the Source LocURI of the SyncML header.
        JSONObject device = new JSONObject().put("RESOURCE_ID", DEVICE).put("CUSTOMER_ID", 1L).put("UDID", "LOC-DEVICE-1");
        new WindowsQuickScanCommand().processResponse(new XML2SyncMLMessageConverter().transform(syncML), device);
    }

    @Test
    void reportedLocationBecomesTheDevicesRecentLocation() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Clearing first makes the row count below reflect only this run's two scans.
            st.execute("DELETE FROM DeviceRecentLocation WHERE RESOURCE_ID = " + DEVICE);
            st.execute("DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = " + DEVICE);
            quickScan("12.97", "77.59");
            // The recent location is expected to point at this second scan, 13.08 and 80.27, while
            // both detail rows remain.
            quickScan("13.08", "80.27");
            String recent = "SELECT d.LATITUDE, d.LONGITUDE, d.LOCATED_TIME FROM DeviceRecentLocation r"
                    + " JOIN MdDeviceLocationDetails d ON d.LOCATION_DETAIL_ID = r.LOCATION_DETAIL_ID WHERE r.RESOURCE_ID = " + DEVICE;
            try (ResultSet rs = st.executeQuery(recent)) {
                assertTrue(rs.next());
                assertEquals("13.08", rs.getString(1));
                assertEquals("80.27", rs.getString(2));
                // Only a positive LOCATED_TIME is required, not a particular value.
                assertTrue(rs.getLong(3) > 0);
            }
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM MdDeviceLocationDetails WHERE RESOURCE_ID = " + DEVICE)) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
            // The recent-location rows are deleted before the detail rows they join to.
            st.execute("DELETE FROM DeviceRecentLocation WHERE RESOURCE_ID = " + DEVICE);
            st.execute("DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = " + DEVICE);
        }
    }
}
