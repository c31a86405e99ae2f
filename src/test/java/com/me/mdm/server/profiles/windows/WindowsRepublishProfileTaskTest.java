/*
 * Tests the republish task on one customer's rows. A profile with one collection is linked to an
 * app group and a package, and two devices that differ only in platform type hold it through
 * RecentProfileForResource. setUp inserts all rows with fixed ids before each test, and tearDown
 * deletes them afterwards, together with the commands and collection links the task may create.
 * The test counts MdCommandsToDevice rows per device after the task runs.
 */
package com.me.mdm.server.profiles.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Republishing the Windows enterprise app collections sends the install command again to the
 * Windows devices that hold the collection, and not to a device of another platform.
 */
class WindowsRepublishProfileTaskTest {

    /**
     * % and * bind left to right, so BASE is 95,000,000 plus a multiple of 10 below 10,000,000.
     * For a remainder of 123456 it is 96,234,560, and the seven ids run up to 96,234,566. Steps of
     * 10 keep runs with different remainders from sharing ids, and the values are fixed once per
     * class load, so setUp and tearDown use the same ids.
     */
    private static final long BASE = 95000000L + System.nanoTime() % 1000000L * 10;
    private static final long CUSTOMER = BASE, DEVICE = BASE + 1, IPHONE = BASE + 2, PROFILE = BASE + 3, COLLECTION = BASE + 4, PACKAGE = BASE + 5, APP_GROUP = BASE + 6;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        sql("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (?, ?)", CUSTOMER, "republish-" + CUSTOMER);
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'laptop', 120, ?), (?, 'iphone', 120, ?)", DEVICE, CUSTOMER, IPHONE, CUSTOMER);
        // DEVICE takes platform type 3, as the profile, package and app group do; IPHONE takes 1.
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 3, 2), (?, ?, 1, 2)", DEVICE, "udid-" + DEVICE, IPHONE, "udid-" + IPHONE);
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, IS_MOVED_TO_TRASH, LAST_MODIFIED_BY) VALUES (?, 'LOB app', 2, 3, FALSE, 1)", PROFILE);
        sql("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?)", PROFILE, CUSTOMER);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, 'LOB app')", COLLECTION);
        sql("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?)", COLLECTION, PROFILE);
        sql("INSERT INTO MdPackage (PACKAGE_ID, CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, ?, 3)", PACKAGE, CUSTOMER);
        sql("INSERT INTO MdAppGroupDetails (APP_GROUP_ID, CUSTOMER_ID, IDENTIFIER, PLATFORM_TYPE) VALUES (?, ?, 'lob.app', 3)", APP_GROUP, CUSTOMER);
        sql("INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2)", PACKAGE, APP_GROUP);
        sql("INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID) VALUES (?, ?)", APP_GROUP, COLLECTION);
        // Both devices hold the collection, so only platform type can keep IPHONE out of the
        // republish.
        sql("INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (?, ?, ?, FALSE), (?, ?, ?, FALSE)",
                DEVICE, PROFILE, COLLECTION, IPHONE, PROFILE, COLLECTION);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Deletes run in the reverse order of setUp, rows that point at others first; the first
        // three also remove the command, its device links and any CollnToResources rows the task
        // may have added.
        sql("DELETE FROM MdCommandsToDevice WHERE RESOURCE_ID IN (?, ?)", DEVICE, IPHONE);
        sql("DELETE FROM MdCommands WHERE COMMAND_UUID = ?", "InstallProfile;Collection=" + COLLECTION);
        sql("DELETE FROM CollnToResources WHERE COLLECTION_ID = ?", COLLECTION);
        sql("DELETE FROM RecentProfileForResource WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM AppGroupToCollection WHERE COLLECTION_ID = ?", COLLECTION);
        sql("DELETE FROM MdPackageToAppGroup WHERE PACKAGE_ID = ?", PACKAGE);
        sql("DELETE FROM MdAppGroupDetails WHERE APP_GROUP_ID = ?", APP_GROUP);
        sql("DELETE FROM MdPackage WHERE PACKAGE_ID = ?", PACKAGE);
        sql("DELETE FROM ProfileToCollection WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM Collection WHERE COLLECTION_ID = ?", COLLECTION);
        sql("DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM Profile WHERE PROFILE_ID = ?", PROFILE);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID IN (?, ?)", DEVICE, IPHONE);
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?)", DEVICE, IPHONE);
        sql("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?", CUSTOMER);
    }

    @Test
    void windowsDevicesGetTheAppCollectionAgain() throws Exception {
        new WindowsRepublishProfileTask().rePublishAppWindowsCollection();

        // Exactly one link from DEVICE to the install command for COLLECTION, so the command is
        // not queued twice for it.
        assertEquals(1L, queryLong("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE c.COMMAND_UUID = ? AND d.RESOURCE_ID = ?",
                "InstallProfile;Collection=" + COLLECTION, DEVICE));
        // IPHONE must have no command links at all, not merely none to this command.
        assertFalse(queryLong("SELECT COUNT(*) FROM MdCommandsToDevice WHERE RESOURCE_ID = ?", IPHONE) > 0, "an iOS device holding it is left alone");
    }

    /**
     * Each call opens its own connection, binds values from index 1 and executes without reading a
     * result.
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
     * Returns column 1 of the first row; a COUNT(*) query without grouping always yields exactly
     * one row.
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
