/*
 * Tests run the Active Directory sync code against the live database and check what it stores or
 * logs. Each test applies the schema under "home", deletes any rows its fixed names or ids may
 * have left, seeds what it needs, and calls one production entry point: ADUpdateTask for an
 * unreachable domain, the ADToDBUpdator queue for storing the same object twice, and
 * ADPostUpdateActionsHandler for the change summary. Results are read back with plain SQL or from
 * AD log records, and a finally block removes the test's rows, and its log handler in the summary
 * test.
 */
package com.adventnet.sym.server.activedir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.activedir.task.ADUpdateTask;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/** An AD update of a domain whose controller does not answer records the whole domain's update as not reachable. */
class ADToDBUpdatorTest {

    /**
     * Every fixture row is keyed by these ids, so the deletes before and after each test touch
     * only rows these tests create.
     */
    private static final long DOMAIN = 997401L;
    private static final long CUSTOMER = 997411L;

    @Test
    void anUnreachableDomainIsRecordedAsNotReachable() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Clears rows an interrupted earlier run may have left, so the insert below and the
            // single-row read at the end see only this run's data.
            st.execute("DELETE FROM ADUpdateStatus WHERE RESOURCE_ID = " + DOMAIN);
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID = " + DOMAIN);
            // The NAME and DOMAIN_NETBIOS_NAME match the one domain name passed in DOMAIN_NAMES,
            // and CUSTOMER_ID matches the task's CUSTOMER_ID, so the task works on this resource.
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + DOMAIN + ", 'ADUPDTEST', 'ADUPDTEST', 5, " + CUSTOMER + ")");
            try {
                List domains = new ArrayList();
                domains.add("ADUPDTEST");
                Properties taskProps = new Properties();
                taskProps.put("UPDATE_TYPE", 5000);
                taskProps.put("DOMAIN_NAMES", domains);
                taskProps.put("CUSTOMER_ID", CUSTOMER);
                taskProps.put("USER_NAME", "admin");
                // executeTask is called directly on this thread, so the status row is read only
                // after the task returns.
                new ADUpdateTask().executeTask(taskProps);

                // Only the status row for resource type 111 of this domain is read; its value must
                // be 5003.
                try (ResultSet rs = st.executeQuery("SELECT UPDATE_STATUS FROM ADUpdateStatus WHERE RESOURCE_ID = " + DOMAIN + " AND RESOURCE_TYPE = 111")) {
                    // The result of next() is not checked: with no matching row, getInt fails with
                    // an SQLException, so a missing status row fails the test.
                    rs.next();
                    assertEquals(5003, rs.getInt(1));
                }
            } finally {
                // Runs even when the assertion fails, so the next run starts without this domain.
                st.execute("DELETE FROM ADUpdateStatus WHERE RESOURCE_ID = " + DOMAIN);
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID = " + DOMAIN);
            }
        }
    }

    @Test
    void storingAnObjectAgainKeepsTheColumnsItLeavesUnset() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // storeUser gives no RESOURCE_ID, so the rows are found by user name and customer
            // through this subquery, which is used inside every IN clause.
            String resIds = "SELECT RESOURCE_ID FROM Resource WHERE NAME = 'aduser70' AND CUSTOMER_ID = " + CUSTOMER;
            // ADResource rows are removed before their Resource rows.
            st.execute("DELETE FROM ADResource WHERE RESOURCE_ID IN (" + resIds + ")");
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + resIds + ")");
            try {
                Row adResource = new Row("ADResource");
                adResource.set("GUID", "guid-70");
                adResource.set("DESCRIPTION", "first description");
                storeUser(adResource);
                // The second store gets a fresh Row with only GUID set, so DESCRIPTION is absent
                // from it; the read below expects the value from the first store to remain.
                adResource = new Row("ADResource");
                adResource.set("GUID", "guid-70");
                storeUser(adResource);

                try (ResultSet rs = st.executeQuery("SELECT DESCRIPTION FROM ADResource WHERE RESOURCE_ID IN (" + resIds + ")")) {
                    rs.next();
                    assertEquals("first description", rs.getString(1));
                }
            } finally {
                st.execute("DELETE FROM ADResource WHERE RESOURCE_ID IN (" + resIds + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + resIds + ")");
            }
        }
    }

    @Test
    void theSummaryOfALaterSyncCountsItsOwnChangesOnly() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("DELETE FROM ADChangeSummary WHERE DOMAIN_NETBIOS_NAME = 'ADSUMTEST'");
            st.execute("INSERT INTO ADChangeSummary (DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, TOTAL_COUNT, ADDED_COUNT, MODIFIED_COUNT, DELETED_COUNT) VALUES ('ADSUMTEST', 2, 3, 3, 1, 0)");
            List<String> summaries = new ArrayList<>();
            // Collects the AD log messages whose first parameter is the test domain, formatting
            // each message pattern with its parameters the way MessageFormat does.
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getParameters() != null && "ADSUMTEST".equals(record.getParameters()[0])) {
                        summaries.add(MessageFormat.format(record.getMessage(), record.getParameters()));
                    }
                }
                @Override
                public void flush() {
                }
                @Override
                public void close() {
                }
            };
            // The handler is attached before either run and removed in the finally block, so it
            // stops collecting once the test ends.
            SyMLogger.getADLogger().addHandler(handler);
            try {
                Map domainsWithStatus = Map.of("ADSUMTEST", 5002);
                // The method is called twice with the same domain and status; the assertion below
                // looks only at the message from the second call.
                new ADPostUpdateActionsHandler().generateADChangesSummary(domainsWithStatus, System.currentTimeMillis());
                new ADPostUpdateActionsHandler().generateADChangesSummary(domainsWithStatus, System.currentTimeMillis());
                // The seeded row has total 3, added 3 and modified 1; the second summary still
                // reports total 3, but added, modified and deleted all 0.
                assertEquals("AD changes of ADSUMTEST, resource type 2: total 3, added 0, modified 0, deleted 0", summaries.get(1));
            } finally {
                SyMLogger.getADLogger().removeHandler(handler);
                st.execute("DELETE FROM ADChangeSummary WHERE DOMAIN_NETBIOS_NAME = 'ADSUMTEST'");
            }
        }
    }

    /**
     * Builds a Resource row for the user and pairs it with the given ADResource row in one list,
     * then wraps that list in an ADQueueList of resource type 2 and hands it to the ADToDBUpdator
     * singleton.
     */
    private static void storeUser(Row adResource) {
        Row resource = new Row("Resource");
        resource.set("NAME", "aduser70");
        resource.set("DOMAIN_NETBIOS_NAME", "ADUPDTEST");
        resource.set("CUSTOMER_ID", CUSTOMER);
        List rows = new ArrayList();
        rows.add(resource);
        rows.add(adResource);
        ADQueueList batch = new ADQueueList();
        batch.containedResourceType = 2;
        batch.add(rows);
        ADToDBUpdator.getInstance().addToADObjectsQueue(batch);
    }
}
