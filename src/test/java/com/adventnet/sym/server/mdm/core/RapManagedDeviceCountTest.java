/*
 * Inserts four devices for a fresh customer through plain SQL, then asks the modern-management API
 * for the remote access Android count and expects two. The two counted rows have managed status 2
 * and agent type 101; each of the other two differs from them in one column, so each exclusion is
 * checked on its own. The finally block deletes the whole id range, so a failed assertion leaves
 * no rows behind.
 */
package com.adventnet.sym.server.mdm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.server.factory.DCApiFactoryProviderCore;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The remote access console's Android count (the mobile device action the SoM graphs and messages
 * ask for) counts the customer's managed devices enrolled with the remote access agent only.
 */
class RapManagedDeviceCountTest {

    @Test
    void onlyManagedRemoteAccessAgentDevicesAreCounted() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The nanoTime remainder is multiplied by ten, so the customer id ends in 0 and the ids
        // customer+1 to customer+9 are free for devices. For example, a remainder of 123 gives
        // customer 7_200_000_001_230 and device ids 7_200_000_001_231 to 7_200_000_001_234.
        long customer = 7_200_000_000_000L + (System.nanoTime() % 1_000_000_000L) * 10;
        try {
            device(customer + 1, customer, 2, 101);
            device(customer + 2, customer, 2, 101);
            device(customer + 3, customer, 4, 101);   // no longer managed
            device(customer + 4, customer, 2, 1);     // the product's own agent
            JSONObject request = new JSONObject().put("CUSTOMER_ID", customer);

            JSONObject response = DCApiFactoryProviderCore.getDCModernMgmtAPI().mobileDeviceActionListener(MobileDeviceAction.FETCH_RAP_MOBILE_DEVICE_COUNT, request);

            assertTrue(response.getBoolean("isSuccessfull"));
            assertEquals(2, response.getLong("android_count"));
        } finally {
            // The range from customer to customer+9 covers all four device ids; ManagedDevice rows
            // are deleted before their Resource rows.
            sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID BETWEEN " + customer + " AND " + (customer + 9),
                    "DELETE FROM Resource WHERE RESOURCE_ID BETWEEN " + customer + " AND " + (customer + 9));
        }
    }

    /**
     * Writes one Resource row, with type 120 and this customer, and one ManagedDevice row, with
     * platform 2 and the given status and agent type.
     */
    private static void device(long resourceId, long customer, int managedStatus, int agentType) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + resourceId + ", 'cA rap " + resourceId + "', 120, " + customer + ")",
                "INSERT INTO ManagedDevice (RESOURCE_ID, PLATFORM_TYPE, MANAGED_STATUS, AGENT_TYPE) VALUES (" + resourceId + ", 2, " + managedStatus + ", " + agentType + ")");
    }

    /**
     * Runs the statements in order on one Statement, and try-with-resources closes it and the
     * connection; the first statement that fails throws, and the rest are skipped.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }
}
