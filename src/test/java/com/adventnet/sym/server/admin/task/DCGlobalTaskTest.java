/*
 * Runs the daily global task against the schema applied from the "home" directory and checks the
 * rows it leaves behind. Each test seeds rows with ids derived from the nanosecond clock, so
 * repeated runs on one database rarely collide. It calls executeTask with empty properties and
 * reads single values back through value. A finally block removes every seeded row, and the second
 * test also restores the cleanup settings it overwrote.
 */
package com.adventnet.sym.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The daily task takes the stale copy of a computer managed twice out of management, drops the
 * approval decisions older than the retention, approves the waiting computers enrolled in
 * mobile device management and keeps an old patch upload that a recent patch still depends on.
 */
class DCGlobalTaskTest {

    /**
     * Milliseconds in one day (86,400,000), used to date rows 5, 60 and 400 days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void duplicatesAndApprovalEntriesAreCleanedUp() throws Exception {
        // Gives a base between 962000000 and 962999999; the six ids below are consecutive, which
        // the BETWEEN cleanup of the approval rows relies on.
        long id = 962000000L + System.nanoTime() % 1000000L;
        // stale and current are the two copies of one computer; the other four ids only exist as
        // approval rows.
        long stale = id, current = id + 1, oldApproved = id + 2, newApproved = id + 3, waiting = id + 4, enrolled = id + 5;
        long now = System.currentTimeMillis();
        // Both the Resource rows and the approval rows carry the customer id returned here.
        Long customer = CustomerInfoUtil.getInstance().getCustomerId();
        // The second Resource row uses this name upper-cased, so the two copies differ only in
        // letter case.
        String name = "dup" + id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // The tables must exist before the inserts below.
            ServerStart.applySchema(new File("home"));
            try {
                // The two copies also differ only in the case of their domain, 'WG' and 'wg'.
                st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + stale + ", '" + name + "', 'WG', 1, " + customer + "), ("
                        + current + ", '" + name.toUpperCase() + "', 'wg', 1, " + customer + ")");
                // Both copies start with the same managed and installation status, 61 and 22, so
                // only their contact times tell them apart.
                st.execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + stale + ", 61, 22), (" + current + ", 61, 22)");
                // The stale copy was last contacted five days ago and the current copy now; the
                // assertions expect the older contact to be the one taken out.
                st.execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + stale + ", " + (now - 5 * DAY) + "), (" + current + ", " + now + ")");
                // Statuses and ages: oldApproved is status 1 and 60 days old, newApproved status 2
                // and new, waiting status 3 and 60 days old, enrolled status 3 and new.
                st.execute("INSERT INTO SoMYetToApprove (RESOURCE_ID, CUSTOMER_ID, APPROVAL_STATUS, UPDATED_TIME) VALUES (" + oldApproved + ", " + customer + ", 1, " + (now - 60 * DAY) + "), ("
                        + newApproved + ", " + customer + ", 2, " + now + "), (" + waiting + ", " + customer + ", 3, " + (now - 60 * DAY) + "), (" + enrolled + ", " + customer + ", 3, " + now + ")");
                // Only enrolled gets a mobile device approval row, which is what separates it from
                // waiting.
                st.execute("INSERT INTO SoMMDMDeviceApproval (UDID, SERIAL_NUMBER, RESOURCE_ID, REGISTERED_TIME) VALUES ('udid" + id + "', 'sn" + id + "', " + enrolled + ", " + now + ")");

                new DCGlobalTask().executeTask(new Properties());

                // The older copy moves from 61 to 63 while the newer copy keeps 61.
                assertEquals(63, value(st, "SELECT MANAGED_STATUS FROM ManagedComputer WHERE RESOURCE_ID = " + stale));
                assertEquals(61, value(st, "SELECT MANAGED_STATUS FROM ManagedComputer WHERE RESOURCE_ID = " + current));
                // A count of zero means the old approval row was deleted rather than updated.
                assertEquals(0, value(st, "SELECT COUNT(*) FROM SoMYetToApprove WHERE RESOURCE_ID = " + oldApproved));
                assertEquals(2, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + newApproved));
                // waiting is as old as oldApproved but keeps status 3, so age alone does not
                // remove a waiting row.
                assertEquals(3, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + waiting));
                // Only the computer with a mobile device approval row goes from 3 to 1.
                assertEquals(1, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + enrolled));
            } finally {
                // Runs whether or not an assertion failed; Resource is deleted last, after the
                // rows keyed by its ids.
                st.execute("DELETE FROM SoMMDMDeviceApproval WHERE UDID = 'udid" + id + "'");
                st.execute("DELETE FROM SoMYetToApprove WHERE RESOURCE_ID BETWEEN " + oldApproved + " AND " + enrolled);
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
                st.execute("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
            }
        }
    }

    @Test
    void anOldUploadThatARecentPatchStillDependsOnIsKept() throws Exception {
        // Three consecutive ids: shared is the depended-on upload, oldMain an old patch using it,
        // recentMain a patch that uses it but has no upload row.
        long shared = 963000000L + System.nanoTime() % 1000000L, oldMain = shared + 1, recentMain = shared + 2;
        // 400 days back, so both uploads are older than any retention the settings below name.
        long old = System.currentTimeMillis() - 400 * DAY;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Copies the current cleanup settings into a temporary table so the finally block can
            // put them back.
            st.execute("CREATE TEMP TABLE cleanup_before AS SELECT * FROM PatchStoreCleanupSettings");
            try {
                st.execute("DELETE FROM PatchStoreCleanupSettings");
                // The settings ask for patches no longer needed to be deleted and give a period of
                // 6.
                st.execute("INSERT INTO PatchStoreCleanupSettings (DELETE_NOT_REQUIRED_PATCHES, DELETE_PATCHES_BY_PERIOD) VALUES (TRUE, 6)");
                st.execute("INSERT INTO UploadedPatchDetails (PATCH_ID, LANGUAGEID, STATUS_ID, UPLOADED_TIME, TYPE) VALUES (" + shared + ", 1, 221, " + old + ", 1), ("
                        + oldMain + ", 1, 221, " + old + ", 1)");
                // Only oldMain has a scope status row; shared has none.
                st.execute("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, STATUS_ID) VALUES (" + oldMain + ", 1, 202)");
                // Both oldMain and recentMain depend on shared; recentMain's dependency is the one
                // the test expects to keep shared.
                st.execute("INSERT INTO PatchDependencies (PATCHID, DEPENDENCYPATCHID, DEPENDENCY_TYPE) VALUES (" + oldMain + ", " + shared + ", 1), (" + recentMain + ", " + shared + ", 1)");
                // Location, type and flavor rows for shared, so it exists in the patch tables
                // beyond its upload row.
                st.execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME) VALUES (" + shared + ", " + shared + ", 1, 'shared.msu')");
                st.execute("INSERT INTO PMPatchType (PATCHID, STATUS, PLATFORM_ID) VALUES (" + shared + ", 0, 1)");
                st.execute("INSERT INTO PatchToFlavor (PATCHID, FLAVORID) VALUES (" + shared + ", 1)");

                new DCGlobalTask().executeTask(new Properties());

                // One row left means the task kept the upload despite its age.
                assertEquals(1, value(st, "SELECT COUNT(*) FROM UploadedPatchDetails WHERE PATCH_ID = " + shared), "a recent patch still depends on the upload");
            } finally {
                // Puts the saved settings back, then drops the temporary copy.
                st.execute("DELETE FROM PatchStoreCleanupSettings");
                st.execute("INSERT INTO PatchStoreCleanupSettings SELECT * FROM cleanup_before");
                st.execute("DROP TABLE cleanup_before");
                // recentMain has no upload row but is listed so any row the task wrote for it is
                // removed too.
                String ids = shared + "," + oldMain + "," + recentMain;
                st.execute("DELETE FROM UploadedPatchDetails WHERE PATCH_ID IN (" + ids + ")");
                st.execute("DELETE FROM ScopeAffPatchStatus WHERE PATCH_ID IN (" + ids + ")");
                st.execute("DELETE FROM PatchDependencies WHERE PATCHID IN (" + ids + ")");
                st.execute("DELETE FROM PMPatchLocation WHERE PATCHID IN (" + ids + ")");
                st.execute("DELETE FROM PMPatchType WHERE PATCHID IN (" + ids + ")");
                st.execute("DELETE FROM PatchToFlavor WHERE PATCHID IN (" + ids + ")");
            }
        }
    }

    /**
     * Returns the first column of the first row as a long, or -1 when the query gives no row, so a
     * deleted row makes a status check fail rather than throw.
     */
    private static long value(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }
}
