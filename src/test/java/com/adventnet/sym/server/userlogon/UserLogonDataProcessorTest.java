/*
 * Drives UserLogonDataProcessor.processData with two agent reports built as DCQueueData, a logon
 * and then a logoff for the same computer and user, and checks the rows each leaves. After the
 * logon, the UserLogonInfo record must be the computer's current logon, belong to a user Resource
 * of type 2 with the reported name, and also appear in CurrentUserLogon. After the logoff, the
 * computer's record carries the logoff time. The schema is applied inside the test. The finally
 * block deletes the rows that point at the computer before the computer and its customer.
 */
package com.adventnet.sym.server.userlogon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The user logon queue's processor records an agent's logon report as the computer's and the user's current logon, and its logoff report closes it. */
class UserLogonDataProcessorTest {

    @Test
    void logonIsRecordedAsCurrentAndLogoffClosesIt() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            String user = "ulu" + System.nanoTime();
            long customer = id(st, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES ('" + user + "') RETURNING CUSTOMER_ID");
            long computer = id(st, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('pc-" + user + "', 'uldom', 1, " + customer + ") RETURNING RESOURCE_ID");
            try {
                new UserLogonDataProcessor().processData(data(computer, customer, user, "LOGON_TIME", 1000L));
                // The single join requires all of these to hold for one record: it is the
                // computer's CurrentComputerLogon, its user Resource has the reported name and
                // type 2, its LOGON_TIME is 1000, and CurrentUserLogon holds it too.
                assertEquals(1, id(st, "SELECT COUNT(*) FROM UserLogonInfo i JOIN CurrentComputerLogon c ON c.RECORD_ID = i.RECORD_ID JOIN Resource u ON u.RESOURCE_ID = i.USER_RESOURCE_ID"
                        + " WHERE c.COMPUTER_RESOURCE_ID = " + computer + " AND u.NAME = '" + user + "' AND u.RESOURCE_TYPE = 2 AND i.LOGON_TIME = 1000 AND i.RECORD_ID IN (SELECT RECORD_ID FROM CurrentUserLogon)"));

                new UserLogonDataProcessor().processData(data(computer, customer, user, "LOGOFF_TIME", 2000L));
                // The id helper reads only the first row, so this check relies on the new computer
                // having a single UserLogonInfo record, now carrying LOGOFF_TIME 2000.
                assertEquals(2000, id(st, "SELECT LOGOFF_TIME FROM UserLogonInfo WHERE COMPUTER_RESOURCE_ID = " + computer));
            } finally {
                st.execute("DELETE FROM CurrentComputerLogon WHERE COMPUTER_RESOURCE_ID = " + computer);
                st.execute("DELETE FROM UserLogonInfo WHERE COMPUTER_RESOURCE_ID = " + computer);
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID = " + computer);
                st.execute("DELETE FROM Resource WHERE CUSTOMER_ID = " + customer);
                st.execute("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = " + customer);
            }
        }
    }

    /**
     * Wraps the agent parameters in the DCAgentData document that the processor parses, and sets
     * the queue item's resource, customer and post time to match. timeParam chooses whether the
     * report carries a logon time or a logoff time.
     */
    private static DCQueueData data(long computer, long customer, String user, String timeParam, long time) {
        DCQueueData data = new DCQueueData();
        data.resourceId = computer;
        data.customerID = customer;
        data.postTime = System.currentTimeMillis();
        data.queueData = "<DCAgentData>"
                + param("RESOURCE_ID", String.valueOf(computer)) + param("CUSTOMER_ID", String.valueOf(customer))
                + param("LOGONSERVER", "\\\\dc1") + param("USER_NAME", user) + param(timeParam, String.valueOf(time))
                + "</DCAgentData>";
        return data;
    }

    /**
     * Renders one AgentParams element. The value is placed inside double quotes as it is, so it
     * must not itself contain a double quote.
     */
    private static String param(String name, String value) {
        return "<AgentParams agent_param_id=\"1\" param_name=\"" + name + "\" param_value=\"" + value + "\"/>";
    }

    /**
     * Reads the first column of the first row as a long. It serves both for RETURNING IDs and for
     * counts.
     */
    private static long id(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
