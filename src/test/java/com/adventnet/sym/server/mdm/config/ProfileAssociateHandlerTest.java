/*
 * Seeds a customer with one user and one device, and an app-update profile with an older and a
 * current collection. It also seeds a pending install command for the older collection on the
 * device. It then signals through AppUpdatePolicyNetworkListener.deviceManaged that the device is
 * managed. The assertions use SQL to read the device's status for the current collection, the
 * current collection's install command, and whether the older command is still queued. Setup runs
 * before each test and deletes every seeded row first, so each run starts from the same rows.
 */
package com.adventnet.sym.server.mdm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AppUpdatePolicyNetworkListener;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Associating a policy with a device queues the work for the device: the collection is in progress
 * for it, its install command is pending, and an older version's pending install command is
 * dropped (driven by a newly managed device getting the all-device app update policy).
 */
class ProfileAssociateHandlerTest {

    /**
     * Fixed keys shared by the seed SQL, the event and the queries; DEVICE also appears in the
     * UDID 'udid-97003'.
     */
    private static final long CUSTOMER = 97001L, USER = 97002L, DEVICE = 97003L;
    private static final long PROFILE = 97010L, OLD_COLLECTION = 97011L, COLLECTION = 97012L;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Deletes run from dependent rows back to the rows they point at, and inserts run the
        // other way. COLLECTION is the profile's recent collection and the all-device update
        // policy's collection. MdCommands is never deleted, so its insert ignores a conflict on
        // reruns. The device's command row takes COMMAND_ID from MdCommands through INSERT ...
        // SELECT by UUID.
        sql("DELETE FROM RecentProfileForResource WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM CollnToResources WHERE COLLECTION_ID IN (" + OLD_COLLECTION + "," + COLLECTION + ")",
            "DELETE FROM MdCommandsToDevice WHERE RESOURCE_ID = " + DEVICE,
            "DELETE FROM ProfileToCollection WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM RecentProfileToColln WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM AutoAppUpdateConfigToCollection WHERE COLLECTION_ID = " + COLLECTION,
            "DELETE FROM Profile WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM Collection WHERE COLLECTION_ID IN (" + OLD_COLLECTION + "," + COLLECTION + ")",
            "DELETE FROM ManagedUserToDevice WHERE MANAGED_DEVICE_ID = " + DEVICE,
            "DELETE FROM ManagedUser WHERE MANAGED_USER_ID = " + USER,
            "DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE,
            "DELETE FROM Resource WHERE RESOURCE_ID IN (" + USER + "," + DEVICE + ")",
            "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + USER + ", 'jane', 2, " + CUSTOMER + ")",
            "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + DEVICE + ", 'phone', 120, " + CUSTOMER + ")",
            "INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS) VALUES (" + USER + ", 'jane@example.com')",
            "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (" + DEVICE + ", 'udid-97003', 1, 2)",
            "INSERT INTO ManagedUserToDevice (MANAGED_DEVICE_ID, MANAGED_USER_ID) VALUES (" + DEVICE + ", " + USER + ")",
            "INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, IS_MOVED_TO_TRASH, LAST_MODIFIED_BY) VALUES (" + PROFILE + ", 'All apps', 12, 1, FALSE, 1)",
            "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (" + PROFILE + ", " + CUSTOMER + ")",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (" + OLD_COLLECTION + ", 'All apps'), (" + COLLECTION + ", 'All apps')",
            "INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (" + OLD_COLLECTION + ", " + PROFILE + "), (" + COLLECTION + ", " + PROFILE + ")",
            "INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (" + PROFILE + ", " + COLLECTION + ")",
            "INSERT INTO AutoAppUpdateConfigToCollection (COLLECTION_ID, APP_UPDATE_CONF_ID, IS_ALL_DEVICE_POLICY) VALUES (" + COLLECTION + ", 1, TRUE)",
            "INSERT INTO MdCommands (COMMAND_UUID, COMMAND_TYPE) VALUES ('InstallProfile;Collection=" + OLD_COLLECTION + "', 'InstallProfile') ON CONFLICT DO NOTHING",
            "INSERT INTO MdCommandsToDevice (COMMAND_ID, RESOURCE_ID, UDID, COMMAND_REPOSITORY_TYPE, RESOURCE_COMMAND_STATUS) SELECT COMMAND_ID, " + DEVICE
                    + ", 'udid-97003', 1, 12 FROM MdCommands WHERE COMMAND_UUID = 'InstallProfile;Collection=" + OLD_COLLECTION + "'");
    }

    @Test
    void associationQueuesTheInstallCommandAndDropsTheOlderVersions() throws Exception {
        // platformType is set to 1 to match the seeded device and profile.
        DeviceEvent event = new DeviceEvent(DEVICE, CUSTOMER);
        event.platformType = 1;

        new AppUpdatePolicyNetworkListener().deviceManaged(event);

        // The current collection's row for the device is expected at status 3, and its install
        // command at 12, the status the older command was seeded with.
        assertEquals(3L, queryLong("SELECT STATUS FROM CollnToResources WHERE COLLECTION_ID = " + COLLECTION + " AND RESOURCE_ID = " + DEVICE));
        assertEquals(12L, queryLong(pendingCommand(COLLECTION)));
        // The older collection's command row must be gone from the device, not just changed.
        assertFalse(exists(pendingCommand(OLD_COLLECTION)), "the older version's pending command is dropped");
    }

    /**
     * Builds a query for the device's status on the install command whose UUID is
     * 'InstallProfile;Collection=' plus the collection id, the form the seeded command also uses.
     */
    private static String pendingCommand(long collection) {
        return "SELECT d.RESOURCE_COMMAND_STATUS FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE c.COMMAND_UUID = 'InstallProfile;Collection="
                + collection + "' AND d.RESOURCE_ID = " + DEVICE;
    }

    /**
     * Runs the statements in order on one connection; the first that throws stops the rest, and
     * the connection and statement are closed either way.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /**
     * True when the query returns at least one row.
     */
    private static boolean exists(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next();
        }
    }

    /**
     * Returns the first column of the first row, or null when there is no row; JDBC getLong gives
     * 0 for an SQL NULL.
     */
    private static Long queryLong(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }
}
