// Stand-in for the maker's persistence framework (result of a select); no registry serves it.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The rows of an executed select, read forward with next(). Values by 1-based index or by column
 * label (case-insensitive), in the JDBC driver's Java types (Long for bigint, Integer for integer...).
 * close() closes the statement, not the connection.
 */
public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;
    private boolean closed;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Object getValue(String columnLabel) throws SQLException {
        return resultSet.getObject(columnLabel);
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : String.valueOf(v);
    }

    public String getAsString(String columnLabel) throws SQLException {
        Object v = getValue(columnLabel);
        return v == null ? null : String.valueOf(v);
    }

    public Long getAsLong(int index) throws SQLException {
        return toLong(getValue(index));
    }

    public Long getAsLong(String columnLabel) throws SQLException {
        return toLong(getValue(columnLabel));
    }

    public Boolean getAsBoolean(String columnLabel) throws SQLException {
        Object v = getValue(columnLabel);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return Boolean.valueOf(String.valueOf(v));
    }

    private static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(String.valueOf(v).trim());
    }

    public String getString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public String getString(String columnLabel) throws SQLException {
        return resultSet.getString(columnLabel);
    }

    public int getInt(int index) throws SQLException {
        return resultSet.getInt(index);
    }

    public int getInt(String columnLabel) throws SQLException {
        return resultSet.getInt(columnLabel);
    }

    public long getLong(int index) throws SQLException {
        return resultSet.getLong(index);
    }

    public long getLong(String columnLabel) throws SQLException {
        return resultSet.getLong(columnLabel);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    /** Label of the 1-based column, as PostgreSQL gives it (lower case unless quoted). */
    public String getColumnName(int index) throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        return md.getColumnLabel(index);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } catch (SQLException ignored) {
            // closing only
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException ignored) {
            // closing only
        }
    }
}
