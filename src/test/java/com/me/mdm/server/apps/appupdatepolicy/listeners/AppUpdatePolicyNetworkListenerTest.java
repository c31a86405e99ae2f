/*
 * Seeds a customer with one device, its user and two app update policies. The two policies'
 * collections are both linked to one config: one marked IS_ALL_DEVICE_POLICY true, the other
 * false. The test fires deviceManaged with a DeviceEvent for the device. It then reads
 * RecentProfileForResource to see which policy the device now holds and through which collection.
 * setUp calls clean first to clear leftovers, and clean runs again after all tests, deleting link
 * rows before the rows they point to. All SQL is raw text through RelationalAPI.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A newly managed device gets the customer's app update policies that are associated to all
 * devices, and no other policy.
 */
class AppUpdatePolicyNetworkListenerTest {

    /**
     * Fixed ids from one block, so clean finds every seeded row again by id.
     */
    private static final long CUSTOMER = 9740001L;
    private static final long DEVICE = 9740002L;
    private static final long USER = 9740003L;
    private static final long ALL_DEVICE_POLICY = 9740004L;
    private static final long ALL_DEVICE_COLLECTION = 9740005L;
    private static final long GROUP_POLICY = 9740006L;
    private static final long GROUP_COLLECTION = 9740007L;
    private static final long CONFIG = 9740008L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        clean();
        // One statement inserts two Resource rows for the customer, the device and the user, which
        // differ in RESOURCE_TYPE.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + DEVICE + ", 'phone', 120, " + CUSTOMER + "), (" + USER + ", 'user', 2, " + CUSTOMER + ")");
        sql("INSERT INTO ManagedUser (MANAGED_USER_ID) VALUES (" + USER + ")");
        sql("INSERT INTO ManagedUserToDevice (MANAGED_DEVICE_ID, MANAGED_USER_ID) VALUES (" + DEVICE + ", " + USER + ")");
        // Both policies share type 12, the customer and the config. Besides their names and ids,
        // they differ only in the IS_ALL_DEVICE_POLICY flag on their collections.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, LAST_MODIFIED_BY) VALUES (" + ALL_DEVICE_POLICY + ", 'All devices', 12, 1), (" + GROUP_POLICY + ", 'Groups', 12, 1)");
        sql("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (" + ALL_DEVICE_POLICY + ", " + CUSTOMER + "), (" + GROUP_POLICY + ", " + CUSTOMER + ")");
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (" + ALL_DEVICE_COLLECTION + ", 'All devices'), (" + GROUP_COLLECTION + ", 'Groups')");
        sql("INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (" + ALL_DEVICE_POLICY + ", " + ALL_DEVICE_COLLECTION + "), (" + GROUP_POLICY + ", " + GROUP_COLLECTION + ")");
        // One config row for the customer; the next insert points both collections at it.
        sql("INSERT INTO AutoAppUpdateConfigDetails (APP_UPDATE_CONF_ID, CUSTOMER_ID, DISTRIBUTION_TYPE, POLICY_TYPE) VALUES (" + CONFIG + ", " + CUSTOMER + ", 1, 1)");
        sql("INSERT INTO AutoAppUpdateConfigToCollection (COLLECTION_ID, APP_UPDATE_CONF_ID, IS_ALL_DEVICE_POLICY) VALUES (" + ALL_DEVICE_COLLECTION + ", " + CONFIG + ", true), ("
                + GROUP_COLLECTION + ", " + CONFIG + ", false)");
    }

    @AfterAll
    static void clean() throws Exception {
        // setUp seeds neither of these tables; clearing them for the device means a rerun starts
        // with the device holding no policy.
        sql("DELETE FROM RecentProfileForResource WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM CollnToResources WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM AutoAppUpdateConfigToCollection WHERE APP_UPDATE_CONF_ID = " + CONFIG);
        sql("DELETE FROM AutoAppUpdateConfigDetails WHERE APP_UPDATE_CONF_ID = " + CONFIG);
        sql("DELETE FROM RecentProfileToColln WHERE PROFILE_ID IN (" + ALL_DEVICE_POLICY + ", " + GROUP_POLICY + ")");
        sql("DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID IN (" + ALL_DEVICE_POLICY + ", " + GROUP_POLICY + ")");
        sql("DELETE FROM Collection WHERE COLLECTION_ID IN (" + ALL_DEVICE_COLLECTION + ", " + GROUP_COLLECTION + ")");
        sql("DELETE FROM Profile WHERE PROFILE_ID IN (" + ALL_DEVICE_POLICY + ", " + GROUP_POLICY + ")");
        sql("DELETE FROM ManagedUserToDevice WHERE MANAGED_DEVICE_ID = " + DEVICE);
        sql("DELETE FROM ManagedUser WHERE MANAGED_USER_ID = " + USER);
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (" + DEVICE + ", " + USER + ")");
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    /**
     * Returns whether the device has a row for the policy. If it does, it asserts the row's
     * collection is the policy's own: ALL_DEVICE_POLICY must map to ALL_DEVICE_COLLECTION and any
     * other policy to GROUP_COLLECTION. Only the first matching row is checked.
     */
    private static boolean holds(long policy) throws Exception {
        try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement();
             ResultSet rows = statement.executeQuery("SELECT COLLECTION_ID FROM RecentProfileForResource WHERE RESOURCE_ID = " + DEVICE + " AND PROFILE_ID = " + policy)) {
            if (!rows.next()) {
                return false;
            }
            assertEquals(policy == ALL_DEVICE_POLICY ? ALL_DEVICE_COLLECTION : GROUP_COLLECTION, rows.getLong(1));
            return true;
        }
    }

    @Test
    void managedDeviceGetsTheAllDevicePoliciesOnly() throws Exception {
        // The event carries only the device and customer ids, so the policies must be found from
        // the seeded tables.
        new AppUpdatePolicyNetworkListener().deviceManaged(new DeviceEvent(DEVICE, CUSTOMER));
        assertTrue(holds(ALL_DEVICE_POLICY));
        assertFalse(holds(GROUP_POLICY));
    }
}
