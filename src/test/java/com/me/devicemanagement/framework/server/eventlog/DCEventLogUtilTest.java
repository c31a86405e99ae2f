/*
 * Writes one event through DCEventLogUtil.addEvent and reads it back with plain SQL. The query
 * joins EventLog, CustomerEventLog and ResourceEventLogRel, and the test checks the event id,
 * remark arguments, customer id and resource name. It then deletes the three rows. The schema is
 * applied once before the test from the home directory.
 */
package com.me.devicemanagement.framework.server.eventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The event log against the product's database (the PostgreSQL .ci/run starts).
 */
class DCEventLogUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        // The tables that the query and the deletes use must exist before any test runs.
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void eventIsStoredWithItsCustomerAndResource() throws Exception {
        // The keys are the ones addEvent reads from the resource map; the test checks that
        // computerName comes back as RESOURCE_NAME in ResourceEventLogRel.
        HashMap resMap = new HashMap();
        resMap.put("resourceID", 777001L);
        resMap.put("computerName", "pc-1");
        resMap.put("domainName", "corp");
        Long eventLogId = DCEventLogUtil.getInstance().addEvent(602, "DC-SYSTEM-USER", resMap, "dc.common.SCANNING_COMPLETED", "pc-1@@@corp", false, 55L);
        assertNotNull(eventLogId);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT e.EVENT_ID, e.EVENT_REMARKS_ARGS, c.CUSTOMER_ID, r.RESOURCE_NAME FROM EventLog e"
                    + " JOIN CustomerEventLog c ON c.EVENT_LOG_ID = e.EVENT_LOG_ID JOIN ResourceEventLogRel r ON r.EVENT_LOG_ID = e.EVENT_LOG_ID"
                    + " WHERE e.EVENT_LOG_ID = " + eventLogId)) {
                // The inner joins yield a row only if each of the three tables got a row for this
                // event.
                rs.next();
                assertEquals(602, rs.getInt(1));
                assertEquals("pc-1@@@corp", rs.getString(2));
                assertEquals(55L, rs.getLong(3));
                assertEquals("pc-1", rs.getString(4));
            }
            // The two relation rows are deleted before the EventLog row, so nothing still refers
            // to the event when it is removed.
            st.execute("DELETE FROM ResourceEventLogRel WHERE EVENT_LOG_ID = " + eventLogId);
            st.execute("DELETE FROM CustomerEventLog WHERE EVENT_LOG_ID = " + eventLogId);
            st.execute("DELETE FROM EventLog WHERE EVENT_LOG_ID = " + eventLogId);
        }
    }
}
