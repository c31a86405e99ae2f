/*
 * Checks that HardwareHandler.addActionLogEntry, called with false as its fourth argument, writes
 * an action-log entry for the computer with the failure remark. A fresh computer Resource is
 * inserted under a unique name, so exactly one such entry can exist for it.
 */
package com.adventnet.sym.server.tools.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The action log entries of hardware actions. */
class HardwareHandlerTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void failedActionIsLoggedAsAFailure() throws Exception {
        String name = "hwfail" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE) VALUES (?, 1) RETURNING RESOURCE_ID", name);
            new HardwareHandler().addActionLogEntry(computer, name, null, false, 2);
            long failures = TestUsers.id(c, "SELECT COUNT(*) FROM EventLog e JOIN ResourceEventLogRel r ON r.EVENT_LOG_ID = e.EVENT_LOG_ID"
                    + " WHERE r.RESOURCE_ID = ? AND e.EVENT_REMARKS = 'dc.windowslivetools.LC_FAIL_MSG'", computer);
            // The resource ID is new in this run, so a count of exactly one shows that this single
            // call wrote the failure entry.
            assertEquals(1, failures);
        }
    }
}
