package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DBUtil extends com.me.devicemanagement.framework.server.util.DBUtil
{
    /**
     * Falls back to the default both when the row is null and when the column holds null.
     */
    public static Object getOrDefault(Row row, String columnName, Object defaultValue) {
        Object columnValue = row != null?row.get(columnName):null;
        return columnValue == null?defaultValue:columnValue;
    }

    public static HashMap<String,String> getColumnValuesAsMap(Iterator iterator, String keyColumnName,String valueColumnName) {
        HashMap<String,String> map = new HashMap<>();
        while(iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            String key =  row.get(keyColumnName).toString();
            String value = row.get(valueColumnName).toString();
            // The first row seen for a key wins and later duplicates are dropped. A null key or
            // value cell throws on toString.
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** Sets the column of every row of the table in the DataObject to the value; the rows are marked updated. */
    public static void setColumnValue(DataObject dataObject, String tableName, String columnName, Object value) throws DataAccessException
    {
        Iterator rows = dataObject.getRows(tableName);
        List<Row> changed = new ArrayList<Row>();
        while (rows.hasNext()) {
            changed.add((Row) rows.next());
        }
        for (Row row : changed) {
            row.set(columnName, value);
            dataObject.updateRow(row);
        }
    }

    /** The stored rows of the table whose column holds the value. */
    public static Iterator<Row> getRowsFromDB(String tableName, String columnName, Object value) throws DataAccessException
    {
        return com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL)).getRows(tableName);
    }

    /** A row of the table holding the properties, each under its name as the column. */
    public static Row constructRowFromProps(String tableName, Properties props)
    {
        Row row = new Row(tableName);
        for (Object key : props.keySet()) {
            row.set(String.valueOf(key), props.get(key));
        }
        return row;
    }

    /** The column's value in the first stored row of the table (a table of one row, such as DCServerInfo); null when empty. */
    public static Object getFirstValueFromDBWithOutCriteria(String tableName, String columnName) throws DataAccessException
    {
        DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(tableName, (Criteria) null);
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(tableName, columnName);
    }
}
