/*
 * Turns native-query DataSet rows into a paged JSON array for an API response, and rewrites a
 * SelectQuery's select columns so each one carries a display name as its alias. The JSON builder
 * reads the request's search parameters and keys each row's values by lower-cased display names.
 * Those names are resolved once on the first row and cached per column. It fills defaults into
 * some empty approval columns when manual approval is off, keeps only matching rows, then records
 * the total and applies paging. Both methods resolve names through the inherited
 * getDisplayNameFromCache.
 */
package com.adventnet.sym.webclient.patch.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.dcapi.ApiDataCollector;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchSQLAPIDataCollector extends ApiDataCollector {

	private static Logger logger = Logger.getLogger(PatchSQLAPIDataCollector.class.getName());

	/**
	 * Returns a new collector on every call; nothing is shared between instances.
	 */
	public static PatchSQLAPIDataCollector getInstance() {
		return new PatchSQLAPIDataCollector();
	}

	public JSONArray constructJSONFromDSForNativeQuery(DataSet dataSet, APIRequest apiRequest) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		// Keyed by the full "alias.column" name; filled only while reading the first row and read
		// back for every later row.
		HashMap<String, String> dispNameCache = new HashMap<String, String>();
		boolean firstRow = Boolean.TRUE;
		HashMap hashMap = apiRequest.getParameterList();
		String searchKey = null;
		String searchValue = null;
		// Search applies only when all three parameters are present; the value of searchtype
		// itself is never read.
		if (hashMap.containsKey("searchtype") && hashMap.containsKey("searchcolumn") && hashMap.containsKey("searchvalue")) {
			searchKey = (String) hashMap.get("searchcolumn");
			searchValue = (String) hashMap.get("searchvalue");
		}
		try {
			if (dataSet != null) {
				int columnCount = dataSet.getColumnCount();
				while (dataSet.next()) {
					// Starts at -1 so a row is dropped unless some column sets the flag to 1.
					int searchFlag = -1; //only rows matching the search condition will be returned to the user
					JSONObject jsonObject = new JSONObject();
					Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
					// The customer and its approval setting are looked up again for each row.
					boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
					for (int i = 1; i <= columnCount; i++) {
						String columnName = dataSet.getColumnName(i);
						Object columnValue = dataSet.getValue(i);
						String displayName = columnName;
						// Names without a dot keep the raw column name as the display name.
						if (columnName.contains(".")) {
							if (firstRow) {
								String tableName = columnName.substring(0, columnName.indexOf("."));
								String colName = columnName.substring(columnName.indexOf(".") + 1);
								displayName = getDisplayNameFromCache(tableName, colName, colName);
								dispNameCache.put(columnName, displayName);
							} else {
								displayName = dispNameCache.get(columnName);
							}
						}if (searchKey != null && searchValue != null) {
							String colVal = (columnValue == null) ? "" : columnValue.toString();//For null colVal is set to empty
							String searchCol = searchKey; //Strip the table alias from the search column name.
							if(searchKey.contains(".")) {
								searchCol = searchKey.substring(searchKey.indexOf(".")+1);
							}
							if(displayName.equalsIgnoreCase(searchCol) && colVal.contains(searchValue)) {
								searchFlag = 1;
							}
						}else if(searchKey == null || searchKey.equals("") || searchValue == null || searchValue.equals("")) {
							searchFlag = 1; //Return all the rows for empty search key and search value.
						}
						// When two columns share a lower-cased display name, the first one wins
						// and later ones are skipped.
						if (!jsonObject.has(displayName.toLowerCase())) {
							// Defaults replace only null values, and only when the approval
							// setting is off.
							if(!isManualApprovedEnabled) {
								if (columnName.equals("csd.LABEL") && columnValue == null) {
									columnValue = "dc.common.APPROVED";
								} else if (columnName.equals("csd.IMAGE_NAME") && columnValue == null) {
									columnValue = "images/approved_icon.gif";
								} else if ((columnName.equals("cps.STATUS_ID") || columnName.equals("csd.STATUS_ID")) && columnValue == null) {
									columnValue = 211;
								}
							}
							// Null values become "--"; all others become their string form.
							jsonObject.put(displayName.toLowerCase(), (columnValue == null) ? "--" : columnValue.toString());
						}
					}
					firstRow = Boolean.FALSE;
					if(searchFlag > 0) { //Based on the search and search value for the columns checks for the rows
						jsonArray.put(jsonObject);
					}
				}
			}
		} catch (Exception e) {
			// An exception stops reading, but the rows collected so far are still counted and
			// paged below.
			logger.log(Level.SEVERE, "Exception [Patch] while constructing JSON object from DataSet {0}", e);
		}
		// The total is the filtered row count, taken before paging trims the array.
		apiRequest.setTotalRecords(Integer.valueOf(jsonArray.length()).longValue());
		jsonArray = APIUtil.getInstance().setPageLength(apiRequest, jsonArray);
		return jsonArray;
	}

	/**
	 * Removes each select column and re-adds a rebuilt copy aliased by its display name, so the
	 * rebuilt columns are appended after any others.
	 */
	public SelectQuery setDisplayName(SelectQuery selectQuery) {
		List selectColumns = selectQuery.getSelectColumns();
		List newSelectCols = new ArrayList<>();
		List newSelectColsDisName = new ArrayList<>();
		for (int i = 0; i < selectColumns.size(); i++) {
			Column column = (Column) selectColumns.get(i);
			selectQuery.removeSelectColumn(column);
			String tableName = column.getTableAlias();
			String columnName = column.getColumnName();
			// For a case expression, table and column come from its dotted alias. "a.b.c" gives
			// table "a" and column "c".
			if(column instanceof CaseExpression){
				String x = column.getColumnAlias();
				if(x.contains(".")){
					String[] tableColumnName =x.split("\\.");
					tableName = tableColumnName[0];
					columnName = tableColumnName[tableColumnName.length-1];
				}
			}
			String displayName = getDisplayNameFromCache(tableName, columnName, column.getColumnAlias());
			CustomerInfoUtil.getInstance();
			// In SAS mode, if the lookup returned the alias unchanged, it retries with the alias
			// prefix as the table name.
			if(CustomerInfoUtil.isSAS() && displayName.equals(column.getColumnAlias())){
				String[] newTableName = column.getColumnAlias().split("\\.");
				displayName = getDisplayNameFromCache(newTableName[0], columnName, column.getColumnAlias());
			}
			// A repeated display name falls back to the column's own alias, so the new aliases
			// stay distinct.
			if(newSelectColsDisName.contains(displayName)){
				displayName = column.getColumnAlias();
			}
			newSelectColsDisName.add(displayName);
			Column column1 = new Column(tableName, columnName, displayName);
			// A non-zero function is copied onto the rebuilt column, and then its alias and name
			// are set again.
			if(column.getFunction() != 0) {
				column1 = setFunctionForNewColumn(column.getFunction(), column1);
				column1.setColumnAlias(displayName);
				column1.setColumnName(columnName);
			}
			// A case expression is kept as the original object with only its alias changed.
			if(column instanceof CaseExpression){
				column.setColumnAlias(displayName);
				newSelectCols.add(column);
			}else{
				newSelectCols.add(column1);
			}
		}
		selectQuery.addSelectColumns(newSelectCols);
		return selectQuery;
	}
}
