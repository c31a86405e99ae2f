/*
 * Runs full JSON inventory scans through InvBulkDataProcessor and checks what is stored for each
 * computer, plus the archiving of audit history. one and sql open a connection per call and bind
 * values by position. Scan tests insert Resource and ManagedComputer rows, build DCQueueData of
 * type 6 carrying agent parameters and numbered sections, process them as a batch and query the
 * inventory tables; finally blocks delete from the computer keyed tables and then the resource
 * keyed ones. Ids come from the nanosecond clock to limit collisions between runs.
 */
package com.adventnet.sym.server.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A batch of full JSON scans is stored for each computer in one commit: here a computer's services. */
class InvBulkDataProcessorTest {

    /**
     * Returns the first column of the first row, or null when there is none; the values fill the
     * placeholders in order starting at 1.
     */
    static Object one(String query, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Runs a statement whose result is not read, binding values the same way as one.
     */
    static void sql(String statement, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // the schema's inventory catalogue names the computer's memory (2012) and the services' name (3103) and display name (3101)
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void theServicesOfAFullScanAreStoredForItsComputer() throws Exception {
        // An id between 9.7 and 9.8 billion, above the ids the other tests in this document use.
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Resource and ManagedComputer rows must exist before the scan names the computer by id.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'bulkdom')", id, "bulkpc" + id, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?)", id, "bulkpc" + id);
        DCQueueData scan = new DCQueueData();
        // Type 6 is the queue type of a full JSON scan.
        scan.queueDataType = 6;
        scan.fileName = "bulkpc" + id + ".json";
        // Agent parameters repeat the computer's name, domain, resource id and customer; section
        // 20 gives the memory and section 31 one service with its name and display name.
        scan.queueData = "{\"AgentParams\":{\"COMPUTER_NAME\":\"bulkpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"bulkdom\",\"RESOURCE_ID\":\"" + id
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\"},\"20\":[{\"2012\":\"8589934592\"}],"
                + "\"31\":[{\"3103\":\"svc" + id + "\",\"3101\":\"Service " + id + "\"}]}";
        ArrayList<DCQueueData> batch = new ArrayList<>();
        batch.add(scan);

        try {
            new InvBulkDataProcessor().processData(batch);

            // The display name is looked up by computer id and service name.
            assertEquals("Service " + id, one("SELECT DISPLAY_NAME FROM InvServices WHERE COMPUTER_ID = ? AND NAME = ?", id, "svc" + id));
        } finally {
            // Computer keyed inventory rows are deleted before the resource keyed rows and
            // Resource itself.
            for (String table : new String[]{"InvServices", "InvComponent", "InvComputerScan", "InvComputerExtn", "InvComputer"}) {
                sql("DELETE FROM " + table + " WHERE COMPUTER_ID = ?", id);
            }
            for (String table : new String[]{"InvClientScanStatus", "InvAuditToComputerRel", "ManagedComputer", "Resource"}) {
                sql("DELETE FROM " + table + " WHERE RESOURCE_ID = ?", id);
            }
        }
    }

    @Test
    void archivingAComputersOldestAuditKeepsOtherComputersHistoryOfThatAudit() throws Exception {
        // A separate range from the scan tests; id doubles as a computer id and as an audit id.
        long id = 9_800_000_000L + System.nanoTime() % 100_000_000L;
        try {
            // Computer id gets three audits: id, id + 1 and id + 2.
            for (long audit : new long[]{id, id + 1, id + 2}) {
                sql("INSERT INTO InvAuditHistory (COMPUTER_ID, AUDIT_ID, OPERATION_TYPE) VALUES (?, ?, 1)", id, audit);
            }
            // Computer id + 1 shares audit id with the first computer.
            sql("INSERT INTO InvAuditHistory (COMPUTER_ID, AUDIT_ID, OPERATION_TYPE) VALUES (?, ?, 1)", id + 1, id);
            // The populator queues its delete queries in the store instead of running them.
            ProcessedScanDataStore store = new ProcessedScanDataStore();
            ArrayList<Long> rids = new ArrayList<>();
            rids.add(id);
            // Archives one entry of history for computer id only.
            new InvAuditDataPopulator(store).deleteHistoryArchive(rids, 1);
            // Runs the queued deletes so the counts below see their effect.
            for (com.adventnet.ds.query.DeleteQuery deleteQuery : store.deleteQueryArrayList) {
                com.adventnet.sym.server.util.SyMUtil.getPersistenceLite().delete(deleteQuery);
            }

            // Three audits minus the one archived leaves two.
            assertEquals(2L, ((Number) one("SELECT COUNT(*) FROM InvAuditHistory WHERE COMPUTER_ID = ?", id)).longValue());
            // The other computer's entry for the same audit id survives.
            assertEquals(1L, ((Number) one("SELECT COUNT(*) FROM InvAuditHistory WHERE COMPUTER_ID = ?", id + 1)).longValue());
        } finally {
            sql("DELETE FROM InvAuditHistory WHERE COMPUTER_ID IN (?, ?)", id, id + 1);
        }
    }

    @Test
    void twoComputersOfABatchWithOneVersionEachOfASoftwareKeepTheirInstallations() throws Exception {
        // Two consecutive computer ids, first and first + 1.
        long first = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String software = "bulksw" + first;
        ArrayList<DCQueueData> batch = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            long id = first + i;
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'bulkdom')", id, "bulkpc" + id, customer);
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?)", id, "bulkpc" + id);
            DCQueueData scan = new DCQueueData();
            scan.queueDataType = 6;
            scan.fileName = "bulkpc" + id + ".json";
            // Section 18 lists one installed software under key 0: both computers name the same
            // software and vendor, with versions 1.0 and 2.0.
            scan.queueData = "{\"AgentParams\":{\"COMPUTER_NAME\":\"bulkpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"bulkdom\",\"RESOURCE_ID\":\"" + id
                    + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\"},\"20\":[{\"2012\":\"8589934592\"}],"
                    + "\"18\":{\"0\":[{\"1801\":\"" + software + "\",\"1802\":\"" + (i + 1) + ".0\",\"1803\":\"Acme\"}]}}";
            batch.add(scan);
        }

        try {
            // Both scans go through in one call.
            new InvBulkDataProcessor().processData(batch);

            for (int i = 0; i < 2; i++) {
                // Each computer must still see its own version, 1.0 for first and 2.0 for first +
                // 1.
                assertEquals((i + 1) + ".0", one("SELECT s.SOFTWARE_VERSION FROM InvSWInstalled i JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID"
                        + " WHERE i.COMPUTER_ID = ? AND s.SOFTWARE_NAME = ?", first + i, software));
            }
        } finally {
            for (int i = 0; i < 2; i++) {
                for (String table : new String[]{"InvSWInstalled", "InvComponent", "InvComputerScan", "InvComputerExtn", "InvComputer"}) {
                    sql("DELETE FROM " + table + " WHERE COMPUTER_ID = ?", first + i);
                }
                for (String table : new String[]{"InvClientScanStatus", "InvAuditToComputerRel", "ManagedComputer", "Resource"}) {
                    sql("DELETE FROM " + table + " WHERE RESOURCE_ID = ?", first + i);
                }
            }
        }
    }

    @Test
    void aSystemScanKeepsAUsersInstallationThatItDoesNotList() throws Exception {
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'bulkdom')", id, "bulkpc" + id, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?)", id, "bulkpc" + id);
        // %s takes the comma-separated software entries listed in section 18.
        String scan = "{\"AgentParams\":{\"COMPUTER_NAME\":\"bulkpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"bulkdom\",\"RESOURCE_ID\":\"" + id
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\"},\"20\":[{\"2012\":\"8589934592\"}],"
                + "\"18\":{\"0\":[%s]}}";
        String userSoftware = "{\"1801\":\"usersw" + id + "\",\"1802\":\"1.0\",\"1803\":\"Acme\"}";
        String systemSoftware = "{\"1801\":\"syssw" + id + "\",\"1802\":\"1.0\",\"1803\":\"Acme\"}";

        try {
            // The first scan lists both programs; the second lists only the system one.
            for (String listed : new String[]{userSoftware + "," + systemSoftware, systemSoftware}) {
                DCQueueData data = new DCQueueData();
                data.queueDataType = 6;
                data.fileName = "bulkpc" + id + ".json";
                data.queueData = String.format(scan, listed);
                ArrayList<DCQueueData> batch = new ArrayList<>();
                batch.add(data);
                new InvBulkDataProcessor().processData(batch);
                // Runs only after the first scan, while the user's program is still installed.
                if (listed.startsWith(userSoftware)) {
                    // the installation belongs to a user of the computer, as a user's scan maps it
                    Object user = one("INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", id);
                    sql("INSERT INTO InvSystemUsers (COMPONENT_ID, COMPUTER_ID, NAME, SID) VALUES (?, ?, 'bulkuser', 'S-1-5-21-1')", user, id);
                    // Links the user's installation row to that user.
                    sql("INSERT INTO InvSWInstalledToUserRel (SW_INSTALLED_ID, USER_COMPONENT_ID) SELECT i.COMPONENT_ID, ? FROM InvSWInstalled i"
                            + " JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID WHERE i.COMPUTER_ID = ? AND s.SOFTWARE_NAME = ?", user, id, "usersw" + id);
                }
            }

            // After the second scan, which no longer lists it, the user's installation is still
            // there once.
            assertEquals(1L, ((Number) one("SELECT COUNT(*) FROM InvSWInstalled i JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID"
                    + " WHERE i.COMPUTER_ID = ? AND s.SOFTWARE_NAME = ?", id, "usersw" + id)).longValue());
        } finally {
            // InvSystemUsers rows keyed by the computer are removed along with the scan rows.
            for (String table : new String[]{"InvSWInstalled", "InvSystemUsers", "InvComponent", "InvComputerScan", "InvComputerExtn", "InvComputer"}) {
                sql("DELETE FROM " + table + " WHERE COMPUTER_ID = ?", id);
            }
            for (String table : new String[]{"InvClientScanStatus", "InvAuditToComputerRel", "ManagedComputer", "Resource"}) {
                sql("DELETE FROM " + table + " WHERE RESOURCE_ID = ?", id);
            }
        }
    }
}
