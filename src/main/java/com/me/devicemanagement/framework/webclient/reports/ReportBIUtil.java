package com.me.devicemanagement.framework.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report BI (analytics) tables' definitions (ReportBIQuery, ReportBIQueryExtn, ReportBITableAssociation
 * ...) and the deletions kept for them (ReportBIDeletedData). A BI table reads one product table (its TABLE_NAME)
 * and belongs to a module (ReportBIModule: a user sees the module when holding its ROLE_NAME, every user when it
 * names none); its columns are report columns (ReportBITableColumn to CRColumns), sent under their aliases, with
 * how each value is shown (TYPE 4: CriteriaColumnValues, 5: a message key, 6: a handler class, a
 * ReportBIColumnTransformer); its rows are paged by the columns of ReportBITableCriteria, in CRITERIA_ORDER.
 */
public class ReportBIUtil {

    private static final Logger LOGGER = Logger.getLogger("ReportBILogger");

    /** The rows of the BI definition table under the criteria; null when they cannot be read. */
    public static DataObject getReportBITableDetails(String tableName, Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get(tableName, criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + tableName, ex);
            return null;
        }
    }

    /** Removes the deletions recorded before the time (ms), which every BI sync has sent by then. */
    public static void cleanupReportBIDeletedDataTable(long leastSyncTime) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ReportBIDeletedData");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ReportBIDeletedData", "DB_UPDATED_TIME"), leastSyncTime, QueryConstants.LESS_THAN));
        SyMUtil.getPersistence().delete(deleteQuery);
        LOGGER.log(Level.INFO, "Removed the report BI deletions recorded before {0}", leastSyncTime);
    }

    /** The names the query's columns come back under (each one's alias, else its name), in the query's order. */
    public static String[] getColumnsForSelectQuery(com.adventnet.ds.query.SelectQuery selectQuery) {
        java.util.List<Column> columns = selectQuery.getSelectColumns();
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            Column column = columns.get(i);
            names[i] = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
        }
        return names;
    }

    /** The report columns (CRColumns) under the criteria; null when they cannot be read. */
    public static DataObject getColumnDetailsForCriteria(Criteria criteria) {
        return getReportBITableDetails("CRColumns", criteria);
    }

    private static DataObject get(String tableName, Criteria criteria) throws Exception {
        return SyMUtil.getPersistence().get(tableName, criteria);
    }

    private static Row getQueryRow(Long tableID) throws Exception {
        DataObject dobj = get("ReportBIQuery", new Criteria(Column.getColumn("ReportBIQuery", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow("ReportBIQuery");
    }

    /** The report columns (CRColumns rows) of the BI table, by column id. */
    private static List<Row> getTableColumns(Long tableID) throws Exception {
        List<Object> columnIDs = new ArrayList<>();
        Iterator rows = get("ReportBITableColumn", new Criteria(Column.getColumn("ReportBITableColumn", "TABLE_ID"), tableID, QueryConstants.EQUAL)).getRows("ReportBITableColumn");
        while (rows.hasNext()) {
            columnIDs.add(((Row) rows.next()).get("COLUMN_ID"));
        }
        List<Row> columns = new ArrayList<>();
        if (columnIDs.isEmpty()) {
            return columns;
        }
        Iterator crRows = get("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN)).getRows("CRColumns");
        while (crRows.hasNext()) {
            columns.add((Row) crRows.next());
        }
        columns.sort((a, b) -> Long.compare(((Number) a.get("COLUMN_ID")).longValue(), ((Number) b.get("COLUMN_ID")).longValue()));
        return columns;
    }

    private static String alias(Row crColumn) {
        Object alias = crColumn.get("COLUMN_NAME_ALIAS");
        return alias != null ? alias.toString() : (String) crColumn.get("COLUMN_NAME");
    }

    /** The paging columns of the BI table (CRColumns rows), in CRITERIA_ORDER. */
    private static List<Row> getPagingColumns(Long tableID) throws Exception {
        DataObject criteriaDO = getReportBITableCriteriaDetails(tableID);
        List<Row> criteriaRows = new ArrayList<>();
        Iterator rows = criteriaDO.getRows("ReportBITableCriteria");
        while (rows.hasNext()) {
            criteriaRows.add((Row) rows.next());
        }
        criteriaRows.sort((a, b) -> Integer.compare(a.get("CRITERIA_ORDER") == null ? 0 : ((Number) a.get("CRITERIA_ORDER")).intValue(),
                b.get("CRITERIA_ORDER") == null ? 0 : ((Number) b.get("CRITERIA_ORDER")).intValue()));
        List<Row> columns = new ArrayList<>();
        for (Row criteriaRow : criteriaRows) {
            DataObject column = get("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), criteriaRow.get("COLUMN_ID"), QueryConstants.EQUAL));
            if (!column.isEmpty()) {
                columns.add(column.getFirstRow("CRColumns"));
            }
        }
        return columns;
    }

    private static Column queryColumn(Row crColumn) {
        Object tableAlias = crColumn.get("TABLE_NAME_ALIAS");
        return Column.getColumn(tableAlias != null ? tableAlias.toString() : (String) crColumn.get("TABLE_NAME"), (String) crColumn.get("COLUMN_NAME"));
    }

    /** The modules the user may see, each {"moduleID": id, "moduleName": name}, in module id order. */
    public static JSONArray getModuleDetailsForUser(Long userID, Long endTime) throws Exception {
        JSONArray modules = new JSONArray();
        List<Row> moduleRows = new ArrayList<>();
        Iterator rows = get("ReportBIModule", null).getRows("ReportBIModule");
        while (rows.hasNext()) {
            moduleRows.add((Row) rows.next());
        }
        moduleRows.sort((a, b) -> Long.compare(((Number) a.get("MODULE_ID")).longValue(), ((Number) b.get("MODULE_ID")).longValue()));
        for (Row module : moduleRows) {
            Long moduleID = ((Number) module.get("MODULE_ID")).longValue();
            if (moduleApplicableForUser(moduleID, userID)) {
                JSONObject details = new JSONObject();
                details.put("moduleID", moduleID);
                details.put("moduleName", module.get("MODULE_NAME"));
                modules.put(details);
            }
        }
        return modules;
    }

    /** Whether the module exists and the user holds its role (any user when it names none). */
    public static Boolean moduleApplicableForUser(Long moduleID, Long userID) {
        try {
            DataObject module = get("ReportBIModule", new Criteria(Column.getColumn("ReportBIModule", "MODULE_ID"), moduleID, QueryConstants.EQUAL));
            if (module == null || module.isEmpty()) {
                return false;
            }
            String roleName = (String) module.getFirstValue("ReportBIModule", "ROLE_NAME");
            if (roleName == null || roleName.trim().isEmpty()) {
                return true;
            }
            Long loginID = userID == null ? null : DMUserHandler.getLoginIdForUserId(userID);
            return loginID != null && DMUserHandler.isUserInRole(loginID, roleName.trim());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check module " + moduleID + " for user " + userID, ex);
            return false;
        }
    }

    /** The BI tables (ReportBIQuery rows) of the module. */
    public static DataObject getTableDetailsForModule(Long moduleID, String apiVersion) throws Exception {
        return get("ReportBIQuery", new Criteria(Column.getColumn("ReportBIQuery", "MODULE_ID"), moduleID, QueryConstants.EQUAL));
    }

    /**
     * The query of the BI table's own columns (those of its product table), each under its alias and with its data
     * type; limited to the customers given where the table has a CUSTOMER_ID column, to the rows updated
     * (DB_UPDATED_TIME) in the time window where the table syncs modified rows, ordered by its paging columns and
     * cut to rowCount rows from offset. Null when the BI table is not defined or has no such columns.
     */
    public static SelectQuery getSelectQueryForModuleTable(Long tableID, boolean isUserInRole, Long[] customerIDs, Long userID, int offset,
            String apiVersion, int rowCount, Long startTime, Long endTime) throws Exception {
        Row queryRow = getQueryRow(tableID);
        if (queryRow == null) {
            return null;
        }
        String tableName = (String) queryRow.get("TABLE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        boolean hasCustomer = false;
        for (Row crColumn : getTableColumns(tableID)) {
            if (!tableName.equalsIgnoreCase((String) crColumn.get("TABLE_NAME"))) {
                continue;
            }
            Column column = Column.getColumn(tableName, (String) crColumn.get("COLUMN_NAME"), alias(crColumn));
            column.setDataType((String) crColumn.get("DATA_TYPE"));
            query.addSelectColumn(column);
            hasCustomer |= "CUSTOMER_ID".equalsIgnoreCase((String) crColumn.get("COLUMN_NAME"));
        }
        if (query.getSelectColumns().isEmpty()) {
            return null;
        }
        Criteria criteria = null;
        if (hasCustomer && customerIDs != null && customerIDs.length > 0) {
            criteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerIDs, QueryConstants.IN);
        }
        if (Boolean.TRUE.equals(queryRow.get("MODIFIED_SYNC_AVAILABLE"))) {
            if (startTime != null) {
                criteria = and(criteria, new Criteria(Column.getColumn(tableName, "DB_UPDATED_TIME"), startTime, QueryConstants.GREATER_EQUAL));
            }
            if (endTime != null) {
                criteria = and(criteria, new Criteria(Column.getColumn(tableName, "DB_UPDATED_TIME"), endTime, QueryConstants.LESS_EQUAL));
            }
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        List<Row> pagingColumns = getPagingColumns(tableID);
        if (pagingColumns.isEmpty()) {
            query.addSortColumn(new SortColumn(query.getSelectColumns().get(0), true));
        }
        for (Row pagingColumn : pagingColumns) {
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, (String) pagingColumn.get("COLUMN_NAME")), true));
        }
        query.setRange(new Range(offset, rowCount));
        return query;
    }

    private static Criteria and(Criteria criteria, Criteria more) {
        return criteria == null ? more : criteria.and(more);
    }

    /**
     * The BI table's predefined query, paged: ordered by its paging columns and, when a primary key value is given
     * (not -1), continuing after it (after the pair, when a secondary key value is given too and the table pages by
     * two columns); cut to rowCount rows from offset.
     */
    public static SelectQuery modifySelectQueryForModuleTable(SelectQuery selectQuery, Long tableID, boolean isUserInRole, Long[] customerIDs,
            Long userID, int offset, int rowCount, Long primaryKey, Long secondaryKey, Long startTime, Long endTime) throws Exception {
        List<Row> pagingColumns = getPagingColumns(tableID);
        if (!pagingColumns.isEmpty() && primaryKey != null && primaryKey != -1L) {
            Column first = queryColumn(pagingColumns.get(0));
            Criteria after = new Criteria(first, primaryKey, QueryConstants.GREATER_THAN);
            if (pagingColumns.size() == 2 && secondaryKey != null && secondaryKey != -1L) {
                after = after.or(new Criteria(first, primaryKey, QueryConstants.EQUAL)
                        .and(new Criteria(queryColumn(pagingColumns.get(1)), secondaryKey, QueryConstants.GREATER_THAN)));
            }
            selectQuery.setCriteria(and(selectQuery.getCriteria(), after));
        }
        for (Row pagingColumn : pagingColumns) {
            selectQuery.addSortColumn(new SortColumn(queryColumn(pagingColumn), true));
        }
        selectQuery.setRange(new Range(offset, rowCount));
        return selectQuery;
    }

    /** Whether the BI table syncs modified rows (ReportBIQuery.MODIFIED_SYNC_AVAILABLE); false when it is not defined. */
    public static Boolean isModifiedTimeApplicableToTableID(Long tableID) {
        try {
            Row queryRow = getQueryRow(tableID);
            return queryRow != null && Boolean.TRUE.equals(queryRow.get("MODIFIED_SYNC_AVAILABLE"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read BI table " + tableID, ex);
            return false;
        }
    }

    /**
     * How the named columns of the BI table are shown: a "ReportBITableColumn" row (COLUMN_ID, TYPE,
     * COLUMN_NAME_ALIAS) for each of them with a TYPE; never null.
     */
    public static DataObject getTransformedDataDO(Long tableID, String[] columnNames) throws Exception {
        DataObject transformDO = DataAccess.constructDataObject();
        List<String> names = columnNames == null ? new ArrayList<>() : Arrays.asList(columnNames);
        DataObject typeDO = get("ReportBITableColumn", new Criteria(Column.getColumn("ReportBITableColumn", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        for (Row crColumn : getTableColumns(tableID)) {
            if (!names.contains(alias(crColumn))) {
                continue;
            }
            Object type = typeDO.getValue("ReportBITableColumn", "TYPE",
                    new Criteria(Column.getColumn("ReportBITableColumn", "COLUMN_ID"), crColumn.get("COLUMN_ID"), QueryConstants.EQUAL));
            if (type != null) {
                Row row = new Row("ReportBITableColumn");
                row.set("COLUMN_ID", crColumn.get("COLUMN_ID"));
                row.set("TYPE", ((Number) type).longValue());
                row.set("COLUMN_NAME_ALIAS", alias(crColumn));
                transformDO.addRow(row);
            }
        }
        return transformDO;
    }

    /** The paging columns of the BI table (ReportBITableCriteria rows). */
    public static DataObject getReportBITableCriteriaDetails(Long tableID) throws Exception {
        return get("ReportBITableCriteria", new Criteria(Column.getColumn("ReportBITableCriteria", "TABLE_ID"), tableID, QueryConstants.EQUAL));
    }

    /**
     * The value as the column's handler shows it: the handler (a ReportBIColumnTransformer, or its class name) of
     * the alias; the value unchanged when the column has none or it cannot be made.
     */
    public static Object getClassTransformDataValue(String columnAlias, Object value, HashMap handlerByAlias) {
        Object handler = handlerByAlias == null ? null : handlerByAlias.get(columnAlias);
        try {
            if (handler instanceof String) {
                handler = Class.forName(((String) handler).trim()).getDeclaredConstructor().newInstance();
                handlerByAlias.put(columnAlias, handler);
            }
            if (handler instanceof ReportBIColumnTransformer) {
                return ((ReportBIColumnTransformer) handler).transform(columnAlias, value);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to use the handler of column " + columnAlias, ex);
        }
        return value;
    }

    /** The value as the column's stored values show it (alias to stored value to shown value); unchanged when none is stored. */
    public static Object getTransformDataValue(String columnAlias, Object value, HashMap valuesByAlias) {
        Object values = valuesByAlias == null ? null : valuesByAlias.get(columnAlias);
        if (value != null && values instanceof Map && ((Map) values).containsKey(String.valueOf(value))) {
            return ((Map) values).get(String.valueOf(value));
        }
        return value;
    }

    /** The alias the BI table sends the product column ("TABLE.COLUMN") under; the input when it has none. */
    public static String getColumnAliasForPkColumn(String pkColumn, Long tableID) {
        int dot = pkColumn == null ? -1 : pkColumn.indexOf('.');
        if (dot < 0) {
            return pkColumn;
        }
        try {
            for (Row crColumn : getTableColumns(tableID)) {
                if (pkColumn.substring(0, dot).equalsIgnoreCase((String) crColumn.get("TABLE_NAME"))
                        && pkColumn.substring(dot + 1).equalsIgnoreCase((String) crColumn.get("COLUMN_NAME"))) {
                    return alias(crColumn);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the columns of BI table " + tableID, ex);
        }
        return pkColumn;
    }

    /** The aliases of the table's key columns ("A*B"), "*"-joined in the same order. */
    public static String getPkColumnsAliasForArray(String pkColumns, String tableName, String tableID) {
        List<String> aliases = new ArrayList<>();
        for (String pkColumn : pkColumns.split("\\*")) {
            aliases.add(getColumnAliasForPkColumn(tableName + "." + pkColumn, Long.valueOf(tableID.trim())));
        }
        return String.join("*", aliases);
    }

    /** The alias of the product query that builds the BI table (ReportBIQueryExtn.TABLE_ALIAS); null when none. */
    public static String getTableAliasProductForTableID(Long tableID) {
        try {
            DataObject extn = get("ReportBIQueryExtn", new Criteria(Column.getColumn("ReportBIQueryExtn", "TABLE_ID"), tableID, QueryConstants.EQUAL));
            return extn == null || extn.isEmpty() ? null : (String) extn.getFirstValue("ReportBIQueryExtn", "TABLE_ALIAS");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read BI table " + tableID, ex);
            return null;
        }
    }
}
