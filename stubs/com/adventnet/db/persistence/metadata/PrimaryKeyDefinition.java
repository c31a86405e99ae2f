// Stand-in for the maker's persistence framework (primary key metadata); no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private final String tableName;
    private final List<String> columnList;

    public PrimaryKeyDefinition(String tableName, List<String> columnList) {
        this.tableName = tableName;
        this.columnList = new ArrayList<>(columnList);
    }

    public String getTableName() {
        return tableName;
    }

    /** The key's column names, in key order. */
    public List getColumnList() {
        return columnList;
    }
}
