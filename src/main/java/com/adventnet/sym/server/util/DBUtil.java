package com.adventnet.sym.server.util;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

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
}
