package com.me.devicemanagement.onpremise.server.admin;

import com.adventnet.persistence.Row;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.devicemanagement.onpremise.server.util.CustomColumnUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The custom columns of a custom column table (ManagedComputerCustomFields, MspCustomerCustomFields and the
 * like): their names, ids and data types as ColumnDetails keeps them, and their values in the table's rows.
 */
public class CustomColumnHandler {

    private static final Logger LOGGER = Logger.getLogger("CustomColumnLogger");

    /** The names of the table's custom columns; empty when it has none or they cannot be read. */
    public static List<String> getColumnsOfTable(String tableName) {
        List<String> columnNames = new ArrayList<>();
        try {
            for (Row row : CustomColumnUtil.getCustomColumnRows(tableName)) {
                columnNames.add((String) row.get("COLUMN_NAME"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the custom columns of " + tableName, ex);
        }
        return columnNames;
    }

    /** The data type (DATA_TYPE: CHAR, INTEGER, BOOLEAN or a user data type) of each custom column of the table, by column name. */
    public static HashMap getDataTypeFromTable(String tableName) {
        HashMap dataTypes = new HashMap();
        try {
            for (Row row : CustomColumnUtil.getCustomColumnRows(tableName)) {
                dataTypes.put(row.get("COLUMN_NAME"), row.get("DATA_TYPE"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the custom column types of " + tableName, ex);
        }
        return dataTypes;
    }

    /** The id (ColumnDetails.COLUMN_ID) of the table's custom column; null when there is none of that name. */
    public static Long getColumnID(String tableName, String columnName) throws Exception {
        Row row = CustomColumnUtil.getCustomColumnRow(tableName, columnName);
        return row == null ? null : (Long) row.get("COLUMN_ID");
    }

    /**
     * Sets the values (by custom column name) on the row of the custom column table, each as its column's
     * type: a number for INTEGER, true or false for BOOLEAN, else the text; an empty value clears the column.
     * Names that are not custom columns of the table are left out.
     */
    public static Row setValuesInExtnTableRow(Row row, Map values) throws Exception {
        HashMap dataTypes = new HashMap();
        for (Row typeRow : CustomColumnUtil.getCustomColumnRows(row.getTableName())) {
            dataTypes.put(typeRow.get("COLUMN_NAME"), typeRow.get("DATA_TYPE"));
        }
        for (Object key : values.keySet()) {
            String columnName = (String) key;
            String dataType = null;
            for (Object name : dataTypes.keySet()) {
                if (((String) name).equalsIgnoreCase(columnName)) {
                    columnName = (String) name;
                    dataType = (String) dataTypes.get(name);
                }
            }
            if (dataType == null) {
                LOGGER.log(Level.INFO, "{0} is no custom column of {1}", new Object[]{key, row.getTableName()});
                continue;
            }
            Object value = values.get(key);
            String text = value == null ? "" : value.toString().trim();
            if (text.isEmpty()) {
                row.set(columnName, null);
            } else if ("INTEGER".equals(dataType.toUpperCase(Locale.ENGLISH))) {
                row.set(columnName, Integer.valueOf(text));
            } else if ("BOOLEAN".equals(dataType.toUpperCase(Locale.ENGLISH))) {
                row.set(columnName, Boolean.valueOf(text));
            } else {
                row.set(columnName, text);
            }
        }
        return row;
    }

    /** Sets one custom column's value for the selected resources (CustomColumnCoreUtil.modifyCustomColumnValue). */
    public static void modifyCustomColumnValue(Map customColumn) throws Exception {
        new CustomColumnCoreUtil().modifyCustomColumnValue(customColumn);
    }
}
