/*
 * Builds a small catalogue: one vendor, its application and one software entry, each with criteria
 * and a pattern. It adds two inventory software rows from one manufacturer that differ only in
 * version, then runs InvAutoSoftGroupTask once. The software pattern "1 and 2" joins the name
 * criterion (index 1) and the version criterion (index 2), so only the 2.0 row should be grouped
 * under the catalogue software. All rows are inserted with plain SQL and removed in the finally
 * block whatever the outcome.
 */
package com.adventnet.sym.server.inventory.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The automatic software grouping task groups each discovered vendor's inventory software under the catalogue software
 * whose criteria it matches, through the vendor's and the application's criteria.
 */
class InvAutoSoftGroupTaskTest {

    @Test
    void softwareIsGroupedOnlyWhenItMatchesEveryCriterionOfThePattern() throws Exception {
        // Ids start at 971000000 plus the nanosecond clock modulo one million. For example, a
        // remainder of 123456 gives id 971123456, vendor 971123456, application 971123457 and
        // software 971123458. The six ids are consecutive, which the BETWEEN deletes in the
        // finally block rely on.
        long id = 971000000L + System.nanoTime() % 1000000L;
        long vendor = id, application = id + 1, software = id + 2, manufacturer = id + 3, matching = id + 4, otherVersion = id + 5;
        long now = System.currentTimeMillis();
        // The name carries the id, so the criteria can match only this run's inventory rows.
        String name = "Editor " + id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            try {
                // Stored AUTO_GROUP_STATUS and AUTO_GROUP_START params are removed, so the task
                // starts without values left by an earlier run.
                st.execute("DELETE FROM InvParams WHERE PARAM_NAME IN ('AUTO_GROUP_STATUS', 'AUTO_GROUP_START')");
                st.execute("INSERT INTO SCVendor (VENDOR_ID, VENDOR_NAME, UPDATED_TIME) VALUES (" + vendor + ", 'Acme', " + now + ")");
                st.execute("INSERT INTO SCVendorDiscovery (VENDOR_ID, VENDOR_NAME, LAST_DISCOVER_TIME) VALUES (" + vendor + ", 'Acme', " + (now - 1000) + ")");
                st.execute("INSERT INTO SCApplication (APPLICATION_ID, VENDOR_ID, APPLICATION_NAME, APP_TYPE) VALUES (" + application + ", " + vendor + ", 'Editor', 3)");
                st.execute("INSERT INTO SCSoftware (SOFTWARE_ID, APPLICATION_ID, SOFTWARE_NAME) VALUES (" + software + ", " + application + ", 'Editor 2.0')");
                // vendor and application: one criterion each; the software: its name and its version, "1 and 2"
                st.execute("INSERT INTO SCGroupCriteria (CRITERIA_ID, TABLE_NAME, COLUMN_NAME, DATA_TYPE, COMPARATOR, VALUE) VALUES "
                        + "(" + id + ", 'InvManufacturer', 'MANUFACTURER_NAME', 'CHAR', 0, 'Acme " + id + "'), (" + (id + 1) + ", 'InvSW', 'SOFTWARE_NAME', 'CHAR', 0, '" + name + "'), "
                        + "(" + (id + 2) + ", 'InvSW', 'SOFTWARE_NAME', 'CHAR', 0, '" + name + "'), (" + (id + 3) + ", 'InvSW', 'SOFTWARE_VERSION', 'CHAR', 0, '2.0')");
                // Each criterion is tied to its group with an index, and the pattern strings refer
                // to these indexes: the software's name criterion is 1 and its version criterion
                // is 2.
                st.execute("INSERT INTO SCGroupCriteriaRel (GROUP_ID, CRITERIA_ID, CRITERIA_INDEX) VALUES (" + vendor + ", " + id + ", 1), (" + application + ", " + (id + 1) + ", 1), "
                        + "(" + software + ", " + (id + 2) + ", 1), (" + software + ", " + (id + 3) + ", 2)");
                st.execute("INSERT INTO SCGroupCriteriaPattern (GROUP_ID, CRITERIA_PATTERN) VALUES (" + vendor + ", '1'), (" + application + ", '1'), (" + software + ", '1 and 2')");
                // The manufacturer name is the vendor criterion's value, "Acme " plus the id.
                st.execute("INSERT INTO InvManufacturer (MANUFACTURER_ID, MANUFACTURER_NAME) VALUES (" + manufacturer + ", 'Acme " + id + "')");
                // Both rows share a name and manufacturer and differ only in version: 2.0
                // satisfies both software criteria, while 1.0 fails the version one.
                st.execute("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, SOFTWARE_VERSION, MANUFACTURER_ID, DETECTED_TIME) VALUES (" + matching + ", '" + name + "', '2.0', " + manufacturer + ", "
                        + (now - 1000) + "), (" + otherVersion + ", '" + name + "', '1.0', " + manufacturer + ", " + (now - 1000) + ")");

                new InvAutoSoftGroupTask().executeTask(new Properties());

                // The 2.0 row must be linked to the catalogue software id.
                assertEquals(software, TestUsers.id(conn, "SELECT SOFTWARE_ID FROM SoftwareGroupRel WHERE INVSW_ID = " + matching));
                assertEquals(0, TestUsers.id(conn, "SELECT COUNT(*) FROM SoftwareGroupRel WHERE INVSW_ID = " + otherVersion), "version 1.0 fails the second criterion");
            } finally {
                // Deletes run from the group relations and inventory rows back to the catalogue
                // rows, the reverse of the insert order.
                st.execute("DELETE FROM SoftwareGroupRel WHERE INVSW_ID IN (" + matching + ", " + otherVersion + ")");
                st.execute("DELETE FROM InvSW WHERE SOFTWARE_ID IN (" + matching + ", " + otherVersion + ")");
                st.execute("DELETE FROM InvManufacturer WHERE MANUFACTURER_ID = " + manufacturer);
                // The range vendor..software covers exactly the three consecutive group ids, and
                // the criteria range id..id+3 below covers the four criteria.
                st.execute("DELETE FROM SCGroupCriteriaPattern WHERE GROUP_ID BETWEEN " + vendor + " AND " + software);
                st.execute("DELETE FROM SCGroupCriteriaRel WHERE GROUP_ID BETWEEN " + vendor + " AND " + software);
                st.execute("DELETE FROM SCGroupCriteria WHERE CRITERIA_ID BETWEEN " + id + " AND " + (id + 3));
                st.execute("DELETE FROM SCSoftware WHERE SOFTWARE_ID = " + software);
                st.execute("DELETE FROM SCApplication WHERE APPLICATION_ID = " + application);
                st.execute("DELETE FROM SCVendorDiscovery WHERE VENDOR_ID = " + vendor);
                st.execute("DELETE FROM SCVendor WHERE VENDOR_ID = " + vendor);
            }
        }
    }
}
