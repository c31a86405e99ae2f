/*
 * Registers a recording listener on the SummaryScopeUtil singleton and adds a remote office row.
 * It then creates a summary scope for the office, looks the scope up, and clears it, firing the
 * added and deleted events by hand around those steps. The listener appends one string per
 * callback to a shared list, so the final assertion checks both which events reached it and their
 * order. The listener is removed in a finally block because the util is a shared singleton, and a
 * leftover listener would keep recording in later tests.
 */
package com.me.ems.framework.summaryscope.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeListener;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A remote office's summary scope, from its creation to its removal, as the listeners are told of it. */
class SummaryScopeUtilTest {

    /**
     * Runs once before the test so that the office and summary scope tables exist; the schema is
     * built from the home directory under the working directory.
     */
    @BeforeAll
    static void applySchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
        }
    }

    @Test
    void remoteOfficeScopeIsCreatedFoundAndClearedAndListenersAreTold() throws Exception {
        SummaryScopeUtil util = SummaryScopeUtil.getInstance();
        // Only the listener below fills this list; each entry is the callback kind followed by the
        // scope ID, for example "added 17".
        List<String> told = new ArrayList<>();
        SummaryScopeListener listener = new SummaryScopeListener() {
            public void scopeAdded(SummaryScopeEvent event) {
                told.add("added " + event.getSummaryScopeID());
            }

            public void scopeModified(SummaryScopeEvent event) {
                told.add("modified " + event.getSummaryScopeID());
            }

            public void scopeDeleted(SummaryScopeEvent event) {
                told.add("deleted " + event.getSummaryScopeID());
            }

            public void invokeSummaryForAllManaged(SummaryScopeEvent event) {
                told.add("all managed " + event.getSummaryScopeID());
            }
        };
        // The final assertion expects exactly the two events fired by hand below, so it also
        // checks that createSummaryScope and clearScopeRel deliver nothing to this listener
        // themselves.
        util.addSummaryScopeListener(listener);
        try {
            // nanoTime gives a branch office ID unlikely to match a row already in the table.
            Long branchOfficeID = System.nanoTime();
            try (Connection conn = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (?, 'scope-office')")) {
                ps.setLong(1, branchOfficeID);
                ps.execute();
            }
            // The scope is keyed by the office ID together with the scope type; the asserts that
            // follow find it by that key, find it among all scopes of the type, and read the type
            // back from the ID.
            Long scopeID = util.createSummaryScope(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE);
            assertTrue(scopeID > 0);
            assertEquals(scopeID, util.getMatchedSummaryScopeID(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE));
            assertTrue(util.getAllScopeIdsByScopeType(SummaryScopeConstants.REMOTE_OFFICE).contains(scopeID));
            assertEquals(SummaryScopeConstants.REMOTE_OFFICE, util.getSummaryScopeType(scopeID));
            // The event carries the scope ID, its type and the member IDs; EVENT_SCOPE_ADDED
            // selects the scopeAdded callback, which gives the first entry "added <scopeID>".
            util.invokeSummaryScopeListeners(new SummaryScopeEvent(scopeID, SummaryScopeConstants.REMOTE_OFFICE, List.of(branchOfficeID)),
                    SummaryScopeConstants.EVENT_SCOPE_ADDED);

            // Returns the ID of each scope that held this office under the type, and one deleted
            // event is fired per returned ID; with the single scope created above, the listener
            // gets one deleted entry.
            List<Long> cleared = util.clearScopeRel(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE);
            for (Long cleanedScope : cleared) {
                util.invokeSummaryScopeListeners(new SummaryScopeEvent(cleanedScope, SummaryScopeConstants.REMOTE_OFFICE, List.of(branchOfficeID)),
                        SummaryScopeConstants.EVENT_SCOPE_DELETED);
            }

            assertEquals(List.of(scopeID), cleared);
            // -1 is what the lookup returns once no scope matches the office and type.
            assertEquals(-1L, util.getMatchedSummaryScopeID(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE));
            assertTrue(!util.getAllScopeIdsByScopeType(SummaryScopeConstants.REMOTE_OFFICE).contains(scopeID));
            assertEquals(List.of("added " + scopeID, "deleted " + scopeID), told);
        } finally {
            util.removeSummaryScopeListener(listener);
        }
    }
}
