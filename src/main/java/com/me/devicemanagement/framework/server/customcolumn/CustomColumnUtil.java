/*
 * Makes sure a table holds a row for each given Long value in a given column, adding rows only for
 * values that are not yet there. The three overloads take one value, a JSONArray or a List, and
 * share the same steps. Each loads the table, looks up every value in that DataObject, and adds a
 * new Row with only that column set when the value is missing. It then writes the DataObject back
 * with a single update call. Any failure is logged with the table name and rethrown unchanged.
 */
package com.me.devicemanagement.framework.server.customcolumn;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomColumnUtil {

    private static Logger logger = Logger.getLogger(CustomColumnUtil.class.getName());

    /**
     * Adds a row for rowData in columnName when the table has none with that value.
     */
    public static void populateCustomColumnValue(Long rowData, String tableName, String columnName) throws Exception {
        logger.log(Level.INFO, "Entered into populateCustomColumnValue(Long,String,String) - tableName : {0}", tableName);
        try {
            // A null criteria applies no filter, so the lookups below run against this loaded
            // DataObject instead of issuing one query per value.
            final DataObject dataObject = SyMUtil.getPersistence().get(tableName, (Criteria) null);
            final Criteria criteria = new Criteria(new Column(tableName, columnName), rowData, QueryConstants.EQUAL);
            Row customColumnRow = dataObject.getRow(tableName, criteria);
            // Existing rows are left untouched, so calling this twice with the value 5 adds a row
            // the first time and nothing the second time.
            if (customColumnRow == null) {
                customColumnRow = new Row(tableName);
                customColumnRow.set(columnName, rowData);
                dataObject.addRow(customColumnRow);
            }
            // Runs even when no row was added, and saves all additions in one call.
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            // The exception is logged and then rethrown so the caller still receives the original
            // failure.
            logger.log(Level.WARNING, "Exception while populating Custom column data to {0} \nException : {1}", new Object[]{tableName, ex});
            throw ex;
        }
        logger.log(Level.INFO, "Ended populateCustomColumnValue(Long,String,String) - tableName : {0}", tableName);
    }

    /**
     * Same steps for every entry of a JSONArray, with all entries saved by one update at the end.
     */
    public static void populateCustomColumnValue(JSONArray rowsData, String tableName, String columnName) throws Exception {
        logger.log(Level.INFO, "Entered into populateCustomColumnValue(JSONArray,String,String) - tableName : {0}", tableName);
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(tableName, (Criteria) null);
            for (int i = 0; i < rowsData.length(); i++) {
                // An entry that cannot be read as a long throws here; the catch block logs it and
                // rethrows, and update is never reached.
                final Long rowData = rowsData.getLong(i);
                final Criteria criteria = new Criteria(new Column(tableName, columnName), rowData, QueryConstants.EQUAL);
                Row customColumnRow = dataObject.getRow(tableName, criteria);
                if (customColumnRow == null) {
                    customColumnRow = new Row(tableName);
                    customColumnRow.set(columnName, rowData);
                    dataObject.addRow(customColumnRow);
                }
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while populating Custom column data to {0} \nException : {1}", new Object[]{tableName, ex});
            throw ex;
        }
        logger.log(Level.INFO, "Ended populateCustomColumnValue(List<Long>,String,String) - tableName : {0}", tableName);
    }

    /**
     * Same steps for a List; an empty list adds nothing but still calls update.
     */
    public static void populateCustomColumnValue(List<Long> rowsData, String tableName, String columnName) throws Exception {
        logger.log(Level.INFO, "Entered into populateCustomColumnValue(List<Long>,String,String) - tableName : {0}", tableName);
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(tableName, (Criteria) null);
            for (final Long rowData : rowsData) {
                final Criteria criteria = new Criteria(new Column(tableName, columnName), rowData, QueryConstants.EQUAL);
                Row customColumnRow = dataObject.getRow(tableName, criteria);
                if (customColumnRow == null) {
                    customColumnRow = new Row(tableName);
                    customColumnRow.set(columnName, rowData);
                    dataObject.addRow(customColumnRow);
                }
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while populating Custom column data to {0} \nException : {1}", new Object[]{tableName, ex});
            throw ex;
        }
        logger.log(Level.INFO, "Ended populateCustomColumnValue(List<Long>,String,String) - tableName : {0}", tableName);
    }

}
