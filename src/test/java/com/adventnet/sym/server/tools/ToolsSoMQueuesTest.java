/*
 * Calls two SoM listeners directly with SoMEvent arrays and checks what their queue processors
 * leave behind. A computer added through RDSSoMListenerImpl gets an RCOnGoingMeetings row carrying
 * its name. Computers deleted through SoMListenerForToolsLog lose their AppliedConfigHistory rows
 * and their tool log file. Because these results are written by queue processors, awaitCount polls
 * a COUNT query until it matches or time runs out, and the caller asserts on the last count seen.
 */
package com.adventnet.sym.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the tools do when computers join or leave: the SoM listeners' queues and their processors. */
class ToolsSoMQueuesTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Expects a one-row, one-column query such as SELECT COUNT(*), and returns the first column of
     * the first row as a long.
     */
    private static long count(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Waits up to five seconds for the queue's processor to have written what the query counts. */
    private static long awaitCount(String sql, long expected) throws Exception {
        long n = count(sql);
        // Stops as soon as the count matches. After 50 sleeps of 100 ms it returns the last count
        // even if that count differs, so the assertion reports the real value.
        for (int i = 0; i < 50 && n != expected; i++) {
            Thread.sleep(100);
            n = count(sql);
        }
        return n;
    }

    @Test
    void addedComputerIsReadyForRemoteSessions() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            // Child rows are cleared before Resource, so the seeding can be rerun.
            st.execute("DELETE FROM RCOnGoingMeetings WHERE RESOURCE_ID = 995101");
            st.execute("DELETE FROM ManagedComputer WHERE RESOURCE_ID = 995101");
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID = 995101");
            // The NAME 'rds-pc' is the value the later query expects in CLIENT_NAME.
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (995101, 'rds-pc', 'corp', 1, 1)");
            st.execute("INSERT INTO ManagedComputer (RESOURCE_ID) VALUES (995101)");
        }
        new RDSSoMListenerImpl().computersAdded(new SoMEvent[]{new SoMEvent(995101L, 1L)});
        assertEquals(1, awaitCount("SELECT COUNT(*) FROM RCOnGoingMeetings WHERE RESOURCE_ID = 995101 AND CLIENT_NAME = 'rds-pc'", 1));
    }

    @Test
    void deletedComputersLoseTheirToolLogs() throws Exception {
        // This is the file named by the relative path client-data/995103-tool.log, stored below,
        // under the server home's webapps/DesktopCentral; the test expects it to be removed.
        Path log = Paths.get(SyMUtil.getServerHomeDir(), "webapps", "DesktopCentral", "client-data", "995103-tool.log");
        Files.createDirectories(log.getParent());
        Files.write(log, "log".getBytes());
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute("DELETE FROM AppliedConfigHistory WHERE RESOURCE_ID IN (995102, 995103)");
            st.execute("INSERT INTO AppliedConfigHistory (HISTORY_ID, RESOURCE_ID) VALUES (995102, 995102), (995103, 995103)");
            // 995102's path is 'Not Available', so only 995103 has a file to remove, but both
            // computers must lose their history rows.
            st.execute("INSERT INTO ToolStatusHistory (HISTORY_ID, LOG_FILE_PATH) VALUES (995102, 'Not Available'), (995103, 'client-data/995103-tool.log')");
        }
        new SoMListenerForToolsLog().computersDeleted(new SoMEvent[]{new SoMEvent(995102L, 1L), new SoMEvent(995103L, 1L)});
        // A count of zero means both deleted computers were processed; the file check runs only
        // after this wait.
        assertEquals(0, awaitCount("SELECT COUNT(*) FROM AppliedConfigHistory WHERE RESOURCE_ID IN (995102, 995103)", 0));
        assertFalse(Files.exists(log));
    }
}
