/*
 * Seeds one computer present twice, plus four approval entries of mixed age and status, then runs
 * DCGlobalTask and reads back the statuses. The duplicate pair differ only in the case of their
 * name and domain, and only their last contact time differs: the older one is the one expected to
 * leave management. Among the approval entries, age decides removal only for the decided ones, and
 * the MDM enrollment row decides approval for a waiting one. Ids are derived from the clock so
 * runs do not collide, and everything is deleted in a finally block.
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
 * approval decisions older than the retention and approves the waiting computers enrolled in
 * mobile device management.
 */
class DCGlobalTaskTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void duplicatesAndApprovalEntriesAreCleanedUp() throws Exception {
        // This gives a base between 962,000,000 and 962,999,999 that changes per run, so rows left
        // by an aborted run are unlikely to clash.
        long id = 962000000L + System.nanoTime() % 1000000L;
        // The six ids are consecutive, which lets the cleanup delete all four approval entries
        // with one BETWEEN range.
        long stale = id, current = id + 1, oldApproved = id + 2, newApproved = id + 3, waiting = id + 4, enrolled = id + 5;
        long now = System.currentTimeMillis();
        Long customer = CustomerInfoUtil.getInstance().getCustomerId();
        String name = "dup" + id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            try {
                // The two rows differ only in the case of their name and domain, so the task
                // treats them as the same computer.
                st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + stale + ", '" + name + "', 'WG', 1, " + customer + "), ("
                        + current + ", '" + name.toUpperCase() + "', 'wg', 1, " + customer + ")");
                st.execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + stale + ", 61, 22), (" + current + ", 61, 22)");
                // The stale copy last reported five days ago and the current one reported now,
                // which is the only difference between them.
                st.execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + stale + ", " + (now - 5 * DAY) + "), (" + current + ", " + now + ")");
                // The entries are: status 1 sixty days old, status 2 current, status 3 sixty days
                // old, and status 3 current.
                st.execute("INSERT INTO SoMYetToApprove (RESOURCE_ID, CUSTOMER_ID, APPROVAL_STATUS, UPDATED_TIME) VALUES (" + oldApproved + ", " + customer + ", 1, " + (now - 60 * DAY) + "), ("
                        + newApproved + ", " + customer + ", 2, " + now + "), (" + waiting + ", " + customer + ", 3, " + (now - 60 * DAY) + "), (" + enrolled + ", " + customer + ", 3, " + now + ")");
                // Only the enrolled entry has an MDM device approval row, tying that waiting
                // computer to mobile device management enrollment.
                st.execute("INSERT INTO SoMMDMDeviceApproval (UDID, SERIAL_NUMBER, RESOURCE_ID, REGISTERED_TIME) VALUES ('udid" + id + "', 'sn" + id + "', " + enrolled + ", " + now + ")");

                new DCGlobalTask().executeTask(new Properties());

                // Only the stale copy moves to 63; the current one keeps 61.
                assertEquals(63, value(st, "SELECT MANAGED_STATUS FROM ManagedComputer WHERE RESOURCE_ID = " + stale));
                assertEquals(61, value(st, "SELECT MANAGED_STATUS FROM ManagedComputer WHERE RESOURCE_ID = " + current));
                // The old decided entry is deleted, while the waiting entry of the same age is
                // kept with status 3.
                assertEquals(0, value(st, "SELECT COUNT(*) FROM SoMYetToApprove WHERE RESOURCE_ID = " + oldApproved));
                assertEquals(2, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + newApproved));
                assertEquals(3, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + waiting));
                // The enrolled waiting computer is approved as status 1.
                assertEquals(1, value(st, "SELECT APPROVAL_STATUS FROM SoMYetToApprove WHERE RESOURCE_ID = " + enrolled));
            } finally {
                // Rows are deleted children first, in the reverse of the order they were inserted.
                st.execute("DELETE FROM SoMMDMDeviceApproval WHERE UDID = 'udid" + id + "'");
                st.execute("DELETE FROM SoMYetToApprove WHERE RESOURCE_ID BETWEEN " + oldApproved + " AND " + enrolled);
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
                st.execute("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + stale + "," + current + ")");
            }
        }
    }

    /**
     * Returns -1 when the query finds no row, which keeps a missing row distinct from a stored
     * zero.
     */
    private static long value(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }
}
