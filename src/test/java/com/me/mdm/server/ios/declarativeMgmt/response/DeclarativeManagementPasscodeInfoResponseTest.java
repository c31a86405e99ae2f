/*
 * Seeds a device and one profile with two collections, each carrying a collection error for the
 * device: 48001 on COLLECTION and 21009 on OTHER_COLLECTION. It then feeds a
 * DeclarativeManagementPasscodeInfo queue item through
 * AppleDeclarativeManagementResponseProcessor. Setup and teardown run around each test with plain
 * JDBC through the sql helper, and queryLong reads single numbers back. Teardown removes the
 * queued commands, status and error rows before the collections, the profile and finally the
 * device, including rows the run may have added such as InstallProfile commands and
 * CollnToResources.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A device's declarative passcode report that its passcode is compliant with its profiles sends it
 * again the profiles it refused for the passcode restriction (error 48001), and no other.
 */
class DeclarativeManagementPasscodeInfoResponseTest {

    /**
     * Ids start at 96000000 plus ten times a nanoTime remainder below a million, so each run gets
     * a fresh block of ten ids. For example, a remainder of 123456 gives BASE 97234560 and DEVICE
     * 97234561; only offsets 0 to 4 are used.
     */
    private static final long BASE = 96000000L + System.nanoTime() % 1000000L * 10;
    private static final long CUSTOMER = BASE, DEVICE = BASE + 1, PROFILE = BASE + 2, COLLECTION = BASE + 3, OTHER_COLLECTION = BASE + 4;
    /**
     * The UDID is built from DEVICE, so the queue item's DeviceData points at this run's device.
     */
    private static final String UDID = "udid-ddm-" + DEVICE;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'ipad', 120, ?)", DEVICE, CUSTOMER);
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 1, 2)", DEVICE, UDID);
        // One profile, not in trash, which the next line ties to the customer; both collections
        // below belong to it.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, IS_MOVED_TO_TRASH, LAST_MODIFIED_BY) VALUES (?, 'Restrictions', 1, 1, FALSE, 1)", PROFILE);
        sql("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?)", PROFILE, CUSTOMER);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, 'Restrictions'), (?, 'Restrictions')", COLLECTION, OTHER_COLLECTION);
        sql("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?), (?, ?)", COLLECTION, PROFILE, OTHER_COLLECTION, PROFILE);
        // These two error rows are the split under test: 48001 is the refusal to resend, and 21009
        // must be left alone.
        sql("INSERT INTO MDMCollnToResErrorCode (COLLECTION_ID, RESOURCE_ID, ERROR_CODE) VALUES (?, ?, 48001), (?, ?, 21009)", COLLECTION, DEVICE, OTHER_COLLECTION, DEVICE);
    }

    @AfterEach
    void tearDown() throws Exception {
        sql("DELETE FROM MdCommandsToDevice WHERE RESOURCE_ID = ?", DEVICE);
        // InstallProfile commands are keyed by a COMMAND_UUID built from the collection id, the
        // same form the assertion queries.
        sql("DELETE FROM MdCommands WHERE COMMAND_UUID IN (?, ?)", "InstallProfile;Collection=" + COLLECTION, "InstallProfile;Collection=" + OTHER_COLLECTION);
        sql("DELETE FROM MDMCollnToResErrorCode WHERE RESOURCE_ID = ?", DEVICE);
        sql("DELETE FROM CollnToResources WHERE RESOURCE_ID = ?", DEVICE);
        sql("DELETE FROM RecentProfileForResource WHERE RESOURCE_ID = ?", DEVICE);
        sql("DELETE FROM MdSecurityInfo WHERE RESOURCE_ID = ?", DEVICE);
        sql("DELETE FROM ProfileToCollection WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM Collection WHERE COLLECTION_ID IN (?, ?)", COLLECTION, OTHER_COLLECTION);
        sql("DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM Profile WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", DEVICE);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", DEVICE);
    }

    @Test
    void compliantPasscodeSendsAgainTheProfilesRefusedForThePasscode() throws Exception {
        JSONObject deviceData = new JSONObject().put("UDID", UDID)
                .put("message", new JSONObject().put("passcode", new JSONObject().put("is-compliant", true).put("is-present", true)));
        DCQueueData queueData = new DCQueueData();
        // DeviceData is nested as a JSON string inside queueData, and CUSTOMER_ID travels
        // separately in queueExtnTableData.
        queueData.queueData = new JSONObject().put("DeviceData", deviceData.toString()).toString();
        queueData.queueExtnTableData = new HashMap<>();
        queueData.queueExtnTableData.put("CUSTOMER_ID", CUSTOMER);
        queueData.postTime = System.currentTimeMillis();

        // The queue name routes the item to the passcode info handling.
        AppleDeclarativeManagementResponseProcessor.getInstance().processDeclarativeManagementQueue("DeclarativeManagementPasscodeInfo", queueData);

        // STATUS 3 on CollnToResources is the value expected for the collection being sent again.
        assertEquals(3L, queryLong("SELECT STATUS FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", COLLECTION, DEVICE));
        // Exactly one InstallProfile command for COLLECTION is queued to the device.
        assertEquals(1L, queryLong("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE c.COMMAND_UUID = ? AND d.RESOURCE_ID = ?",
                "InstallProfile;Collection=" + COLLECTION, DEVICE));
        assertFalse(queryLong("SELECT COUNT(*) FROM MDMCollnToResErrorCode WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", COLLECTION, DEVICE) > 0, "the handled error is dropped");
        // No CollnToResources row for OTHER_COLLECTION shows that the 21009 case was not sent
        // again.
        assertFalse(queryLong("SELECT COUNT(*) FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", OTHER_COLLECTION, DEVICE) > 0, "another error is left alone");
    }

    /**
     * Opens a fresh connection for each statement and binds the values by position, with JDBC
     * indexes starting at 1.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Returns the first column of the first row. Every query passed here is expected to return one
     * row, either a STATUS or a COUNT.
     */
    private static long queryLong(String query, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
