/*
 * Attaches custom columns, meaning extra columns on base tables that are flagged as dynamic, to
 * table views and filter-criteria modules, and passes most other custom column lookups and edits
 * to shared services and utilities. The migration path starts at
 * populateOldCustomColumnInViewsAndFilters. It reads the stored custom columns together with their
 * table rows, and for each view listed in the supplied JSON it adds a hidden view column, then a
 * filter column with its view link and an optional placeholder. The request-time methods place
 * primary-key information and PII column lists on the servlet request of the view being rendered.
 * The four service and utility instances are per-handler fields that the delegating methods share.
 */
package com.me.galderel.webclient.admin.customcolumn;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.webclient.admin.customcolumn.DCCustomColumnHandler;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.common.api.v1.service.DCCustomFieldService;
import com.me.dcop.customcolumn.api.core.CustomColumnUtil;
import com.me.dcop.customcolumn.api.v1.service.CustomColumnService;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.properties.util.GeneralPropertiesLoader;
import com.me.devicemanagement.onpremise.server.admin.CustomColumnHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GaldeRelCustomColumnHandlerImpl implements DCCustomColumnHandler {

	private static Logger logger = Logger
			.getLogger(GaldeRelCustomColumnHandlerImpl.class.getName());

	/**
	 * One instance of each helper is created per handler object, not shared statically; the
	 * delegating methods below go through these fields.
	 */
	CustomColumnService customColumnService = new CustomColumnService();

	DCCustomFieldService dcCustomFieldService = new DCCustomFieldService();

	CustomColumnCoreUtil customColumnCoreUtil = new CustomColumnCoreUtil();

	CustomColumnUtil customColumnUtil = new CustomColumnUtil();

	@Override
	public void setTablePrimaryKeyInfoInRequest(ViewContext viewCtx)
			throws MetaDataException {
		// Acts only when custom columns are enabled for the view. Any exception, including a
		// MetaDataException, is logged at SEVERE and swallowed, so the request simply lacks the
		// attributes.
		try {
			String viewName = viewCtx.getUniqueId();
			if (com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.isCustomColumnEnabledForView(viewName)) {
				String baseEntity = com.me.devicemanagement.onpremise.server.util.CustomColumnUtil
						.getBaseEntityWithViewName(viewName);
				// Each name is wrapped in the "#@#$#" delimiter on both sides. For an alias "T.ID"
				// the attribute becomes "#@#$#T.ID#@#$#".
				StringBuffer columnNames = new StringBuffer("#@#$#");
				String columnNameAlias = com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.getColumnNameAlias(baseEntity, viewName);
				HttpServletRequest request = viewCtx.getRequest();
				columnNames.append(columnNameAlias + "#@#$#");
				request.setAttribute("VIEW_TABLE_NAME", baseEntity);
				request.setAttribute("PRIMARY_KEY_COLUMN_NAMES",
						columnNames.toString());
			}
		} catch (final Exception e) {
			logger.log(Level.SEVERE,
					"Exception while setting primary key info in request:" + e);
		}
	}
	
	@Override
	public void populateOldCustomColumnInViewsAndFilters(JSONObject customColumnJSON) {
		// The JSON is keyed by table name, and each entry carries an "associatedViews" array of
		// view names. One try block wraps the whole loop, so an exception on any column is logged
		// at INFO and also ends processing of the columns after it.
		try{
			DataObject columnsToPopulateDO =  getOldCustomColumnsDO();
			if(columnsToPopulateDO.isEmpty()){
				return;
			}
			Iterator columnsToPopulateIterator = columnsToPopulateDO.getRows("ColumnDetails");	
			while(columnsToPopulateIterator.hasNext()){
				Row columnsRow = (Row)columnsToPopulateIterator.next();
				Long tableID = (Long)columnsRow.get("TABLE_ID");
				Criteria tableCriteria = new Criteria(Column.getColumn("TableDetails","TABLE_ID"), tableID, QueryConstants.EQUAL, false);
				// The table row is looked up inside the same DataObject by TABLE_ID, since the
				// query loaded TableDetails rows alongside each column.
				Row tableRow = columnsToPopulateDO.getRow("TableDetails",tableCriteria );
				String tableName = (String)tableRow.get("TABLE_NAME");

				String actualColumnName = (String)columnsRow.get("COLUMN_NAME");
				String columnName = (String)columnsRow.get("DISPLAY_NAME");
				Row columnExtnRow = columnsToPopulateDO.getRow("ColumnDetailsExtn",new Criteria(Column.getColumn("ColumnDetailsExtn","COLUMN_ID"), columnsRow.get("COLUMN_ID"), QueryConstants.EQUAL ));
				// Columns whose extended type is "File", in any letter case, get the file action;
				// every other type gets the value-edit action.
				String actionName = ((String)columnExtnRow.get("EXTENDED_DATA_TYPE_NAME")).equalsIgnoreCase("File") ? "modifyCustomColumnFile" : "modifyCustomColumnValue";
				JSONObject customColumnDetails = (JSONObject)customColumnJSON.get(tableName);
				// Tables missing from the JSON are skipped, so their columns are added to no view.
				if(customColumnDetails != null){
					JSONArray customColumnViews = (JSONArray)customColumnDetails.get("associatedViews");
					String defaultText = (String)columnsRow.get("DEFAULT_VALUE");
					// For each associated view, the column is added to the view first and then
					// registered as a filter column for that same view.
					for(Object customColumnView:customColumnViews){
						String viewName = (String)customColumnView;
						populateCustomColumnInView(tableName, actualColumnName, defaultText, columnName,viewName,actionName);
						populateCRColumnsForFiltersInCustomColumn(tableName, actualColumnName,columnName,viewName);
					}
				}
			}
		}catch (final Exception e) {
			logger.log(Level.INFO, "Exception in populating old custom column in patch views", e);
		}
	}

	/**
	 * Adds the custom column as a filter column for one view. It first confirms the column has a
	 * ColumnDetails row, then reads category, category order and value-fetch class from the
	 * table's custom column JSON. It finds the view's filter sub-module through existing filter
	 * columns, creates or reuses the CR column, and writes the view link and optional placeholder
	 * in a single add.
	 */
	private void populateCRColumnsForFiltersInCustomColumn(String tableName, String columnName, String displayName,String viewName) throws Exception {
		Long columnID = CustomColumnHandler.getColumnID(tableName, columnName);
		JSONObject customColumnJObj = new JSONObject();
		customColumnJObj.put("tableName", tableName);
		customColumnJObj.put("columnName", displayName);
		customColumnJObj.put("actualColumnName", columnName);
		Row columnDetailsRow = DBUtil.getRowFromDB("ColumnDetails", "COLUMN_ID", columnID);
		if(columnDetailsRow != null){

			// Every custom filter column registered here uses the fixed data type "EQUALONLY".
			String dataType = "EQUALONLY";
			JSONObject tableDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
			String columnCategory = (String) tableDetails.get("columnCategory");
			Long categoryOrder = (Long) tableDetails.get("categoryOrder");
			String columnValueFetchClass = (String) tableDetails.get("columnValueFetchImpl");
			JSONObject customColumnDetails = customColumnCoreUtil.getTableDetailsFromCustomColumnJSON(tableName);
			// viewDetails maps view names to per-view settings; it is only used here to find the
			// view's filter placeholder.
			JSONObject customColumnViewObject = (JSONObject) customColumnDetails.get("viewDetails");
			DataObject subModuleDO = getSubModuleDetailsForTheViewName(viewName);
			String placeHolder = getFilterCustomColumnPlaceHolder(customColumnViewObject,viewName);	
			// An empty result means the view has no filter-criteria columns yet, so there is no
			// sub-module to attach to and nothing is written.
			if(!subModuleDO.isEmpty()){
				// VIEW_ID and SUB_MODULE_ID come from the first matching row; any other rows are
				// not consulted.
				Row viewRow = subModuleDO.getFirstRow("ViewParams");
				Row subModuleRow = subModuleDO.getFirstRow("CRColumns");
				Integer viewID = (Integer)viewRow.get("VIEW_ID");
				Long subModuleID = (Long)subModuleRow.get("SUB_MODULE_ID");
				DataObject crColumnsDO = new WritableDataObject();
				// addOrGetCRColumnID stores the CRColumns row itself. The DataObject built here
				// holds only the relation rows, so that DataAccess.add below inserts just those.
				Long crColumnID = addOrGetCRColumnID(subModuleID,dataType,columnCategory,categoryOrder,customColumnJObj,columnValueFetchClass);
				addViewToCRColumns(viewID, crColumnID, crColumnsDO);
				if(placeHolder != null){
					addPlaceHolderToCRColumnsRel(viewID, crColumnID, placeHolder, crColumnsDO);
				}
				DataAccess.add(crColumnsDO);	
			}
		}
	}
	
	/**
	 * The query has no criteria, so it returns every ColumnDetailsExtn row that inner-joins to a
	 * ColumnDetails row and a TableDetails row. Extension rows without both are dropped, and the
	 * rows of all three tables land in one DataObject.
	 */
	private DataObject getOldCustomColumnsDO() throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnDetailsExtn"));
		// Selecting "*" brings in columns of every joined table, which lets the caller call
		// getRows and getRow on each table by name.
		selectQuery.addSelectColumn(new Column(null, "*"));
		Join join = new Join(Table.getTable("ColumnDetailsExtn"), Table.getTable("ColumnDetails"), new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"},Join.INNER_JOIN);
		Join tableJoin = new Join(Table.getTable("ColumnDetails"), Table.getTable("TableDetails"), new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"},Join.INNER_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addJoin(tableJoin);
		return DataAccess.get(selectQuery);
	}
	
	/**
	 * Builds an ACColumnConfiguration row and adds it to the view as a dynamic column. The alias
	 * joins table and column, so table T with column C gives "T.C". The column starts hidden, is
	 * sortable and searchable, and is trimmed to 25 characters with a mouse-over message. PII is
	 * checked up front, but masking is only enabled after the column exists in the view.
	 */
	public void populateCustomColumnInView(String tableName, String actualColumnName, String defaultText, String columnName,String viewName,String actionName) throws Exception{
		Boolean isPII = com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.checkForPII(tableName+"."+actualColumnName, null);
		Boolean sortEnabled = true;
		Boolean searchEnabled = true;
		Integer trimLength = 25;
		String trimMsgLink = "showMessageOnTextMouseOver";
		String transformer = "com.me.dc.common.customcolumn.CustomColumnTransformer";
		String emberProperties = "{\"tableCellView\":\"desktop-central/table-view/cell-renderer/custom-column-cell\",\"headerCellView\" : \"desktop-central/table-view/cell-renderer/custom-column-header-cell\"}";

		Row columnConfigRow = new Row("ACColumnConfiguration");
		columnConfigRow.set("COLUMNALIAS", tableName+"."+actualColumnName);
		columnConfigRow.set("TABLEALIAS", tableName);
		columnConfigRow.set("DISPLAYNAME",columnName);
		columnConfigRow.set("SORTENABLED",sortEnabled);
		columnConfigRow.set("SEARCHENABLED",searchEnabled);
		columnConfigRow.set("TRIM_LENGTH",trimLength);
		columnConfigRow.set("TRIM_MSG_LINK",trimMsgLink);
		columnConfigRow.set("VISIBLE",false);
		columnConfigRow.set("DEFAULT_TEXT", defaultText);
		columnConfigRow.set("ACTIONNAME", actionName);
		columnConfigRow.set("TRANSFORMER", transformer);
		columnConfigRow.set("COLUMNALIAS", tableName+"."+actualColumnName);
		columnConfigRow.set("PROPERTIES", emberProperties);
		// The column definition is read from the table's metadata, so the actual column must
		// already exist in that table definition.
		ColumnDefinition columnDefinition =  MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(actualColumnName);
		TableUtil.addDynamicColumnInView(viewName, columnDefinition, columnConfigRow);
		if(isPII){
			com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.enablePIIMask(tableName, actualColumnName, viewName);
		}
	}

	/**
	 * Joins CRColumns to CRSubModule and CRModule, and also to ViewToCRColumnsRel and ViewParams.
	 * Filtering on the view name and the module name "FilterCriteria" returns the filter columns
	 * already linked to this view, which supplies the VIEW_ID and SUB_MODULE_ID the caller needs.
	 */
	private DataObject getSubModuleDetailsForTheViewName(String viewName) throws Exception {
		SelectQuery subModuleNameSelect = new SelectQueryImpl(Table.getTable("CRColumns"));
		subModuleNameSelect.addSelectColumn(Column.getColumn(null, "*"));
		subModuleNameSelect.addJoin(new Join("CRColumns","CRSubModule", new String[]{"SUB_MODULE_ID"},new String[]{"SUB_MODULE_ID"},Join.INNER_JOIN));
		subModuleNameSelect.addJoin(new Join("CRSubModule","CRModule", new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},Join.INNER_JOIN));
		subModuleNameSelect.addJoin(new Join("CRColumns","ViewToCRColumnsRel", new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.INNER_JOIN));
		subModuleNameSelect.addJoin(new Join("ViewToCRColumnsRel","ViewParams", new String[]{"VIEW_ID"},new String[]{"VIEW_ID"},Join.INNER_JOIN));
		Criteria viewNameCrit = new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"),viewName,QueryConstants.EQUAL);
		Criteria moduleNameCriteria = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"),"FilterCriteria",QueryConstants.EQUAL);
		subModuleNameSelect.setCriteria(viewNameCrit.and(moduleNameCriteria));
		return DataAccess.get(subModuleNameSelect);
	}

	/**
	 * Returns viewDetails[viewName].filterCriteriaPlaceHolder. The result is null when the view
	 * has no entry or the entry has no placeholder, and the caller then skips the placeholder row.
	 */
	private String getFilterCustomColumnPlaceHolder(JSONObject customColumnViewObject, String viewName) throws Exception {
		JSONObject customColumnViewDetails = (JSONObject)customColumnViewObject.get(viewName);
		String placeHolderString = null;
		if(customColumnViewDetails != null){
			placeHolderString = (String)customColumnViewDetails.get("filterCriteriaPlaceHolder");
		}
		return placeHolderString;
	}

	/**
	 * The fully populated row serves both as the lookup passed to DataAccess.get and as the row to
	 * insert when that lookup finds nothing. Either way, the returned ID comes from the first
	 * CRColumns row in the resulting DataObject.
	 */
	private Long addOrGetCRColumnID(Long subModuleID, String dataType,
			String columnCategory, Long categoryOrder, JSONObject addCustomColumnJObj,String columnValueFetchClass) throws Exception {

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
		// DISPLAY_ORDER is fixed at 1 for every column added here, while CATEGORY_ORDER comes from
		// the table's JSON entry.
		crColumnRow.set("DISPLAY_ORDER", 1);
		crColumnRow.set("CATEGORY_ORDER", categoryOrder.intValue());

		crColumnsDO = DataAccess.get("CRColumns", crColumnRow);

		// Insert the filter column only when no matching row exists yet
		if (crColumnsDO.isEmpty()) {
			crColumnsDO = new WritableDataObject();
			crColumnsDO.addRow(crColumnRow);
			// The COLUMN_ID read from the new row links the fetch-impl row in the same DataObject,
			// so both rows are inserted by the one add call.
			Object crColID = crColumnRow.get("COLUMN_ID");
			addColumnFetchValueImplForCustomColumns(crColID, columnValueFetchClass,crColumnsDO);		
			DataAccess.add(crColumnsDO);
		}

		// On a match this is the existing row; on insert it is the row just stored.
		crColumnRow = crColumnsDO.getFirstRow("CRColumns");
		crColumnID = (Long) crColumnRow.get("COLUMN_ID");

		return crColumnID;		
	}

	/**
	 * Adds one ColumnValueFetchImpl row, mapping the column to its value-fetch class, to the
	 * caller's DataObject; the caller persists it.
	 */
	private void addColumnFetchValueImplForCustomColumns(
			Object crColumnID, String columnValueFetchClass,DataObject crColumnsDO)
					throws Exception {


		Row columnTransformerRow = new Row("ColumnValueFetchImpl");
		columnTransformerRow.set("COLUMN_ID", crColumnID);
		columnTransformerRow.set("IMPL_CLASS_NAME", columnValueFetchClass);
		crColumnsDO.addRow(columnTransformerRow);
	}

	/**
	 * Adds the view-to-column link row to the caller's DataObject; nothing is written until the
	 * caller calls DataAccess.add.
	 */
	private void addViewToCRColumns(Integer viewID, Long crColumnID,DataObject crColumnsDO)
			throws Exception {

		Row viewToCRColumnsRow = new Row("ViewToCRColumnsRel");
		viewToCRColumnsRow.set("VIEW_ID", viewID);
		viewToCRColumnsRow.set("COLUMN_ID", crColumnID);
		crColumnsDO.addRow(viewToCRColumnsRow);
	}

	/**
	 * The column alias is read back from the database, so the CR column must already be stored.
	 * addOrGetCRColumnID ensures this before the placeholder is added. PLACEHOLDER_FOR is fixed at
	 * 1.
	 */
	private void addPlaceHolderToCRColumnsRel(Integer viewID, Long crColumnID, String placeHolder,DataObject crColumnsDO)
			throws Exception {

		Row placeHolderRow = new Row("PlaceHolderToCRColumnRel");
		Row crColumnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", crColumnID);
		String columnAlias = (String) crColumnRow.get("COLUMN_NAME_ALIAS");
		placeHolderRow.set("COLUMN_ID", crColumnID);
		placeHolderRow.set("VIEW_ID", viewID);
		placeHolderRow.set("PLACE_HOLDER", placeHolder);
		placeHolderRow.set("COLUMN_ALIAS", columnAlias);
		placeHolderRow.set("PLACEHOLDER_FOR", 1);
		crColumnsDO.addRow(placeHolderRow);
	}

	/**
	 * Builds a select-list fragment from the table's columns. For table T with columns A and B,
	 * the list prints as [T.A AS "T.A", T.B AS "T.B"], and the substring strips the brackets. With
	 * no columns, "[]" becomes an empty string.
	 */
	@Override
	public String getCustomColumns(String customColumnBaseTableName) {
		String columnList =CustomColumnHandler.getColumnsOfTable(customColumnBaseTableName).stream().map(c -> customColumnBaseTableName+"."+c+" AS \"" + customColumnBaseTableName +"."+ c+"\"").collect(Collectors.toList()).toString();
		return columnList.substring(1, columnList.length()-1);
	}

	@Override
	public String getManagedComputerCustomColumns() {	
		// Uses the fixed ManagedComputerCustomFields table as the base table.
		return getCustomColumns("ManagedComputerCustomFields");
	}
	/**
	 * Reads columns from the fixed ManagedComputerCustomFields table and returns qualified names
	 * without aliases. Columns A and B give "ManagedComputerCustomFields.A,
	 * ManagedComputerCustomFields.B".
	 */
	public String getCustomColNames(String customColTableName){
		String customColumnBaseTableName = "ManagedComputerCustomFields";
		String columnList =CustomColumnHandler.getColumnsOfTable(customColumnBaseTableName).stream().map(c -> customColumnBaseTableName+"."+c ).collect(Collectors.toList()).toString();
		return columnList.substring(1, columnList.length()-1);		
	}

	@Override
	public void setPIICustomColumnsInfo(ViewContext viewCtx) throws Exception {
		// Runs only for export requests, meaning a non-empty isExport parameter, on views that map
		// to a custom column table. Unlike the primary-key method, a failure here is logged and
		// rethrown.
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String isExportString = request.getParameter("isExport");
			if (isExportString != null && !isExportString.equals("")) {
				String viewName = viewCtx.getUniqueId();
				String tableName = CustomColumnCoreService.getCustomColumnTableName(viewName);
				if(tableName!=null){
					logger.log(Level.INFO,"CustomColumn enabled for the view : " + viewName + " Table : "+tableName);					
					List<String> piiEnabledCustomColumns = com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.getPIIEnabledCustomColumns(tableName);
					// Names are joined with "###", so [A, B] gives "A###B" and an empty list gives
					// an empty attribute.
					String piiEnabledCustomColumnsStr = piiEnabledCustomColumns.stream().collect(Collectors.joining("###"));
					request.setAttribute("PII_CUSTOM_COLUMNS", piiEnabledCustomColumnsStr);
				}		
			}				
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while updating PII Custom Columns List"+ex);
			ex.printStackTrace();
			throw ex;
		}		
	}

	@Override
	public Criteria getOPCriteria() throws Exception{	
		// Restricts ColumnDetails to dynamic columns, the same flag that setDynamicColDef sets on
		// new definitions.
		return new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), Boolean.TRUE, QueryConstants.EQUAL);	
	}

	@Override
	public void setDynamicColDef(
			ColumnDefinition columnDefinition) throws Exception {	
		// Marks the definition dynamic so the column matches the IS_DYNAMIC criteria returned by
		// getOPCriteria.
		columnDefinition.setDynamic(true);
	}

	public List getColumnsOfTable(String tableName) {
		return customColumnService.getColumnsOfTable(tableName);
	}

	@Override
	public HashMap<String, String> getDisplayNameForColumns(String tableName, List columnList) {
		return customColumnService.getDisplayNameForColumns(tableName, columnList);
	}

	@Override
	public Response downloadFile(Map downloadFileDetails) throws DCAPIException {
		return customColumnService.downloadFile(downloadFileDetails);
	}

	@Override
	public Map getCustomColumnPageDetails() throws DCAPIException {
		return customColumnService.getCustomColumnPageDetails();
	}

	@Override
	public Map getCustomDataType(String dataType) throws DCAPIException {
		return customColumnService.getCustomDataType(dataType);
	}

	@Override
	public List getAllowedValuesOfUDT(String dataType, String columnName) throws DCAPIException {
		// Allowed values are looked up by the data type only.
		return customColumnService.getAllowedValuesOfUDT(dataType);
	}

	@Override
	public Response modifyBulkCustomColumnValues(Map details) throws DCAPIException {
		return customColumnService.modifyBulkCustomColumnValues(details);
	}

	@Override
	public void saveUploadedFile(Map<String, String> uploadDetails, File uploadedFile, Long customerID) throws DCAPIException {
		dcCustomFieldService.saveUploadedFile(uploadDetails, uploadedFile, customerID);
	}

	@Override
	public List getAllowedVauesOfUDT(String columnDataType) throws DCAPIException {
		return dcCustomFieldService.getAllowedVauesOfUDT(columnDataType);
	}

	public ArrayList getCustomFields(String tableName, String columnName, Long primaryID) throws DCAPIException {
		return dcCustomFieldService.getCustomFields(tableName, columnName, primaryID);
	}

	@Override
	public org.json.JSONArray getCustomFieldsMetaData(String tableName, String columnName) throws DCAPIException {
		return dcCustomFieldService.getCustomFieldsMetaData(tableName, columnName);
	}

	@Override
	public Long getColumnID(String tableName, String columnName) throws Exception {
		return CustomColumnHandler.getColumnID(tableName, columnName);
	}

	@Override
	public String getColRow(Row columndetailsRow) {
		// INTEGER, CHAR and BOOLEAN are returned unchanged, keeping the letter case they were
		// stored with. Any other name is treated as a registered data type and replaced by its
		// base type, so a user-defined type built on CHAR would return that definition's base
		// type.
		String dataType = (String) columndetailsRow.get("DATA_TYPE");
		if(!dataType.equalsIgnoreCase("INTEGER") && 
				!dataType.equalsIgnoreCase("CHAR") && 
				!dataType.equalsIgnoreCase("BOOLEAN")) {
			DataTypeDefinition dt = DataTypeManager.getDataTypeDefinition(dataType);
			dataType = dt.getBaseType();
		}
		return dataType;
	}

	@Override
	public String[] getAllActiveProduct() {
		return GeneralPropertiesLoader.getAllActiveProduct();
	}

	@Override
	public String getExtendedDataTypeName(String columnName, String tableName) {
		return com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.getExtendedDataTypeName(columnName, tableName);
	}

	@Override
	public String getLengthOfUDT(String columnname, String tablename) throws Exception {
		return customColumnUtil.getLengthOfUDT(columnname, tablename);
	}

	@Override
	public String getDisplayName(String tableName, String columnName) {
		return com.me.devicemanagement.onpremise.server.util.CustomColumnUtil.getDisplayName(tableName, columnName);
	}

	@Override
	public void deleteCustomColumn(Map deleteCustomColumnObj) throws Exception {
		customColumnUtil.deleteCustomColumn(deleteCustomColumnObj);
	}

	public void addActionLogViewerForCustomColumn(int constant, String i18n, long customerID) {
		customColumnUtil.addActionLogViewerForCustomColumn(constant, i18n, customerID);
	}

	public void modifyCustomColumn(Map modifyCustomColumnJObj) throws Exception {
		customColumnUtil.modifyCustomColumn(modifyCustomColumnJObj);
	}

	@Override
	public void updateColumnDetailsExtn(Map addCustomColumnJObj) throws Exception {
		CustomColumnUtil.updateColumnDetailsExtn(addCustomColumnJObj);
	}

	@Override
	public void modifyCustomColumn(String tableName, String actualColumnName,
			ColumnDefinition columnDefinition) throws Exception {
		CustomColumnUtil.modifyCustomColumn(tableName, actualColumnName, columnDefinition);
	}
	
	@Override
	public void modifyCustomColumn(String tableName, String actualColumnName,
			ColumnDefinition columnDefinition ,Map modifyCustomColumnJObj) throws Exception {
		return;
	}

	@Override
	public String getColumnNameForDisplayColumn(String tableName, String displayName) {
		return DBUtil.getColumnNameForDisplayColumn(tableName, displayName);
	}

	@Override
	public Boolean isDisplayNameAvailable(String tableName, String columnName) {
		return customColumnUtil.isDisplayNameAvailable(tableName, columnName);
	}

	@Override
	public boolean isDataTypeAvailable(String dataType) {
		return customColumnUtil.isDataTypeAvailable(dataType);
	}

	@Override
	public void addCustomDataType(Map customDataTypeJObj) throws Exception {
		customColumnUtil.addCustomDataType(customDataTypeJObj);
	}

	@Override
	public void addCustomColumn(Map addCustomColumnJObj) throws Exception, DCAPIException {
		customColumnUtil.addCustomColumn(addCustomColumnJObj);
	}

	@Override
	public Map getCustomColumnMetaData(Long columnID) throws Exception {
		return customColumnUtil.getCustomColumnMetaData(columnID);
	}

	@Override
	public Row getColumnDetailsRow(Long columnID) throws Exception {
		// Reads the ColumnDetails row for the given ID straight from the database through DBUtil.
		return DBUtil.getRowFromDB("ColumnDetails", "COLUMN_ID", columnID);
	}

	@Override
	public Map saveCustomerFieldDetails(File csvFile, Long userID, DCUser dcUser) throws DCAPIException {
		// Calls the static method on DCCustomFieldService, not the per-handler instance field.
		return DCCustomFieldService.saveCustomerFieldDetails(csvFile, userID, dcUser);
	}

	@Override
	public Hashtable getAllowedDataTypes() {
		return customColumnUtil.getAllowedDataTypes();
	}

	@Override
	public HashMap getDataTypes(String tableName) {
		// Data types for the table come from the shared CustomColumnService instance.
		return customColumnService.getDataTypes(tableName);
	}

}
