// Stand-in for the maker's persistence framework (message describing a write); no registry serves it.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * What a write did: the tables it touched, and either the data object written or (for a bulk
 * write by query) the queries that name the rows and the tables written in bulk.
 */
public class OperationInfo {
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final List tableNames;
    private final DataObject dataObject;
    private final boolean bulk;
    private final List bulkTableNames;
    private final List selectQueries;

    public OperationInfo(int operation, List tableNames, DataObject dataObject) {
        this(operation, tableNames, dataObject, false, new ArrayList<>(), new ArrayList<>());
    }

    public OperationInfo(int operation, List tableNames, DataObject dataObject, boolean bulk, List bulkTableNames, List selectQueries) {
        this.operation = operation;
        this.tableNames = tableNames;
        this.dataObject = dataObject;
        this.bulk = bulk;
        this.bulkTableNames = bulkTableNames;
        this.selectQueries = selectQueries;
    }

    public int getOperation() {
        return operation;
    }

    public List getTableNames() {
        return tableNames;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public boolean isBulk() {
        return bulk;
    }

    public List getBulkTableNames() {
        return bulkTableNames;
    }

    public List getSelectQueries() {
        return selectQueries;
    }
}
