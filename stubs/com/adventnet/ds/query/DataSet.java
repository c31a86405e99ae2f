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
    private final java.util.List<String> names;

    public DataSet(Statement statement, ResultSet resultSet) {
        this(statement, resultSet, null);
    }

    /** names: the result's column names as the query spells them (PostgreSQL gives them in lower case). */
    public DataSet(Statement statement, ResultSet resultSet, java.util.List<String> names) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.names = names;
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

    /** The value as the Java type of the java.sql.Types type (Integer for INTEGER, Long for BIGINT ...). */
    public Object getValue(String columnLabel, int sqlType) throws SQLException {
        Object v = getValue(columnLabel);
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
            case java.sql.Types.BIGINT:
                return toLong(v);
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
                return v instanceof Number ? (Object) ((Number) v).doubleValue() : Double.valueOf(String.valueOf(v).trim());
            case java.sql.Types.REAL:
                return v instanceof Number ? (Object) ((Number) v).floatValue() : Float.valueOf(String.valueOf(v).trim());
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return getAsBoolean(columnLabel);
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR:
                return String.valueOf(v);
            default:
                return v;
        }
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

    /** 1-based number of the current row; 0 before the first or after the last. */
    public int getRow() throws SQLException {
        return resultSet.getRow();
    }

    /** Whether the value read last was SQL NULL. */
    public boolean wasNull() throws SQLException {
        return resultSet.wasNull();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    /** Name of the 1-based column: as the query spells it, else as PostgreSQL gives it (lower case). */
    public String getColumnName(int index) throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        String label = md.getColumnLabel(index);
        if (names != null && index <= names.size() && names.get(index - 1).equalsIgnoreCase(label)) {
            return names.get(index - 1);
        }
        return label;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
