/*
 * Manages custom columns: it writes per-resource values into custom-field tables, checks a value
 * against the column's type and length, adds or removes PII mask rows for views and their
 * personalized copies, and loads the custom column JSON config filtered by active products. The
 * REST overload of modifyCustomColumnValue checks the request and builds a map, then calls the Map
 * overload, which writes the rows, and then records an event. modifyCustomColumn builds a
 * ColumnDefinition and updates view display names and PII through updateDetailsAndPIIForViews
 * before the handler applies the change. The parsed config is cached per instance in
 * customColumnJSON. Listeners sit in a static list shared by every instance.
 */
package com.me.dc.common.customcolumn.core;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.CustomColumnListener;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CustomColumnCoreUtil {
    private static Logger logger = Logger.getLogger(CustomColumnCoreUtil.class.getName());    

    /**
     * Expects the keys columnName, tableName, IsInputFormatAsFileType (a String), resourceName,
     * selectedResources (a String[]) and customColumnValue, and writes the same value into
     * columnName for each listed resource id. Any failure is logged and rethrown.
     */
    public void modifyCustomColumnValue(Map customColumn) throws Exception {
		try {
			logger.log(Level.INFO,"Inside modifyCFValue...");
			String columnName = (String) customColumn.get("columnName");
			String tableName = (String) customColumn.get("tableName");
			// Boolean.parseBoolean returns false for a missing or null flag, so such input counts
			// as non-file input.
			boolean isInputFormatAsFileType = Boolean.parseBoolean((String) customColumn.get("IsInputFormatAsFileType"));
			String extendedDataType = DCApiFactoryProvider.getDCCustomColumnHandler().getExtendedDataTypeName(columnName,tableName);
			// The column must be FILE exactly when the flag says file input. A FILE column sent
			// with flag false fails, and so does a CHAR column sent with flag true.
			if(extendedDataType.equalsIgnoreCase("FILE") != isInputFormatAsFileType ) {
				throw new Exception("Invalid ColumnName Present :: TableName - "+tableName+" ColumnName - "+columnName+" ExtendedDataTypeName - "+extendedDataType);
			}
			String resourceName = (String) customColumn.get("resourceName");
			String[] selectedResources = (String[]) customColumn.get("selectedResources");
			String customColumnValue = (String) customColumn.get("customColumnValue");
			// A null value is kept as null and written as such. Otherwise only surrounding
			// whitespace is removed.
			if (customColumnValue != null) {
				customColumnValue = customColumnValue.trim();
			}
			Row customColumnRow = null;
			Criteria criteria = null;
			if (tableName != null) {
				// Loads the whole table once with no criteria, so each resource's row is found in
				// memory and all changes are stored by the single update at the end of the loop.
				DataObject dataObject = SyMUtil.getPersistence().get(tableName, (Criteria) null);
				for (int resource = 0; resource < selectedResources.length; resource++) {
					criteria = new Criteria(new Column(tableName, resourceName), selectedResources[resource], QueryConstants.EQUAL);
					customColumnRow = dataObject.getRow(tableName, criteria);
					// With no row for this id, a new row is created keyed by the id parsed as a
					// Long. A non-numeric id throws before the update, so no row from this call is
					// stored.
					if (customColumnRow == null) {
						customColumnRow = new Row(tableName);
						customColumnRow.set(resourceName, new Long(selectedResources[resource]));
						customColumnRow.set(columnName, customColumnValue);
						dataObject.addRow(customColumnRow);
					} else {
						customColumnRow.set(columnName, customColumnValue);
						dataObject.updateRow(customColumnRow);
					}
				}
				// Stores the added and the changed rows together in one persistence call.
				SyMUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while modifying custom column value:", e);
            throw e;
		}
	}
    
    /**
     * Adds a MASK row to PIIRedactConfig for the base view and for each of its personalized views,
     * and sets the column metadata attribute "pii" to MASK. Nothing happens when checkForPII
     * already finds a row for this alias and base view. Errors are only logged.
     */
    public static void enablePIIMask(String tableName, String columnName, String baseView) {
        // The alias has the form "table.column", the same form checkForPII and
        // deletePIIRedactConfig match on.
        String columnAlias = tableName + "." + columnName;
        if (!checkForPII(columnAlias,baseView)) {
            Long originalViewId = WebViewAPI.getViewNameNo(baseView);
            WritableDataObject writableDataObject = new WritableDataObject();
            Row piiRow = new Row("PIIRedactConfig");
            piiRow.set("VIEWNAME", originalViewId);
            piiRow.set("COLUMNALIAS", columnAlias);
            piiRow.set("REDACT_TYPE", "MASK");
            try {
                writableDataObject.addRow(piiRow);
                // The metadata attribute is set before any row is written, because the rows are
                // only stored by DataAccess.add below.
                MetaDataUtil.setAttribute(tableName, columnName, "pii", "MASK");
                DataObject personalisedViewDO = SyMUtil.getPersonalisedViewsForViewName(baseView);
                if (personalisedViewDO != null) {
                    // Each PersonalizedViewMap row adds one more PIIRedactConfig row, keyed by its
                    // PERSVIEWNAME id instead of the base view id.
                    Iterator iterator = personalisedViewDO.getRows("PersonalizedViewMap");
                    while (iterator.hasNext()) {
                        Row personalisedView = (Row) iterator.next();
                        Long persViewId = (Long) personalisedView.get("PERSVIEWNAME");
                        piiRow = new Row("PIIRedactConfig");
                        piiRow.set("VIEWNAME", persViewId);
                        piiRow.set("COLUMNALIAS", columnAlias);
                        piiRow.set("REDACT_TYPE", "MASK");
                        writableDataObject.addRow(piiRow);
                    }
                }
                // Writes the base view row and all personalized view rows in one call.
                DataAccess.add(writableDataObject);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding PII for Custom Column", e);
            }
        }
    }
    
    /**
     * Returns true when PIIRedactConfig holds at least one row for the alias. With a non-null
     * viewName the match is limited to that view's id; with null it matches any view. An exception
     * is logged and yields false.
     */
    public static Boolean checkForPII(String columnAlias, String viewName) {
        Boolean isPII = false;
        DataObject isPIIDO = null;
        try {
            Long originalViewId = WebViewAPI.getViewNameNo(viewName);
            Criteria columnAliasCriteria = new Criteria(Column.getColumn("PIIRedactConfig", "COLUMNALIAS"),
                    columnAlias, QueryConstants.EQUAL);
            if (viewName != null) {
                Criteria viewNoCriteria = new Criteria(Column.getColumn("PIIRedactConfig", "VIEWNAME"), originalViewId,
                        QueryConstants.EQUAL);
                columnAliasCriteria = columnAliasCriteria.and(viewNoCriteria);
            }
            isPIIDO = SyMUtil.getPersistence().get("PIIRedactConfig", columnAliasCriteria);
            if (isPIIDO != null && !isPIIDO.isEmpty()) {
                isPII = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking isPII for the columnAlias", e);
        }
        return isPII;
    }
    
    /**
     * Removes every PIIRedactConfig row with this alias, for all views and personalized views at
     * once, not for one view. Errors are logged and not thrown.
     */
    public static void deletePIIRedactConfig(String columnAlias) {
        try {
            Criteria piiRedactConfigCriteria = new Criteria(Column.getColumn("PIIRedactConfig", "COLUMNALIAS"),
                    columnAlias, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(piiRedactConfigCriteria);
            logger.log(Level.INFO, "Successfully cleared PII Redact Info for the views");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting PII Redact information for the columnAlias", e);
        }
    }
    
    /**
     * Returns the associatedViews array stored under baseEntity in the service's custom column
     * details, or null when that entity has no entry. clearCacheAndPIIForAssociatedViews passes a
     * table name here.
     */
    public JSONArray getAssociatedViewsForBaseEntity(String baseEntity) throws DCAPIException {
		Map customColumnDetails = new CustomColumnCoreService().getCustomColumnDetails();
		Map baseEntityDetails = (Map) customColumnDetails.get(baseEntity);
		return baseEntityDetails != null ? (JSONArray) baseEntityDetails.get("associatedViews") : null;
	}
    
    /**
     * Config parsed from CustomColumn.json and filtered by product. It stays null until
     * readFromFile finds the file, so getCustomColumnJSON tries to read again on every call while
     * the file is absent.
     */
    private JSONObject customColumnJSON = null;
    private static final String DEFAULT = "DEFAULT";
    /**
     * Top-level key whose object maps each custom field to its details.
     */
    private static final String DETAILS = "Details";
    
    /**
     * Returns the "Details" object, or the config itself when it is empty. When no file was read,
     * the config is null and isEmpty throws; the null was already assigned, so the method returns
     * null after logging.
     */
    public JSONObject getCustomColumnDetails() {
        JSONObject customColumnDetails = new JSONObject();
        try {
            customColumnDetails = getCustomColumnJSON();
            customColumnDetails = customColumnDetails.isEmpty() ? customColumnDetails : (JSONObject) customColumnDetails.get(DETAILS);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching customColumn details json object", e);
        }
        return customColumnDetails;
    }
    
    /**
     * Returns the entry for tableName under "Details", or null when the table is not listed. A
     * missing or empty config makes a lookup throw, which is logged as a warning and also gives
     * null.
     */
    public JSONObject getTableDetailsFromCustomColumnJSON(String tableName) {
        JSONObject tableDetails = null;
        try {
            JSONObject customColumnJSON = getCustomColumnJSON();
            JSONObject customColumnDetails = (JSONObject) customColumnJSON.get(DETAILS);
            tableDetails = (JSONObject) customColumnDetails.get(tableName);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "subModule for the corresponding table not found in CustomColumnJSON", e);
        }
        return tableDetails;
    }
    
    /**
     * Reads the file lazily on the first call. After that the cached object is returned without
     * checking the file again.
     */
    public JSONObject getCustomColumnJSON() {
        if (customColumnJSON == null) {
            try {
                readFromFile();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching customColumn details json object", e);
            }
        }
        return customColumnJSON;
    }
    
    /**
     * Reads the config from the fixed "conf/CustomColumns" folder under the installation
     * directory. A missing file leaves the cache untouched. Parse errors propagate to the caller.
     */
    public void readFromFile() throws Exception {
        final String fileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "CustomColumns" + File.separator + "CustomColumn.json";
        final File custColDetailsFile = new File(fileName);
        FileReader fileReader = null;
        final JSONParser jsonParser = new JSONParser();
        if (custColDetailsFile.exists()) {
            fileReader = new FileReader(custColDetailsFile);
            // The parsed object must be stored in the field first, because constructJSONForProds
            // reads and changes the field rather than taking it as an argument.
            this.customColumnJSON = (JSONObject) jsonParser.parse(fileReader);
            final String[] activeProducts = DCApiFactoryProvider.getDCCustomColumnHandler().getAllActiveProduct();
            this.customColumnJSON = constructJSONForProds(activeProducts);
            fileReader.close();
        }
    }
    
	/**
	 * Works in place on customColumnJSON. It takes out "Details", rebuilds each field for the
	 * given products, drops fields that come back null and removes them from "displayOrder". When
	 * no field survives, the whole config becomes an empty object.
	 */
	private JSONObject constructJSONForProds(String[] products) {
		Object customField;
		JSONObject details, customFieldJSONObj;
		details = (customColumnJSON.containsKey(DETAILS)) ? (JSONObject) customColumnJSON.remove(DETAILS) : new JSONObject();
		// Iterates over an array copy of the keys because the loop removes and re-adds keys in
		// details.
		for (Object customFieldObj : details.keySet().toArray()) {
			customField = customFieldObj;
			customFieldJSONObj = (details.containsKey(customField)) ? (JSONObject) details.remove(customField) : new JSONObject();
			customFieldJSONObj = constructCustomFieldJSONForProds(customFieldJSONObj, products);
			if (customFieldJSONObj != null) {
				details.put(customField, customFieldJSONObj);
			} else {
				// "displayOrder" is taken out and put back on each drop, and is created empty if
				// it was absent. For example, ["a","b"] becomes ["a"] when field "b" is dropped.
				JSONArray displayOrder = (customColumnJSON.containsKey("displayOrder")) ? (JSONArray) customColumnJSON.remove("displayOrder") : new JSONArray();
				displayOrder.remove(customField);
				customColumnJSON.put("displayOrder", displayOrder);
			}
		}
		if (!details.isEmpty()) {
			customColumnJSON.put(DETAILS, details);
		} else {
			// With no fields left, getCustomColumnDetails returns this empty object rather than a
			// "Details" entry.
			customColumnJSON = new JSONObject();
		}
		return customColumnJSON;
	}
	
	// Merges the product specific "<product>_associatedViews" lists (falling back to the common list once)
	// and keeps only the view details of the resulting views; returns null when no view details remain.
	private static JSONObject constructCustomFieldJSONForProds(JSONObject customFieldJSONObj, String[] products) {
		// Moves every key that contains "associatedViews" out of the object, so only the merged
		// list written below remains.
		HashMap<String, JSONArray> allAssociatedViews = new HashMap<>();
		for (Object keyObj : customFieldJSONObj.keySet().toArray()) {
			if (keyObj.toString().contains("associatedViews")) {
				allAssociatedViews.put(keyObj.toString(), (JSONArray) customFieldJSONObj.remove(keyObj));
			}
		}
		JSONArray associatedViews = new JSONArray();
		boolean isAssViewsVisited = false;
		JSONArray additionalAssociatedViews;
		// Example: with products ["DC","PMP"], "dc_associatedViews" = [v1] and "associatedViews" =
		// [v1,v2], DC adds v1. PMP has no list of its own, so the common list is added once and
		// contributes only v2, giving [v1,v2]. Product names are lowercased before the lookup.
		for (String product : products) {
			if (allAssociatedViews.keySet().contains(product.toLowerCase() + "_associatedViews")) {
				additionalAssociatedViews = allAssociatedViews.get(product.toLowerCase() + "_associatedViews");
				for (Object object : additionalAssociatedViews) {
					if (!associatedViews.contains(object)) {
						// Duplicates are skipped, so a view listed by several products appears
						// once, in the order it was first met.
						associatedViews.add(object.toString());
					}
				}
			} else if (!isAssViewsVisited) {
				additionalAssociatedViews = allAssociatedViews.get("associatedViews");
				for (Object object : additionalAssociatedViews) {
					if (!associatedViews.contains(object)) {
						associatedViews.add(object.toString());
					}
				}
				isAssViewsVisited = true;
			}
		}
		customFieldJSONObj.put("associatedViews", associatedViews);
		// viewDetails is keyed by view name. Only entries for views in the merged list are kept.
		JSONObject viewDetails = (JSONObject) customFieldJSONObj.remove("viewDetails");
		if (viewDetails != null) {
			Object[] views = viewDetails.keySet().toArray();
			Object view;
			JSONObject viewJSON;
			for (Object viewObj : views) {
				view = viewObj;
				// Each entry is removed and put back only when kept. The loop runs over the array
				// copy taken above, so changing the map does not disturb it.
				viewJSON = (JSONObject) viewDetails.remove(view);
				if (viewJSON != null && associatedViews.contains(view.toString())) {
					viewDetails.put(view.toString(), viewJSON);
				}
			}
		}
		if (viewDetails != null && !viewDetails.isEmpty()) {
			customFieldJSONObj.put("viewDetails", viewDetails);
			return customFieldJSONObj;
		}
		return null;
	} 
	
	/**
	 * Static, so every instance shares these listeners. The invoke methods call them in the order
	 * they were registered.
	 */
	private static List<CustomColumnListener> customColumnListenerList = new ArrayList<>();
    
    public static void addCustomColumnListener(CustomColumnListener listener) {
        customColumnListenerList.add(listener);
    }
    
    /**
     * List.remove drops only the first listener equal to the argument.
     */
    public static void removeCustomColumnListener(CustomColumnListener listener) {
        customColumnListenerList.remove(listener);
    }
    
    /**
     * Copies the map into a JSONObject and passes that same object to each listener, so a change
     * made by one listener is seen by the next. An exception from a listener stops the loop and
     * propagates.
     */
    public void invokeListenerForCustomColumnAddition(Map customColumnObj) {
    	JSONObject customColumnJObj = new JSONObject();
    	customColumnJObj.putAll(customColumnObj);
        int i = 0;
        while (i < customColumnListenerList.size()) {
            final CustomColumnListener customColumnListener = customColumnListenerList.get(i);
            customColumnListener.customColumnAdded(customColumnJObj);
            ++i;
        }
    }
    
    /**
     * Works like the addition notifier but calls customColumnDeleted.
     */
    public void invokeListenerForCustomColumnDeletion(Map customColumnObj) {
    	JSONObject customColumnJObj = new JSONObject();
    	customColumnJObj.putAll(customColumnObj);
        int i = 0;
        while (i < customColumnListenerList.size()) {
            final CustomColumnListener customColumnListener = customColumnListenerList.get(i);
            customColumnListener.customColumnDeleted(customColumnJObj);
            ++i;
        }
    }

    /**
     * Works like the addition notifier but calls customColumnModified.
     */
    public void invokeListenerForCustomColumnModification(Map customColumnObj) {
    	JSONObject customColumnJObj = new JSONObject();
    	customColumnJObj.putAll(customColumnObj);
        int i = 0;
        while (i < customColumnListenerList.size()) {
            final CustomColumnListener customColumnListener = customColumnListenerList.get(i);
            customColumnListener.customColumnModified(customColumnJObj);
            ++i;
        } 
    }
    
    /**
     * For each name in the "viewName" array, finds that view's personalized copies. Those sorted
     * by the removed column get the base view's default sort column and order again. An exception
     * is logged and stops the remaining views.
     */
    public static void additionalHandlingForDynamicColumnRemoval(Map deleteCustomColumnObj) {
        logger.log(Level.INFO, "Starts additionalHandlingForDynamicColumnRemoval()");
        try {
            String tableName = (String)deleteCustomColumnObj.get("tableName");
            String actualColumnName = (String)deleteCustomColumnObj.get("actualColumnName");
            JSONArray viewList = (JSONArray)deleteCustomColumnObj.get("viewName");
            for (int i = 0; i < viewList.size(); i++) {
                String viewName = (String)viewList.get(i);
                DataObject viewConfigDO = (DataObject)WebViewAPI.getViewConfiguration(viewName).clone();
                // The base view's ACTableViewConfig sort settings are the values written back to
                // the personalized views.
                String defaultSortColumn = (String)viewConfigDO.getFirstRow("ACTableViewConfig").get("SORTCOLUMN");
                String defaultSortOrder = (String)viewConfigDO.getFirstRow("ACTableViewConfig").get("SORTORDER");
                List<Long> personalizedViewsID = new ArrayList<Long>();
                SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ViewConfiguration"));
                selectQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
                // Finds personalized views by a case-insensitive LIKE on the name pattern
                // "<view>_PERSVIEW_*" and collects their VIEWNAME_NO ids.
                Criteria criteria = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName + "_PERSVIEW_*", QueryConstants.LIKE, false);
                selectQuery.setCriteria(criteria);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("ViewConfiguration");
                    while (iterator.hasNext()) {
                        Row row = (Row)iterator.next();
                        personalizedViewsID.add((Long)row.get("VIEWNAME_NO"));
                    }
                }
                if (!personalizedViewsID.isEmpty()) {
                    UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("ACTableViewConfig");
                    updateQuery.setUpdateColumn("SORTCOLUMN", defaultSortColumn);
                    updateQuery.setUpdateColumn("SORTORDER", defaultSortOrder);
                    // Only rows whose SORTCOLUMN equals "table.column" (ignoring case) and whose
                    // NAME is one of the collected ids are reset. Personalized views sorted by
                    // another column keep their sort.
                    Criteria uqCriteria1 = new Criteria(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"), tableName + "." + actualColumnName, QueryConstants.EQUAL, false);
                    Criteria uqCriteria2 = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), personalizedViewsID.toArray(), QueryConstants.IN);
                    updateQuery.setCriteria(uqCriteria1.and(uqCriteria2));
                    SyMUtil.getPersistence().update(updateQuery);
                }
            } 
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while executing additionalHandlingForDynamicColumnRemoval() : ", ex);
        } 
        logger.log(Level.INFO, "Ends additionalHandlingForDynamicColumnRemoval()");
    }
    
    /**
     * Sets DISPLAYNAME and DEFAULT_TEXT in ACColumnConfiguration and DISPLAYNAME in ACTableColumns
     * for the alias "table.column", then clears view caches and PII. Only update failures reach
     * the caller, since clearCacheAndPIIForAssociatedViews logs its own errors.
     */
    public static void updateDetailsAndPIIForViews(String tableName,String columnName,String displayName,Boolean isPII,String defaultText) throws Exception{
		try {
			UpdateQuery displayNameQuery=null;
			displayNameQuery=new UpdateQueryImpl("ACColumnConfiguration");
			Criteria columnAliasCriteria =new Criteria(new Column("ACColumnConfiguration","COLUMNALIAS"), tableName+"."+columnName,QueryConstants.EQUAL);
			displayNameQuery.setCriteria(columnAliasCriteria);
			displayNameQuery.setUpdateColumn("DISPLAYNAME",displayName);
			displayNameQuery.setUpdateColumn("DEFAULT_TEXT",defaultText);
			SyMUtil.getPersistence().update(displayNameQuery);
			
			displayNameQuery=new UpdateQueryImpl("ACTableColumns");
			columnAliasCriteria = new Criteria(new Column("ACTableColumns","COLUMNALIAS"), tableName+"."+columnName,QueryConstants.EQUAL);
			displayNameQuery.setCriteria(columnAliasCriteria);
			displayNameQuery.setUpdateColumn("DISPLAYNAME",displayName);
			SyMUtil.getPersistence().update(displayNameQuery);
			
			clearCacheAndPIIForAssociatedViews(tableName,columnName,isPII);
	
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating displayName for views with custom Column",e);
			throw e;
		}
	}
    
    
    /**
     * For each view associated with the table, clears its cache, applies or removes the PII mask,
     * then clears the cache of each personalized view. Errors are logged and end the loop.
     */
    public static void clearCacheAndPIIForAssociatedViews(String tableName,String columnName,Boolean isPII) throws Exception{
    	try {
    		final JSONArray viewsToClear =  new CustomColumnCoreUtil().getAssociatedViewsForBaseEntity(tableName);
    		if(viewsToClear!=null){
    			for (int i = 0 ; i<viewsToClear.size();i++) {
    				String viewName = (String) viewsToClear.get(i);
    	    		SyMUtil.getInstance().clearCacheForView(viewName);
    				// isPII is unboxed here, so a null flag throws and the catch below ends the
    				// processing. Removal deletes the alias rows for all views, so it repeats
    				// harmlessly for each view.
    				if(isPII) {
    					enablePIIMask(tableName,columnName,viewName);
    				}
    				else {
    					deletePIIRedactConfig(tableName+"."+columnName);
    				}
    	    		DataObject personalisedViewDO = SyMUtil.getPersonalisedViewsForViewName(viewName);
    				 if(personalisedViewDO!= null)
    					 {
    					 	Iterator iterator = personalisedViewDO.getRows("PersonalizedViewMap");
    						while (iterator.hasNext()) {
    							Row personalisedView = (Row) iterator.next();
    							Long personalisedViewID = (Long) personalisedView.get("PERSVIEWNAME");
    							Criteria viewIDCriteria = new Criteria(new Column("ViewConfiguration", "VIEWNAME_NO"), personalisedViewID, QueryConstants.EQUAL);
    							// Maps the personalized view id to its name through the
    							// ViewConfiguration rows in the same DataObject. Ids without such
    							// a row are skipped.
    							Row viewConfigurationRow = personalisedViewDO.getRow("ViewConfiguration", viewIDCriteria);
    							if (viewConfigurationRow != null) {
    								String personalisedViewName = (String) viewConfigurationRow.get("VIEWNAME");
    	    						 SyMUtil.getInstance().clearCacheForView(personalisedViewName);
    							}
    						}
    					 }
    			}
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE,"Exception while clearing cached Views", e);
    	}
    }    
    
    /**
     * Returns COLUMN_VALUE and CUSTOMER_ID for one resource, or an empty object when no row
     * matches or an error occurs. ManagedComputerCustomFields joins Resource on RESOURCE_ID,
     * MspCustomerCustomFields joins CustomerInfo on CUSTOMER_ID, and any other table is joined to
     * InvSW on SOFTWARE_ID.
     */
    public static JSONObject getCustomColumnValue(String tableName,String columnName,Long selectedResource) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		RelationalAPI relApi = null;
		Connection conn = null;
		DataSet ds = null;
		JSONObject columnDetails = new JSONObject();
		try {
			selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
			if(tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
				Join resourceJoin = new Join(tableName, "Resource", new String[] {"RESOURCE_ID"},
			    		  new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
				Column primaryCol = Column.getColumn("ManagedComputerCustomFields", "RESOURCE_ID");
				selectQuery.addJoin(resourceJoin);
				selectQuery.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
				selectQuery.addSelectColumn(primaryCol);
				selectQuery.setCriteria(new Criteria(primaryCol, selectedResource, QueryConstants.EQUAL, false));

			} else if(tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
				Join resourceJoin = new Join(tableName, "CustomerInfo", new String[] {"CUSTOMER_ID"},
			    		  new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN);
				Column primaryCol = Column.getColumn("MspCustomerCustomFields", "CUSTOMER_ID");
				selectQuery.addJoin(resourceJoin);
				selectQuery.addSelectColumn(Column.getColumn("CustomerInfo","CUSTOMER_ID"));
				selectQuery.setCriteria(new Criteria(primaryCol, selectedResource, QueryConstants.EQUAL, false));

			} else {
				Join resourceJoin = new Join(tableName, "InvSW", new String[] {"SOFTWARE_ID"},
			    		  new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN);
				// In this branch the filter column is always InvSWCustomFields.SOFTWARE_ID,
				// whatever tableName is.
				Column primaryCol = Column.getColumn("InvSWCustomFields", "SOFTWARE_ID");
				selectQuery.addJoin(resourceJoin);
				selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("InvSW","CUSTOMER_ID"));
				selectQuery.addSelectColumn(primaryCol);
				selectQuery.setCriteria(new Criteria(primaryCol, selectedResource, QueryConstants.EQUAL, false));

			}
			relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			// Each row overwrites both keys, so with several rows the last one read is returned.
			while(ds.next()) {
				Object columnValue = ds.getValue(columnName);
				Long customerId = (Long) ds.getValue("CUSTOMER_ID");
				columnDetails.put("COLUMN_VALUE",columnValue);
				columnDetails.put("CUSTOMER_ID", customerId);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while fetching CustomColumn value for: "+ selectedResource + " Of Column: " + columnName + " in table: "+tableName,ex);
		}
		finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while Closing connections", ex);
			}
		}
		return columnDetails;
    }
    
    /**
     * Records an event under the current login name. The sub-entity is "<login>@@@<epoch millis>",
     * and the event is scoped to the given customer. Errors are logged and not thrown.
     */
    public void addActionLogViewerForCustomColumn(int constant, String i18n, Long customerID) {
        try {
            String subEntity =ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName()+"@@@"+System.currentTimeMillis();
            DCEventLogUtil.getInstance().addEvent(constant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n,subEntity, true, customerID);
        } catch (final Exception e) {
            CustomColumnCoreUtil.logger.log(Level.SEVERE, "Exception occurred while adding action log viewer...", e);
        }
    }
    
    /**
     * Same as the customer-scoped overload, but the event is recorded without a customer id.
     */
    public void addActionLogViewerForCustomColumn(int constant, String i18n) {
        try {
            String subEntity =ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName()+"@@@"+System.currentTimeMillis();
            DCEventLogUtil.getInstance().addEvent(constant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n,subEntity, true);
        }catch (final Exception e) {
            CustomColumnCoreUtil.logger.log(Level.SEVERE, "Exception occurred while adding action log viewer...", e);
        }
    }
    
    /**
     * REST entry point. It splits the comma-separated resource ids, trims the value, checks it by
     * deployment mode, then writes it through the Map overload and records event 2205.
     * DCAPIException passes through unchanged; any other failure becomes INTERNAL_ERROR.
     */
    public Response modifyCustomColumnValue(Map details, Long customerID) throws DCAPIException {
    	try {
			Map modifyCustomColumnJObj = new HashMap<>();
			String resourceName = (String) details.get("resourceName");
			String selectedResources = (String) details.get("selectedResources");
			String[] selectedResourcesArray = selectedResources.split(",");
			// The value must be present. A null value throws here and is reported as
			// INTERNAL_ERROR.
			String customColumnValue = ((String) details.get("customColumnValue")).trim();
			// The request key "actualColumnName" is passed on to the Map overload under
			// "columnName".
			String columnName = (String) details.get("actualColumnName");
			String tableName = (String) details.get("tableName");
			modifyCustomColumnJObj.put("resourceName", resourceName);
			modifyCustomColumnJObj.put("selectedResources", selectedResourcesArray);
			modifyCustomColumnJObj.put("customColumnValue", customColumnValue);
			modifyCustomColumnJObj.put("columnName", columnName);
			modifyCustomColumnJObj.put("tableName", tableName);
			modifyCustomColumnJObj.put("IsInputFormatAsFileType", details.get("IsInputFormatAsFileType"));
			String extendedDataType = DCApiFactoryProvider.getDCCustomColumnHandler().getExtendedDataTypeName(columnName,tableName);
			
			// When isSAS is false, CHAR values are checked against the column's UDT length and
			// INTEGER values are normalized through parseInteger. Other types are not checked
			// here.
			if(!CustomerInfoUtil.isSAS()) {
				if("CHAR".equalsIgnoreCase(extendedDataType)){
					CustomColumnCoreService customColumnCoreService = new CustomColumnCoreService();
					Map udtDetails = customColumnCoreService.getLengthOfUDT( columnName,tableName);		
					// Compares the trimmed length. For example, with lengthOfUDT 10, the
					// 11-character "abcdefghijk" is rejected with INVALID_ENTITY.
					if(customColumnValue.length()>Integer.parseInt(String.valueOf(udtDetails.get("lengthOfUDT"))))
					{
						throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.default_value_lengths", new String[0]);
					}
				}else if("INTEGER".equalsIgnoreCase(extendedDataType)){
					modifyCustomColumnJObj.put("customColumnValue", parseInteger(customColumnValue));
				}
			}
			else
			{
				// When isSAS is true, every type except FILE, BOOLEAN and INTEGER gets the length
				// check. Every one of those except CHAR must also be one of the allowedValues
				// defined for that custom data type.
				if (!(extendedDataType.equalsIgnoreCase("FILE") || extendedDataType.equalsIgnoreCase("BOOLEAN") || extendedDataType.equalsIgnoreCase("INTEGER"))) {
					CustomColumnCoreService customColumnCoreService = new CustomColumnCoreService();
					Map udtDetails = customColumnCoreService.getLengthOfUDT(columnName, tableName);
					if(customColumnValue.length()>Integer.parseInt(String.valueOf(udtDetails.get("lengthOfUDT"))))
					{
						throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.default_value_lengths", new String[0]);
					}
					if(!extendedDataType.equalsIgnoreCase("INTEGER") && !extendedDataType.equalsIgnoreCase("CHAR"))
					{
						ArrayList<String> allowedVal = (ArrayList<String>) (DCApiFactoryProvider.getDCCustomColumnHandler().getCustomDataType(extendedDataType)).get("allowedValues");
						if(!allowedVal.contains(customColumnValue))
						{
							throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.default_allowed_values", new String[0]);
						}
					}
				}
				// In this mode the integer normalization depends on the column name containing
				// "INTEGER", not on extendedDataType.
				if(columnName.contains("INTEGER")){
					modifyCustomColumnJObj.put("customColumnValue", parseInteger(customColumnValue));
				}
			}
			// The Map overload repeats the FILE/flag check before writing any rows.
			modifyCustomColumnValue(modifyCustomColumnJObj);
			addActionLogViewerForCustomColumn(2205, I18N.getMsg("dc.customcolumn.modifyCustomColValueSuccess", new Object[] { columnName }),customerID);
			
			}
			catch (Exception e) {
				if (e instanceof DCAPIException) {
					throw (DCAPIException) e;
				}
				// Only the exception's string form is logged, with no stack trace.
				logger.log(Level.SEVERE, "Exception in modifyCustomColumnValue:"+e);
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
			}
    	 return Response.ok().build();
    	}    
    
    /**
     * Returns the canonical decimal form of the value: "007" gives "7" and "+5" gives "5". Null,
     * non-numeric or out-of-range input such as "abc" or "3000000000" gives "0" and a warning.
     */
    public String parseInteger(String customColumnValue){
    	try
    	{
    		return String.valueOf(Integer.parseInt(customColumnValue));
    	}
    	catch(Exception ex)
    	{
    		logger.log(Level.WARNING,"Entered wrong Integer : {0} \nException {1}",new Object[]{customColumnValue,ex.getMessage()});
    		return "0";
    	}	
    }
    
    /**
     * When isSAS is true, all steps run in one user transaction, committed at the end or rolled
     * back on any exception, which is then rethrown. The order is: build the ColumnDefinition,
     * call updateColumnDetailsExtn, notify listeners, update view names and PII, then call both
     * handler modifyCustomColumn overloads.
     */
    public void modifyCustomColumn(Map modifyCustomColumnJObj) throws Exception {
        try {
            logger.log(Level.INFO,"Inside modifyCustomColumn...");
            String dataTypeValue = null;
            if(CustomerInfoUtil.isSAS()) {
                SyMUtil.getUserTransaction().begin();
            }
            final String tableName = (String)modifyCustomColumnJObj.get("tableName");
            final String actualColumnName = (String)modifyCustomColumnJObj.get("actualColumnName");
            String dataType = (String)modifyCustomColumnJObj.get("dataType");
            final Integer maxSize = (Integer)modifyCustomColumnJObj.get("maxSize");
            String defaultValue = (String)modifyCustomColumnJObj.get("defaultValue");
            String description = (String)modifyCustomColumnJObj.get("description");
            final Boolean isPII = (Boolean)modifyCustomColumnJObj.get("isPII");
            final String columnName = (String)modifyCustomColumnJObj.get("columnName");
            
            ColumnDefinition columnDefinition = new ColumnDefinition();
            // When isSAS is false, FILE is stored as CHAR and the handler completes the
            // definition. When isSAS is true, CHAR, BOOLEAN and INTEGER are used as given, FILE
            // becomes CHAR, and any other name is looked up in CustomDataType. That lookup uses
            // the DATATYPE of the last matching row and leaves the type unset when none matches.
            if(!CustomerInfoUtil.isSAS())
            {
                dataType= (dataType.equalsIgnoreCase("File") ? "CHAR" : dataType);
                columnDefinition.setDataType(dataType);
                DCApiFactoryProvider.getDCCustomColumnHandler().setDynamicColDef(columnDefinition);
                
            } else if (dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("BOOLEAN") || dataType.equalsIgnoreCase("INTEGER")) {
                columnDefinition.setDataType(dataType);
            } else if (dataType.equalsIgnoreCase("FILE")) {
                columnDefinition.setDataType("CHAR");
            } else {
                SelectQuery selectQuery =(SelectQuery)new SelectQueryImpl(Table.getTable("CustomDataType"));  
                Criteria criteria = new Criteria(Column.getColumn("CustomDataType","COLUMN_NAME"),dataType, QueryConstants.EQUAL);
                selectQuery.addSelectColumn(new Column(null,"*"));
                selectQuery.setCriteria(criteria);
                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if (!dobj.isEmpty())
                {
                    Iterator iterator = dobj.getRows("CustomDataType");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        dataTypeValue=(String) row.get("DATATYPE");
                        columnDefinition.setDataType(dataTypeValue);
                    } 
                }
            }
            // maxSize is read as an Integer from the map and applied whatever the data type.
            columnDefinition.setMaxLength(maxSize);
            columnDefinition.setDisplayName(columnName);
            columnDefinition.setTableName(tableName);
            columnDefinition.setColumnName(actualColumnName);
            
            // A blank or whitespace-only default or description leaves the definition's value
            // unset.
            if((defaultValue != null) && (!defaultValue.trim().equalsIgnoreCase(""))) {
                columnDefinition.setDefaultValue(defaultValue);
            }
            if((description != null) && (!description.trim().equalsIgnoreCase(""))) {
                columnDefinition.setDescription(description);
            }
                        
            DCApiFactoryProvider.getDCCustomColumnHandler().updateColumnDetailsExtn(modifyCustomColumnJObj);
            // Listeners are not told about changes to MspCustomerCustomFields columns.
            if(!modifyCustomColumnJObj.get("tableName").equals("MspCustomerCustomFields")){
                invokeListenerForCustomColumnModification(modifyCustomColumnJObj);
            }
            // The user-facing columnName becomes the display name, while actualColumnName forms
            // the "table.column" alias used to find the configuration rows.
            updateDetailsAndPIIForViews(tableName,actualColumnName,columnName,isPII,defaultValue);
            DCApiFactoryProvider.getDCCustomColumnHandler().modifyCustomColumn(tableName, actualColumnName, columnDefinition, modifyCustomColumnJObj);
            DCApiFactoryProvider.getDCCustomColumnHandler().modifyCustomColumn(tableName, actualColumnName, columnDefinition);
            if(CustomerInfoUtil.isSAS()) {
                SyMUtil.getUserTransaction().commit();
            }
        } catch (Exception e) {
            // Rollback happens only when isSAS is true, matching the begin call at the start.
            if(CustomerInfoUtil.isSAS()) {
                SyMUtil.getUserTransaction().rollback();
            }
            logger.log(Level.SEVERE, "Exception while modifying custom column:", e);
            throw e;
        } 
    }
    
    /**
     * Returns the CustomColumn.json path under "conf-<product>/CustomColumns" in the installation
     * directory. It falls back to "conf/CustomColumns" when the product is null, empty or DEFAULT,
     * or when that product file does not exist. For example, "mdm" uses "conf-mdm" only if its
     * file is there.
     */
    public static String getFilePath(String productName) {
        String confFolderPrefix;
        String installDir = null;
        try {
            installDir = SyMUtil.getInstallationDir();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting installation directory", e);
        }
        String fileName = "CustomColumn.json";
        // For a null product the prefix becomes "conf-null", but that path is then replaced by the
        // fallback below.
        confFolderPrefix = "conf-" + productName;
        Path customColumnFilePath = Paths.get(installDir, confFolderPrefix, "CustomColumns", fileName);
        if (productName == null || productName.isEmpty() || productName.equalsIgnoreCase("DEFAULT") || !Files.exists(customColumnFilePath)) {
            customColumnFilePath = Paths.get(installDir, "conf", "CustomColumns", fileName);
        }
        return customColumnFilePath.toString();
    }
}
