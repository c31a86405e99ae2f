/*
 * Feeds SummaryScopeUserListenerImpl the add, modify and delete events of one technician login. It
 * then checks the summary scope kept for that login: its id, its group rows in CGScopeRel or
 * office rows in ROScopeRel, and the notifications sent. An anonymous SummaryScopeListener records
 * each notification as text. It is registered on the shared SummaryScopeUtil and removed in
 * finally, so it does not hear other tests.
 */
package com.me.ems.framework.summaryscope.listenerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeListener;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician's summary scope follows the user's custom group or remote office scope. */
class SummaryScopeUserListenerImplTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Reads one column from every row of the table whose SUMMARY_SCOPE_ID is the given scope. The
     * values are sorted so that comparisons ignore row order.
     */
    private static List<Long> values(String table, String column, Long scopeID) throws Exception {
        DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, "SUMMARY_SCOPE_ID"), scopeID, QueryConstants.EQUAL));
        List<Long> values = new ArrayList<>();
        Iterator rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            values.add((Long) ((Row) rows.next()).get(column));
        }
        // sort(null) uses the natural ordering of Long.
        values.sort(null);
        return values;
    }

    @Test
    void technicianScopeIsSetReplacedAndClearedWithTheUser() throws Exception {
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
            }
        };
        SummaryScopeUtil.getInstance().addSummaryScopeListener(listener);
        try {
            SummaryScopeUserListenerImpl userListener = new SummaryScopeUserListenerImpl();
            // nanoTime gives a login id no earlier run used, and base+1 to base+3 derive distinct
            // group and office ids from it.
            long base = System.nanoTime();
            UserEvent userEvent = new UserEvent();
            userEvent.loginID = base;
            // Scope 1 with a list of group ids; the assertion below expects them as CGScopeRel
            // rows of the new scope.
            userEvent.scope = 1;
            userEvent.scopeList = List.of(base + 1, base + 2);
            userListener.userAdded(userEvent);
            Long scopeID = SummaryScopeUtil.getInstance().getMatchedSummaryScopeID(base, SummaryScopeConstants.TECHNICIAN);
            assertTrue(scopeID > 0);
            assertEquals(List.of(base + 1, base + 2), values("CGScopeRel", "GROUP_RESOURCE_ID", scopeID));

            // The change flag is set together with scope type 2 and a single office id.
            userEvent.isUserScopeChanged = true;
            userEvent.scope = 2;
            userEvent.scopeList = List.of(base + 3);
            // The office is stored in BranchOfficeDetails before userModified runs. Its name
            // includes base so it does not clash with earlier runs.
            Row office = new Row("BranchOfficeDetails");
            office.set("BRANCH_OFFICE_ID", base + 3);
            office.set("BRANCH_OFFICE_NAME", "scope-office-" + base);
            DataObject offices = DataAccess.constructDataObject();
            offices.addRow(office);
            DataAccess.add(offices);
            userListener.userModified(userEvent);
            // The same scope id is kept while its relations are replaced: the group rows are
            // cleared and the office row is added.
            assertEquals(scopeID, SummaryScopeUtil.getInstance().getMatchedSummaryScopeID(base, SummaryScopeConstants.TECHNICIAN));
            assertEquals(List.of(), values("CGScopeRel", "GROUP_RESOURCE_ID", scopeID));
            assertEquals(List.of(base + 3), values("ROScopeRel", "BRANCH_OFFICE_ID", scopeID));

            userListener.userDeleted(userEvent);
            // Once the user is deleted, no technician scope matches the login, reported as -1.
            assertEquals(-1L, SummaryScopeUtil.getInstance().getMatchedSummaryScopeID(base, SummaryScopeConstants.TECHNICIAN));
            // Exactly one notification of each kind, all for the same scope id, in event order.
            assertEquals(List.of("added " + scopeID, "modified " + scopeID, "deleted " + scopeID), told);
        } finally {
            SummaryScopeUtil.getInstance().removeSummaryScopeListener(listener);
        }
    }
}
