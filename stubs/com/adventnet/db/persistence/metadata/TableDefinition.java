// Stand-in for the maker's persistence framework (table metadata); no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A table's columns (in table order) and primary key, as the database catalog gives them. */
public class TableDefinition {
    private final String tableName;
    private final List<ColumnDefinition> columns;
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey) {
        this.tableName = tableName;
        this.columns = columns;
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    public List getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    /** The primary key; null for a table without one. */
    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }
}
