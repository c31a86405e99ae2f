package com.adventnet.sym.server.mdm.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The MDM module's database helpers: the framework's DBUtil with look-ups by a list of
 * {column, value} pairs (all of them must match) and a few conversions.
 */
public class MDMDBUtil extends com.me.devicemanagement.framework.server.util.DBUtil {

    /** Every {column, value} pair of the table matched (a null value matches NULL). */
    static Criteria pairsCriteria(String tableName, Object[][] pairs) {
        Criteria criteria = null;
        for (Object[] pair : pairs) {
            Criteria one = new Criteria(Column.getColumn(tableName, (String) pair[0]), pair[1], QueryConstants.EQUAL);
            criteria = criteria == null ? one : criteria.and(one);
        }
        return criteria;
    }

    public static Criteria orCriteria(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.or(second));
    }

    public static DataObject getDataObject(String tableName, Object[][] pairs) throws Exception {
        return SyMUtil.getPersistence().get(tableName, pairsCriteria(tableName, pairs));
    }

    /** The first stored row of the table that matches the pairs; null when none does. */
    public static Row getFirstRow(String tableName, Object[][] pairs) throws Exception {
        return getDataObject(tableName, pairs).getRow(tableName);
    }

    /** The first row of the table in the data object that matches the pairs; null when none does. */
    public static Row getFirstRow(DataObject dataObject, String tableName, Object[][] pairs) throws Exception {
        return dataObject.getRow(tableName, pairsCriteria(tableName, pairs));
    }

    public static Iterator<Row> getRows(DataObject dataObject, String tableName, Object[][] pairs) throws Exception {
        return dataObject.getRows(tableName, pairsCriteria(tableName, pairs));
    }

    /** Adds a row of the table with the pairs' values to the data object and returns it (stored when the data object is). */
    public static Row updateRow(DataObject dataObject, String tableName, Object[][] pairs) throws Exception {
        Row row = new Row(tableName);
        for (Object[] pair : pairs) {
            row.set((String) pair[0], pair[1]);
        }
        dataObject.addRow(row);
        return row;
    }

    /**
     * Sets the table's row in the data object from the JSON (its keys are the column names): the row
     * already there is updated; without one a row is added, its generated key left to the database.
     */
    public static Row updateRow(DataObject dataObject, String tableName, JSONObject values) throws Exception {
        Row row = dataObject.getRow(tableName);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(tableName);
        }
        for (Object column : row.getColumns()) {
            String name = (String) column;
            if (!values.has(name) || (isNew && row.get(name) instanceof com.adventnet.persistence.internal.UniqueValueHolder)) {
                continue;
            }
            row.set(name, values.isNull(name) ? null : values.get(name));
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        return row;
    }

    /** Deletes the stored rows of the table that match the pairs. */
    public static void deleteRows(String tableName, Object[][] pairs) throws Exception {
        SyMUtil.getPersistence().delete(pairsCriteria(tableName, pairs));
    }

    /** Deletes the rows of the table in the data object that match the pairs (stored when the data object is). */
    public static void deleteRows(DataObject dataObject, String tableName, Object[][] pairs) throws Exception {
        dataObject.deleteRows(tableName, pairsCriteria(tableName, pairs));
    }

    /** The column's values in the table's rows of the data object, as text. */
    public static List<String> getColumnValueAsListFromDataObject(DataObject dataObject, String tableName, String columnName) throws Exception {
        return asText(getColumnValuesAsList(dataObject.getRows(tableName), columnName));
    }

    public static List<String> getColumnValueAsListFromDataObject(DataObject dataObject, String tableName, String columnName, Criteria criteria) throws Exception {
        return asText(getColumnValuesAsList(dataObject.getRows(tableName, criteria), columnName));
    }

    private static List<String> asText(List values) {
        List<String> text = new ArrayList<String>();
        for (Object value : values) {
            text.add(value == null ? null : String.valueOf(value));
        }
        return text;
    }

    public static List getColumnValuesAsListExcludingNulls(Iterator rows, String columnName) {
        List values = new ArrayList();
        for (Object value : getColumnValuesAsList(rows, columnName)) {
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** The distinct values of the table's column among the query's rows. */
    public static int getCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        for (Column column : new ArrayList<Column>(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn(column);
        }
        for (Object sort : new ArrayList(countQuery.getSortColumns())) {
            countQuery.removeSortColumn((com.adventnet.ds.query.SortColumn) sort);
        }
        countQuery.setRange(null);
        Column count = Column.getColumn(tableName, columnName).distinct().count();
        count.setColumnAlias("MDM_COUNT");
        countQuery.addSelectColumn(count);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(countQuery, connection);
            if (dataSet.next() && dataSet.getValue("MDM_COUNT") != null) {
                return ((Number) dataSet.getValue("MDM_COUNT")).intValue();
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return 0;
    }

    /** Limits the query to the customer's resources (Resource.CUSTOMER_ID), when a customer is given. */
    public static void addCustomerFilter(SelectQuery query, Long userId, Long customerId) {
        if (customerId != null) {
            query.setCriteria(andCriteria(query.getCriteria(), new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        }
    }

    /** Every column of the row with its value (null values left out). */
    public static JSONObject rowToJSON(Row row) {
        return rowToJSON(row, null);
    }

    /** The row's columns and values, leaving out the columns named. */
    public static JSONObject rowToJSON(Row row, String[] excludedColumns) {
        JSONObject json = new JSONObject();
        List excluded = excludedColumns == null ? new ArrayList() : java.util.Arrays.asList(excludedColumns);
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null && !excluded.contains(column)) {
                json.put((String) column, value);
            }
        }
        return json;
    }
}
