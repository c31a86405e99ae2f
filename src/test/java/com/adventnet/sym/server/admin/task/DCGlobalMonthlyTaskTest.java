/*
 * Tests run DCGlobalMonthlyTask against seeded rows and count what is left. One test checks that
 * vulnerability trend rows stay only for summary scopes and logins that still exist. The other
 * checks that API keys stay when the migration timestamp is only an hour old. The task also writes
 * client certificates under home/conf, so each test deletes that directory afterwards if it did
 * not exist before the run.
 */
package com.adventnet.sym.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The monthly task drops the vulnerability trend rows of deleted summary scopes and deleted logins, and keeps the others. */
class DCGlobalMonthlyTaskTest {

    /**
     * SCOPE and LOGIN get parent rows; the GONE_ ids get trend rows only, as if their scope or
     * login had been deleted.
     */
    private static final long SCOPE = 994001L;
    private static final long GONE_SCOPE = 994002L;
    private static final long LOGIN = 994101L;
    private static final long GONE_LOGIN = 994102L;

    @Test
    void trendRowsOfDeletedScopesAndLoginsAreRemoved() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Trend rows are removed before the scope and login rows they refer to.
            st.execute("DELETE FROM ScopeVulTrend WHERE SUMMARY_SCOPE_ID IN (" + SCOPE + "," + GONE_SCOPE + ")");
            st.execute("DELETE FROM TechVulTrend WHERE TECH_ID IN (" + LOGIN + "," + GONE_LOGIN + ")");
            st.execute("DELETE FROM SummaryScopeDefn WHERE SUMMARY_SCOPE_ID IN (" + SCOPE + "," + GONE_SCOPE + ")");
            st.execute("DELETE FROM AaaLogin WHERE LOGIN_ID IN (" + LOGIN + "," + GONE_LOGIN + ")");
            st.execute("INSERT INTO SummaryScopeDefn (SUMMARY_SCOPE_ID, SCOPE_TYPE) VALUES (" + SCOPE + ", 1)");
            // Uses the smallest USER_ID in AaaUser so the seeded login belongs to an existing
            // user.
            st.execute("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) SELECT " + LOGIN + ", MIN(USER_ID), 'trendtech' FROM AaaUser");
            // Both scopes get one trend row at time 1, but only SCOPE has a SummaryScopeDefn row;
            // the logins are seeded the same way on the next line.
            st.execute("INSERT INTO ScopeVulTrend (SUMMARY_SCOPE_ID, TREND_TIME, VULNERABILITY_COUNT) VALUES (" + SCOPE + ", 1, 5), (" + GONE_SCOPE + ", 1, 7)");
            st.execute("INSERT INTO TechVulTrend (TECH_ID, TREND_TIME, VULNERABILITY_COUNT) VALUES (" + LOGIN + ", 1, 5), (" + GONE_LOGIN + ", 1, 7)");

            // The monthly task also renews the client root CA under home/conf; a copy made only by this run is removed.
            File clientCertificates = new File("home/conf/ClientCertificates");
            // Checked before the run, so only a directory this run creates is deleted.
            boolean hadClientCertificates = clientCertificates.exists();
            new DCGlobalMonthlyTask().executeTask(new Properties());
            if (!hadClientCertificates) {
                org.apache.commons.io.FileUtils.deleteDirectory(clientCertificates);
            }

            // Only rows whose scope or login exists survive: one each for SCOPE and LOGIN, none
            // for the GONE_ ids.
            assertEquals(1, count(st, "SELECT COUNT(*) FROM ScopeVulTrend WHERE SUMMARY_SCOPE_ID = " + SCOPE));
            assertEquals(0, count(st, "SELECT COUNT(*) FROM ScopeVulTrend WHERE SUMMARY_SCOPE_ID = " + GONE_SCOPE));
            assertEquals(1, count(st, "SELECT COUNT(*) FROM TechVulTrend WHERE TECH_ID = " + LOGIN));
            assertEquals(0, count(st, "SELECT COUNT(*) FROM TechVulTrend WHERE TECH_ID = " + GONE_LOGIN));
            // This cleanup is skipped when an assertion fails; the deletes at the start of the
            // next run remove what is left.
            st.execute("DELETE FROM ScopeVulTrend WHERE SUMMARY_SCOPE_ID = " + SCOPE);
            st.execute("DELETE FROM TechVulTrend WHERE TECH_ID = " + LOGIN);
            st.execute("DELETE FROM SummaryScopeDefn WHERE SUMMARY_SCOPE_ID = " + SCOPE);
            st.execute("DELETE FROM AaaLogin WHERE LOGIN_ID = " + LOGIN);
        }
    }

    @Test
    void apiKeysMigratedAnHourAgoAreKept() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("DELETE FROM APIKeyDetails WHERE LOGIN_ID = " + LOGIN);
            st.execute("INSERT INTO APIKeyDetails (LOGIN_ID, APIKEY, SERVICE_TYPE) VALUES (" + LOGIN + ", 'migratedkey', 994)");
            // Upserts the migration time as now minus 60 * 60 * 1000 = 3,600,000 ms, one hour ago.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES ('API_KEY_MIGRATED_TIMESTAMP', ?)"
                    + " ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE")) {
                ps.setString(1, String.valueOf(System.currentTimeMillis() - 60 * 60 * 1000L));
                ps.executeUpdate();
            }
            File clientCertificates = new File("home/conf/ClientCertificates");
            boolean hadClientCertificates = clientCertificates.exists();
            try {
                new DCGlobalMonthlyTask().executeTask(new Properties());
            } finally {
                // Runs even if the task throws, so the certificate directory and the timestamp do
                // not remain.
                if (!hadClientCertificates) {
                    org.apache.commons.io.FileUtils.deleteDirectory(clientCertificates);
                }
                st.execute("DELETE FROM SyMParameter WHERE PARAM_NAME = 'API_KEY_MIGRATED_TIMESTAMP'");
            }

            // the keys go 30 days after the migration, not within the hour
            assertEquals(1, count(st, "SELECT COUNT(*) FROM APIKeyDetails WHERE LOGIN_ID = " + LOGIN));
            // The key row is removed after the check, since the task kept it.
            st.execute("DELETE FROM APIKeyDetails WHERE LOGIN_ID = " + LOGIN);
        }
    }

    /**
     * Returns the first column of the first row as a long, for the COUNT(*) queries above.
     */
    private static long count(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
