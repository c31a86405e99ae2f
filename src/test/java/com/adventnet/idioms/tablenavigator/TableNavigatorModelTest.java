/*
 * Creates a five-row table through RelationalAPI, runs TableNavigatorModel over a sorted select of
 * it, and checks that a shown range holds only its own rows while the total counts every row. The
 * table is dropped after the tests.
 */
package com.adventnet.idioms.tablenavigator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableNavigatorModelTest {

    @BeforeAll
    static void createRows() throws Exception {
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS NavigatorTest (NAV_ID INTEGER, NAV_NAME VARCHAR(20))");
        // Empties a table left by an earlier run, since CREATE IF NOT EXISTS would keep its rows
        // and the count must be exactly five.
        RelationalAPI.getInstance().execute("DELETE FROM NavigatorTest");
        RelationalAPI.getInstance().execute(
                "INSERT INTO NavigatorTest VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
    }

    @AfterAll
    static void dropRows() throws Exception {
        RelationalAPI.getInstance().execute("DROP TABLE NavigatorTest");
    }

    @Test
    void showsTheAskedRangeAndCountsAllRows() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("NavigatorTest"));
        query.addSelectColumn(Column.getColumn("NavigatorTest", "NAV_ID"));
        query.addSelectColumn(Column.getColumn("NavigatorTest", "NAV_NAME"));
        // Sorting on NAV_ID fixes which rows a range picks.
        query.addSortColumn(new SortColumn(Column.getColumn("NavigatorTest", "NAV_ID"), true));
        TableNavigatorModel model = new TableNavigatorModel(query);

        // Gives rows 2 and 3 of the sorted five, b and c: two rows, so the start and end are
        // one-based and the end is included.
        model.showRange(2L, 3L);

        assertEquals(5L, model.getTotalRecordsCount());
        assertEquals(2, model.getRowCount());
        // Column 1 is NAV_NAME, the second select column; row 0 is the first shown row.
        assertEquals("b", model.getValueAt(0, 1));
        assertEquals("c", model.getValueAt(1, 1));
    }
}
