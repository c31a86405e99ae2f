// Stand-in for the maker's persistence framework (detached result of a select); no registry serves it.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A select run to the end on its own connection, its rows held in memory and read forward with
 * next(); values by 1-based index or by column label (case-insensitive).
 */
public class DMDataSetWrapper {
    private final Map<String, Integer> labels = new HashMap<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int cursor = -1;

    private DMDataSetWrapper() {
    }

    /** Reads the data set to its end (and closes it). */
    public DMDataSetWrapper(DataSet ds) throws SQLException {
        try {
            fill(ds);
        } finally {
            ds.close();
        }
    }

    private void fill(DataSet ds) throws SQLException {
        int n = ds.getColumnCount();
        for (int i = 1; i <= n; i++) {
            labels.putIfAbsent(ds.getColumnName(i).toLowerCase(Locale.ROOT), i);
        }
        while (ds.next()) {
            Object[] r = new Object[n];
            for (int i = 1; i <= n; i++) {
                r[i - 1] = ds.getValue(i);
            }
            rows.add(r);
        }
    }

    public static DMDataSetWrapper executeQuery(Object query) throws Exception {
        return executeQuery(query, false);
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        return executeQuery((Object) query, false);
    }

    public static DMDataSetWrapper executeQuery(UnionQuery query) throws Exception {
        return executeQuery((Object) query, false);
    }

    /** The flag (a read from a replica in the original framework) does not change the result here. */
    public static DMDataSetWrapper executeQuery(Object query, boolean flag) throws Exception {
        DMDataSetWrapper w = new DMDataSetWrapper();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery((Query) query, conn)) {
            w.fill(ds);
        }
        return w;
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        cursor = rows.size();
        return false;
    }

    public Object getValue(int index) {
        return rows.get(cursor)[index - 1];
    }

    public Object getValue(String columnLabel) throws SQLException {
        Integer i = labels.get(columnLabel.toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new SQLException("No column " + columnLabel + " in the result");
        }
        return getValue(i);
    }

    public int getSize() {
        return rows.size();
    }
}
