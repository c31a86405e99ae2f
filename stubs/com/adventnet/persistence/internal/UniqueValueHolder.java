// Stand-in for the maker's persistence framework (placeholder of a generated key); no registry serves it.
package com.adventnet.persistence.internal;

/**
 * Stands for the value the database will generate for a key column of a row not yet written. It
 * can be set into other rows (foreign keys); when the row is written, the generated value replaces
 * it everywhere it was set in the same write.
 */
public class UniqueValueHolder {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated value; null until the row is written. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? String.valueOf(value) : "UniqueValueHolder:" + tableName + "." + columnName;
    }
}
