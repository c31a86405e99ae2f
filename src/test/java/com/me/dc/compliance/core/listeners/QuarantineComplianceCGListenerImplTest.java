/*
 * Seeds a collection tied to a custom group, with one computer already in it that holds a status
 * row. It then fires a group-modified event that adds a second computer and removes the first. The
 * listener's work finishes on another thread, so the test polls QuarantinePolicyStatus until the
 * added computer appears and the removed one is gone, or until ten seconds pass.
 */
package com.me.dc.compliance.core.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A custom group's changes reach its quarantine collection through the vulnerability listener queue. */
class QuarantineComplianceCGListenerImplTest {

    private static final long GROUP = 994401L;
    private static final long COLLECTION = 994402L;
    private static final long ADDED = 994411L;
    private static final long REMOVED = 994412L;

    @BeforeEach
    void setUp() throws Exception {
        // Runs before each test. The rows for the fixed IDs are then cleared, dependents before
        // the Collection row, and inserted again, so every run starts from the same state.
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM QuarantinePolicyStatus WHERE COLLECTION_ID = " + COLLECTION);
            st.execute("DELETE FROM CollnToResources WHERE COLLECTION_ID = " + COLLECTION);
            st.execute("DELETE FROM CollnToRemovedResources WHERE COLLECTION_ID = " + COLLECTION);
            st.execute("DELETE FROM QuarantineCustomGrp WHERE GROUP_RESOURCE_ID = " + GROUP);
            st.execute("DELETE FROM Collection WHERE COLLECTION_ID = " + COLLECTION);
            st.execute("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, MODIFIED_TIME) VALUES (" + COLLECTION + ", 'quarantine test', 1)");
            st.execute("INSERT INTO QuarantineCustomGrp (GROUP_RESOURCE_ID, COLLECTION_ID) VALUES (" + GROUP + ", " + COLLECTION + ")");
            // REMOVED starts as a member with a status row, so the test can watch that row go
            // away.
            st.execute("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (" + COLLECTION + ", " + REMOVED + ", 12)");
            st.execute("INSERT INTO QuarantinePolicyStatus (RESOURCE_ID, COLLECTION_ID, COMPLIANCE_STATUS) VALUES (" + REMOVED + ", " + COLLECTION + ", 12)");
        }
    }

    /** The quarantine status rows of the collection, by computer. */
    private static Map<Long, Integer> statuses() throws Exception {
        Map<Long, Integer> statuses = new HashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT RESOURCE_ID, COMPLIANCE_STATUS FROM QuarantinePolicyStatus WHERE COLLECTION_ID = " + COLLECTION)) {
            while (rs.next()) {
                statuses.put(rs.getLong(1), rs.getInt(2));
            }
        }
        return statuses;
    }

    @Test
    void groupMembersFollowedByQuarantineStatus() throws Exception {
        CustomGroupEvent event = new CustomGroupEvent(GROUP, 1L);
        // The listener takes the changed members from these cgProperties keys as Long arrays.
        event.cgProperties.put("newlyAddedResourcesLongList", new Long[] { ADDED });
        event.cgProperties.put("removedResourcesLongList", new Long[] { REMOVED });
        // Returns before the work is done, so the rows change later.
        new QuarantineComplianceCGListenerImpl().customGroupModified(event);

        Map<Long, Integer> statuses = statuses();
        // Up to 100 rounds of 100 ms, stopping once REMOVED is gone and ADDED is present. After
        // that the asserts report whatever state was reached.
        for (int i = 0; i < 100 && (statuses.containsKey(REMOVED) || !statuses.containsKey(ADDED)); i++) {
            Thread.sleep(100);
            statuses = statuses();
        }
        // The added computer gets the same status value, 12, that the seeded member had.
        assertEquals(Integer.valueOf(12), statuses.get(ADDED));
        assertTrue(!statuses.containsKey(REMOVED));
    }
}
