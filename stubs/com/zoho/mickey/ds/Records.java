// Stand-in for the maker's data-access library: runs a select query through the persistence layer
// and streams its rows as Records keyed by the select columns' aliases (else their names).
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Records {

    private final SelectQuery query;
    private Record.Type type = Record.Type.STREAMING;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    /** How to fetch; both kinds read every row before the stream starts here. */
    public Records type(Record.Type type) {
        this.type = type;
        return this;
    }

    public Stream<Record> stream() {
        try {
            return streamChecked();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Stream<Record> streamChecked() throws Exception {
        List<String> keys = new ArrayList<>();
        for (Object selected : query.getSelectColumns()) {
            Column column = (Column) selected;
            keys.add(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
        }
        List<Record> rows = new ArrayList<>();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String key : keys) {
                    values.put(key, ds.getValue(key));
                }
                rows.add(new MapRecord(values));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return rows.stream();
    }

    private static final class MapRecord implements Record {
        private final Map<String, Object> values;

        MapRecord(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object getObject(String columnName) {
            return values.get(columnName);
        }

        @Override
        public Long getAsLong(String columnName) {
            Object value = values.get(columnName);
            if (value == null) {
                return null;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }

        @Override
        public boolean hasColumnName(String columnName) {
            return values.containsKey(columnName);
        }
    }
}
