/*
 * Gives one made-up device OS 17.1 and three available updates, 17.2, 17.10 and 18.0. It then
 * passes a declarative device info message reporting 17.10 to
 * DeclarativeManagementDeviceInfoResponse.processQueuedCommand. MdDeviceLastOSUpgrade must then
 * hold 17.10 with the message's postTime as the upgrade time, and only 18.0 may remain available.
 */
package com.me.mdm.server.updates.osupdates;

import com.me.server.start.TestUsers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementDeviceInfoResponse;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A device's declarative device info report with a new OS version records the upgrade time and drops the updates
 * that version holds from the device's available updates.
 */
class ResourceOSUpdateDataHandlerTest {

    /**
     * nanoTime 123456789012 gives 400000000000 + 56789012 = 400056789012.
     */
    private static final long RESOURCE_ID = 400000000000L + System.nanoTime() % 100000000L;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(connection, "INSERT INTO MdDeviceInfo (RESOURCE_ID, OS_VERSION) VALUES (?, '17.1')", RESOURCE_ID);
            // Three rows go in through one statement, with each placeholder bound to the same
            // RESOURCE_ID.
            TestUsers.update(connection, "INSERT INTO DeviceAvailableOSUpdates (RESOURCE_ID, OS_VERSION) VALUES (?, '17.2'), (?, '17.10'), (?, '18.0')", RESOURCE_ID, RESOURCE_ID, RESOURCE_ID);
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(connection, "DELETE FROM DeviceAvailableOSUpdates WHERE RESOURCE_ID = ?", RESOURCE_ID);
            // MdDeviceLastOSUpgrade is written by the handler, not by setUp, and is cleared here
            // with the rows setUp inserted.
            TestUsers.update(connection, "DELETE FROM MdDeviceLastOSUpgrade WHERE RESOURCE_ID = ?", RESOURCE_ID);
            TestUsers.update(connection, "DELETE FROM MdDeviceInfo WHERE RESOURCE_ID = ?", RESOURCE_ID);
        }
    }


    @Test
    void reportedUpgradeIsRecordedAndItsUpdatesDropped() throws Exception {
        // The version sits at message.device.operating-system.version; postTime is the value
        // expected back as LAST_OS_UPGRADE_TIME.
        JSONObject message = new JSONObject().put("device", new JSONObject().put("operating-system", new JSONObject().put("version", "17.10")));
        new DeclarativeManagementDeviceInfoResponse().processQueuedCommand(new JSONObject()
                .put("RESOURCE_ID", RESOURCE_ID).put("UDID", "ddm-" + RESOURCE_ID).put("postTime", 123456789L).put("message", message));

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement query = connection.prepareStatement("SELECT OS_VERSION, LAST_OS_UPGRADE_TIME FROM MdDeviceLastOSUpgrade WHERE RESOURCE_ID = ?")) {
                query.setLong(1, RESOURCE_ID);
                try (ResultSet rs = query.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("17.10", rs.getString(1));
                    assertEquals(123456789L, rs.getLong(2));
                }
            }
            List<String> left = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("SELECT OS_VERSION FROM DeviceAvailableOSUpdates WHERE RESOURCE_ID = ?")) {
                query.setLong(1, RESOURCE_ID);
                try (ResultSet rs = query.executeQuery()) {
                    while (rs.next()) {
                        left.add(rs.getString(1));
                    }
                }
            }
            // Expecting only 18.0 means 17.2 must be dropped too, which holds only when versions
            // are compared part by part; as plain strings, 17.2 sorts after 17.10.
            assertEquals(List.of("18.0"), left);
        }
    }
}
