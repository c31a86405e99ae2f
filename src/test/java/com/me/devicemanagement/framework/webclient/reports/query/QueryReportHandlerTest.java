/*
 * Tests each static helper of QueryReportHandler on its own. These cover query validation, paging
 * by wrapping the query, and turning a table model into column and row JSON.
 */
package com.me.devicemanagement.framework.webclient.reports.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Range;
import java.util.ArrayList;
import javax.swing.table.DefaultTableModel;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Query reports run one reading statement, paged with LIMIT/OFFSET, and come back as JSON. */
class QueryReportHandlerTest {

    @Test
    void onlySingleReadingStatementsPass() {
        // Surrounding spaces and trailing semicolons are stripped before the query is returned.
        assertEquals("select 1", QueryReportHandler.validateQuery("  select 1 ;; "));
        assertEquals("WITH a AS (SELECT 1) SELECT * FROM a", QueryReportHandler.validateQuery("WITH a AS (SELECT 1) SELECT * FROM a"));
        // A semicolon inside a quoted literal does not split statements.
        assertEquals("select ';' as semi", QueryReportHandler.validateQuery("select ';' as semi"));
        assertThrows(IllegalArgumentException.class, () -> QueryReportHandler.validateQuery("delete from AaaLogin"));
        // A second statement after a semicolon is refused, even though the first one only reads.
        assertThrows(IllegalArgumentException.class, () -> QueryReportHandler.validateQuery("select 1; drop table AaaLogin"));
        assertThrows(IllegalArgumentException.class, () -> QueryReportHandler.validateQuery(" "));
    }

    @Test
    void pagingWrapsTheQuery() {
        // The query becomes a derived table named query_report. Range(40, 20) starts at row 40 and
        // takes 20 rows, giving OFFSET 40 LIMIT 20.
        assertEquals("SELECT * FROM (select name from t order by name) AS query_report LIMIT 20 OFFSET 40",
                QueryReportHandler.setOrderByInQuery("select name from t order by name", new Range(40, 20)));
    }

    @Test
    void rowsBecomeJson() {
        DefaultTableModel model = new DefaultTableModel(new Object[]{"NAME", "COUNT"}, 0);
        model.addRow(new Object[]{"a", 1});
        model.addRow(new Object[]{null, 2});
        ArrayList rows = new QueryReportHandler().getDataFromTableModel(model, true, new ArrayList());
        JSONObject json = QueryReportHandler.getDataJsonFromArrayList(rows);
        // Columns keep the model's order.
        assertEquals("[\"NAME\",\"COUNT\"]", json.getJSONArray("columns").toString());
        // Cell values come out as strings, so the Integer 1 becomes "1".
        assertEquals("1", json.getJSONArray("data").getJSONObject(0).get("COUNT"));
        // A null cell becomes JSONObject.NULL rather than a missing key.
        assertEquals(JSONObject.NULL, json.getJSONArray("data").getJSONObject(1).get("NAME"));
    }
}
