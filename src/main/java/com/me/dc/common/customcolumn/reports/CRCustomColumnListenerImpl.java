/*
 * Each event hands over a JSON object whose tableName and actualColumnName select the rows to act
 * on and whose columnName is the display name. All three handlers first collect the affected
 * sub-modules with getReportSubModulesOfTable and then act on one sub-module at a time, picking
 * its row with getColumnCriteria. Only the add handler also reads the column's type through the DC
 * custom column handler and the table's category from CustomColumnCoreUtil. The listener keeps no
 * state between events, so the calls may come in any order.
 */
package com.me.dc.common.customcolumn.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.CustomColumnListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Keeps the custom report columns in step with custom column events: every custom report
 * sub-module (a CRSubModule outside the FilterCriteria module) that reports columns of the custom
 * column's table gets the custom column as a report column (CRColumns), sees its display name
 * change with it, and loses it when it is deleted. Every failure is logged at SEVERE and never
 * reaches the caller.
 */
public class CRCustomColumnListenerImpl implements CustomColumnListener {

    private static Logger logger = Logger.getLogger(CRCustomColumnListenerImpl.class.getName());
    /**
     * Used only by customColumnAdded, to read the table's columnCategory and categoryOrder.
     */
    CustomColumnCoreUtil customColumnCoreUtil = new CustomColumnCoreUtil();

    @Override
    public void customColumnAdded(JSONObject customColumnJObj) {
        try {
            String tableName = (String) customColumnJObj.get("tableName");
            String actualColumnName = (String) customColumnJObj.get("actualColumnName");
            String columnName = (String) customColumnJObj.get("columnName");

            Long columnID = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnID(tableName, actualColumnName);
            Row columnDetailsRow = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnDetailsRow(columnID);
            JSONObject tableDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
            // A column the handler cannot resolve, or a table without details, adds nothing and is
            // not logged.
            if (columnDetailsRow == null || tableDetails == null) {
                return;
            }
            String dataType = DCApiFactoryProvider.getDCCustomColumnHandler().getColRow(columnDetailsRow);
            // Report columns store integer custom columns as BIGINT, so "integer" becomes "BIGINT"
            // (the match ignores case) while a type such as "VARCHAR" is kept as returned.
            dataType = dataType.equalsIgnoreCase("INTEGER") ? "BIGINT" : dataType;
            String columnCategory = (String) tableDetails.get("columnCategory");
            Long categoryOrder = (Long) tableDetails.get("categoryOrder");

            // A sub-module counts only if it already reports some other column of this table, so a
            // table with no report columns yet gets none.
            for (Long subModuleID : getReportSubModulesOfTable(tableName)) {
                Criteria existing = getColumnCriteria(subModuleID, tableName, actualColumnName);
                // Skipping sub-modules that already hold the column keeps a repeated add event
                // from creating duplicate rows.
                if (!SyMUtil.getPersistence().get("CRColumns", existing).isEmpty()) {
                    continue;
                }
                DataObject crColumnsDO = new WritableDataObject();
                Row crColumnRow = new Row("CRColumns");
                crColumnRow.set("SUB_MODULE_ID", subModuleID);
                crColumnRow.set("TABLE_NAME", tableName);
                crColumnRow.set("COLUMN_NAME", actualColumnName);
                crColumnRow.set("COLUMN_NAME_ALIAS", actualColumnName);
                crColumnRow.set("TABLE_NAME_ALIAS", tableName);
                crColumnRow.set("COLUMN_CATEGORY", columnCategory);
                crColumnRow.set("DISPLAY_NAME", columnName);
                crColumnRow.set("DISPLAY_STATUS", true);
                crColumnRow.set("DATA_TYPE", dataType);
                // The new column is shown and placed at display order 1. CATEGORY_ORDER is left
                // unset when the table details carry no categoryOrder.
                crColumnRow.set("DISPLAY_ORDER", 1);
                if (categoryOrder != null) {
                    crColumnRow.set("CATEGORY_ORDER", categoryOrder.intValue());
                }
                crColumnsDO.addRow(crColumnRow);
                // Each sub-module's row is added by its own call. If one add fails, the rows
                // already added stay and the remaining sub-modules are skipped.
                SyMUtil.getPersistence().add(crColumnsDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding custom column to custom reports", e);
        }
    }

    @Override
    public void customColumnModified(JSONObject customColumnJObj) {
        try {
            String tableName = (String) customColumnJObj.get("tableName");
            String actualColumnName = (String) customColumnJObj.get("actualColumnName");
            String columnName = (String) customColumnJObj.get("columnName");
            // Only the display name changes. A sub-module without the column gets no new row, and
            // the stored data type is not updated.
            for (Long subModuleID : getReportSubModulesOfTable(tableName)) {
                UpdateQuery updateQuery = new UpdateQueryImpl("CRColumns");
                updateQuery.setUpdateColumn("DISPLAY_NAME", columnName);
                updateQuery.setCriteria(getColumnCriteria(subModuleID, tableName, actualColumnName));
                SyMUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while modifying custom column of custom reports", e);
        }
    }

    @Override
    public void customColumnDeleted(JSONObject customColumnJObj) {
        try {
            String tableName = (String) customColumnJObj.get("tableName");
            String actualColumnName = (String) customColumnJObj.get("actualColumnName");
            // Deleting the rows one sub-module at a time leaves rows of this column in
            // FilterCriteria sub-modules untouched.
            for (Long subModuleID : getReportSubModulesOfTable(tableName)) {
                DataAccess.delete("CRColumns", getColumnCriteria(subModuleID, tableName, actualColumnName));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting custom column of custom reports", e);
        }
    }

    /**
     * Matches one report column of one sub-module, for example sub-module 5, table X, column Y.
     * Both the update and the delete go through it, so they never reach other sub-modules.
     */
    private Criteria getColumnCriteria(Long subModuleID, String tableName, String actualColumnName) {
        Criteria subModuleCriteria = new Criteria(new Column("CRColumns", "SUB_MODULE_ID"), subModuleID, QueryConstants.EQUAL);
        Criteria tableNameCriteria = new Criteria(new Column("CRColumns", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Criteria columnNameCriteria = new Criteria(new Column("CRColumns", "COLUMN_NAME"), actualColumnName, QueryConstants.EQUAL);
        return subModuleCriteria.and(tableNameCriteria.and(columnNameCriteria));
    }

    /** The custom report sub-modules (outside the FilterCriteria module) that report columns of tableName. */
    private Set<Long> getReportSubModulesOfTable(String tableName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRColumns"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Inner joins drop CRColumns rows whose sub-module or module is missing, so those
        // sub-modules are never returned.
        query.addJoin(new Join("CRColumns", "CRSubModule", new String[]{"SUB_MODULE_ID"}, new String[]{"SUB_MODULE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CRSubModule", "CRModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
        Criteria tableCriteria = new Criteria(Column.getColumn("CRColumns", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Criteria moduleCriteria = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"), "FilterCriteria", QueryConstants.NOT_EQUAL);
        query.setCriteria(tableCriteria.and(moduleCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Set<Long> subModuleIDs = new HashSet<>();
        Iterator rows = dataObject.getRows("CRSubModule");
        while (rows.hasNext()) {
            // The set keeps each sub-module once, however many of its columns belong to the table.
            subModuleIDs.add((Long) ((Row) rows.next()).get("SUB_MODULE_ID"));
        }
        return subModuleIDs;
    }
}
