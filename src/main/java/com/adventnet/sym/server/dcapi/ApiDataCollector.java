package com.adventnet.sym.server.dcapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Query helpers of the API data collectors: reading a view's stored query and limiting a query to
 * the computers the login manages, and naming a query's columns by their display names.
 */
public class ApiDataCollector {

    /** Display names already read from the data dictionary, by "table.column". */
    private static final ConcurrentHashMap<String, String> DISPLAY_NAMES = new ConcurrentHashMap<>();

    /** The query reading the stored query of that id (its SelectQuery row, for QueryUtil.getSelectQueryFromDO). */
    public SelectQuery getSelectQueryForSelectQueryRetrieval(Long queryID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SelectQuery"));
        query.addSelectColumn(Column.getColumn("SelectQuery", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
        return query;
    }

    /**
     * Limits the query (its Resource rows) to the computers mapped to the login
     * (UserResourceMapping), unless the login manages all computers ("All_Managed_Computer").
     */
    public SelectQuery setRBCACriteria(SelectQuery selectQuery, Long loginID) {
        if (!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
            selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria rbcaCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            Criteria criteria = selectQuery.getCriteria();
            selectQuery.setCriteria(criteria == null ? rbcaCriteria : criteria.and(rbcaCriteria));
        }
        return selectQuery;
    }

    /**
     * The column's display name in the data dictionary (ColumnDetails.DISPLAY_NAME of the table's
     * column); the alias given when the dictionary has none for it. Found names are kept for later calls.
     */
    public String getDisplayNameFromCache(String tableName, String columnName, String columnAlias) {
        String key = tableName + "." + columnName;
        String displayName = DISPLAY_NAMES.get(key);
        if (displayName == null) {
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL, false));
            DataObject columnDO = SyMUtil.getColumnDetailsForColumn(criteria);
            try {
                Row columnRow = columnDO == null ? null : columnDO.getRow("ColumnDetails");
                if (columnRow != null && columnRow.get("DISPLAY_NAME") != null) {
                    displayName = columnRow.get("DISPLAY_NAME").toString();
                    DISPLAY_NAMES.put(key, displayName);
                }
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(ApiDataCollector.class.getName()).log(java.util.logging.Level.WARNING, "Cannot read the display name of " + key, ex);
            }
        }
        return displayName != null ? displayName : columnAlias;
    }

    /** The column with the aggregate function (a Column function value: COUNT, DISTINCT, MAX, MIN, SUM, AVG) applied; unchanged for none. */
    public Column setFunctionForNewColumn(int function, Column column) {
        switch (function) {
            case Column.COUNT:
                return column.count();
            case Column.DISTINCT:
                return column.distinct();
            case Column.MAX:
                return column.maximum();
            case Column.MIN:
                return column.minimum();
            case Column.SUM:
                return column.summation();
            case Column.AVG:
                return column.average();
            default:
                return column;
        }
    }
}
