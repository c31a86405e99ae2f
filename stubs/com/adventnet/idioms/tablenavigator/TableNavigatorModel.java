// Stands in for the maker's paged table model: the rows of a select query, a range of them at a time, with
// the total count of rows the query matches. Runs the query through the persistence layer's RelationalAPI.
package com.adventnet.idioms.tablenavigator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TableNavigatorModel {

    private final SelectQuery query;
    private final List<Object[]> rows = new ArrayList<>();
    private Long totalRecordsCount;

    public TableNavigatorModel(SelectQuery query) {
        this.query = query;
    }

    /** How many rows the query matches in all, whatever range is shown. */
    public Long getTotalRecordsCount() {
        if (totalRecordsCount == null) {
            SelectQuery all = (SelectQuery) query.clone();
            all.setRange(null);
            RelationalAPI api = RelationalAPI.getInstance();
            List<Object> params = new ArrayList<>();
            try (Connection conn = api.getConnection()) {
                String sql = RelationalAPI.makeWithParameters(
                        () -> "SELECT COUNT(*) FROM (" + api.getSQLGenerator().getSQLForSelect(all) + ") navigated", params);
                try (PreparedStatement ps = RelationalAPI.prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    totalRecordsCount = rs.getLong(1);
                }
            } catch (Exception e) {
                throw new IllegalStateException("The rows of the query cannot be counted", e);
            }
        }
        return totalRecordsCount;
    }

    /** Loads the rows from..to (1-based, inclusive) of the query into the model, in place of those shown. */
    public void showRange(Long from, Long to) {
        SelectQuery range = (SelectQuery) query.clone();
        range.setRange(new Range(from.intValue(), (int) (to - from + 1)));
        rows.clear();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(range, conn)) {
            int columns = ds.getColumnCount();
            while (ds.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The rows of the query cannot be read", e);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
