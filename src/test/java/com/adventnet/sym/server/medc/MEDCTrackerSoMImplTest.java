/*
 * Checks two scope-of-management figures from MEDCTrackerSoMImpl: managed computers grouped by the
 * age of their last agent contact, and remote offices that have a distribution server but no
 * managed computer. The test inserts two managed computers for the current customer, last
 * contacted 10 and 40 days ago, plus one remote office with HAS_MASTERAGENT set. It compares the
 * properties read before and after the inserts and deletes its rows in finally.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The scope-of-management usage figures count the managed computers by when their agent last
 * contacted the server, and the remote offices with a distribution server but no managed computer.
 */
class MEDCTrackerSoMImplTest {

    /**
     * Milliseconds per day, 86,400,000. Because the value is a long, a product such as 40 * DAY =
     * 3,456,000,000, which is beyond int range, is computed without overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void contactRangesAndUnmanagedRemoteOfficesAreCounted() throws Exception {
        long id = 963000000L + System.nanoTime() % 1000000L;
        // The three ids share one base: two computers and one office.
        long tenDays = id, fortyDays = id + 1, office = id + 2;
        Long customer = CustomerInfoUtil.getInstance().getCustomerId();
        long now = System.currentTimeMillis();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            Properties before = new MEDCTrackerSoMImpl().getTrackerProperties();
            try {
                st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + tenDays + ", 'trk" + tenDays + "', 1, " + customer + "), ("
                        + fortyDays + ", 'trk" + fortyDays + "', 1, " + customer + ")");
                st.execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + tenDays + ", 61, 22), (" + fortyDays + ", 61, 22)");
                // Ten days ago falls in the 7-to-15-day range and forty days ago in the
                // over-30-day range; neither falls between 15 and 30 days, so that count must not
                // change.
                st.execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + tenDays + ", " + (now - 10 * DAY) + "), (" + fortyDays + ", " + (now - 40 * DAY) + ")");
                // The office gets no managed computer, so it should count once in NonMgdROwithDS.
                st.execute("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID, HAS_MASTERAGENT) VALUES (" + office + ", 'ro" + office + "', " + customer + ", TRUE)");

                Properties after = new MEDCTrackerSoMImpl().getTrackerProperties();

                assertEquals(1, figure(after, "Computer_Details", "LstContTimeG7L15Days") - figure(before, "Computer_Details", "LstContTimeG7L15Days"));
                assertEquals(0, figure(after, "Computer_Details", "LstContTimeG15L30Days") - figure(before, "Computer_Details", "LstContTimeG15L30Days"));
                assertEquals(1, figure(after, "Computer_Details", "LstContTimeG30Days") - figure(before, "Computer_Details", "LstContTimeG30Days"));
                assertEquals(1, figure(after, "RO_Details", "NonMgdROwithDS") - figure(before, "RO_Details", "NonMgdROwithDS"));
            } finally {
                st.execute("DELETE FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = " + office);
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID IN (" + tenDays + "," + fortyDays + ")");
                st.execute("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (" + tenDays + "," + fortyDays + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + tenDays + "," + fortyDays + ")");
            }
        }
    }

    private static long figure(Properties properties, String key, String name) {
        // The value is read through toString before parsing, so it works whether the JSON holds
        // the figure as a number or as a string.
        return Long.parseLong(new JSONObject(properties.getProperty(key)).get(name).toString());
    }
}
