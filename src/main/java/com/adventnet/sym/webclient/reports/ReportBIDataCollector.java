/*
 * Serves a report-sync API that exports report tables as paged JSON once the BusinessIntel consent
 * has been given. getAvailableReportsDetails lists the modules a user may read, and
 * getAvailableModulesAndTables, convertReportTableDetailsDOToJSON and
 * getTableAssociationJSONFromDO attach each module's tables, sync limits and lookup links.
 * getTableDataForTableID validates the request and the customer scope, builds a select query and
 * derives column metadata with getMetaDataForSelectQueryModuleTable. It hands both to
 * getJSONDataFromSelectQuery, which emits rows and resume keys and, for incremental requests,
 * deleted-key records queried through getDelDataForSelectQueryModuleTable. The
 * analyticsPlusIntegrationAPI field is shared by these paths: when it is null, MDM routing,
 * sync-type flags, deleted-data output and integration status updates are skipped, while consent
 * is read and written through getReportBIConsent and updateReportAPIConsent.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.analyticsplus.AnalyticsPlusIntegrationAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.api.v1.service.VulnerabilityService;
import com.me.devicemanagement.framework.server.api.AnalyticsPlusDeletionHandlingAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.consents.ConsentStatusUtil;
import com.me.devicemanagement.framework.server.consents.ConsentsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.integration.ReportBIQueryUtil;
import com.me.devicemanagement.framework.server.reportcriteria.CriteriaColumnValueUtil;
import com.me.devicemanagement.framework.server.util.DMReadOnlyDataSetWrapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

 public class ReportBIDataCollector
 {
     protected static final String className = ReportBIDataCollector.class.getName();
     protected static final Logger out = Logger.getLogger(className);
     /**
      * Consent group name; both getReportBIConsent overloads read only the first consent listed
      * under it.
      */
     private static final String BUSINESS_INTEL = "BusinessIntel";
     /**
      * Resolved once per instance from the factory and may be null; every branch that talks to the
      * analytics integration checks it first, so a null value leaves only the local behaviour.
      */
     private final AnalyticsPlusIntegrationAPI analyticsPlusIntegrationAPI = DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI();
 
     /**
      * Builds a fresh collector on each call rather than sharing one, so the integration API field
      * is looked up again every time.
      */
     public static ReportBIDataCollector getInstance() {
         return (new ReportBIDataCollector());
     }
 
     /**
      * With a "status" parameter, writes the consent and replies with a MESSAGE when the write
      * succeeds; without one, or when the write fails, it replies with the current global consent
      * under consentStatus. Any exception yields null instead of a JSON object.
      */
     public JSONObject checkReportBIConsent(APIRequest apiRequest) {
         JSONObject consentJSON = new JSONObject();
         try {
             HashMap parameterList = apiRequest.getParameterList();
 
             String status = (String) parameterList.get("status");
             Long loginID = (Long) parameterList.get("loginid");
             Long userID = (Long) parameterList.get("userid");
             String userName = DMUserHandler.getUserName(loginID);
 
             out.log(Level.INFO,"update sync status : {0}",new Object[] {status});
             // Boolean.valueOf reads any text other than "true", ignoring case, as false, so a
             // malformed status revokes the consent rather than being rejected. The customer ID
             // passed on is null.
             if(status != null && updateReportAPIConsent(Boolean.valueOf(status), userID, null, userName)) {
                 out.log(Level.SEVERE,  "Report BI Consent Status has been Successfully Updated by loginID - {0}", loginID);
                 consentJSON.put("MESSAGE", "Report BI Consent Status has been Successfully Updated");
             } else {
                 consentJSON.put("consentStatus", getReportBIConsent());
             }
             return consentJSON;
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while checkOrChangeReportBIConsent", e);
             return null;
         }
     }
 
     /**
      * Returns a JSON array of module descriptors; when consent is missing it returns a
      * one-element array holding the 15004 error object instead.
      */
     public JSONArray getAvailableReportsDetails(APIRequest apiRequest) {
         String apiVersion="";
         Long endTime = 0L;
         JSONArray moduleDetails=new JSONArray();
         try {
             if(!getReportBIConsent()) {
                 out.log(Level.INFO,"Report API Consent not enabled");
                 return (new JSONArray().put(setErrorDetails("15004", "Report API Consent not enabled. Please enable and continue")));
             }
             HashMap parameterList = apiRequest.getParameterList();
             Long userID = (Long) parameterList.get("userid");
             apiVersion = (String) parameterList.get("apiVersion");
             // Listing is anchored five minutes before now: at a current time of 1,000,000 ms,
             // endTime is 1,000,000 − 300,000 = 700,000 ms. The same value is passed on for the
             // MDM module lookup.
             endTime = System.currentTimeMillis() - (5 * 60 * 1000);
             moduleDetails = ReportBIUtil.getModuleDetailsForUser(userID, endTime);
             out.log(Level.INFO,"Successfully fetched module details ");
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while getAvailableReportsDetails ", e);
         }
         // Runs even after a caught exception; the array then stays empty, apiVersion and endTime
         // keep whatever they held, and the table loop in getAvailableModulesAndTables has nothing
         // to iterate.
         return getAvailableModulesAndTables(moduleDetails, apiVersion, endTime);
     }
 
     /**
      * Checks run in a fixed order and return the first error found: consent (15004), MSP customer
      * list (15005), then either the MDM delegation (1004) or the local checks for table ID
      * (15000), known table (15006 or 15001), module privilege (15002), customer scope (15005) and
      * table availability (15003).
      */
     public JSONObject getTableDataForTableID(APIRequest apiRequest) {
         boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        
         if(!getReportBIConsent()) {
             out.log(Level.INFO,"Report API Consent not enabled");
             return setErrorDetails("15004", "Report API Consent not enabled. Please enable and continue");
         }
         HashMap parameterList = apiRequest.getParameterList();
         // Resume keys default to -1 when absent; they only reach the MDM call and
         // modifySelectQueryForModuleTable. Non-numeric text here throws NumberFormatException,
         // which this method does not catch.
         Long primaryKey = parameterList.containsKey("pkvalue") ? Long.valueOf((String)parameterList.get("pkvalue")) : -1L;
         Long secondaryKey = parameterList.containsKey("skvalue") ? Long.valueOf((String)parameterList.get("skvalue")) : -1L;
         Long userID = (Long) parameterList.get("userid");
         String tableID = (String) parameterList.get("tableid");
         String offset = (String) parameterList.get("offset");
         String apiVersion = (String) parameterList.get("apiVersion");
         String rowCount = (String) parameterList.get("rowcount");
         String customerids = (String) parameterList.get("customerids");
         String moduleName = (String) parameterList.get("modulename");
         String startTimeString  = (String) parameterList.get("starttime");
         String endTimeString = (String) parameterList.get("endtime");
         Long moduleID = null;
         // An MSP server requires an explicit customer list; a non-MSP request may omit it and
         // then starts with an empty array.
         if(isMSP && customerids == null) {
             out.log(Level.INFO,"Invalid MSP Customer ID ");
             return setErrorDetails("15005","Access denied - Customer ID is invalid");
         }
         Long[] customerIDs = new Long[0];
         if(customerids !=null){
        		 // Comma-separated IDs are parsed in order, so "3,5" becomes [3, 5]; an empty item
        		 // or non-numeric text throws before any query runs.
        		 customerIDs = Stream.of(customerids.split(",")).mapToLong(Long::parseLong).boxed().toArray(Long[]::new);
         }
         // Defaults are 1000 rows per page and offset "0".
         Integer rowCountNumber = rowCount == null ? 1000 : Integer.parseInt(rowCount);
         offset = offset == null ? "0" : offset;
         // The literal text "null" is treated like a missing parameter, so a client can send
         // either form for start and end time.
         Long startTime = startTimeString == null || startTimeString.equalsIgnoreCase("null") ? null : Long.valueOf(startTimeString);
         Long endTime =    endTimeString == null || endTimeString.equalsIgnoreCase("null") ? null : Long.valueOf(endTimeString);
         // Wall-clock start, used only for the duration reported in the closing log line.
         Long syncStartTime = System.currentTimeMillis();
         out.log(Level.FINE,"[ReportBIDataCollector getTableDataForTableID] "+"Sync process started at "+syncStartTime+" for the userID : "+userID+", moduleName : "+moduleName+", tableID : "+tableID+", offset : "+offset+", rowCount : "+rowCount+", startTimeString : "+startTimeString+", endTimeString : "+endTimeString);
         JSONObject dataForTable = new JSONObject();
         // Module names containing "MDM" are served entirely by the integration API with the
         // parsed paging and key values; a null reply becomes error 1004. Without the API such
         // names fall through to the local table path.
         if(moduleName!=null && moduleName.contains("MDM") && analyticsPlusIntegrationAPI!=null){ 
   			JSONObject mdmResponseObject = analyticsPlusIntegrationAPI.getMDMTableDetails(tableID, offset, rowCountNumber, startTime, endTime, primaryKey, secondaryKey );
         	if(mdmResponseObject==null)
         		{
         			return setErrorDetails("1004","Invalid request. Please correct the request and try again.");
         		}
         	dataForTable = mdmResponseObject;
         }
         else{
 	        Boolean isTableAvailable = false;
 	        if (tableID == null) {
 	            out.log(Level.INFO, "table id is invalid, table id : {0}", tableID);
 	            return setErrorDetails("15000","TableID is not present in the request");
 	        }
 	        // A null module means no ReportBIQuery row has this table ID. The code is 15006 only
 	        // when the integration API exists and no module name was sent, otherwise 15001; both
 	        // carry the same text.
 	        moduleID = getModuleIDForTableID(Long.valueOf(tableID));
 	        if (moduleID == null) {
 	        	if(analyticsPlusIntegrationAPI!=null && moduleName==null) {
 	        		return setErrorDetails("15006","TableID is invalid"); 
 	        	}
 	            out.log(Level.INFO, "moduleID is invalid, table id : {0}", tableID);
 	            return setErrorDetails("15001","TableID is invalid");
 	        }
 	        // Privilege is checked on the table's module, not on the table itself.
 	        Boolean isUserModule = ReportBIUtil.moduleApplicableForUser(moduleID, userID);
 	        if (!isUserModule) {
 	            out.log(Level.INFO, "User does not have privileges over this Module ");
 	            return setErrorDetails("15002","User does not have privileges over this table");
 	        }
 	        Long loginID = DCCoreUserHandler.getLoginIDForUserID(userID);
 	        String tableName = getTableNameForTableID(Long.valueOf(tableID));
 	        try {
 		        // Customer scope: on MSP every requested ID must be among the user's own
 		        // customers, else 15005; on non-MSP a user in the Common_Write role is widened to
 		        // all of their customers, and other users keep the requested IDs, possibly none.
 		        // Example: an MSP user with customers [3, 7] asking for "3,5" fails on 5.
 		        boolean isUserInRole= DMUserHandler.isUserInRole(loginID, "Common_Write");
 		        ArrayList customersInfo = CustomerInfoUtil.getInstance().getCustomersForUser(userID);
 		        Long[] customerIDS = getCustomerIDSfromCustomersInfo(customersInfo);
 		        if(isMSP) {
 		            for(Long customerID : customerIDs) {
 		                boolean validCustomers = Arrays.asList(customerIDS).contains(customerID);
 		                if(!validCustomers) {
 		                    return setErrorDetails("15005","Access denied - Customer ID is invalid");
 		                }
 		            }
 		        } else if(isUserInRole) {
 		        	customerIDs=customerIDS;
 		        }
                 // The vulnerability table bypasses the query pipeline and returns the service's
                 // reply as is, using the severity and date parameters; it also skips the closing
                 // duration log. tableName is "" when the lookup failed.
                 if (tableName.equals("vulnerabilityreports")) {
                     String severityID = (String) parameterList.get("severity");
                     String date = (String) parameterList.get("date");
                     return VulnerabilityService.getInstance().getVulnerabilityReports(severityID, date,loginID);
                 }
 		        SelectQuery tableSelectQuery;
 		        // A predefined query registered for the table is adapted with the resume keys;
 		        // otherwise one is built from the module table definition. Both ask for
 		        // rowCountNumber + 1 rows, while getJSONDataFromSelectQuery emits at most
 		        // rowCountNumber of them.
 		        SelectQuery selectQuery = ReportBIQueryUtil.getSelectQuery(Long.valueOf(tableID));
 		        if(selectQuery == null) {
 		        	tableSelectQuery = ReportBIUtil.getSelectQueryForModuleTable(Long.valueOf(tableID), isUserInRole, customerIDs, userID, Integer.parseInt(offset), apiVersion, (rowCountNumber.intValue() + 1), startTime, endTime);
 		        } else {
 		            tableSelectQuery = ReportBIUtil.modifySelectQueryForModuleTable(selectQuery, Long.valueOf(tableID), isUserInRole, customerIDs, userID, Integer.parseInt(offset),(rowCountNumber.intValue()+1),primaryKey,secondaryKey, startTime, endTime);
 		        }
 		        // Metadata is taken from the final query's select columns, so the JSON keys match
 		        // the column aliases the rows are read by.
 		        JSONObject metaDataForTableData = getMetaDataForSelectQueryModuleTable(tableSelectQuery);
 		        out.log(Level.INFO,"Meta Data fetched for tableid = {0} , offset = {1} , rowcountNo = {2} ",new Object[] {tableID, offset,String.valueOf(rowCountNumber)});
 		        // A null query or one with no select columns is reported as 15003. Any exception
 		        // in this block is only logged, and the method then returns dataForTable, which is
 		        // still the empty object.
 		        if (tableSelectQuery != null && metaDataForTableData.getJSONArray("metaData").length() != 0) {
 		            dataForTable = getJSONDataFromSelectQuery(Long.valueOf(tableID), tableSelectQuery, metaDataForTableData, rowCountNumber, startTime, endTime, Integer.parseInt(offset));
 		            isTableAvailable = true;
 		        }
 	
 		        if (!isTableAvailable) {
 		            out.log(Level.INFO, "Table is not available ");
 		            return setErrorDetails("15003", "Table is not available in this version");
 		        }
 	        } catch (Exception e) { out.log(Level.WARNING, " Exception while getting Table Data for Table ID ", e);}
         } 
         // Duration uses integer division, so a 1,900 ms sync is logged as 1 second.
         Long syncEndTime = System.currentTimeMillis();
         out.log(Level.INFO,"Sync process ended at "+syncEndTime+" and took "+(syncEndTime-syncStartTime)/1000+" seconds for the userID : "+userID+", moduleName : "+moduleName+", tableID : "+tableID+", offset : "+offset+", rowCount : "+rowCount+", startTimeString : "+startTimeString+", endTimeString : "+endTimeString);
         return dataForTable;
     }
 
     /**
      * Produces one entry per ReportBIQuery row with the table name, the table ID as text and its
      * lookup associations where this table is the child. Returns null if any row fails, dropping
      * entries already built.
      */
     private JSONArray convertReportTableDetailsDOToJSON(DataObject reportQueryDO) {
         JSONArray tableDetails = new JSONArray();
         try{
             Iterator iterator = reportQueryDO.getRows("ReportBIQuery");
             while (iterator.hasNext()) {
                 JSONObject reportQueryDetails = new JSONObject();
                 Row reportQueryRow = (Row) iterator.next();
                 Long tableID = (Long) reportQueryRow.get("TABLE_ID");
                 String tableName = (String) reportQueryRow.get("TABLE_NAME");
                 Boolean isModifiedSync = (Boolean) reportQueryRow.get("MODIFIED_SYNC_AVAILABLE");
                 JSONArray tableAssociation = null;
                 reportQueryDetails.put("tableName", tableName);
                 reportQueryDetails.put("tableID", tableID.toString());
                 Criteria tableAssociationCriteria = new Criteria(new Column("ReportBITableAssociation", "CHILD_TABLE_ID"), tableID, QueryConstants.EQUAL);
                 DataObject tableAssociationDO = ReportBIUtil.getReportBITableDetails("ReportBITableAssociation", tableAssociationCriteria);
                 if (tableAssociationDO != null) {
                     tableAssociation = getTableAssociationJSONFromDO(tableAssociationDO);
                 }
                 // org.json removes a key when its value is null, so lookUpDetails is absent when
                 // no association data object was returned.
                 reportQueryDetails.put("lookUpDetails", tableAssociation);
                 // With the integration API, tables whose MODIFIED_SYNC_AVAILABLE is true are
                 // offered as "Diff" sync capped at 2500 records and others as "Full" with 10000;
                 // without it, only the 10000 cap is sent and no SyncType.
                 if(analyticsPlusIntegrationAPI!=null) {
                 	if(isModifiedSync){
                     	reportQueryDetails.put("SyncType", "Diff");
                     	reportQueryDetails.put("maxSupportedRecords", "2500");
                     }
                     else{
                     	reportQueryDetails.put("SyncType", "Full");
                     	reportQueryDetails.put("maxSupportedRecords", "10000");
                     }
                 }
                 else {
                 	reportQueryDetails.put("maxSupportedRecords","10000");
                 }
                 
                 tableDetails.put(reportQueryDetails);
 
             }
             return tableDetails;
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while converting DataObject to HashMap ", e);
             return null;
         }
 
     }
 
     /**
      * Copies CUSTOMER_ID from each customer map into an array of the same length, keeping list
      * order. If a cast fails partway, the exception is logged and the remaining slots stay null.
      */
     private static Long[] getCustomerIDSfromCustomersInfo(ArrayList customersInfo) {
         Long[] customerIDS = new Long[customersInfo.size()];
         try {
             for (int i = 0; i < customersInfo.size(); i++) {
                 HashMap customerDetails=(HashMap) customersInfo.get(i);
                 Long customerID = (Long) customerDetails.get("CUSTOMER_ID");
                 customerIDS[i] = customerID;
             }
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while converting CustomersInfo to Array", e);
         }
         return customerIDS;
 
     }
 
     /**
      * Returns "metaData" as a JSON array of alias and data-type pairs in select-column order, and
      * "columnNames" as a plain Java String array of the same aliases that
      * getJSONDataFromSelectQuery casts back. For a null query the result has neither key.
      */
     private static JSONObject getMetaDataForSelectQueryModuleTable(SelectQuery tableSelect) {
         JSONObject metaDataWithColumnJSON = new JSONObject();
         JSONArray metaDataJSON = new JSONArray();
         try{
             if (tableSelect != null) {
                 List listOfColumns = tableSelect.getSelectColumns();
                 int noOfColumns = listOfColumns.size();
                 String[] columnNames = new String[noOfColumns];
                 for (int i = 0; i < noOfColumns; i++) {
                     JSONObject columnDetails = new JSONObject();
                     Column singleColumn = (Column) listOfColumns.get(i);
                     String columnName = singleColumn.getColumnAlias();
                     String columnDataType = singleColumn.getDataType();
                     columnDetails.put("COLUMN_NAME", columnName);
                     columnDetails.put("COLUMN_DATA_TYPE", columnDataType);
                     columnNames[i] = columnName;
                     metaDataJSON.put(columnDetails);
                 }
                 metaDataWithColumnJSON.put("metaData", metaDataJSON);
                 metaDataWithColumnJSON.put("columnNames", columnNames);
             }
 
         }catch (Exception e) {
             out.log(Level.WARNING, " Exception while constructing meta data For Select Query", e);
         }
         return metaDataWithColumnJSON;
     }
     /**
      * Builds the query for deleted-key records of one table: matching ANALYTICS_TABLE_ID, a null
      * TABLE_JOIN_COLUMN and DB_UPDATED_TIME between startTime and endTime, ordered ascending by
      * record ID so offsets page through them in a stable order. The table ID is compared as text.
      */
     public static SelectQuery getDelDataForSelectQueryModuleTable(String tableID, Long startTime, Long endTime,Integer rowCount, Integer offset ){
     SelectQuery delDataSelectQuery = null;
         try{
         	
         	Criteria tableIDCriteria = new Criteria(new Column("ReportBIDeletedData", "ANALYTICS_TABLE_ID"), tableID, QueryConstants.EQUAL);
             Criteria nullCriteria = new Criteria(Column.getColumn("ReportBIDeletedData", "TABLE_JOIN_COLUMN"), null, QueryConstants.EQUAL);
             Criteria betweenCriteria =  new Criteria(new Column("ReportBIDeletedData", "DB_UPDATED_TIME"), new Long[]{startTime,endTime}, QueryConstants.BETWEEN);
             Criteria delCriteria = tableIDCriteria.and(nullCriteria).and(betweenCriteria);
             delDataSelectQuery = new SelectQueryImpl(Table.getTable("ReportBIDeletedData"));
             delDataSelectQuery.addSortColumn(new SortColumn(new Column("ReportBIDeletedData", "REPORTBIDELETED_DATA_ID"), true));
             // Paging is applied only when both offset and rowCount are given, and then every
             // column is selected; otherwise the fixed six-column list is returned unpaged.
             if(offset != null && rowCount!= null){
             	delDataSelectQuery.setRange(new Range(offset, rowCount));
             	 delDataSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
             }
             else{
             	List<Column> selectColumns = new ArrayList<>();
             	selectColumns.add(new Column("ReportBIDeletedData", "REPORTBIDELETED_DATA_ID"));
             	selectColumns.add(new Column("ReportBIDeletedData", "ANALYTICS_TABLE_ID"));
             	selectColumns.add(new Column("ReportBIDeletedData", "DELETED_PRIMARY_KEY_COLUMN"));
             	selectColumns.add(new Column("ReportBIDeletedData", "TABLE_NAME"));
             	selectColumns.add(new Column("ReportBIDeletedData", "DELETED_PK_ID"));
             	selectColumns.add(new Column("ReportBIDeletedData", "DB_UPDATED_TIME"));
             	delDataSelectQuery.addSelectColumns(selectColumns);
              }
             delDataSelectQuery.setCriteria(delCriteria);
 
         }catch (Exception e) {
             out.log(Level.WARNING, " Exception while constructing deleted table data From given tableID", e);
         }
         // Returns null only when the failure happens before the SelectQueryImpl is created; a
         // later failure returns the partly configured query.
         return delDataSelectQuery;
     }
     /**
      * Reads up to rowCountNumber rows from tableSelect, transforms each value by its column type
      * and returns them with "metaData", "dataCount", resume keys and the "nextSyncRowsAvailable"
      * flag. With the integration API it also adds startTime, endTime and deletedDataCount, plus,
      * for incremental requests, deleted primary keys split into "partial" and "full". On an
      * exception it returns what had been filled in so far.
      */
     private JSONObject getJSONDataFromSelectQuery(Long tableID, SelectQuery tableSelect, JSONObject metaDataWithColumns,Integer rowCountNumber, Long startTime, Long endTime,Integer offset) {
         JSONObject tableDataWithMeta = new JSONObject();
         JSONArray tableData = new JSONArray();
         JSONObject delTableData = new JSONObject();
         JSONArray partialPrimaryKeyDelete = new JSONArray();
         JSONArray completePrimaryKeyDelete = new JSONArray();
         // Read before the try; decides whether deleted keys can be reported for this table.
         Boolean modifiedTimeApplicable = ReportBIUtil.isModifiedTimeApplicableToTableID(tableID);
         int count = 0;
         int delcount = 0;
         try{
             JSONArray metaData = metaDataWithColumns.getJSONArray("metaData");
             String[] columnNames = (String[]) metaDataWithColumns.get("columnNames");
             String skipFilter  = CustomerInfoThreadLocal.getSkipCustomerFilter();
             // The customer filter is switched off only around executeQuery because customer
             // scoping is already in the query built by the caller; the finally restores the
             // previous thread-local value even when the query throws.
             CustomerInfoThreadLocal.setSkipCustomerFilter("true");
             DMDataSetWrapper dataSet;
             try {
                 dataSet = DMReadOnlyDataSetWrapper.executeQuery(tableSelect);
             } finally {
                 CustomerInfoThreadLocal.setSkipCustomerFilter(skipFilter);
             }
             // Defaults to false and becomes true when a page fills, either with data rows or with
             // deleted records.
             tableDataWithMeta.put("nextSyncRowsAvailable", false);
             // Row used only for its SET_DISTINCT flag.
             Row tableRow = DBUtil.getRowFromDB("ReportBIQuery", "TABLE_ID", tableID);
             DataObject transformDataDO = ReportBIUtil.getTransformedDataDO(tableID, columnNames);
             Criteria transformTypeCrit = new Criteria(Column.getColumn("ReportBITableColumn", "TYPE"), Long.valueOf(4L), QueryConstants.EQUAL);
             Criteria classTransformTypeCrit = new Criteria(Column.getColumn("ReportBITableColumn", "TYPE"), Long.valueOf(6L), QueryConstants.EQUAL);
             // Columns of types 4 and 6 are gathered into separate ID lists so their transform
             // values and handler classes are loaded in two batch calls instead of once per cell.
             Iterator columnIter = transformDataDO.getRows("ReportBITableColumn",transformTypeCrit.or(classTransformTypeCrit));
             ArrayList transformColumnIDs = new ArrayList();
             ArrayList classTransformColumnIDs = new ArrayList();
             while(columnIter.hasNext()){
                 Row columnRow = (Row) columnIter.next();
                 if(4L == ((Long)columnRow.get("TYPE")).longValue()){
                     transformColumnIDs.add(columnRow.get("COLUMN_ID"));
                 }else if(6L == ((Long)columnRow.get("TYPE")).longValue()){
                     classTransformColumnIDs.add(columnRow.get("COLUMN_ID"));
                 }
             }
             HashMap transformValueForColumns = CriteriaColumnValueUtil.getInstance().getTransformValues(transformColumnIDs);
             HashMap handlerClassForColumns = ReportCriteriaUtil.getInstance().getSpecialHandlerClass(classTransformColumnIDs);
             Long primaryKey = -1L;
             Long secondaryKey = -1L;
             boolean isPrimaryApplicable = false;
             boolean isSecondaryApplicable = false;
             // The number of ReportBITableCriteria rows decides the resume keys: one or more
             // enables the primary key taken from column 0, and exactly two also enables the
             // secondary key from column 1.
             DataObject reportDO = ReportBIUtil.getReportBITableCriteriaDetails(tableID);
             if(reportDO != null && !reportDO.isEmpty()) {
             int size = reportDO.size("ReportBITableCriteria");
             	if(size>=1){
             	isPrimaryApplicable = true;
             		if(size==2){
             			isSecondaryApplicable = true;
 	                }
                 }
             }
             // Written up front as -1 so the response always carries both keys; they are
             // overwritten only when a full page is read.
             tableDataWithMeta.put("pkvalue", primaryKey);
             tableDataWithMeta.put("skvalue", secondaryKey);
             while (dataSet.next()) {
                 JSONObject tableRowData = new JSONObject();
                 for (int i = 0; i < metaData.length(); i++) {
                     JSONObject columnObject = (JSONObject) metaData.get(i);
                     String columnName = (String) columnObject.get("COLUMN_NAME");
                     Object dataValue = dataSet.getValue(columnName);
                     Criteria columnCriteria = new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"), columnName, QueryConstants.EQUAL);
                     // The type is looked up by column alias in the preloaded data object: 6 uses
                     // the handler class map, 4 the transform value map, 5 treats the value as an
                     // I18N key; any other or missing type leaves the raw value.
                     Long type =(Long) transformDataDO.getValue("ReportBITableColumn", "TYPE", columnCriteria);
                     if(type !=null) {
                         if (type.longValue() == 6L) {
                             dataValue = ReportBIUtil.getClassTransformDataValue(columnName, dataValue, handlerClassForColumns);
                         } else if (type.longValue() == 4L) {
                             dataValue = ReportBIUtil.getTransformDataValue(columnName, dataValue, transformValueForColumns);
                         }else if (type.longValue() == 5L) {
                             dataValue = I18N.getMsg(String.valueOf(dataValue), new Object[0]);
                         }
                     }
                     // Null and the placeholder strings "--NA--", "--" and "-" are sent as empty
                     // strings.
                     if(dataValue == null || dataValue.equals("--NA--") || dataValue.equals("--") || dataValue.equals("-"))
                         dataValue = "";
                     if(tableRow != null) {
                         Boolean hasDistinct = (Boolean) tableRow.get("SET_DISTINCT");
                         // For tables flagged SET_DISTINCT, underscores in the output key become
                         // spaces, so an alias "OS_NAME" is emitted as "OS NAME"; the value lookup
                         // above still uses the original alias.
                         if(hasDistinct) {
                             columnName = columnName.replace('_', ' ');
                         }
                     }
                     // Keys are captured only from the last row a full page can hold: with
                     // rowCountNumber 1000 that is the row read while count is 999. Only values
                     // made wholly of digits are taken, so text or negative values leave the key
                     // at -1.
                     if(count == rowCountNumber-1 && isPrimaryApplicable && (i==0 || i ==1)){
                         String data = String.valueOf(dataValue);
                         if(!data.isEmpty() && data.matches("\\d+")){
                         	 if(i==0){
                         		 primaryKey = Long.valueOf(data);
                         	 }
                         	 if(isSecondaryApplicable && (i==1) ){
                         	 		secondaryKey = Long.valueOf(data);
                 	 		 }
                         }
                     }
                     tableRowData.put(columnName, dataValue);
                 }
                 count++;
                 tableData.put(tableRowData);
                 // Stops at rowCountNumber rows even if the query returned one more, publishes the
                 // captured keys and marks that another page may follow.
                 if(count==rowCountNumber){
                 	if(isPrimaryApplicable){
                 		tableDataWithMeta.put("pkvalue", primaryKey);
                     	tableDataWithMeta.put("skvalue", secondaryKey);
                 	}
                     tableDataWithMeta.put("nextSyncRowsAvailable", true);
                     break;
                 }
             }
             if(analyticsPlusIntegrationAPI!=null){
             	 // Deleted keys are read only for incremental requests (startTime above 0) on
             	 // tables with a modified time, using the same offset and rowCountNumber + 1 as
             	 // the row limit.
             	 if(startTime != null && startTime > 0L && modifiedTimeApplicable){
                     AnalyticsPlusDeletionHandlingAPI analyticsPlusDeletionHandlingAPI = ApiFactoryProvider.getAnalyticsPlusDeletionHandlingAPI();
                     SelectQuery delDataSelectQuery = getDelDataForSelectQueryModuleTable(String.valueOf(tableID), startTime, endTime, (rowCountNumber + 1), offset);
                     DataObject deletedDataApplicableDO = SyMUtil.getPersistence().get(delDataSelectQuery);
                     if(deletedDataApplicableDO != null){
                     		Iterator iter = deletedDataApplicableDO.getRows("ReportBIDeletedData");
                     		while(iter.hasNext()) {
                     		Row delTableRow = (Row) iter.next();
                     		JSONObject delTableRowData = new JSONObject();
                         	String resourceName = (String) delTableRow.get("DELETED_PRIMARY_KEY_COLUMN");
                         	String resourceId = (String) delTableRow.get("DELETED_PK_ID");
                         	String tableName = (String) delTableRow.get("TABLE_NAME");
                         	String pkColumnName = analyticsPlusDeletionHandlingAPI.getPKColumnForTable(tableName);
                         	int counter = 0;
                         	Boolean isPartial = true;
                         	// Records whose key value or key-column name is null or a placeholder
                         	// are neither output nor counted, only logged below.
                         	if( resourceId != null && !resourceId.equals("--NA--") && !resourceId.equals("--") && !resourceId.equals("-") && resourceName != null && !resourceName.equals("--NA--") && !resourceName.equals("--") && !resourceName.equals("-") ) {
                         		// Composite keys arrive joined with "*", values and names in the
                         		// same order. Each name is mapped to its analytics alias and
                         		// counted when pkColumnName contains it; the record is full only
                         		// if every name matched. Example: names "A*B" with values "10*20",
                         		// both found in the key column text, give counter 2, and at k = 1
                         		// counter − 1 equals k, so it is full.
                         		if(resourceId.contains("*") || resourceName.contains("*") ){
                         			String[] resIdData = resourceId.split("\\*");
                         			String[] resNameData = resourceName.split("\\*");
                         			for(int k =0;k<resNameData.length;k++){
                         				String analyticsName =  ReportBIUtil.getColumnAliasForPkColumn((tableName+"."+resNameData[k]), tableID);
                                 		delTableRowData.put(analyticsName, resIdData[k]); 
                                 		if(pkColumnName.contains(resNameData[k])){
                                 			counter ++;
                                 		}
                                 		if(k==resNameData.length-1 && counter-1 == k){
                     						isPartial = false;
                     					}
                         			}
                     			}
                     			else{
                     				// A single key is full when its column name has the same
                     				// length as pkColumnName, otherwise partial.
                     				String analyticsName =  ReportBIUtil.getColumnAliasForPkColumn((tableName+"."+resourceName), tableID);
                         			delTableRowData.put(analyticsName, resourceId);
                         			if(pkColumnName.length() == resourceName.length()){
 										isPartial = false;
 									}
 								}
                         	if(isPartial){
                         		partialPrimaryKeyDelete.put(delTableRowData);
                         	}else{
                         		completePrimaryKeyDelete.put(delTableRowData);
 							}
                         	// Both arrays are re-put after every record; at rowCountNumber counted
                         	// records, partial and full together, the loop stops and flags another
                         	// page.
                         	delcount++;
                         	delTableData.put("partial", partialPrimaryKeyDelete);
                         	delTableData.put("full", completePrimaryKeyDelete);
                         	if(delcount==rowCountNumber){
                         	tableDataWithMeta.put("nextSyncRowsAvailable", true);
                             break;
                         	}
 		                }
 						else{
 		                out.log(Level.WARNING, "Found a empty row for table {0} with values tableName: {1} resourceName: {2} resourceId: {3}", new Object[]{"ReportBIDeletedData", tableName, resourceName, resourceId});
 		                }
 					}
                 }
                     // Present only when the incremental deletion query ran, even if it found
                     // nothing.
                     tableDataWithMeta.put("deletedData", delTableData);
                 }
                 // Written whenever the integration API exists, so non-incremental requests still
                 // report deletedDataCount 0.
                 tableDataWithMeta.put("startTime", startTime);
                 tableDataWithMeta.put("endTime", endTime);
                 tableDataWithMeta.put("deletedDataCount", delcount);
                 out.log(Level.INFO, "Deletion data sent for the table "+getTableNameForTableID(tableID)+"{offset :  "+offset+",startTime : "+startTime+",endTime : "+endTime+",deletedDataCount : "+delcount+",dataCount : "+count+"}");
         	 }
             // Data keys are set last; an exception earlier leaves them out of the returned
             // object.
             tableDataWithMeta.put("dataCount", count);
             tableDataWithMeta.put("metaData", metaData);
             tableDataWithMeta.put("data", tableData);
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while constructing JSON data For Select Query", e);
         }
         return tableDataWithMeta;
     }
 
     /**
      * For each association row, resolves the child and parent column IDs to their aliases with
      * one IN query; a column that is not found keeps an empty name. When both IDs are the same
      * only lookUpColumnName is filled, because of the else-if.
      */
     private static JSONArray getTableAssociationJSONFromDO(DataObject tableAssociationDO) {
         JSONArray tableAssociation = new JSONArray();
         try {
             Iterator tableAssociationIterator = tableAssociationDO.getRows("ReportBITableAssociation");
             while (tableAssociationIterator.hasNext()) {
                 JSONObject lookUpDetails = new JSONObject();
                 Row tableAssociationRow = (Row) tableAssociationIterator.next();
                 Long lookUpTableID = (Long) tableAssociationRow.get("CHILD_TABLE_ID");
                 Long lookUpColumnID = (Long) tableAssociationRow.get("CHILD_COLUMN_ID");
                 Long lookedUpTableID = (Long) tableAssociationRow.get("PARENT_TABLE_ID");
                 Long lookedUpColumnID = (Long) tableAssociationRow.get("PARENT_COLUMN_ID");
                 String lookUpColumnName = "";
                 String lookedUpColumnName = "";
                 Criteria columnDetailsCrit = new Criteria(new Column("CRColumns", "COLUMN_ID"), new Long[]{lookUpColumnID, lookedUpColumnID}, QueryConstants.IN);
                 DataObject columnDetailsDO = ReportBIUtil.getColumnDetailsForCriteria(columnDetailsCrit);
                 if (columnDetailsDO != null) {
                     Iterator columnDetailsIterator = columnDetailsDO.getRows("CRColumns");
                     while (columnDetailsIterator.hasNext()) {
                         Row columnDetailsRow = (Row) columnDetailsIterator.next();
                         Long columnID = (Long) columnDetailsRow.get("COLUMN_ID");
                         if (columnID.equals(lookUpColumnID)) {
                             lookUpColumnName = (String) columnDetailsRow.get("COLUMN_NAME_ALIAS");
                         } else if (columnID.equals(lookedUpColumnID)) {
                             lookedUpColumnName = (String) columnDetailsRow.get("COLUMN_NAME_ALIAS");
                         }
                     }
                 }
                 lookUpDetails.put("lookUpColumnName", lookUpColumnName);
                 lookUpDetails.put("lookUpTableID", lookUpTableID);
                 lookUpDetails.put("lookedUpTableID", lookedUpTableID);
                 lookUpDetails.put("lookedUpColumnName", lookedUpColumnName);
                 tableAssociation.put(lookUpDetails);
             }
         } catch (Exception e) {
             out.log(Level.WARNING, " Exception while constructing JSONArray for tableAssociation", e);
         }
         return tableAssociation;
     }
     /**
      * Mutates and returns the same array: each module's numeric moduleID is rewritten as text and
      * a tableDetails array is attached, or left out when conversion returned null. Then, unless
      * this is a probe app account, the integration API receives the array and endTime for its MDM
      * modules. An exception stops the loop and returns the array as processed so far.
      */
     public JSONArray getAvailableModulesAndTables(JSONArray moduleDetails, String apiVersion,Long endTime){
          try {
             for(int i=0; i<moduleDetails.length();i++) {
                 JSONObject currentModule = (JSONObject)moduleDetails.get(i);
                 Long moduleID = currentModule.getLong("moduleID");
                 currentModule.put("moduleID", String.valueOf(moduleID));
                 DataObject tableDetailsDO = ReportBIUtil.getTableDetailsForModule(moduleID, apiVersion);
                 JSONArray availableTables = convertReportTableDetailsDOToJSON(tableDetailsDO);
                 currentModule.put("tableDetails", availableTables);
                 moduleDetails.put(i, currentModule);
             }
             if(analyticsPlusIntegrationAPI!=null && !SyMUtil.isProbeAppAccount()){
             	analyticsPlusIntegrationAPI.getIntegratedMDMModules(moduleDetails, endTime, null);
             	}
         } catch (Exception e) {
             out.log(Level.WARNING, "Exception in getting Available Report Modules and Tables for the user"+e);
         }
          return moduleDetails;
     }
     /**
      * Returns "" when no row matches or the lookup fails, so callers can compare the result
      * without a null check on those paths.
      */
     private static String getTableNameForTableID(Long tableID){
         String tableName = "";
         try {
             Criteria tableIDCriteria = new Criteria(new Column("ReportBIQuery", "TABLE_ID"), tableID, QueryConstants.EQUAL);
             DataObject reportTableIDDO = ReportBIUtil.getReportBITableDetails("ReportBIQuery", tableIDCriteria);
             if(reportTableIDDO != null && !reportTableIDDO.isEmpty()) {
                 Row reportTableRow = reportTableIDDO.getFirstRow("ReportBIQuery");
                 tableName = (String) reportTableRow.get("TABLE_NAME");
             }
         } catch (Exception e) {
             out.log(Level.WARNING, "Exception while fetching table name for Table ID", e);
         }
         return tableName;
     }
     /**
      * Returns null when the table ID has no ReportBIQuery row or the lookup fails;
      * getTableDataForTableID turns that into an error reply.
      */
     private static Long getModuleIDForTableID(Long tableID)  {
         Long moduleID = null;
         try {
             Criteria tableIDCriteria = new Criteria(new Column("ReportBIQuery", "TABLE_ID"), tableID, QueryConstants.EQUAL);
             DataObject reportTableIDDO = ReportBIUtil.getReportBITableDetails("ReportBIQuery", tableIDCriteria);
             if (reportTableIDDO != null && !reportTableIDDO.isEmpty()) {
                 Row reportTableRow = reportTableIDDO.getFirstRow("ReportBIQuery");
                 moduleID = (Long) reportTableRow.get("MODULE_ID");
             }
         } catch (Exception e) {
             out.log(Level.WARNING, "Exception while fetching module ID for Table ID"+e);
         }
         return moduleID;
     }
 
     /**
      * Every error reply has the same two keys, error_code and error_description, with the code
      * passed as a string.
      */
     public JSONObject setErrorDetails(String errorCode, String errorMessage){
         JSONObject jsonObject = new JSONObject();
         try{
             jsonObject.put("error_code", errorCode);
             jsonObject.put("error_description", errorMessage);
         }catch (Exception e){
             out.log(Level.SEVERE, "Exception while setting error details in message response ", e);
         }
         return jsonObject;
     }
     /**
      * Consent for one user. Only a stored STATUS of 3 (given) counts as granted. A missing group or
      * record, or an error, means false.
      */
     private boolean getReportBIConsent( Long userId ) {
         boolean consentStatus = false;
         try {
             JSONArray consentGroup = ConsentsUtil.getConsentDetails(BUSINESS_INTEL);
             if ( consentGroup != null && consentGroup.length() > 0 ) {
                 // Only the first consent in the group is checked against the per-user status
                 // record.
                 JSONObject consent = (JSONObject) consentGroup.get(0);
                 Long consentId = Long.valueOf( consent.getInt("CONSENT_ID") );
                 JSONObject consentStatusObject = ConsentStatusUtil.getConsentStatusDetail(consentId, userId);
                 if( consentStatusObject != null ) {
                     // STATUS is cast to Integer, so a value stored as another type raises a
                     // ClassCastException, which is logged and read as false.
                     int status = (Integer) consentStatusObject.get("STATUS");
                     consentStatus = status == 3;
                 }
             }
         } catch (Exception e) {
             out.log(Level.SEVERE, "Exception while getting Report BI Consent", e);
         }
         return consentStatus;
     }
     
     /**
      * Global consent, taken from the first consent in the BusinessIntel group. Only status 3 (given)
      * counts as granted, and any failure reads as false.
      */
     public Boolean getReportBIConsent() {
         Boolean consentStatus = false;
         try {
             JSONArray consentGroup = ConsentsUtil.getConsentDetails(BUSINESS_INTEL);
             if ( consentGroup != null && consentGroup.length() > 0 ) {
                 JSONObject consent = (JSONObject) consentGroup.get(0);
                 Long consentId = Long.valueOf( consent.getInt("CONSENT_ID") );
                 int status = ConsentStatusUtil.getConsentStatus(consentId);
                 consentStatus = status == 3;
             }
         } catch (Exception e) {
             out.log(Level.SEVERE, "Exception while getting Report BI Consent", e);
         }
         return consentStatus;
     }
     /**
      * Writes the consent named BIIntegerationRequire through PrivacySettingsUtil and mirrors it
      * in three integration parameters. Returns false when that consent row is missing, when the
      * save fails or on an exception.
      */
     public Boolean updateReportAPIConsent(Boolean status,Long userID,Long customerID,String userName) {
        Boolean consentUpdated = false;
        try{
            Row biIntegerationRow = DBUtil.getRowFromDB("Consent","CONSENT_NAME","BIIntegerationRequire");
            if(biIntegerationRow !=null){
                Long biIntegID = (Long)biIntegerationRow.get("CONSENT_ID");
                ArrayList consentArray = new ArrayList();
                HashMap consentJSON = new HashMap();
                consentJSON.put("id", biIntegID);
                consentJSON.put("status", status);
                consentJSON.put("desc", "");
                // Revoking the consent (status false) asks for the consent record to be deleted
                // rather than stored as false.
                consentJSON.put("isDelete", !status);
                consentArray.add(consentJSON);
                // The previous isAnalyticPlusEnabled value is kept before the parameters are
                // overwritten so it can be restored if saving the consent fails; the two plugin
                // parameters keep their new values in that case.
                String integrationStatus = SolutionUtil.getInstance().getIntegrationParamsValue("isAnalyticPlusEnabled");
                SolutionUtil.getInstance().updateIntegrationParameter("isAnalyticPlusEnabled", String.valueOf(status));
                SolutionUtil.getInstance().updateIntegrationParameter("AnalyticsPlus_Plugin_Enabled", String.valueOf(status));
                SolutionUtil.getInstance().updateIntegrationParameter("AnalyticsPlus_Plugin_Enabled_Time", String.valueOf(System.currentTimeMillis()));
                consentUpdated = PrivacySettingsUtil.saveConsentList(consentArray,userName,userID,customerID);
                if(!consentUpdated){
                    SolutionUtil.getInstance().updateIntegrationParameter("isAnalyticPlusEnabled", integrationStatus);
                } else if(analyticsPlusIntegrationAPI!=null){
                	analyticsPlusIntegrationAPI.updateAnalyticsPlusIntegrationStatusInMDM(String.valueOf(status));
                	}
            }
       
        
        }catch(Exception e){
            out.log(Level.SEVERE, "Exception while updating Report BI Consent", e);
        }
        return consentUpdated;
    }

    /**
     * Reads the request body as JSON, passes its "data" array to an asynchronous cleanup task for
     * deleted-data records, and replies with a MESSAGE once the task is scheduled, without waiting
     * for it. Any failure, including a body without "data", gives an empty JSON object.
     */
    public JSONObject checkLastSyncStatus(APIRequest apiRequest) {
        JSONObject responseJSON = new JSONObject();
        try {
            BufferedReader br = apiRequest.getHttpServletRequest().getReader();
            StringBuffer sbf = new StringBuffer();
            String s;
            // readLine drops line breaks, so the body is joined into one string before parsing;
            // JSON parsing is unaffected by that.
            while ((s = br.readLine()) != null) {
                sbf.append(s);
            }
            JSONObject jsonObject = new JSONObject(sbf.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            Properties props = new Properties();
            props.put("data", jsonArray);
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ReportBIDeletedDataTableCleanup");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            if(analyticsPlusIntegrationAPI!=null){
                // When the integration API yields a current user access token, it is added to the
                // task properties; otherwise the task is scheduled without one.
                String ticket = analyticsPlusIntegrationAPI.getCurrentUserAccessToken();
                if(ticket != null) {
                    props.put("ticket", ticket);
                }
            }
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.integration.analyticsplus.ReportBIDeletedDataCleanupInvoker", taskInfoMap, props);
            responseJSON.put("MESSAGE", "REPORTBIDELETEDDATA table cleanup process initiated successfully.");
        }
        catch(Exception e) {
            out.log(Level.WARNING, "[ReportBIDataCollector checkLastSyncStatus] Exception in checkLastSyncStatus method. Error : {0}", e.getMessage());
        }
        return responseJSON;
    }
}
