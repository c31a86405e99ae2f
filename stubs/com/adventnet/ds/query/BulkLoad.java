// Stand-in for the maker's persistence framework (bulk row loader); no registry serves it.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loads rows into a table: set the columns of a row, flush() inserts it; close() releases the loader. */
public class BulkLoad {
    private final String tableName;
    private final Map<String, Object> current = new LinkedHashMap<>();

    /** The table must exist in the database. The loader's callers also handle an SQLException from opening it. */
    public BulkLoad(String tableName) throws MetaDataException, SQLException {
        if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
            throw new MetaDataException("No table " + tableName + " in the database");
        }
        this.tableName = tableName;
    }

    public void setInt(String columnName, Integer value) throws IOException, SQLException {
        current.put(columnName, value);
    }

    public void setLong(String columnName, Long value) throws IOException, SQLException {
        current.put(columnName, value);
    }

    public void setString(String columnName, String value) throws IOException, SQLException {
        current.put(columnName, value);
    }

    /** Inserts the row set so far and starts a new one. */
    public void flush() throws IOException, SQLException {
        if (current.isEmpty()) {
            return;
        }
        List<String> cols = new ArrayList<>(current.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < cols.size(); i++) {
                ps.setObject(i + 1, current.get(cols.get(i)));
            }
            ps.executeUpdate();
        } finally {
            current.clear();
        }
    }

    public void close() {
        current.clear();
    }
}
