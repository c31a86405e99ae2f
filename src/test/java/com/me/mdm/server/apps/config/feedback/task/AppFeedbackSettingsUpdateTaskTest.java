/*
 * Registers a unique identifier in MdOEMApps flagged for app config and feedback, and adds two
 * platform-2 packages for one customer. It runs the task once per package: once with the
 * registered identifier and once with an identifier that is never registered. It then reads
 * AppFeedbackSyncDetails and expects COLLECT_FEEDBACK true for the first package and no row at all
 * for the second. The OEM row and both packages' rows are deleted at the end of the test.
 */
package com.me.mdm.server.apps.config.feedback.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The task turns on feedback collection for a package of a device maker's app that sends feedback, and for no other. */
class AppFeedbackSettingsUpdateTaskTest {

    /**
     * Shared by both packages and by the task properties, so the task sees the same customer that
     * owns the packages.
     */
    private static final long CUSTOMER = 7731L;

    /**
     * Inserts a platform-2 package for CUSTOMER and returns its generated PACKAGE_ID; an INSERT
     * with RETURNING yields one row, so rs.next() is not checked.
     */
    private static long addPackage(Connection c) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID")) {
            ps.setLong(1, CUSTOMER);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Builds the task input: PACKAGE_ID and CUSTOMER_ID as boxed Long values and IDENTIFIER as a
     * String.
     */
    private static Properties task(long packageId, String identifier) {
        Properties props = new Properties();
        props.put("PACKAGE_ID", packageId);
        props.put("CUSTOMER_ID", CUSTOMER);
        props.put("IDENTIFIER", identifier);
        return props;
    }

    /**
     * Returns null when the package has no row, which tells "no row" apart from a stored false.
     */
    private static Boolean collectFeedback(Connection c, long packageId) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT COLLECT_FEEDBACK FROM AppFeedbackSyncDetails WHERE PACKAGE_ID = ?")) {
            ps.setLong(1, packageId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBoolean(1) : null;
            }
        }
    }

    @Test
    void feedbackIsTurnedOnOnlyForTheMakersFeedbackApps() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The nanoTime suffix keeps both identifiers unique per run, so OEM rows left by other
        // runs cannot match.
        String oemApp = "oem.app." + System.nanoTime();
        String otherApp = "other.app." + System.nanoTime();
        long oemPackage;
        long otherPackage;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO MdOEMApps (IDENTIFIER, PLATFORM_TYPE, IS_APP_CONFIG_SUPPORTED, IS_FEEDBACK_SUPPORTED) VALUES (?, 2, TRUE, TRUE)")) {
                ps.setString(1, oemApp);
                ps.executeUpdate();
            }
            oemPackage = addPackage(c);
            otherPackage = addPackage(c);
        }

        new AppFeedbackSettingsUpdateTask().executeTask(task(oemPackage, oemApp));
        new AppFeedbackSettingsUpdateTask().executeTask(task(otherPackage, otherApp));

        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            assertTrue(collectFeedback(c, oemPackage));
            // A null result means the task wrote no row for the unregistered identifier, which is
            // a stronger check than a false flag.
            assertEquals(null, collectFeedback(c, otherPackage));
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM MdOEMApps WHERE IDENTIFIER = ?")) {
                ps.setString(1, oemApp);
                // A zero count would mean the OEM row was already gone.
                assertFalse(ps.executeUpdate() == 0);
            }
            // Sync details are removed before the packages they name; the table name is
            // concatenated only from this fixed array.
            for (String table : new String[]{"AppFeedbackSyncDetails", "MdPackage"}) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE PACKAGE_ID IN (?, ?)")) {
                    ps.setLong(1, oemPackage);
                    ps.setLong(2, otherPackage);
                    ps.executeUpdate();
                }
            }
        }
    }
}
