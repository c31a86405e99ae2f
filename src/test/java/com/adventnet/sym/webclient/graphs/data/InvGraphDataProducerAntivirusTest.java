/*
 * Seeds five inventoried computers with different antivirus rows and asks InvGraphDataProducerImpl
 * for the antivirus_status_details graph before and after. It then checks how much each category
 * count rose. Comparing differences rather than absolute values lets the test run on a database
 * that already holds other computers. The seeded rows are removed in a finally block.
 */
package com.adventnet.sym.webclient.graphs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The dashboard's antivirus graph counts each inventoried computer once, by its best antivirus product. */
class InvGraphDataProducerAntivirusTest {

    @Test
    void computersAreCountedByTheirBestAntivirus() throws Exception {
        // The ids are 961000000 plus nanoTime mod 1,000,000, for example 961000000 + 482913 =
        // 961482913, so the five consecutive ids change from run to run.
        long id = 961000000L + System.nanoTime() % 1000000L;
        long protectedPc = id, outdatedPc = id + 1, disabledPc = id + 2, bareP = id + 3, mixedPc = id + 4;
        // The resources are created under the current customer, the one the graph is asked about.
        Long customer = CustomerInfoUtil.getInstance().getCustomerId();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            Map<String, Long> before = new InvGraphDataProducerImpl().getGraphValues("antivirus_status_details", new HashMap());
            try {
                for (long pc : new long[]{protectedPc, outdatedPc, disabledPc, bareP, mixedPc}) {
                    st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + pc + ", 'avpc" + pc + "', 1, " + customer + ")");
                    st.execute("INSERT INTO InvComputer (COMPUTER_ID) VALUES (" + pc + ")");
                }
                // protectedPc is enabled and up to date, outdatedPc is enabled but out of date,
                // and disabledPc is disabled but up to date. mixedPc has one disabled, out-of-date
                // product and one enabled, up-to-date product. bareP has no antivirus row at all.
                st.execute("INSERT INTO InvAntivirusStatus (COMPUTER_ID, ANTIVIRUS_NAME, PROTECTION_STATUS, LICENSE_STATUS) VALUES "
                        + "(" + protectedPc + ", 'AV', 'Enabled', 'Up to Date'), (" + outdatedPc + ", 'AV', 'Enabled', 'Out of Date'), "
                        + "(" + disabledPc + ", 'AV', 'Disabled', 'Up to Date'), (" + mixedPc + ", 'AV1', 'Disabled', 'Out of Date'), (" + mixedPc + ", 'AV2', 'Enabled', 'Up to Date')");

                Map<String, Long> after = new InvGraphDataProducerImpl().getGraphValues("antivirus_status_details", new HashMap());

                // protected rises by 2: protectedPc, plus mixedPc through its best product AV2.
                // mixedPc therefore adds nothing to disabled or not_up_to_date.
                assertEquals(2, after.get("protected") - before.get("protected"));
                // Only outdatedPc.
                assertEquals(1, after.get("not_up_to_date") - before.get("not_up_to_date"));
                // Only disabledPc.
                assertEquals(1, after.get("disabled") - before.get("disabled"));
                // bareP has an InvComputer row but no antivirus row.
                assertEquals(1, after.get("no_antivirus") - before.get("no_antivirus"));
                // TOTAL rises by 5, one for each computer, even though mixedPc has two antivirus
                // rows.
                assertEquals(5, after.get("TOTAL") - before.get("TOTAL"));
            } finally {
                // Antivirus rows go first, then InvComputer, then Resource.
                String ids = protectedPc + "," + outdatedPc + "," + disabledPc + "," + bareP + "," + mixedPc;
                st.execute("DELETE FROM InvAntivirusStatus WHERE COMPUTER_ID IN (" + ids + ")");
                st.execute("DELETE FROM InvComputer WHERE COMPUTER_ID IN (" + ids + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + ids + ")");
            }
        }
    }
}
