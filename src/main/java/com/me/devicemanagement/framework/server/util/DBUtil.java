package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads of single values, counts and column lists from the product's database, through the persistence layer.
 */
public class DBUtil {

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    /**
     * The database server's settings, conf/database_params.conf under the server home (url, username, password).
     */
    public static Properties getDBServerProperties() {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "database_params.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    /**
     * The kind of database the product runs on, from its connection URL: postgres, mssql or mysql.
     */
    public static String getActiveDBName() {
        String url = getDBServerProperties().getProperty("url", "");
        if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds")) {
            return "mssql";
        }
        if (url.startsWith("jdbc:mysql")) {
            return "mysql";
        }
        return "postgres";
    }

    /**
     * What goes before a string literal in SQL: N on SQL Server, where literals are otherwise not unicode.
     */
    public static String getConditionPrefix() {
        return "mssql".equals(getActiveDBName()) ? "N" : "";
    }

    /**
     * The two criteria joined by AND; either may be null.
     */
    public static Criteria andCriteria(Criteria first, Criteria second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    public static DataObject getDataObjectFromDB(String tableName, String columnName, Object value) throws Exception {
        return SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
    }

    /**
     * The first row of the table whose column holds the value; null when there is none.
     */
    public static Row getRowFromDB(String tableName, String columnName, Object value) throws Exception {
        DataObject dobj = getDataObjectFromDB(tableName, columnName, value);
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
    }

    /**
     * The returned column of the first row whose criteria column holds the value; null when there is none.
     */
    public static Object getValueFromDB(String tableName, String criteriaColumn, Object criteriaValue, String returnColumn) throws Exception {
        Row row = getRowFromDB(tableName, criteriaColumn, criteriaValue);
        return row == null ? null : row.get(returnColumn);
    }

    /**
     * The column's values of the rows, in order, duplicates kept.
     */
    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows != null && rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    public static HashSet getColumnValuesAsSet(Iterator rows, String columnName) {
        return new LinkedHashSet(getColumnValuesAsList(rows, columnName));
    }

    /**
     * Adds the column's values of the rows to the collection given, and returns that collection.
     */
    public static Collection getColumnValues(Iterator rows, String columnName, Collection values) {
        values.addAll(getColumnValuesAsList(rows, columnName));
        return values;
    }

    public static Object[] getColumnValues(Iterator rows, String columnName) {
        return getColumnValuesAsList(rows, columnName).toArray();
    }

    public static int getIteratorSize(Iterator iterator) {
        int size = 0;
        while (iterator != null && iterator.hasNext()) {
            iterator.next();
            size++;
        }
        return size;
    }

    public static int getDOSize(DataObject dataObject, String tableName) throws Exception {
        return dataObject == null ? 0 : dataObject.size(tableName);
    }

    public static int getDOSize(DataObject dataObject, String tableName, Criteria criteria) throws Exception {
        return dataObject == null ? 0 : getIteratorSize(dataObject.getRows(tableName, criteria));
    }

    private static List<Object> columnValues(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj == null ? new ArrayList<>() : getColumnValuesAsList(dobj.getRows(tableName), columnName);
    }

    /**
     * The number of rows of the table that meet the criteria (all rows for null criteria).
     */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        return columnValues(tableName, columnName, criteria).size();
    }

    /**
     * The number of rows of the table that meet the criteria and hold a value in the column.
     */
    public static int getRecordActualCount(String tableName, String columnName, Criteria criteria) throws Exception {
        int count = 0;
        for (Object value : columnValues(tableName, columnName, criteria)) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number the query counts when it selects a count column; otherwise the number of rows of
     * the query's first table that the query selects.
     */
    public static int getRecordCount(SelectQuery query) throws Exception {
        List<Column> columns = query.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getFunction() == Column.COUNT) {
                try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                     com.adventnet.ds.query.DataSet dataSet = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(query, connection)) {
                    Object count = dataSet.next() ? dataSet.getValue(i + 1) : null;
                    return count == null ? 0 : ((Number) count).intValue();
                }
            }
        }
        String tableName = query.getTableList().get(0).getTableName();
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj == null ? 0 : Math.max(0, dobj.size(tableName));
    }

    /**
     * The number of rows of the table that the query selects.
     */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj == null ? 0 : Math.max(0, dobj.size(tableName));
    }

    /**
     * The number of rows of the table that the query selects and that hold a value in the column.
     */
    public static int getRecordActualCount(SelectQuery query, String tableName, String columnName) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(query);
        int count = 0;
        for (Object value : dobj == null ? new ArrayList<>() : getColumnValuesAsList(dobj.getRows(tableName), columnName)) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The column's distinct values among the rows that meet the criteria, each as its text (null stays null). */
    public static List getDistinctColumnValue(String tableName, String columnName, Criteria criteria) throws Exception {
        List values = new ArrayList();
        for (Object value : new LinkedHashSet(columnValues(tableName, columnName, criteria))) {
            values.add(value == null ? null : String.valueOf(value));
        }
        return values;
    }

    /**
     * The greatest value of the column among the rows that meet the criteria; null when there is none.
     */
    public static Object getMaxOfValue(String tableName, String columnName, Criteria criteria) throws Exception {
        Comparable max = null;
        for (Object value : columnValues(tableName, columnName, criteria)) {
            if (value != null && (max == null || ((Comparable) value).compareTo(max) > 0)) {
                max = (Comparable) value;
            }
        }
        return max;
    }

    public static Object getMinOfValue(String tableName, String columnName, Criteria criteria) throws Exception {
        Comparable min = null;
        for (Object value : columnValues(tableName, columnName, criteria)) {
            if (value != null && (min == null || ((Comparable) value).compareTo(min) < 0)) {
                min = (Comparable) value;
            }
        }
        return min;
    }

    /**
     * The sum of the column's numbers among the rows that meet the criteria, as a Long (0 when there is none).
     */
    public static Object getSumOfValue(String tableName, String columnName, Criteria criteria) throws Exception {
        long sum = 0;
        for (Object value : columnValues(tableName, columnName, criteria)) {
            if (value != null) {
                sum += ((Number) value).longValue();
            }
        }
        return sum;
    }

    public static boolean isTablePresentInQuery(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (tableName.equalsIgnoreCase(table.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value generated for a row of the product's data on install, by its pattern "Table:COLUMN:n" (UVHValues);
     * null when no value was kept under the pattern.
     */
    public static Long getUVHValue(String pattern) throws DataAccessException {
        DataObject dobj = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Object value = dobj.getFirstRow("UVHValues").get("GENVALUES");
        return value == null ? null : ((Number) value).longValue();
    }

    /** The statement that inserts the rows the select gives into the table, column for column. */
    public static String getInsertIntoSelectQuery(String tableName, String selectSQL) {
        return "INSERT INTO " + tableName + " " + selectSQL;
    }

    /** The statement that inserts the rows the select gives into those columns of the table, in that order. */
    public static String getInsertIntoSelectQuery(String tableName, String selectSQL, String[] columnNames) {
        return "INSERT INTO " + tableName + " (" + String.join(", ", columnNames) + ") " + selectSQL;
    }

    /** One DataObject holding the rows of all the given ones (a row held twice keeps the later values). */
    public static DataObject mergeDOs(List dataObjects) throws DataAccessException {
        DataObject merged = DataAccess.constructDataObject();
        if (dataObjects != null) {
            for (Object dataObject : dataObjects) {
                merged.merge((DataObject) dataObject);
            }
        }
        return merged;
    }

    /** The table's rows in the DataObject, each as its columns and their values (null values left out). */
    public static List<Properties> getListfromDataObject(DataObject dataObject, String tableName) throws DataAccessException {
        List<Properties> rows = new ArrayList<>();
        if (dataObject == null || !dataObject.containsTable(tableName)) {
            return rows;
        }
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Properties props = new Properties();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    props.put(column, value);
                }
            }
            rows.add(props);
        }
        return rows;
    }
    /** Every row of the table, with the named columns. */
    public static DataObject getDataObjectFromDB(String tableName, String[] columnNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String columnName : columnNames) {
            query.addSelectColumn(Column.getColumn(tableName, columnName));
        }
        return SyMUtil.getPersistence().get(query);
    }

    /** The table's rows in the DataObject, each as a map of its columns to their values (nulls kept); empty when there are none. */
    public static List<java.util.Map> getTableAsListOfMaps(DataObject dataObject, String tableName) {
        List<java.util.Map> rows = new ArrayList<>();
        try {
            if (dataObject == null || !dataObject.containsTable(tableName)) {
                return rows;
            }
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                java.util.Map map = new java.util.LinkedHashMap();
                for (Object column : row.getColumns()) {
                    map.put(column, row.get((String) column));
                }
                rows.add(map);
            }
        } catch (Exception ex) {
            Logger.getLogger(DBUtil.class.getName()).log(Level.WARNING, "Cannot read the rows of " + tableName, ex);
        }
        return rows;
    }

    /** The first row of the list that belongs to the table; null when none does. */
    public static Row getRowForTable(List rows, String tableName) {
        if (rows != null) {
            for (Object row : rows) {
                if (row instanceof Row && tableName.equals(((Row) row).getTableName())) {
                    return (Row) row;
                }
            }
        }
        return null;
    }

    /**
     * The names of the table's columns (ColumnDetails) keyed by their display names (the column name where a
     * column has none); only the listed columns when a list is given.
     */
    public static java.util.HashMap<String, String> getDisplayNameForColumns(String tableName, List columnList) {
        java.util.HashMap<String, String> displayNameToColumn = new java.util.HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
        if (columnList != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnList.toArray(), QueryConstants.IN));
        }
        DataObject columnDetailsDO = SyMUtil.getColumnDetailsForColumn(criteria);
        try {
            if (columnDetailsDO != null && !columnDetailsDO.isEmpty()) {
                Iterator rows = columnDetailsDO.getRows("ColumnDetails");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Object displayName = row.get("DISPLAY_NAME");
                    displayNameToColumn.put(displayName != null ? displayName.toString() : (String) row.get("COLUMN_NAME"), (String) row.get("COLUMN_NAME"));
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Cannot read the display names of the columns of " + tableName, ex);
        }
        return displayNameToColumn;
    }

    /** The name of the table's column (ColumnDetails) shown under that display name (in any letter case); null for none. */
    public static String getColumnNameForDisplayColumn(String tableName, String displayName) {
        Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ColumnDetails", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL, false));
        DataObject columnDetailsDO = SyMUtil.getColumnDetailsForColumn(criteria);
        try {
            return columnDetailsDO == null || columnDetailsDO.isEmpty() ? null : (String) columnDetailsDO.getFirstRow("ColumnDetails").get("COLUMN_NAME");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Cannot read the column of " + tableName + " shown as " + displayName, ex);
            return null;
        }
    }
}
