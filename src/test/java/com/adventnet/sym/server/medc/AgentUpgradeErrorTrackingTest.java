/*
 * Inserts SoMErrorCodeHistory rows for two fresh customer ids and checks that the
 * AGENT_UPGRADE_ERROR_TRACKING figure of MEDCTrackerSoMImpl sums the counts for code 80001 across
 * customers. It reads the figure before and after the inserts, so rows already present do not
 * affect the result. The rows are deleted in finally.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The scope-of-management figures sum each agent upgrade error code's count over the customers. */
class AgentUpgradeErrorTrackingTest {

    @Test
    void upgradeErrorCountsAreSummedPerCode() throws Exception {
        long customer = 973000000000L + System.nanoTime() % 1000000000L;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            int before = count(new MEDCTrackerSoMImpl().getTrackerProperties().getProperty("AGENT_UPGRADE_ERROR_TRACKING"), "80001");
            try {
                // For code 80001 the counts are 3 and 5 across two customers, so the sum rises by
                // 8. The first customer's 1603 row, with count 2, must not be added to that code.
                st.execute("INSERT INTO SoMErrorCodeHistory (CUSTOMER_ID, ERROR_CODE, ERROR_COUNT, DB_UPDATE_TIME) VALUES ("
                        + customer + ", 80001, 3, 0), (" + (customer + 1) + ", 80001, 5, 0), (" + customer + ", 1603, 2, 0)");
                int after = count(new MEDCTrackerSoMImpl().getTrackerProperties().getProperty("AGENT_UPGRADE_ERROR_TRACKING"), "80001");
                assertEquals(8, after - before);
            } finally {
                st.execute("DELETE FROM SoMErrorCodeHistory WHERE CUSTOMER_ID IN (" + customer + "," + (customer + 1) + ")");
            }
        }
    }

    /**
     * count parses the tracking JSON and falls back to 0 when the code key is absent, so the first
     * read also works when no history for that code exists.
     */
    private static int count(String tracking, String code) {
        return new JSONObject(tracking).optInt(code, 0);
    }
}
