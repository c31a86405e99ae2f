/*
 * Checks InvFileScanRulesPopulatorScheduler on two new customers: one with no file scan rules and
 * one with a single rule of its own. After the task runs, the first customer has four rules, among
 * them Audio Files with an extension list containing mp3. The second customer still has only its
 * own rule. The finally block removes both customers' rule mappings, extensions, rules and
 * customer rows, in that order.
 */
package com.adventnet.sym.server.inventory.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The start's one-time file scan rules task gives a customer without rules the default rules, and leaves a customer's own rules alone. */
class InvFileScanRulesPopulatorSchedulerTest {

    @Test
    void aCustomerWithoutRulesGetsTheDefaultRules() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            long withoutRules = insertCustomer(st, "FileScanRulesNone");
            long withRules = insertCustomer(st, "FileScanRulesOwn");
            st.execute("INSERT INTO InvFileScanRules (CUSTOMER_ID, RULE_NAME, IS_RULE_ENABLED) VALUES (" + withRules + ", 'Own rule', TRUE)");
            try {
                // The task is run directly with empty properties, outside any scheduler.
                new InvFileScanRulesPopulatorScheduler().executeTask(new Properties());

                assertEquals(4, count(st, "SELECT COUNT(*) FROM InvFileScanRules WHERE CUSTOMER_ID = " + withoutRules));
                // LIKE '%mp3%' matches mp3 anywhere in the stored extension text.
                assertEquals(1, count(st, "SELECT COUNT(*) FROM InvFileScanRules r JOIN InvFileScanRulesExtn e ON e.RULE_ID = r.RULE_ID"
                        + " WHERE r.CUSTOMER_ID = " + withoutRules + " AND r.RULE_NAME = 'Audio Files' AND e.FILE_EXTENSION LIKE '%mp3%'"));
                assertEquals(1, count(st, "SELECT COUNT(*) FROM InvFileScanRules WHERE CUSTOMER_ID = " + withRules));
            } finally {
                for (long customer : new long[]{withoutRules, withRules}) {
                    // Rows that refer to a rule by RULE_ID go first, then the rules themselves,
                    // then the customer.
                    st.execute("DELETE FROM InvFileScanRulesToFileTypesRel WHERE RULE_ID IN (SELECT RULE_ID FROM InvFileScanRules WHERE CUSTOMER_ID = " + customer + ")");
                    st.execute("DELETE FROM InvFileScanRulesExtn WHERE RULE_ID IN (SELECT RULE_ID FROM InvFileScanRules WHERE CUSTOMER_ID = " + customer + ")");
                    st.execute("DELETE FROM InvFileScanRules WHERE CUSTOMER_ID = " + customer);
                    st.execute("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = " + customer);
                }
            }
        }
    }

    /**
     * RETURNING hands back the generated CUSTOMER_ID as a one-row result, which is why the insert
     * is run with executeQuery.
     */
    private static long insertCustomer(Statement st, String name) throws Exception {
        try (ResultSet rs = st.executeQuery("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES ('" + name + "') RETURNING CUSTOMER_ID")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static long count(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
