package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The custom columns of a table as the on-premise views and imports see them: the columns the user added
 * (ColumnDetails rows with IS_DYNAMIC of the table in TableDetails), their extended type (FILE and the like)
 * and PII flag (ColumnDetailsExtn), and the views that show a custom column table (the viewDetails of each
 * table in the custom column settings, conf/CustomColumns/CustomColumn.json). PII masking of a view column
 * (enablePIIMask, checkForPII) is CustomColumnCoreUtil's.
 */
public class CustomColumnUtil extends CustomColumnCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomColumnLogger");

    /** The table's custom column rows (ColumnDetails), in the order they were added. */
    public static List<Row> getCustomColumnRows(String tableName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        query.addJoin(new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), Boolean.TRUE, QueryConstants.EQUAL)));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), true));
        List<Row> rows = new ArrayList<>();
        Iterator iterator = DataAccess.get(query).getRows("ColumnDetails");
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    /** The table's custom column row (ColumnDetails) of that column name; null when there is none. */
    public static Row getCustomColumnRow(String tableName, String columnName) throws Exception {
        for (Row row : getCustomColumnRows(tableName)) {
            if (((String) row.get("COLUMN_NAME")).equalsIgnoreCase(columnName)) {
                return row;
            }
        }
        return null;
    }

    /** The ColumnDetailsExtn rows of the table's custom columns, by COLUMN_ID. */
    private static Map<Long, Row> getExtnRows(String tableName) throws Exception {
        Map<Long, Row> extnRows = new HashMap<>();
        List<Long> columnIDs = new ArrayList<>();
        for (Row row : getCustomColumnRows(tableName)) {
            columnIDs.add((Long) row.get("COLUMN_ID"));
        }
        if (columnIDs.isEmpty()) {
            return extnRows;
        }
        DataObject extnDO = DataAccess.get("ColumnDetailsExtn", new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN));
        Iterator iterator = extnDO.getRows("ColumnDetailsExtn");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            extnRows.put((Long) row.get("COLUMN_ID"), row);
        }
        return extnRows;
    }

    /** The names of the table's custom columns whose values are files (extended type FILE). */
    public static List<String> getFileDataTypeColumnNames(String tableName) throws Exception {
        List<String> columnNames = new ArrayList<>();
        Map<Long, Row> extnRows = getExtnRows(tableName);
        for (Row row : getCustomColumnRows(tableName)) {
            Row extn = extnRows.get(row.get("COLUMN_ID"));
            if (extn != null && "FILE".equalsIgnoreCase((String) extn.get("EXTENDED_DATA_TYPE_NAME"))) {
                columnNames.add((String) row.get("COLUMN_NAME"));
            }
        }
        return columnNames;
    }

    /** The table's custom columns marked as personal data (IS_PII), each as table.column. */
    public static List<String> getPIIEnabledCustomColumns(String tableName) throws Exception {
        List<String> columnAliases = new ArrayList<>();
        Map<Long, Row> extnRows = getExtnRows(tableName);
        for (Row row : getCustomColumnRows(tableName)) {
            Row extn = extnRows.get(row.get("COLUMN_ID"));
            if (extn != null && Boolean.TRUE.equals(extn.get("IS_PII"))) {
                columnAliases.add(tableName + "." + row.get("COLUMN_NAME"));
            }
        }
        return columnAliases;
    }

    /**
     * The custom column's extended type (FILE and the like) where one is kept, else its data type; null for a
     * column that is not a custom column of the table.
     */
    public static String getExtendedDataTypeName(String columnName, String tableName) {
        try {
            Row row = getCustomColumnRow(tableName, columnName);
            if (row == null) {
                return null;
            }
            Row extn = getExtnRows(tableName).get(row.get("COLUMN_ID"));
            Object extendedType = extn == null ? null : extn.get("EXTENDED_DATA_TYPE_NAME");
            return extendedType != null ? (String) extendedType : (String) row.get("DATA_TYPE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the type of custom column " + tableName + "." + columnName, ex);
            return null;
        }
    }

    /** The name the user gave the custom column; null when it is not a custom column of the table. */
    public static String getDisplayName(String tableName, String columnName) {
        try {
            Row row = getCustomColumnRow(tableName, columnName);
            return row == null ? null : (String) row.get("DISPLAY_NAME");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the name of custom column " + tableName + "." + columnName, ex);
            return null;
        }
    }

    /** The custom column table whose views (viewDetails in the custom column settings) include the view; null for none. */
    public static String getBaseEntityWithViewName(String viewName) {
        JSONObject details = new CustomColumnCoreUtil().getCustomColumnDetails();
        if (details == null) {
            return null;
        }
        for (Object tableName : details.keySet()) {
            Object tableDetails = details.get(tableName);
            if (tableDetails instanceof JSONObject) {
                Object views = ((JSONObject) tableDetails).get("viewDetails");
                if (views instanceof JSONObject && ((JSONObject) views).containsKey(viewName)) {
                    return (String) tableName;
                }
            }
        }
        return null;
    }

    /** Whether the view shows a custom column table. */
    public static boolean isCustomColumnEnabledForView(String viewName) {
        return getBaseEntityWithViewName(viewName) != null;
    }

    /** The alias (table.column) of the custom column table's key column, which the view's rows are told apart by. */
    public static String getColumnNameAlias(String baseEntity, String viewName) throws Exception {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(baseEntity);
        List keyColumns = definition == null || definition.getPrimaryKey() == null ? Collections.emptyList() : definition.getPrimaryKey().getColumnList();
        if (keyColumns.isEmpty()) {
            throw new Exception("No key column of " + baseEntity + " for the view " + viewName);
        }
        return baseEntity + "." + keyColumns.get(0);
    }
}
