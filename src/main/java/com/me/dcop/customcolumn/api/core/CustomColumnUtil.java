package com.me.dcop.customcolumn.api.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;

import java.io.File;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise custom column store: the custom columns of a table (ManagedComputerCustomFields,
 * MspCustomerCustomFields, InvSWCustomFields) are real columns of that table, described in
 * TableDetails / ColumnDetails (IS_DYNAMIC) and ColumnDetailsExtn (extended type, PII, added by).
 * User data types are database domains over text (their checks name the allowed values) listed
 * in CustomDataType, kept in the schema udt: off the search path, a type's name never stands for a
 * function of the same name (FLOOR, LOWER) in the server's queries. The table and type statements
 * are built by the database's own format() from the values handed in as parameters.
 */
public class CustomColumnUtil extends CustomColumnCoreUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomColumnUtil.class.getName());

    /** The distinct values of tableName.columnName, e.g. the names of the user data types. */
    public static List getDataTypes(String tableName, String columnName) throws Exception {
        List values = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(new Column(null, "*"));
        DataObject dataObject = DataAccess.get(selectQuery);
        Iterator rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Object value = ((Row) rows.next()).get(columnName);
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    public static FileStreamingOutput getFileStreamingOutput(File file) {
        return new FileStreamingOutput(file);
    }

    /**
     * Sets actualColumnName to customColumnValue for each id of the comma separated resourceID of
     * tableName (the customer for MspCustomerCustomFields, the software for InvSWCustomFields).
     */
    public static void modifyBulkCustomColumnValues(Map details) throws Exception {
        String tableName = (String) details.get("tableName");
        Map customColumn = new HashMap();
        customColumn.put("tableName", tableName);
        customColumn.put("columnName", details.get("actualColumnName"));
        customColumn.put("resourceName", CustomResourceFinder.getColumnName(tableName));
        customColumn.put("selectedResources", String.valueOf(details.get("resourceID")).split(","));
        customColumn.put("customColumnValue", details.get("customColumnValue"));
        customColumn.put("IsInputFormatAsFileType", details.get("IsInputFormatAsFileType"));
        new CustomColumnCoreUtil().modifyCustomColumnValue(customColumn);
    }

    /**
     * Keeps the extension row of the column: its extended data type (ExtendedDataTypeName) and PII
     * flag (isPII) when given, and the adding user on creation.
     */
    public static void updateColumnDetailsExtn(Map customColumnJObj) throws Exception {
        String tableName = (String) customColumnJObj.get("tableName");
        String actualColumnName = (String) customColumnJObj.get("actualColumnName");
        Long columnID = getColumnID(tableName, actualColumnName);
        if (columnID == null) {
            throw new Exception("No custom column " + actualColumnName + " in " + tableName);
        }
        DataObject dataObject = DataAccess.get("ColumnDetailsExtn", new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        Row row = dataObject.isEmpty() ? null : dataObject.getRow("ColumnDetailsExtn");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("ColumnDetailsExtn");
            row.set("COLUMN_ID", columnID);
            row.set("ADDED_BY", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        }
        if (customColumnJObj.get("ExtendedDataTypeName") != null) {
            row.set("EXTENDED_DATA_TYPE_NAME", customColumnJObj.get("ExtendedDataTypeName"));
        }
        if (customColumnJObj.get("isPII") != null) {
            row.set("IS_PII", customColumnJObj.get("isPII"));
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /**
     * Applies the definition to the column: display name, size, default value and description
     * in ColumnDetails, and the column's type, size and default in the table.
     */
    public static void modifyCustomColumn(String tableName, String actualColumnName, ColumnDefinition columnDefinition) throws Exception {
        Long columnID = getColumnID(tableName, actualColumnName);
        if (columnID == null) {
            throw new Exception("No custom column " + actualColumnName + " in " + tableName);
        }
        DataObject dataObject = DataAccess.get("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        Row row = dataObject.getRow("ColumnDetails");
        String dataType = columnDefinition.getDataType() != null ? columnDefinition.getDataType() : (String) row.get("DATA_TYPE");
        Integer maxSize = columnDefinition.getMaxLength() != null ? columnDefinition.getMaxLength() : (Integer) row.get("MAX_SIZE");
        executeDDL("SELECT format('ALTER TABLE %I ALTER COLUMN %I TYPE ' || ?, lower(?), lower(?))", sqlType(dataType, maxSize), tableName, actualColumnName);
        if (columnDefinition.getDefaultValue() != null) {
            executeDDL("SELECT format('ALTER TABLE %I ALTER COLUMN %I SET DEFAULT %L', lower(?), lower(?), ?::text)", tableName, actualColumnName, columnDefinition.getDefaultValue());
        } else {
            executeDDL("SELECT format('ALTER TABLE %I ALTER COLUMN %I DROP DEFAULT', lower(?), lower(?))", tableName, actualColumnName);
        }
        row.set("DATA_TYPE", dataType);
        row.set("MAX_SIZE", maxSize);
        row.set("DEFAULT_VALUE", columnDefinition.getDefaultValue());
        row.set("COLUMN_DESC", columnDefinition.getDescription());
        if (columnDefinition.getDisplayName() != null) {
            row.set("DISPLAY_NAME", columnDefinition.getDisplayName());
        }
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /** The size of the column as text, or null when the table has no such column. */
    public String getLengthOfUDT(String columnName, String tableName) throws Exception {
        Row row = getColumnDetailsRow(tableName, columnName);
        return row == null || row.get("MAX_SIZE") == null ? null : String.valueOf(row.get("MAX_SIZE"));
    }

    /**
     * Drops the column actualColumnName of tableName with its description, after resetting the
     * views (viewName) sorted on it, and tells the custom column listeners.
     */
    public void deleteCustomColumn(Map deleteCustomColumnObj) throws Exception {
        String tableName = (String) deleteCustomColumnObj.get("tableName");
        String actualColumnName = (String) deleteCustomColumnObj.get("actualColumnName");
        Long columnID = getColumnID(tableName, actualColumnName);
        if (columnID == null) {
            throw new Exception("No custom column " + actualColumnName + " in " + tableName);
        }
        additionalHandlingForDynamicColumnRemoval(deleteCustomColumnObj);
        deletePIIRedactConfig(tableName + "." + actualColumnName);
        executeDDL("SELECT format('ALTER TABLE %I DROP COLUMN IF EXISTS %I', lower(?), lower(?))", tableName, actualColumnName);
        DataAccess.delete("ColumnDetailsExtn", new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        DataAccess.delete("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        if (!"MspCustomerCustomFields".equals(tableName)) {
            invokeListenerForCustomColumnDeletion(deleteCustomColumnObj);
        }
        LOGGER.log(Level.INFO, "Custom column {0} of {1} deleted", new Object[]{actualColumnName, tableName});
    }

    /** True when a column of tableName already has the display name columnName (any case). */
    public Boolean isDisplayNameAvailable(String tableName, String columnName) {
        try {
            for (Row row : getColumnDetailsRows(tableName)) {
                String displayName = (String) row.get("DISPLAY_NAME");
                if (displayName != null && displayName.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the display name " + columnName, ex);
        }
        return false;
    }

    /** True when the data type already exists, as a basic type or as a user data type. */
    public boolean isDataTypeAvailable(String dataType) {
        try {
            if (DataTypeManager.getDataTypeDefinition(dataType) != null) {
                return true;
            }
            DataObject dataObject = DataAccess.get("CustomDataType", new Criteria(Column.getColumn("CustomDataType", "COLUMN_NAME"), dataType, QueryConstants.EQUAL, false));
            return !dataObject.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the data type " + dataType, ex);
            return false;
        }
    }

    /**
     * Creates the user data type dataTypeName: text of at most dataTypeSize characters (any length
     * when none is given) whose values are dataTypeAllowedValue (its first value, or
     * dataTypeDefaultValue when that is one of them, is the default of new columns); a database
     * domain, which keeps the size and default.
     */
    public void addCustomDataType(Map customDataTypeJObj) throws Exception {
        String dataTypeName = (String) customDataTypeJObj.get("dataTypeName");
        String[] allowedValues = (String[]) customDataTypeJObj.get("dataTypeAllowedValue");
        String size = (String) customDataTypeJObj.get("dataTypeSize");
        String defaultValue = (String) customDataTypeJObj.get("dataTypeDefaultValue");
        List<String> values = new ArrayList<>();
        for (String value : allowedValues) {
            if (!value.trim().isEmpty() && !values.contains(value.trim())) {
                values.add(value.trim());
            }
        }
        Integer maxSize = size == null || size.trim().isEmpty() ? null : Integer.valueOf(size.trim());
        if (defaultValue == null || !values.contains(defaultValue.trim())) {
            defaultValue = values.isEmpty() ? null : values.get(0);
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            Array labels = conn.createArrayOf("text", values.toArray());
            executeDDL(conn, "SELECT format('CREATE DOMAIN udt.%I AS VARCHAR%s DEFAULT %L%s', lower(?), '(' || ?::int || ')', trim(?::text),"
                    + " ' CHECK (VALUE IN (' || (SELECT string_agg(quote_literal(v), ',') FROM unnest(?::text[]) v) || '))')", dataTypeName, maxSize, defaultValue, labels);
        }
        Row row = new Row("CustomDataType");
        row.set("COLUMN_NAME", dataTypeName);
        row.set("DATATYPE", dataTypeName);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        LOGGER.log(Level.INFO, "User data type {0} added with values {1}", new Object[]{dataTypeName, values});
    }

    /**
     * Adds the column columnName (display name) of type dataType, size maxSize and default
     * defaultValue to tableName under a new actual name (e.g. CHAR_3, put back as
     * actualColumnName), describes it and tells the custom column listeners.
     */
    public void addCustomColumn(Map addCustomColumnJObj) throws Exception {
        String tableName = (String) addCustomColumnJObj.get("tableName");
        String displayName = (String) addCustomColumnJObj.get("columnName");
        String dataType = ((String) addCustomColumnJObj.get("dataType")).toUpperCase(Locale.ENGLISH);
        Integer maxSize = (Integer) addCustomColumnJObj.get("maxSize");
        String defaultValue = (String) addCustomColumnJObj.get("defaultValue");
        if (defaultValue != null && defaultValue.trim().isEmpty()) {
            defaultValue = null;
        }
        Long tableID = getOrAddTableID(tableName);
        String actualColumnName = newColumnName(tableName, dataType);
        executeDDL("SELECT format('ALTER TABLE %I ADD COLUMN %I ' || ?, lower(?), lower(?))", sqlType(dataType, maxSize), tableName, actualColumnName);
        if (defaultValue != null) {
            executeDDL("SELECT format('ALTER TABLE %I ALTER COLUMN %I SET DEFAULT %L', lower(?), lower(?), ?::text)", tableName, actualColumnName, defaultValue);
        }
        Row row = new Row("ColumnDetails");
        row.set("TABLE_ID", tableID);
        row.set("COLUMN_NAME", actualColumnName);
        row.set("DISPLAY_NAME", displayName);
        row.set("DATA_TYPE", dataType);
        row.set("MAX_SIZE", maxSize);
        row.set("DEFAULT_VALUE", defaultValue);
        row.set("COLUMN_DESC", addCustomColumnJObj.get("description"));
        row.set("IS_DYNAMIC", true);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        addCustomColumnJObj.put("actualColumnName", actualColumnName);
        updateColumnDetailsExtn(addCustomColumnJObj);
        if (!"MspCustomerCustomFields".equals(tableName)) {
            invokeListenerForCustomColumnAddition(addCustomColumnJObj);
        }
        LOGGER.log(Level.INFO, "Custom column {0} ({1}) added to {2}", new Object[]{actualColumnName, displayName, tableName});
    }

    /** The description of the column: its table, names, types, size, default, PII flag. */
    public Map getCustomColumnMetaData(Long columnID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        selectQuery.addJoin(new com.adventnet.ds.query.Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        selectQuery.addJoin(new com.adventnet.ds.query.Join("ColumnDetails", "ColumnDetailsExtn", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(selectQuery);
        if (dataObject.isEmpty()) {
            throw new Exception("No custom column with id " + columnID);
        }
        Row columnRow = dataObject.getRow("ColumnDetails");
        Map columnData = new HashMap();
        columnData.put("columnID", columnID);
        columnData.put("tableName", dataObject.getRow("TableDetails").get("TABLE_NAME"));
        columnData.put("actualColumnName", columnRow.get("COLUMN_NAME"));
        columnData.put("columnName", columnRow.get("DISPLAY_NAME"));
        columnData.put("dataType", columnRow.get("DATA_TYPE"));
        columnData.put("size", columnRow.get("MAX_SIZE"));
        columnData.put("defaultValue", columnRow.get("DEFAULT_VALUE"));
        columnData.put("description", columnRow.get("COLUMN_DESC"));
        Row extnRow = dataObject.getRow("ColumnDetailsExtn");
        if (extnRow != null) {
            columnData.put("extendedDataType", extnRow.get("EXTENDED_DATA_TYPE_NAME"));
            columnData.put("isPII", extnRow.get("IS_PII"));
        }
        return columnData;
    }

    /**
     * The data types a custom column may take, by name with their base type: CHAR, INTEGER,
     * BOOLEAN and FILE (kept as CHAR), and each user data type.
     */
    public Hashtable getAllowedDataTypes() {
        Hashtable dataTypes = new Hashtable();
        dataTypes.put("CHAR", "CHAR");
        dataTypes.put("INTEGER", "INTEGER");
        dataTypes.put("BOOLEAN", "BOOLEAN");
        dataTypes.put("FILE", "CHAR");
        try {
            for (Object name : getDataTypes("CustomDataType", "COLUMN_NAME")) {
                DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition((String) name);
                if (definition != null) {
                    dataTypes.put(name, definition.getBaseType());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while listing the user data types", ex);
        }
        return dataTypes;
    }

    private static Long getColumnID(String tableName, String columnName) throws Exception {
        Row row = getColumnDetailsRow(tableName, columnName);
        return row == null ? null : (Long) row.get("COLUMN_ID");
    }

    private static Row getColumnDetailsRow(String tableName, String columnName) throws Exception {
        for (Row row : getColumnDetailsRows(tableName)) {
            if (columnName.equalsIgnoreCase((String) row.get("COLUMN_NAME"))) {
                return row;
            }
        }
        return null;
    }

    private static List<Row> getColumnDetailsRows(String tableName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        selectQuery.addJoin(new com.adventnet.ds.query.Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
        DataObject dataObject = DataAccess.get(selectQuery);
        List<Row> rows = new ArrayList<>();
        Iterator iterator = dataObject.getRows("ColumnDetails");
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    private static Long getOrAddTableID(String tableName) throws Exception {
        DataObject dataObject = DataAccess.get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
        if (dataObject.isEmpty()) {
            Row row = new Row("TableDetails");
            row.set("TABLE_NAME", tableName);
            dataObject.addRow(row);
            dataObject = DataAccess.add(dataObject);
        }
        return (Long) dataObject.getRow("TableDetails").get("TABLE_ID");
    }

    /** dataType_n with n one above the highest number taken by the table's columns of that type. */
    private static String newColumnName(String tableName, String dataType) throws Exception {
        String prefix = dataType.replaceAll("[^A-Z0-9]", "_") + "_";
        int highest = 0;
        for (Row row : getColumnDetailsRows(tableName)) {
            String name = ((String) row.get("COLUMN_NAME")).toUpperCase(Locale.ENGLISH);
            if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+")) {
                highest = Math.max(highest, Integer.parseInt(name.substring(prefix.length())));
            }
        }
        return prefix + (highest + 1);
    }

    /** The column type for a custom column data type: CHAR or FILE of maxSize, INTEGER, BOOLEAN or the user data type (in udt). */
    private static String sqlType(String dataType, Integer maxSize) {
        switch (dataType.toUpperCase(Locale.ENGLISH)) {
            case "FILE":
            case "CHAR":
                return "VARCHAR(" + (maxSize == null ? 250 : maxSize.intValue()) + ")";
            case "INTEGER":
                return "INTEGER";
            case "BOOLEAN":
                return "BOOLEAN";
            default:
                if (!dataType.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    throw new IllegalArgumentException("Not a data type name: " + dataType);
                }
                return "udt." + dataType.toLowerCase(Locale.ENGLISH);
        }
    }

    private static void executeDDL(String formatQuery, Object... params) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            executeDDL(conn, formatQuery, params);
        }
    }

    /** Lets the database build the statement from params (formatQuery), then runs it. */
    private static void executeDDL(Connection conn, String formatQuery, Object... params) throws Exception {
        String statement;
        try (PreparedStatement ps = conn.prepareStatement(formatQuery)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                statement = rs.getString(1);
            }
        }
        RelationalAPI.getInstance().execute(conn, statement);
    }
}
