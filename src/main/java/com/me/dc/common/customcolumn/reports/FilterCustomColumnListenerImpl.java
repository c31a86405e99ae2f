/*
 * Keeps report filter columns in step with custom column events. On add, it resolves the custom
 * column's metadata. Then, for each view listed for the column's table, it borrows the sub-module
 * and view IDs from an existing FilterCriteria column already linked to that view, and stores a
 * CRColumns row linked to the view, with an optional placeholder. On modify or delete, it walks
 * the same views and renames or removes the matching CRColumns rows. Every handler catches
 * Exception and only logs it, so one failure ends the loop for the remaining views without
 * reaching the caller.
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
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FilterCustomColumnListenerImpl implements CustomColumnListener {

    private static Logger logger = Logger.getLogger(FilterCustomColumnListenerImpl.class.getName());
    /**
     * One helper per listener instance; it supplies per-table settings such as associated views,
     * category and the value fetch class.
     */
    CustomColumnCoreUtil customColumnCoreUtil = new CustomColumnCoreUtil();

    @Override
    public void customColumnAdded(JSONObject customColumnJObj) {
        // Adding takes a separate path because it must create rows, while modify and delete only
        // act on rows that already exist.
        addFilterColumn(customColumnJObj);
    }

    @Override
    public void customColumnModified(JSONObject customColumnJObj) {
        // Modify and delete share one lookup loop; the flag only picks the action applied to each
        // matched sub-module.
        updateOrDeleteFilterCustomColumn(customColumnJObj, false);
    }

    @Override
    public void customColumnDeleted(JSONObject customColumnJObj) {
        updateOrDeleteFilterCustomColumn(customColumnJObj, true);
    }

    private void addFilterColumn(JSONObject customColumnJObj) {
        try {
            logger.log(Level.INFO, "Inside addOrUpdateCustomReportColumns method");
            String tableName = (String) customColumnJObj.get("tableName");
            String actualColumnName = (String) customColumnJObj.get("actualColumnName");

            // The pair of table name and actual column name identifies the custom column. A null
            // details row means it is not registered, and the method then does nothing.
            Long columnID = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnID(tableName, actualColumnName);
            Row columnDetailsRow = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnDetailsRow(columnID);

            if (columnDetailsRow != null) {
                String dataType = DCApiFactoryProvider.getDCCustomColumnHandler().getColRow(columnDetailsRow);
                // The match ignores case and maps only INTEGER: "integer" becomes "BIGINT", while
                // "VARCHAR" passes through unchanged. A null data type throws here and is caught
                // below.
                dataType = dataType.equalsIgnoreCase("INTEGER") ? "BIGINT" : dataType;

                JSONObject tableDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
                String columnCategory = (String) tableDetails.get("columnCategory");
                Long categoryOrder = (Long)tableDetails.get("categoryOrder");
                String columnValueFetchClass = (String) tableDetails.get("columnValueFetchImpl");

                JSONObject customColumnDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
                // associatedViews is a list of view names, and viewDetails maps a view name to its
                // per-view settings. If associatedViews is absent, the loop throws and the catch
                // only logs it.
                JSONArray customColumnViews = (JSONArray)customColumnDetails.get("associatedViews");
                JSONObject customColumnViewObject = (JSONObject) customColumnDetails.get("viewDetails");

                for (int i = 0; i < customColumnViews.size(); i++) {
                    String viewName = (String)customColumnViews.get(i);
                    DataObject subModuleDO = getSubModuleDetailsForTheViewName(viewName);
                    String placeHolder = getFilterCustomColumnPlaceHolder(customColumnViewObject, viewName);
                    // A view with no FilterCriteria column already linked to it is skipped, since
                    // its view and sub-module IDs can only be read from such an existing link.
                    if (subModuleDO != null && !subModuleDO.isEmpty()) {
                        // The query can return many joined rows; the first ViewParams and
                        // CRColumns rows supply the IDs.
                        Row viewRow = subModuleDO.getFirstRow("ViewParams");
                        Row subModuleRow = subModuleDO.getFirstRow("CRColumns");
                        Integer viewID = (Integer) viewRow.get("VIEW_ID");
                        Long subModuleID = (Long) subModuleRow.get("SUB_MODULE_ID");
                        // A fresh object per view lets that view's relation rows be stored
                        // together by the single add call below.
                        DataObject crColumnsDO = new WritableDataObject();
                        // This call stores the CRColumns row on its own first, so the returned ID
                        // already exists before the relation rows refer to it.
                        Long crColumnID = addOrGetCRColumnID(subModuleID, dataType, columnCategory, categoryOrder, customColumnJObj, columnValueFetchClass);
                        addViewToCRColumns(viewID, crColumnID, crColumnsDO);
                        if(placeHolder != null) {
                            // Only views whose details give a filterCriteriaPlaceHolder get a
                            // placeholder row; other views get just the view link.
                            addPlaceHolderToCRColumnsRel(viewID, crColumnID, placeHolder, crColumnsDO);
                        }
                        SyMUtil.getPersistence().add(crColumnsDO);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding filter columns to views", e);
        }
    }

    /**
     * Returns null when the view has no entry or the entry has no placeholder key. A null
     * viewDetails object throws instead.
     */
    private String getFilterCustomColumnPlaceHolder(JSONObject customColumnViewObject, String viewName) throws Exception{
        JSONObject customColumnViewDetails = (JSONObject) customColumnViewObject.get(viewName);
        String placeHolderString = null;
        if(customColumnViewDetails != null) {
            placeHolderString = (String) customColumnViewDetails.get("filterCriteriaPlaceHolder");
        }
        return placeHolderString;
    }

    private void addPlaceHolderToCRColumnsRel(Integer viewID, Long crColumnID, String placeHolder, DataObject crColumnsDO) throws Exception {
        Row placeHolderRow = new Row("PlaceHolderToCRColumnRel");
        // The alias is read back from the stored CRColumns row, so the placeholder row carries
        // exactly the alias saved there, which addOrGetCRColumnID sets to the actual column name.
        Row crColumnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", crColumnID);
        String columnAlias = (String) crColumnRow.get("COLUMN_NAME_ALIAS");
        placeHolderRow.set("COLUMN_ID", crColumnID);
        placeHolderRow.set("VIEW_ID",viewID);
        placeHolderRow.set("PLACE_HOLDER", placeHolder);
        placeHolderRow.set("COLUMN_ALIAS", columnAlias);
        placeHolderRow.set("PLACEHOLDER_FOR", 1);
        crColumnsDO.addRow(placeHolderRow);
    }

    /**
     * columnName is used only when modifying; deletion matches on table name and actual column
     * name alone.
     */
    private void updateOrDeleteFilterCustomColumn(JSONObject customColumnJObj, Boolean isDelete) {
        try {
            String tableName = (String) customColumnJObj.get("tableName");
            String actualColumnName = (String) customColumnJObj.get("actualColumnName");
            String columnName = (String) customColumnJObj.get("columnName");

            Long columnID = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnID(tableName, actualColumnName);
            Row columnDetailsRow = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnDetailsRow(columnID);

            if (columnDetailsRow != null) {
                JSONObject tableDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
                JSONArray customColumnViews = (JSONArray)tableDetails.get("associatedViews");

                for (int i = 0; i < customColumnViews.size(); i++) {
                    String viewName = (String) customColumnViews.get(i);
                    DataObject subModuleDO = getSubModuleDetailsForTheViewName(viewName);

                    // The same skip rule as in adding applies: views with no linked FilterCriteria
                    // column are left untouched.
                    if (subModuleDO != null && !subModuleDO.isEmpty()) {
                        Row subModuleRow = subModuleDO.getFirstRow("CRColumns");
                        Long subModuleID = (Long) subModuleRow.get("SUB_MODULE_ID");
                        if(!isDelete) {
                            updateCRColumnDisplayName(columnName, subModuleID, tableName, actualColumnName);
                        } else {
                            deleteFilterCRColumns(subModuleID, actualColumnName, tableName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while modifying or deleting filter columns to views", e);
        }
    }

    /**
     * This removes every CRColumns row in the sub-module that matches both the table name and the
     * actual column name, not only the rows linked to one view.
     */
    private void deleteFilterCRColumns(Long subModuleId, String actualColumnName, String tableName) throws Exception{
        Criteria subModuleCriteria = new Criteria(new Column("CRColumns", "SUB_MODULE_ID"), subModuleId, QueryConstants.EQUAL);
        Criteria columnNameCriteria = new Criteria(new Column("CRColumns", "COLUMN_NAME"), actualColumnName, QueryConstants.EQUAL);
        Criteria tableNameCriteria = new Criteria(new Column("CRColumns", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Criteria resultCriteria = subModuleCriteria.and(columnNameCriteria.and(tableNameCriteria));
        DataAccess.delete("CRColumns", resultCriteria);
    }

    /**
     * COLUMN_NAME holds the actual column name, which a rename leaves alone, so it stays a stable
     * key while only DISPLAY_NAME changes.
     */
    private void updateCRColumnDisplayName(String columnName, Long subModuleID, String tableName, String actualColumnName) throws Exception {
        Criteria subModulecriteria = new Criteria(new Column("CRColumns", "SUB_MODULE_ID"), subModuleID, QueryConstants.EQUAL);
        Criteria tableNameCriteria = new Criteria(new Column("CRColumns", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Criteria actualColumnNameCriteria = new Criteria(new Column("CRColumns", "COLUMN_NAME"), actualColumnName, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("CRColumns");
        updateQuery.setUpdateColumn("DISPLAY_NAME", columnName);
        updateQuery.setCriteria(subModulecriteria.and(tableNameCriteria.and(actualColumnNameCriteria)));
        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * The ID is typed Object because it is read straight from the unsaved CRColumns row, so this
     * row must be added in the same object as that row.
     */
    private void addColumnFetchValueImplForCustomColumns(Object crColumnID, String columnValueFetchClass, DataObject crColumnsDO) throws Exception {
        Row columnTransformerRow = new Row("ColumnValueFetchImpl");
        columnTransformerRow.set("COLUMN_ID",crColumnID);
        columnTransformerRow.set("IMPL_CLASS_NAME",columnValueFetchClass);
        crColumnsDO.addRow(columnTransformerRow);
    }

    private void addViewToCRColumns(Integer viewID, Long crColumnID, DataObject crColumnsDO) throws Exception {
        Row viewToCRColumnsRow = new Row("ViewToCRColumnsRel");
        viewToCRColumnsRow.set("VIEW_ID",viewID);
        viewToCRColumnsRow.set("COLUMN_ID",crColumnID);
        crColumnsDO.addRow(viewToCRColumnsRow);
    }

    /**
     * A fully filled CRColumns row is passed to get as the lookup key. If a matching row exists,
     * its ID is returned and nothing is written. Otherwise the row and its value fetch row are
     * added together. A null categoryOrder throws at intValue.
     */
    private Long addOrGetCRColumnID(Long subModuleID, String dataType, String columnCategory, Long categoryOrder, JSONObject addCustomColumnJObj, String columnValueFetchClass) throws Exception {
        String tableName = (String) addCustomColumnJObj.get("tableName");
        String actualColumnName = (String) addCustomColumnJObj.get("actualColumnName");
        String columnName = (String) addCustomColumnJObj.get("columnName");
        DataObject crColumnsDO = null;
        Long crColumnID = null;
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
        // New filter columns always start visible with display order 1; the category order comes
        // from the table settings.
        crColumnRow.set("DISPLAY_ORDER", 1);
        crColumnRow.set("CATEGORY_ORDER", categoryOrder.intValue());
        crColumnsDO = SyMUtil.getPersistence().get("CRColumns", crColumnRow);

        // Add the column with its value fetch class only when no matching row exists yet
        if (crColumnsDO == null || crColumnsDO.isEmpty()) {
            crColumnsDO = new WritableDataObject();
            crColumnsDO.addRow(crColumnRow);
            Object crColID = crColumnRow.get("COLUMN_ID");
            addColumnFetchValueImplForCustomColumns(crColID, columnValueFetchClass, crColumnsDO);
            SyMUtil.getPersistence().add(crColumnsDO);
        }
        // In either branch the first CRColumns row is the one to use: the found row, or the row
        // just added.
        crColumnRow = crColumnsDO.getFirstRow("CRColumns");
        crColumnID = (Long) crColumnRow.get("COLUMN_ID");
        return crColumnID;
    }

    /**
     * Inner joins keep only CRColumns rows that belong to the FilterCriteria module and are linked
     * to a view of this name. Selecting every column fills the result with rows from each joined
     * table, which is why callers can read both ViewParams and CRColumns rows from it.
     */
    private DataObject getSubModuleDetailsForTheViewName(String viewName) throws Exception {
        SelectQuery subModuleNameSelect = new SelectQueryImpl(Table.getTable("CRColumns"));
        subModuleNameSelect.addSelectColumn(Column.getColumn(null, "*"));
        subModuleNameSelect.addJoin(new Join("CRColumns", "CRSubModule",
                new String[]{"SUB_MODULE_ID"}, new String[]{"SUB_MODULE_ID"}, Join.INNER_JOIN));
        subModuleNameSelect.addJoin(new Join("CRSubModule", "CRModule",
                new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
        subModuleNameSelect.addJoin(new Join("CRColumns", "ViewToCRColumnsRel",
                new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
        subModuleNameSelect.addJoin(new Join("ViewToCRColumnsRel", "ViewParams",
                new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.INNER_JOIN));
        Criteria viewNameCrit = new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), viewName, QueryConstants.EQUAL);
        Criteria moduleNameCriteria = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"), "FilterCriteria", QueryConstants.EQUAL);
        subModuleNameSelect.setCriteria(viewNameCrit.and(moduleNameCriteria));
        return SyMUtil.getPersistence().get(subModuleNameSelect);
    }
}
