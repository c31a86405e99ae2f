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
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'bulkdom')", id, "bulkpc" + id, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?)", id, "bulkpc" + id);
        DCQueueData scan = new DCQueueData();
        scan.queueDataType = 6;
        scan.fileName = "bulkpc" + id + ".json";
        scan.queueData = "{\"AgentParams\":{\"COMPUTER_NAME\":\"bulkpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"bulkdom\",\"RESOURCE_ID\":\"" + id
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\"},\"20\":[{\"2012\":\"8589934592\"}],"
                + "\"31\":[{\"3103\":\"svc" + id + "\",\"3101\":\"Service " + id + "\"}]}";
        ArrayList<DCQueueData> batch = new ArrayList<>();
        batch.add(scan);

        try {
            new InvBulkDataProcessor().processData(batch);

            assertEquals("Service " + id, one("SELECT DISPLAY_NAME FROM InvServices WHERE COMPUTER_ID = ? AND NAME = ?", id, "svc" + id));
        } finally {
            for (String table : new String[]{"InvServices", "InvComponent", "InvComputerScan", "InvComputerExtn", "InvComputer"}) {
                sql("DELETE FROM " + table + " WHERE COMPUTER_ID = ?", id);
            }
            for (String table : new String[]{"InvClientScanStatus", "InvAuditToComputerRel", "ManagedComputer", "Resource"}) {
                sql("DELETE FROM " + table + " WHERE RESOURCE_ID = ?", id);
            }
        }
    }
}
