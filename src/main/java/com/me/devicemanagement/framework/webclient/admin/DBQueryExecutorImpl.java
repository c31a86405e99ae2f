/*
 * Runs one query report statement and returns its rows as a table model.
 * QueryReportHandler.validateQuery checks the text first. A connection from RelationalAPI is
 * switched to manual commit and read-only, and the statement runs with a time limit and a row cap.
 * toTableModel copies the result into a table model whose cells cannot be edited. The rollback and
 * the restore of the connection's own settings run in finally blocks, so they happen on failure
 * too.
 */
package com.me.devicemanagement.framework.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.webclient.reports.query.QueryReportHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Runs query report SQL read-only: the text must pass QueryReportHandler.validateQuery (one
 * SELECT or WITH statement), and it runs in a read-only transaction that is rolled back, with a
 * time limit of {@value #TIMEOUT_SECONDS} seconds and at most {@value #MAX_ROWS} rows.
 */
public class DBQueryExecutorImpl implements DBQueryExecutorAPI {

    public static final int TIMEOUT_SECONDS = 120;
    public static final int MAX_ROWS = 100000;

    @Override
    public TableModel getTableModel(String sql, List<Object> params, boolean includeColumnTypes) throws Exception {
        // The statement that runs is the text validateQuery returns, not the raw sql; no
        // connection is taken until the check has passed.
        String query = QueryReportHandler.validateQuery(sql);
        Connection connection = RelationalAPI.getInstance().getConnection();
        // The caller's settings are saved here so the outer finally can hand the connection back
        // as it was taken.
        boolean autoCommit = connection.getAutoCommit();
        boolean readOnly = connection.isReadOnly();
        try {
            // With auto-commit off, the statement runs inside a transaction that the rollback
            // below ends, so nothing it did is kept.
            connection.setAutoCommit(false);
            connection.setReadOnly(true);
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setQueryTimeout(TIMEOUT_SECONDS);
                // Rows past the cap are dropped without any error, so a result of exactly MAX_ROWS
                // rows may have been cut short.
                statement.setMaxRows(MAX_ROWS);
                if (params != null) {
                    for (int i = 0; i < params.size(); i++) {
                        // JDBC numbers parameters from 1, so params.get(0) fills the first "?".
                        statement.setObject(i + 1, params.get(i));
                    }
                }
                try (ResultSet rs = statement.executeQuery()) {
                    // The model is built inside this try so every row is read before the result
                    // set closes.
                    return toTableModel(rs, includeColumnTypes);
                }
            } finally {
                // The rollback runs whether the query succeeds or throws, and it comes before the
                // settings are restored.
                connection.rollback();
            }
        } finally {
            connection.setReadOnly(readOnly);
            connection.setAutoCommit(autoCommit);
            connection.close();
        }
    }

    /**
     * Each column's name is its label, so a SQL alias such as "AS total" wins over the column
     * name.
     */
    private static TableModel toTableModel(ResultSet rs, boolean includeColumnTypes) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        Vector<String> names = new Vector<>();
        List<Class<?>> types = new ArrayList<>();
        for (int c = 1; c <= count; c++) {
            names.add(meta.getColumnLabel(c));
            Class<?> type = String.class;
            if (includeColumnTypes) {
                try {
                    // For example, "java.lang.Integer" gives Integer.class; a class that cannot be
                    // loaded falls back to Object.
                    type = Class.forName(meta.getColumnClassName(c));
                } catch (Exception ex) {
                    type = Object.class;
                }
            }
            types.add(type);
        }
        // The anonymous subclass reports the gathered column types and makes every cell read-only.
        DefaultTableModel model = new DefaultTableModel(names, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return types.get(column);
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        while (rs.next()) {
            Vector<Object> row = new Vector<>();
            for (int c = 1; c <= count; c++) {
                Object value = rs.getObject(c);
                // Without types, an INTEGER 5 becomes the string "5"; a SQL NULL stays null rather
                // than becoming "null".
                row.add(includeColumnTypes || value == null ? value : String.valueOf(value));
            }
            model.addRow(row);
        }
        return model;
    }
}
