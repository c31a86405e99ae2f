/*
 * Writes four ViewParams rows, two CRColumns entries over ViewParams columns, three criteria, and
 * a filter that ties them to one login. It then reads the filter back, turns its criteria into
 * conditions on a ViewParams query, and checks the rows selected. All rows use fixed IDs in the
 * 994000s. Setup deletes them before inserting, so a rerun starts from the same data, and nothing
 * removes them afterwards.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A saved view filter, read back and applied to a query, selects the rows its criteria describe. */
class DCViewFilterUtilTest {

    /**
     * Filter and login IDs are fixed; FILTER + 1 and LOGIN + 1 are used below as IDs with no
     * filter or owner.
     */
    private static final long FILTER = 994001L;
    private static final long LOGIN = 994501L;

    @BeforeAll
    static void saveFilter() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM ViewParams WHERE VIEW_ID BETWEEN 994100 AND 994199");
            st.execute("DELETE FROM CRColumns WHERE COLUMN_ID IN (994011, 994012)");
            st.execute("DELETE FROM CriteriaColumnDetails WHERE CRITERIA_COLUMN_ID BETWEEN 994021 AND 994023");
            st.execute("DELETE FROM DCViewFilterCriteria WHERE FILTER_ID = " + FILTER);
            st.execute("DELETE FROM DCViewFilterDetails WHERE FILTER_ID = " + FILTER);
            // The names are invA 994100, patchB 994101, INVc 994102 and invD 994103, and the
            // criteria below are traced against these.
            st.execute("INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (994100, 'invA'), (994101, 'patchB'), (994102, 'INVc'), (994103, 'invD')");
            st.execute("INSERT INTO CRColumns (COLUMN_ID, TABLE_NAME, COLUMN_NAME, TABLE_NAME_ALIAS, COLUMN_NAME_ALIAS, DATA_TYPE, COLUMN_CATEGORY) VALUES "
                    + "(994011, 'ViewParams', 'VIEW_ID', 'ViewParams', 'VIEW_ID', 'BIGINT', 'dc.common.COMPUTER'), "
                    + "(994012, 'ViewParams', 'VIEW_NAME', 'ViewParams', 'VIEW_NAME', 'CHAR', 'dc.common.COMPUTER')");
            // (VIEW_ID between 994100 and 994102 AND VIEW_NAME like "inv") OR VIEW_NAME equal patchB / none
            st.execute("INSERT INTO CriteriaColumnDetails (CRITERIA_COLUMN_ID, COLUMN_ID, COMPARATOR, SEARCH_VALUE, SEARCH_VALUE_2, LOGICAL_OPERATOR, CRITERIA_ORDER) VALUES "
                    + "(994023, 994012, 'equal', 'patchB$@$none', NULL, 'or', 3), "
                    + "(994021, 994011, 'between', '994100', '994102', 'and', 1), "
                    + "(994022, 994012, 'like', 'inv', NULL, 'and', 2)");
            st.execute("INSERT INTO DCViewFilterDetails (FILTER_ID, FILTER_NAME, LOGIN_ID) VALUES (" + FILTER + ", 'filter', " + LOGIN + ")");
            // The criteria rows above were inserted with order 3 first, yet the result checked
            // below only holds if they are read in CRITERIA_ORDER 1, 2, 3.
            st.execute("INSERT INTO DCViewFilterCriteria (FILTER_ID, CRITERIA_COLUMN_ID) VALUES (" + FILTER + ", 994021), (" + FILTER + ", 994022), (" + FILTER + ", 994023)");
        }
    }

    @Test
    void savedFilterSelectsTheRowsOfItsCriteriaInOrder() throws Exception {
        DCViewFilter filter = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(FILTER);
        // All three linked criteria come back in the filter's list.
        assertEquals(3, filter.getDcViewFilterCriteriaList().size());

        SelectQuery query = new SelectQueryImpl(Table.getTable("ViewParams"));
        query.addSelectColumn(Column.getColumn("ViewParams", "*"));
        // Applies the saved criteria to the query; the returned query replaces the original and is
        // the one run.
        query = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(query, filter.getDcViewFilterCriteriaList());
        DataObject result = SyMUtil.getPersistence().get(query);
        Set<Long> ids = new TreeSet<>();
        Iterator<Row> rows = result.getRows("ViewParams");
        while (rows.hasNext()) {
            Long id = ((Number) rows.next().get("VIEW_ID")).longValue();
            // The query reads all of ViewParams, so only this test's ID range is kept for the
            // comparison.
            if (id >= 994100L && id < 994200L) {
                ids.add(id);
            }
        }
        // Traced: invA is in range and like inv; patchB is in range and fails like, but equals
        // patchB. INVc passes, so like ignores case, while invD is out of range and not patchB, so
        // it drops out.
        assertEquals(Set.of(994100L, 994101L, 994102L), ids);
    }

    @Test
    void filterBelongsOnlyToItsLogin() throws Exception {
        Map own = DCViewFilterUtil.getInstance().getFilterDetails(FILTER, LOGIN);
        // For its own login the filter both exists and is mapped to the user.
        assertTrue((boolean) own.get("isFilterNameExists") && (boolean) own.get("isFilterMappedToUser"));
        assertFalse((boolean) DCViewFilterUtil.getInstance().getFilterDetails(FILTER, LOGIN + 1).get("isFilterMappedToUser"));
        // FILTER + 1 is never inserted here, so its name is reported as not existing.
        assertFalse((boolean) DCViewFilterUtil.getInstance().getFilterDetails(FILTER + 1, LOGIN).get("isFilterNameExists"));
    }
}
