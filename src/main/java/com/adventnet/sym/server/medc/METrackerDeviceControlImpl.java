/*
 * Gathers device control usage statistics from the database, the tracking-parameter store and data
 * providers, and returns them as one Properties object for the tracker framework. The entry point
 * fills each property key with the JSON text of one getter, and each getter runs its own query or
 * provider call, catches its own exceptions and returns whatever it has built so far, usually an
 * empty JSONObject. Several getters share helpers, such as the per-policy trusted-device count
 * used when classifying removable storage settings, and the platform-split policy id lists used
 * for temporary access counts. Platform id 1 results go under plain keys and platform id 2 results
 * under keys prefixed with MAC_. The only state kept between calls is the Properties field, which
 * the entry point replaces before refilling it.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.agent.slot.AgentSlotProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.common.dataprovider.EmailConfigDataProvider;
import com.me.smp.common.util.METrackJSONFileUtil;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.dcm.api.v1.service.AuditBeanProcessService;
import com.me.smp.dcm.core.dataprovider.dcm.ArchiveDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.AuditDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.DCMDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.IDCMDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.IPolicyDataProvider;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements the tracker contract; getTrackerProperties is the method that drives every other
 * public getter in this class.
 */
public class METrackerDeviceControlImpl implements MEDCTracker {

  /**
   * Holds the result of the latest getTrackerProperties call and is handed out directly, so
   * callers receive this very object rather than a copy.
   */
  private Properties devControlTrackerProperties=new Properties();
  private Logger logger = Logger.getLogger("METrackLog");
  private String sourceClass= "METrackerDeviceControlImpl";
  /**
   * Key under which the table-count JSONObject is stored as an object rather than as text.
   */
  public final String table_data="Table_Data";
  
  @Override
  public Properties getTrackerProperties()
  {
    try{
    	SyMLogger.info(logger, sourceClass, "getProperties", "Device Control implementation starts...");
    	// A new instance is created only when the previous call left entries, so a Properties
    	// object returned earlier is not filled again by this call.
    	if(!devControlTrackerProperties.isEmpty()){
    		devControlTrackerProperties= new Properties();
    	}
    	devControlTrackerProperties.setProperty("Trusted_Device",getTrustedDeviceDetails().toString());
        devControlTrackerProperties.setProperty("Alert_Type",getAlertTypeDetails().toString());
        devControlTrackerProperties.setProperty("Policy_Status_By_Tech",getPolicyStatusDetailsByTech().toString());
        devControlTrackerProperties.setProperty("OverallPolicy_Status",getOverallPolicyStatusDetails().toString());
        devControlTrackerProperties.setProperty("TA_Status",getTemporaryAccessStatusDetails().toString());
        devControlTrackerProperties.setProperty("UniqueDevice",getUniqueDeviceDetails().toString());
        devControlTrackerProperties.setProperty("DeviceAudit_By_Type",getDeviceAuditDetailsByType().toString());
        devControlTrackerProperties.setProperty("FileAudit_By_Event",getFileAuditDetailsByEvent().toString());
        devControlTrackerProperties.setProperty("Report_Settings",getReportSettingsDetails().toString());
        devControlTrackerProperties.setProperty("RSD_ADVANCED_SETTING",getRSDAdvancedSettings().toString());
        devControlTrackerProperties.setProperty("Page_Clicks",getPageClickDetails().toString());
        devControlTrackerProperties.setProperty("Agent_Details",getAgentDetails().toString());
        devControlTrackerProperties.setProperty("FileShadowAudit_By_Event",getFileShadowAuditDetailsByEvent().toString());
        // Stored with put instead of setProperty because the value is a JSONObject.
        // Properties.getProperty returns only String values, so readers must fetch this key with
        // get. getAddonTableCounts rethrows its failures, and since it runs last, a failure there
        // leaves all earlier keys in place.
        devControlTrackerProperties.put(table_data, getAddonTableCounts());
    	SyMLogger.info(logger, sourceClass, "getTrackerProperties", "Device Control Summary : "+devControlTrackerProperties);
    	SyMLogger.info(logger, sourceClass, "getTrackerProperties", "Device Control implementation ends...");
    	return devControlTrackerProperties;
    	}
    	catch(Exception e){
    	SyMLogger.error(logger, sourceClass, "getTrackerProperties", "Exception : ", e);
    	return devControlTrackerProperties;
	   }
  }

  
  /**
   * Wraps getWhiteListCountPerDeviceType with debug logging. It returns null only when that call
   * throws before assigning; otherwise it returns the per-device-type map.
   */
  public JSONObject getTrustedDeviceDetails(){
	  
	  JSONObject jsonObject = null;
	  try{
		  SyMLogger.debug(logger, sourceClass, "getTrustedDeviceDetails", "Method invoked");
		  
		  jsonObject = getWhiteListCountPerDeviceType();
		  
		  SyMLogger.debug(logger, sourceClass, "getTrustedDeviceDetails", "Trusted Device Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getTrustedDeviceDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Counts alert settings per ALERT_TYPE using a grouped query on a raw connection. For example,
   * three rows of type A and one of type B give {"A":3,"B":1}, and rows with a null type are
   * skipped.
   */
  public JSONObject getAlertTypeDetails(){
	  JSONObject jsonObject = new JSONObject();
	  DataSet dataSet = null;
	  Connection connection = null;
	  try
	  {
		  SelectQuery sQuery = new SelectQueryImpl(Table.getTable("SMPAgentAlertSetting"));
		  sQuery.addSelectColumn(new Column("SMPAgentAlertSetting", "ALERT_TYPE"));
		  sQuery.addSelectColumn(new Column("SMPAgentAlertSetting", "ALERT_TYPE").count());
		  
		  List<Column> list = new ArrayList();
		  Column groupByCol = Column.getColumn("SMPAgentAlertSetting", "ALERT_TYPE");
		  list.add(groupByCol);
		  GroupByClause groupBy = new GroupByClause(list);
		  sQuery.setGroupByClause(groupBy);
		  
		  connection = RelationalAPI.getInstance().getConnection();
		  dataSet = RelationalAPI.getInstance().executeQuery(sQuery, connection);
		  // Column 1 is the grouped ALERT_TYPE and column 2 is its count, matching the order in
		  // which the select columns were added above.
		  while (dataSet.next()) {
			  Object alertType = dataSet.getValue(1);
			  Object alertTypeCount = dataSet.getValue(2);
			  if(alertType!=null && alertTypeCount!=null) {
				  jsonObject.put(alertType.toString(), alertTypeCount);
			  }
		  } 
		  
		  SyMLogger.debug(logger, sourceClass, "getAlertTypeDetails", "Alert Type Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getAlertTypeDetails", "Exception : ", exc);
	  }
	  finally{
		  try {
			  if (dataSet != null) {
				  dataSet.close();
			  }
			  if (connection != null) {
				  connection.close();
			  }
		  } 
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
	  
	  return jsonObject;
  }
  
  /**
   * Copies six counters from the tracking-parameter store into the result under the same names.
   * Each value is stored as returned by gettrackingParams with no default applied.
   */
  public JSONObject getPolicyStatusDetailsByTech(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  SyMLogger.debug(logger, sourceClass, "getPolicyStatusDetailsByTech", "Method invoked");
		  
		  jsonObject.put("Tech_Req",(Object) METrackJSONFileUtil.gettrackingParams("Tech_Req",null));
		  jsonObject.put("Approved",(Object) METrackJSONFileUtil.gettrackingParams("Approved",null));
		  jsonObject.put("Declined",(Object) METrackJSONFileUtil.gettrackingParams("Declined",null));
		  
		  jsonObject.put("MAC_Tech_Req",(Object) METrackJSONFileUtil.gettrackingParams("MAC_Tech_Req",null));
		  jsonObject.put("MAC_Approved",(Object) METrackJSONFileUtil.gettrackingParams("MAC_Approved",null));
		  jsonObject.put("MAC_Declined",(Object) METrackJSONFileUtil.gettrackingParams("MAC_Declined",null));
		  
		  SyMLogger.debug(logger, sourceClass, "getPolicyStatusDetailsByTech", "Policy Status Details By Tech : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getPolicyStatusDetailsByTech", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Builds policy counts per status for both platforms, then adds trashed, associated,
   * whitelist-association and dynamic custom group counts. Keys are taken from getPolicyStatus and
   * getMacPolicyStatus.
   */
  public JSONObject getOverallPolicyStatusDetails(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  SyMLogger.debug(logger, sourceClass, "getOverallPolicyStatusDetails", "Method invoked");
		  IPolicyDataProvider policyDataProvider = new DCMDataProvider();
		  // The outer map is keyed by platform id (1 or 2) and each inner map goes from status
		  // code to policy count; a platform missing from the outer map simply adds no status
		  // keys.
		  HashMap<Integer, HashMap> resultMap = policyDataProvider.getPolicyCountByStatus("Device");
		  
		  if(resultMap.containsKey(1)){
			  HashMap<Integer, Integer> winHashMap = resultMap.get(1);
			  // Every status code outside 0, 1, 2, 4 and 5 maps to an empty string key, so counts
			  // for such codes land under "" and each later one replaces the earlier.
			  for (Integer key : winHashMap.keySet()) {
				  jsonObject.put(getPolicyStatus(key), winHashMap.get(key));
			  }
		  }
		  
		  if(resultMap.containsKey(2)){
			  HashMap<Integer, Integer> macHashMap = resultMap.get(2);
			  for (Integer key : macHashMap.keySet()) {
				  jsonObject.put(getMacPolicyStatus(key), macHashMap.get(key));
			  }
		  }
		  
		  jsonObject.put("Trashed", policyDataProvider.getTrashedPolicyCount("Device", 1));
		  jsonObject.put("MAC_Trashed", policyDataProvider.getTrashedPolicyCount("Device", 2));
		  jsonObject.put("Associated_Policy", policyDataProvider.getAssociatedPolicyCount("Device",1));
		  jsonObject.put("MAC_Associated_Policy", policyDataProvider.getAssociatedPolicyCount("Device", 2));
		  // false counts whitelisted policies with no custom group join; true additionally
		  // requires the policy to reach a custom group through its configuration data.
		  jsonObject.put("POLICY_WT_ASSOCIATION",getPolicyWhiteListAssociationCount(false));
		  jsonObject.put("POLICY_WT_CG_ASSOCIATION",getPolicyWhiteListAssociationCount(true));
		  // Builds a provider query from the given id and counts its distinct CONFIG_DATA_ID
		  // values through DBUtil.
		  SelectQuery selectQuery = new SMPDataProviderUtil().getDynamicCGAssociatedCount(1010);
		  long count = DBUtil.getRecordActualCount(selectQuery, "ConfigData", "CONFIG_DATA_ID");
		  jsonObject.put("dynamic_Cg_Associated_Policy", count);
		  
		  SyMLogger.debug(logger, sourceClass, "getOverallPolicyStatusDetails", "Overall Policy Status Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getOverallPolicyStatusDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Starts from the status counts of getTACountByStatus and adds one file-access-setting count,
   * requested for platform id 1 only.
   */
  public JSONObject getTemporaryAccessStatusDetails(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  jsonObject=getTACountByStatus();
		  jsonObject.put("ta_fas_count",getTACountForFAS(1));
		  
		  SyMLogger.debug(logger, sourceClass, "getTemporaryAccessStatusDetails", "Temporary Access Status Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getTemporaryAccessStatusDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Keeps only device types whose deviceCount is positive, keyed by supportedDeviceID. The third
   * provider flag is TRUE here and FALSE in getDeviceAuditDetailsByType, which is otherwise
   * identical.
   */
  public JSONObject getUniqueDeviceDetails(){
	  JSONObject jsonObject = new JSONObject();
	  try{
		  SyMLogger.debug(logger, sourceClass, "getUniqueDeviceDetails", "Method invoked");
		  IDCMDataProvider dcmDataProvider = new DCMDataProvider();
		  List<HashMap<String,Object>> mapList = dcmDataProvider.getSupportedDevicesAudit(Boolean.TRUE,Boolean.FALSE, Boolean.TRUE);
		 
		  for (HashMap<String, Object> map : mapList) {
		
			   // The cast requires deviceCount to be a Long; another numeric type throws
			   // ClassCastException, which the catch below logs, returning the entries added so
			   // far.
			   if(map.get("deviceCount")!=null && (Long)map.get("deviceCount")>0L){
		      
			   jsonObject.put(map.get("supportedDeviceID").toString(),map.get("deviceCount"));
			   }
		  }
		  SyMLogger.debug(logger, sourceClass, "getUniqueDeviceDetails", "Unique Device Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getUniqueDeviceDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Same filtering as getUniqueDeviceDetails but with the provider's third flag set to FALSE. For
   * example, entries {id 3, count 0} and {id 5, count 7} yield {"5":7}.
   */
  public JSONObject getDeviceAuditDetailsByType(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  SyMLogger.debug(logger, sourceClass, "getDeviceAuditDetailsByType", "Method invoked");
		  IDCMDataProvider dcmDataProvider = new DCMDataProvider();
		  List<HashMap<String,Object>> mapList = dcmDataProvider.getSupportedDevicesAudit(Boolean.TRUE,Boolean.FALSE, Boolean.FALSE);
		 
		  for (HashMap<String, Object> map : mapList) {
			  	if(map.get("deviceCount")!=null && (Long)map.get("deviceCount")>0L){
		      
			  	jsonObject.put(map.get("supportedDeviceID").toString(),map.get("deviceCount"));
			  	}
		    }
		  SyMLogger.debug(logger, sourceClass, "getDeviceAuditDetailsByType", "Device Audit By Type : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getDeviceAuditDetailsByType", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Maps each file operation type id to its audit occurrence count, treating a null occurrence as
   * 0 and omitting zero counts. For example, {id 2, occurance 4} and {id 3, occurance null} give
   * {"2":4}.
   */
  public JSONObject getFileAuditDetailsByEvent(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  List<HashMap<String,Object>> fileOperationList=new DCMDataProvider().getFileOperationTypesWithAuditCount();
		  for(HashMap<String,Object> fileOperationMap:fileOperationList){
			  
			  String eventTypeId=fileOperationMap.get("id").toString();
			  Integer occurance=(fileOperationMap.get("occurance")!=null)?(Integer)fileOperationMap.get("occurance"):0;
			  if(occurance>0){
				 
				  jsonObject.put(eventTypeId,occurance);
				  
			  }
		  }
		  SyMLogger.debug(logger, sourceClass, "getFileAuditDetailsByEvent", "File Audit By Type : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getFileAuditDetailsByEvent", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Thin wrapper that returns getAuditSetting's result and logs it at debug level.
   */
  public JSONObject getReportSettingsDetails(){
	  
	  JSONObject jsonObject = new JSONObject();
	  try{
		  jsonObject = getAuditSetting();
		  
		  SyMLogger.debug(logger, sourceClass, "getReportSettingsDetails", "Report Settings Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getReportSettingsDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  /**
   * Summarises file-access settings and removable storage handling across device policies. Every
   * key is written only when the join returns at least one row, so with no such policies the
   * result is an empty object.
   */
  public JSONObject getRSDAdvancedSettings(){
	  
	  JSONObject jsonObject = new JSONObject();
	  int noChange = 0;
	  int block = 0;
	  int allow = 0;
	  int allowAll = 0;
	  try {
			  // The inner join limits the data object to policies that have a DPFileAccessControl
			  // row, so the policy count and all counts below ignore policies without one.
			  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DevicePolicy"));
			  selectQuery.addJoin(new Join("DevicePolicy", "DPFileAccessControl",
						new String[] { "DEVICE_POLICY_ID" }, new String[] { "DEVICE_POLICY_ID" }, Join.INNER_JOIN));
			  selectQuery.addSelectColumn(new Column(null, "*"));
			  
			  DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			  if (!dataObject.isEmpty()) {
			
				  // getDOSize counts rows of one table in the loaded data object, optionally
				  // filtered by a criteria, so these counts need no extra database round trips.
				  jsonObject.put("Policy_count", DBUtil.getDOSize(dataObject, "DevicePolicy"));
				  jsonObject.put("File_Size", DBUtil.getDOSize(dataObject, "DPFileAccessControl",
							new Criteria(Column.getColumn("DPFileAccessControl", "BLOCK_CREATE_FILE_SIZE"), Integer.valueOf(0), QueryConstants.GREATER_THAN)));

			      jsonObject.put("File_Extension", DBUtil.getDOSize(dataObject, "DPFileAccessControl",
			              new Criteria(Column.getColumn("DPFileAccessControl", "FILE_TYPE_FILTERING_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));

			      jsonObject.put("Block_File_Copy", DBUtil.getDOSize(dataObject, "DPFileAccessControl",
			              new Criteria(Column.getColumn("DPFileAccessControl", "BLOCK_COPY_FILE_FROM_USB_OPERATION"), Boolean.TRUE, QueryConstants.EQUAL)));

			      jsonObject.put("Read_Only", DBUtil.getDOSize(dataObject, "DPFileAccessControl",
			              new Criteria(Column.getColumn("DPFileAccessControl", "ENABLE_READONLY"), Boolean.TRUE, QueryConstants.EQUAL)));
			      
				  Iterator  policyIterator = dataObject.getRows("DevicePolicy");
				  // bit of the removable storage device type in the device masks
				  Integer rsdId = 2;
				  Integer blockedDevice = new Integer(0), enabledDevice = new Integer(0), nochangeDevice = new Integer(0), readonlyDevice = new Integer(0);
				  
				  // Each policy falls into at most one bucket, checked in this order: disabled, no
				  // change, enabled. For example, DISABLED_DEVICES 6 (binary 110) gives 6 & 2 ==
				  // 2, so the policy takes the disabled branch even if its no-change mask also has
				  // that bit.
				  while (policyIterator.hasNext()) {
					  Row policyRow = (Row) policyIterator.next();
					  // These masks are unboxed in the bit tests below, so a null mask raises
					  // NullPointerException and the catch logs it, leaving the summary keys
					  // unset.
					  blockedDevice = (Integer) policyRow.get("DISABLED_DEVICES");
					  enabledDevice = (Integer) policyRow.get("ENABLED_DEVICES");
					  nochangeDevice = (Integer) policyRow.get("NO_CHANGE_DEVICES");
					  readonlyDevice = (Integer) policyRow.get("READONLY_DEVICES");
					  
					  if((rsdId & blockedDevice) == rsdId) {
						  Long policyId = (Long) policyRow.get("POLICY_ID");
						  // A disabled policy that still has at least one whitelist for device
						  // type 2 is counted as Allow; one with none is counted as Block.
						  int wlCount = getRSDTrustedDeviceCount(policyId);
						  if(wlCount>0) {
							  allow++;
						  }
						  else {
							  block++;
						  }
					  }
					  else if((rsdId & nochangeDevice) == rsdId){
						  noChange++;
					  }
					  else if((rsdId & enabledDevice) == rsdId){
						  allowAll++;
					  }
				  } 
			
				  jsonObject.put("Allow", allow);
				  jsonObject.put("Full_Allow", allowAll);
				  jsonObject.put("Block", block);
				  jsonObject.put("No_change", noChange);
				  
				  DCMDataProvider dcmDataProvider=new DCMDataProvider();
				  // The file shadow counts come from the provider and are added only inside this
				  // non-empty branch, like the other keys.
				  jsonObject.put("FileShadow_Policy_Count",dcmDataProvider.getPolicyCountWithFileShadow());
				  jsonObject.put("FileShadow_Policy_Deployment_Count",dcmDataProvider.getDeployPolicyCountWithFileShadow(true));
			  }
			  SyMLogger.debug(logger, sourceClass, "getRSDAdvancedSettings", "Removable Storage Device Advanced Settings Details : "+jsonObject.toString());
		}
		catch (Exception exc) {
			SyMLogger.error(logger, sourceClass, "getRSDAdvancedSettings", "Exception : ", exc);
		}
	  return jsonObject;
  }
  
  /**
   * Reads the feature-tracking entry for table view counts and copies the ClickCount of each view
   * listed in either device control constant array. Keys not in those arrays are skipped.
   */
  public JSONObject getPageClickDetails(){
	  JSONObject jsonObject = new JSONObject(); 
	  Object fileContentJSON = null;
	  try{
		  org.json.simple.JSONObject filejsonObject = DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("EMBER_TABLE_VIEW_COUNT");
		  
		  for (Object key : filejsonObject .keySet()) {
		  			  if(Arrays.asList(METrackerDeviceControlConstants.DCP_REPORT_VIEWS).contains(key)|| Arrays.asList(METrackerDeviceControlConstants.DCP_VIEWS).contains(key)){
					  
					  fileContentJSON = filejsonObject.get(key);
					  // Each matching value must be a simple-JSON object; its ClickCount may be
					  // absent, in which case put receives null.
					  jsonObject.put(key.toString()+"", ((org.json.simple.JSONObject) fileContentJSON).get("ClickCount"));
		  			  }
		  }
		  
		  SyMLogger.debug(logger, sourceClass, "getPageClickDetails", "Page Click Details : "+jsonObject.toString());
	  } catch (Exception exc) {
		  SyMLogger.error(logger, sourceClass, "getPageClickDetails", "Exception : ", exc);
	  }
	  return jsonObject;
  }
  
  
  /**
   * Maps a Windows policy status code to its tracker key: 0 Draft, 1 Yet_To_Publish, 2 Published,
   * 4 Pending, 5 Declined. Any other code, including 3, returns an empty string.
   */
  private String getPolicyStatus(Integer statusId){
	  String sourceMethod="getPolicyStatus";
	  String status= "";
	  SyMLogger.debug(logger, sourceClass, sourceMethod, "getPolicyStatus method invoked:");
	  if(statusId == 2){
		  status = "Published";
	  }
	  else if(statusId == 0){
		  status = "Draft";
	  }
	  else if(statusId == 1){
		  status = "Yet_To_Publish";
	  }
	  else if(statusId == 4){
		  status = "Pending";
	  }
	  else if(statusId == 5){
		  status = "Declined";
	  }
	  
	  return status;
  }
  
   /**
    * Same mapping as getPolicyStatus with a MAC_ prefix on each key, for example 2 becomes
    * MAC_Published. Unmatched codes also return an empty string.
    */
   private String getMacPolicyStatus(Integer statusId){
	  String sourceMethod="getPolicyStatus";
	  String status= "";
	  SyMLogger.debug(logger, sourceClass, sourceMethod, "getPolicyStatus method invoked:");
	  if(statusId == 2){
		  status = "MAC_Published";
	  }
	  else if(statusId == 0){
		  status = "MAC_Draft";
	  }
	  else if(statusId == 1){
		  status = "MAC_Yet_To_Publish";
	  }
	  else if(statusId == 4){
		  status = "MAC_Pending";
	  }
	  else if(statusId == 5){
		  status = "MAC_Declined";
	  }
	  
	  return status;
  }
  
  private String removeSerialNumber(String path){
	  String outputPath = path;
	  path = path.replace("\\", "/");
	  String[] segment = path.split("/");
	  if (segment.length >= 2) {
		  outputPath = segment[0].concat(File.separator).concat(segment[1]);
	  }
	  return outputPath;
  }
  
  /**
   * Builds audit and archive settings, starting from default values so that any setting whose row
   * is missing keeps its default. On exception it logs and returns the bean as filled so far.
   */
  public JSONObject getAuditSetting() {
    	JSONObject auditWrapperBean = new JSONObject();
        DataObject deviceAuditSettingsDO = null;
        try {
            // All audit and email lookups below use customer id 1. The archive lookup is the only
            // one that walks every customer.
            Long customerId = 1L;
            
            auditWrapperBean.put("Device_Enabled", AuditSettingConstants.DEFAULT_REPORT_STATE);
            auditWrapperBean.put("File_Enabled", AuditSettingConstants.DEFAULT_REPORT_STATE);
            auditWrapperBean.put("FileShadow_Enabled", AuditSettingConstants.DEFAULT_REPORT_STATE);
            auditWrapperBean.put("Device_Retention_Days", AuditSettingConstants.DEFAULT_DAYS_TO_RETAIN);
            auditWrapperBean.put("File_Retention_Days", AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);
            auditWrapperBean.put("FileShadow_Retention_Days", AuditSettingConstants.DEFAULT_DAYS_TO_RETAIN);
            
            auditWrapperBean.put("EMail_Configured", Boolean.FALSE);
            // The flag is true when the provider returns a non-empty data object for request type
            // 1 and this customer.
            Boolean taMailConfigured=!(new EmailConfigDataProvider().getAgentRequestMailDO(1, customerId).isEmpty());
            auditWrapperBean.put("TA_EMail_Configured", taMailConfigured);
            
            HashMap<Long,HashMap<String, Object>> archiveCustomerMap=new ArchiveDataProvider().getArchiveSettings(AuditSettingConstants.DEVICE_CONTROL_ARCHIVE_MODULE_ID);
            Boolean archEnabled = false;
            Integer archDaysToRetain= 0;
            if(!archiveCustomerMap.isEmpty()){
            	// Each customer with non-empty archive settings overwrites the previous values, so
            	// the customer visited last by getCustomers decides both archive keys.
            	for(Long customerID : CustomerInfoUtil.getInstance().getCustomers()){
            		
            		HashMap<String, Object> archiveMap=archiveCustomerMap.get(customerID);
            		if(archiveMap != null && !archiveMap.isEmpty()){
            			archEnabled = (Boolean)archiveMap.get("isEnabled");
            			archDaysToRetain = (Integer)archiveMap.get("daysToRetain");
            		}
            	}
            }
            auditWrapperBean.put("ARCHIVE_ENABLED", archEnabled);
            auditWrapperBean.put("ARCHIVE_RETENTION_DAYS", archDaysToRetain);
            
            deviceAuditSettingsDO = new AuditDataProvider().getAuditSettingDO(customerId);
            Criteria modulecriteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.DEVICE_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL);
            // The data object may hold rows for several modules; each getRow call picks the single
            // AuditSetting row for one module id, and the file and file shadow lookups run even
            // when the device row is missing.
            if(!deviceAuditSettingsDO.isEmpty()){
                Row row = deviceAuditSettingsDO.getRow("AuditSetting",modulecriteria);
                if(row!=null){
                    auditWrapperBean.put("Device_Enabled", (Object) row.get("IS_REPORT_ENABLED"));
                    auditWrapperBean.put("Device_Retention_Days",  (Object) row.get("DAYS_TO_MAINTAIN"));
                    List<Long> devTypeList = new AuditBeanProcessService().getSelectedDeviceTypes(deviceAuditSettingsDO);
                    // The list is stored in its toString form, for example "[1, 2]", rather than
                    // as a JSON array.
                    auditWrapperBean.put("Selected_Device_Types", devTypeList.toString());
                    Row mailRow = deviceAuditSettingsDO.getRow("AuditSettingEmail",new Criteria(Column.getColumn("AuditSettingEmail","AUDIT_SETTING_ID"),row.get("AUDIT_SETTING_ID"),QueryConstants.EQUAL));
                    if(mailRow!=null){
                   auditWrapperBean.put("EMail_Configured", (mailRow.get("EMAIL_IDS")!=null && mailRow.get("EMAIL_IDS").toString().length()>5) );
                    }
                }
                modulecriteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.FILE_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL);
                row = deviceAuditSettingsDO.getRow("AuditSetting",modulecriteria);
                if(row!=null){
                    auditWrapperBean.put("File_Enabled", (Object) row.get("IS_REPORT_ENABLED"));
                    auditWrapperBean.put("File_Retention_Days",  (Object) row.get("DAYS_TO_MAINTAIN"));
                }
                modulecriteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.FILESHADOW_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL);
                row = deviceAuditSettingsDO.getRow("AuditSetting",modulecriteria);
                if(row!=null){
                    auditWrapperBean.put("FileShadow_Enabled", (Object) row.get("IS_REPORT_ENABLED"));
                    auditWrapperBean.put("FileShadow_Retention_Days",  (Object) row.get("DAYS_TO_MAINTAIN"));
                }

            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"getAuditSetting method exception:"+ ex);
        }
        return  auditWrapperBean;
    }
  
  /**
   * Counts the distinct whitelists attached to a policy that cover device type 2, returning 0 when
   * none match or when the query fails.
   */
  public int getRSDTrustedDeviceCount(Long policyId) {
	  String sourceMethod = "getRSDTrustedDeviceCount";
	  int wlCount = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WhitelistDetails"));
			selectQuery.addJoin(new Join("WhitelistDetails", "WhitelistToDeviceType",
					new String[] { "WHITELIST_ID" }, new String[] { "WHITELIST_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("WhitelistDetails", "PolicyToWhitelistRel",
					new String[] { "WHITELIST_ID" }, new String[] { "WHITELIST_ID" }, Join.INNER_JOIN));
			
			// Both criteria must hold: the whitelist must be mapped to device type 2 and linked to
			// the given policy.
			Criteria criteria = new Criteria(Column.getColumn("WhitelistToDeviceType", "SUPPORTED_DEVICE_TYPE_ID"),Integer.valueOf(2),QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyToWhitelistRel", "POLICY_ID"),policyId,QueryConstants.EQUAL)); 
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("WhitelistDetails", "WHITELIST_ID"));
			selectQuery.setDistinct(true);
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			  if (!dataObject.isEmpty()) {
				  wlCount = DBUtil.getDOSize(dataObject, "WhitelistDetails");
			  }
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
		}
	  return wlCount;
  }
  
  /**
   * Counts temporary-access policies by status and platform from one joined load, then splits
   * draft policies into plain drafts and agent requests. Every key is written only when at least
   * one policy has a TemporaryAccess row.
   */
  public JSONObject getTACountByStatus() {
      String sourceMethod = "getTACountByStatus";
      JSONObject jsonObject = new JSONObject();
      int draft = 0;
      int agentRequest = 0;
      int macDraft = 0;
      int macAgentRequest = 0;
      
      try {
	      // Inner join on TemporaryAccess, so only policies with at least one temporary access row
	      // are loaded, and both tables' rows are available to the in-memory counts below.
	      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
	      selectQuery.addJoin(new Join("Policy", "TemporaryAccess", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
	
	      selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("Policy", "PLATFORM_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("Policy", "STATUS"));
	      selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "ALLOWED_DEVICES"));
	      selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "POLICY_ID"));
	      selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TA_TYPE"));
	       
	      DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	      
	      if (!dataObject.isEmpty()) {
	          // Returns policy ids with status 2 or 6, split by platform, so the instance counts
	          // below include temporary access rows only for policies in those states.
	          HashMap<Integer,List<Long>> listHashMap = getPolicyIdsFromDO(dataObject);
	          
	          Criteria winTACriteria = new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), listHashMap.get(Integer.valueOf(1)).toArray(), QueryConstants.IN);
	          Criteria macTACriteria = new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), listHashMap.get(Integer.valueOf(2)).toArray(), QueryConstants.IN);
	          
	          Criteria winOsCriteria = new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
	          
	          jsonObject.put("Published", DBUtil.getDOSize(dataObject, "Policy", winOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL))));
	          jsonObject.put("Declined", DBUtil.getDOSize(dataObject, "Policy", winOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(5), QueryConstants.EQUAL))));
	          jsonObject.put("Approved", DBUtil.getDOSize(dataObject, "Policy", winOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(6), QueryConstants.EQUAL))));
	          // ALLOWED_DEVICES equal to 0 counts as an all-instance grant and any other value as
	          // a device-instance or path grant, so each matching row falls into exactly one of
	          // the two counts.
	          jsonObject.put("ta_all_instance", DBUtil.getDOSize(dataObject, "TemporaryAccess", winTACriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "ALLOWED_DEVICES"), Integer.valueOf(0), QueryConstants.EQUAL))));
	          jsonObject.put("ta_device_instance_path", DBUtil.getDOSize(dataObject, "TemporaryAccess", winTACriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "ALLOWED_DEVICES"), Integer.valueOf(0), QueryConstants.NOT_EQUAL))));
	          
	          Criteria macOsCriteria = new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), Integer.valueOf(2), QueryConstants.EQUAL);
	          jsonObject.put("MAC_Published", DBUtil.getDOSize(dataObject, "Policy", macOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL))));
	          jsonObject.put("MAC_Declined", DBUtil.getDOSize(dataObject, "Policy", macOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(5), QueryConstants.EQUAL))));
	          jsonObject.put("MAC_Approved", DBUtil.getDOSize(dataObject, "Policy", macOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(6), QueryConstants.EQUAL))));
	          jsonObject.put("MAC_ta_all_instance", DBUtil.getDOSize(dataObject, "TemporaryAccess", macTACriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "ALLOWED_DEVICES"), Integer.valueOf(0), QueryConstants.EQUAL))));
	          jsonObject.put("MAC_ta_device_instance_path", DBUtil.getDOSize(dataObject, "TemporaryAccess", macTACriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "ALLOWED_DEVICES"), Integer.valueOf(0), QueryConstants.NOT_EQUAL))));
	
	          // Each Windows draft (status 0) policy is counted as Pending when it has a
	          // TemporaryAccess row with TA_TYPE 4, otherwise as Draft. For example, three drafts
	          // where one has such a row give Draft 2 and Pending 1.
	          Iterator iterator = dataObject.getRows("Policy",winOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL)));
	          while (iterator.hasNext()) {
	              Row policyRow = (Row) iterator.next();
	              Criteria internalCriteria = new Criteria(Column.getColumn("TemporaryAccess", "TA_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL);
	              internalCriteria = internalCriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyRow.get("POLICY_ID"), QueryConstants.EQUAL));
	              Row taRow= dataObject.getRow("TemporaryAccess",internalCriteria);
	              if(taRow==null){
	                  draft += 1;
	              } else {
	                  agentRequest += 1;
	              }
	          }
	          // Same split as the Windows loop, applied to status 0 policies of platform id 2.
	          Iterator macIterator= dataObject.getRows("Policy",macOsCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL)));
	          while(macIterator.hasNext()){
	              Row policyRow = (Row) macIterator.next();
	              Criteria internalCriteria = new Criteria(Column.getColumn("TemporaryAccess", "TA_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL);
	              internalCriteria = internalCriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyRow.get("POLICY_ID"), QueryConstants.EQUAL));
	              Row taRow= dataObject.getRow("TemporaryAccess",internalCriteria);
	              if(taRow==null){
	                  macDraft += 1;
	              } else {
	                  macAgentRequest += 1;
	              }
	          }
	          jsonObject.put("Draft", draft);                 
	          jsonObject.put("Pending", agentRequest);
	          jsonObject.put("MAC_Draft", macDraft);                 
	          jsonObject.put("MAC_Pending", macAgentRequest);
	          
	          jsonObject.put("ta_user_count",getDCPTAUserCount());
	      }
      } 
      catch (Exception ex) {
          SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
      }
      return jsonObject;
  }
  
  /**
   * Counts accounts that hold the DeviceControlTempAccess_Admin role and exactly two of the four
   * listed device control roles. The outer query groups role rows per account and keeps groups of
   * size two.
   */
  public int getDCPTAUserCount(){
      String sourceMethod = "getDCPTAUserCount";
      int userCount = 0;
      try {
          Long[] accIds = null;
          String derivedTableQuery = "derivedTableQuery";
          SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccount"));
          sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
          sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
          // Inner query listing the accounts that have DeviceControlTempAccess_Admin; joining it
          // as a derived table limits the outer query to those accounts.
          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));
          selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
          selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
          selectQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "DeviceControlTempAccess_Admin", QueryConstants.EQUAL));
          selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
          DerivedTable derivedTable = new DerivedTable(derivedTableQuery, selectQuery);
          sq.addJoin(new Join(Table.getTable("AaaAccount"), derivedTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
          Criteria crit =  new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"DeviceControlMgmt_Read", "DeviceControlTempAccess_Admin", "DeviceControlMgmt_Write", "DeviceControlMgmt_Admin"}, QueryConstants.IN);
          sq.setCriteria(crit);
          Column accIdCol = Column.getColumn("AaaAccount", "ACCOUNT_ID");
          sq.addSelectColumn(accIdCol);
          List grpList = new ArrayList();
          grpList.add(accIdCol);
          // The HAVING clause keeps an account only when it matches exactly two of the listed
          // roles. For example, an account with TempAccess_Admin and Mgmt_Read counts, while one
          // that also has Mgmt_Write (three matches) does not.
          Criteria havingCrit = new Criteria(accIdCol.count(), (Object)Integer.valueOf(2), QueryConstants.EQUAL);
          sq.setGroupByClause(new GroupByClause(grpList, havingCrit));
          DataObject dataObject = SyMUtil.getPersistence().get(sq);
          // After grouping, each result row is one account, so the AaaAccount row count is the
          // number of qualifying users.
          if(!dataObject.isEmpty() && dataObject.size("AaaAccount")>0){
              userCount = dataObject.size("AaaAccount");
          }
      }catch (DataAccessException e) {
          SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : " , e);
      }
      return userCount;
  }
  
	/**
	 * Counts distinct whitelist ids per supported device type with a grouped query on a raw
	 * connection. For example, whitelists 7 and 9 both mapped to type 2 give {"2":2}, and null
	 * device types or counts are skipped.
	 */
	public JSONObject getWhiteListCountPerDeviceType() {
		String sourceMethod = "addupdateWhitelistToDeviceTypeRel";
		DataSet ds = null;
		Connection con = null;
		JSONObject resultJson = new JSONObject();
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();

			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("WhitelistToDeviceType"));
			Column deviceTypeCol = new Column("WhitelistToDeviceType",
					"SUPPORTED_DEVICE_TYPE_ID");
			Column whitelistIdCol = new Column("WhitelistToDeviceType",
					"WHITELIST_ID");
			// Counting distinct ids means a whitelist mapped to the same device type more than
			// once is counted once for that type.
			Column whitelistCountCol = whitelistIdCol.distinct().count();
			List<Column> grpList = new ArrayList();
			grpList.add(deviceTypeCol);
			GroupByClause groupBy = new GroupByClause(grpList);
			selectQuery.setGroupByClause(groupBy);
			selectQuery.addSelectColumn(deviceTypeCol);
			selectQuery.addSelectColumn(whitelistCountCol);

			ds = relAPI.executeQuery(selectQuery, con);
			while (ds.next()) {
				Object deviceType = ds.getValue(1);
				Object wlCount = ds.getValue(2);
				if (deviceType != null && wlCount != null) {
					resultJson.put(deviceType.toString(), wlCount);
				}
			}
			ds.close();
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, sourceMethod + " Exception : ", e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
			}
		}
		return resultJson;
	}

	/**
	 * Copies three install-related counters from the tracking store, skipping any that are null,
	 * then adds the refresh interval currently applied by the agent slot provider.
	 */
	public JSONObject getAgentDetails(){
		String sourceMethod = "getAgentDetails";	
		JSONObject agentDetails = new JSONObject();
		try{
			new METrackJSONFileUtil();
			Object count = METrackJSONFileUtil.gettrackingParams("manual_install", null);
            if(count  != null)
            {
            	agentDetails.put("manual_install", count);
            }
            count = METrackJSONFileUtil.gettrackingParams("domain_install", null);
            if(count  != null)
            {
            	agentDetails.put("domain_install", count);
            }
            count = METrackJSONFileUtil.gettrackingParams("close_install_wizard", null);
            if(count  != null)
            {
            	agentDetails.put("close_install_wizard", count);
            }
            agentDetails.put("refresh_cycle", AgentSlotProvider.getInstance().getAppliedRefreshInterval());
	    }
		catch(Exception ex){
			 SyMLogger.error(logger, sourceClass, sourceMethod, sourceMethod+" Exception  : ", ex);
		 }
		return agentDetails;
	}
	
	  /**
	   * Maps each file shadow event type id to its audit count, treating a null occurrence as 0
	   * and omitting zero counts, in the same way as getFileAuditDetailsByEvent but reading from
	   * Properties entries.
	   */
	  public JSONObject getFileShadowAuditDetailsByEvent(){
		  
		  JSONObject jsonObject = new JSONObject();
		  try{
			  List<Properties> properties = new DCMDataProvider().getFileShadowAuditCountByEventType();
			  for(Properties prop : properties){
				  
				  String eventTypeId = prop.get("id").toString();
				  Integer occurance=(prop.get("occurance")!=null)?(Integer)prop.get("occurance"):0;
				  if(occurance>0){
					 
					  jsonObject.put(eventTypeId,occurance);
					  
				  }
			  }
			  SyMLogger.debug(logger, sourceClass, "getFileShadowAuditDetailsByEvent", "File Shadow Audit By Type : "+jsonObject.toString());
		  } catch (Exception exc) {
			  SyMLogger.error(logger, sourceClass, "getFileShadowAuditDetailsByEvent", "Exception : ", exc);
		  }
		  return jsonObject;
	  }
	  
	  
	  /**
		  * @returns Returns the JSONObject contains table names and its count
		  * @throws Exception when counting the table records fails
	  */  
	  private JSONObject getAddonTableCounts() throws Exception  {

		  final String methodName = "getAddonTableCounts";
		  try {
			  JSONObject jsonObject = new JSONObject();
			  SelectQuery selectQuery = null;
			  
			  // Built before the raw counts but given its criteria only at the end, since just the
			  // last count uses this joined query.
			  selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
			  selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
			  
			  // Each call counts records of one table by its id column with no filter.
			  jsonObject.put("DeviceAuditEvents", DBUtil.getRecordActualCount("DeviceAuditEvents", "DEVICEAUDIT_ID", null));
			  jsonObject.put("FileAuditOperation", DBUtil.getRecordActualCount("FileAuditOperation", "FILEAUDIT_ID", null));
			  jsonObject.put("FileShadowInfo", DBUtil.getRecordActualCount("FileShadowInfo", "FILE_SHADOW_INFO_ID", null));
			  jsonObject.put("DeviceScanEvents", DBUtil.getRecordActualCount("DeviceScanEvents", "DEVICESCAN_ID", null));
			  jsonObject.put("FileShadowAudit", DBUtil.getRecordActualCount("FileShadowAudit", "FILESHADOW_AUDIT_ID", null));
			  jsonObject.put("ResourceUserPolicy", DBUtil.getRecordActualCount("ResourceUserPolicy", "USER_POLICY_ID", null));
		        
			  // Counts resource-policy rows whose joined Policy has POLICY_TYPE Device.
			  selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "Device", QueryConstants.EQUAL));
			  jsonObject.put("DCM_Resource_Policies", DBUtil.getRecordActualCount(selectQuery, "ResourcePolicy", "RESOURCE_POLICY_ID"));
			  return jsonObject;
		  } 
		  catch (Exception exp) {
	         logger.log(Level.SEVERE,"Exception occurred in Class : METrackerDeviceControlImpl ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
			  // The original exception is wrapped and rethrown, so getTrackerProperties sees the
			  // failure and logs it.
			  throw new Exception(exp);
		  }
	  }
	  
	  /**
	   * Returns a map from platform id to the ids of loaded policies with status 2 or 6: key 1 for
	   * Windows and key 2 for platform 2. Rows on any other platform are ignored. Both keys are
	   * present unless reading a row throws.
	   */
	  private HashMap<Integer,List<Long>> getPolicyIdsFromDO(DataObject dataObject){
		  String methodName = "getPolicyIdsFromDO";
		  HashMap<Integer,List<Long>> listHashMap = new HashMap<>();
		  List<Long> winPolicyIds = new ArrayList<>();
		  List<Long> macPolicyIds = new ArrayList<>();
		  try {
			  Criteria criteria = new Criteria(Column.getColumn("Policy", "STATUS"), new Object[] { Integer.valueOf(2), Integer.valueOf(6) }, QueryConstants.IN);
			  Iterator iterator = dataObject.getRows("Policy", criteria);
			  while (iterator.hasNext()) {
				  Row row = (Row) iterator.next();
				  // The cast to Integer assumes PLATFORM_ID is loaded as an Integer; a null value
				  // throws inside the try, and both list keys are then missing.
				  if(((Integer) row.get("PLATFORM_ID")).intValue() == 1){
					  winPolicyIds.add((Long) row.get("POLICY_ID"));
				  }
				  else if(((Integer) row.get("PLATFORM_ID")).intValue() == 2){
					  macPolicyIds.add((Long) row.get("POLICY_ID"));
				  }
			  }
			  listHashMap.put(1,winPolicyIds);
			  listHashMap.put(2,macPolicyIds);
		  }
		  catch (Exception exp) {
			  logger.log(Level.SEVERE,"Exception occurred in Class : METrackerDeviceControlImpl ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
		  }
		  return listHashMap;
	  }
	  
	  /**
	   * Counts published (status 2), non-deleted Device policies that are linked to a non-deleted
	   * whitelist of type 1. With the flag set, a policy must also reach a custom group through
	   * its configuration data.
	   */
	  private int getPolicyWhiteListAssociationCount(boolean includeCGAssociation)
	  {  
	     int count=0; 
	     Criteria criteria = null; 
	  	 try{	
	  		 criteria = new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
	  		 criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL)); 
	  		 criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "Device", QueryConstants.EQUAL)); 
	   	  	 criteria = criteria.and(new Criteria(Column.getColumn("WhitelistDetails", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL)); 
	   	  	 criteria = criteria.and(new Criteria(Column.getColumn("WhitelistDetails", "WHITELIST_TYPE"), Integer.valueOf(1),QueryConstants.EQUAL)); 
		  	 SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("Policy"));
		     selectQuery.addJoin(new Join("Policy", "PolicyToWhitelistRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
		     selectQuery.addJoin(new Join("PolicyToWhitelistRel", "WhitelistDetails", new String[]{"WHITELIST_ID"}, new String[]{"WHITELIST_ID"}, Join.INNER_JOIN));
		     // These joins are inner joins, so they add a requirement: a policy with no
		     // configuration-data path to a custom group drops out of the count.
		     if (includeCGAssociation) {
		    	 selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
		    	 selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
		    	 selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

		    	 selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
		    	 selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		     }
		     
		     selectQuery.setCriteria(criteria);
		     count = DBUtil.getRecordCount(selectQuery, "Policy", "POLICY_ID");
	         SyMLogger.debug(logger, sourceClass, "getWhiteListPolicyAssociationCount", "count : "+count);
	     }
	  	 catch(Exception exc){
	  		 SyMLogger.error(logger, sourceClass, "getWhiteListPolicyAssociationCount", "Exception : ",exc);
	      }
	  	 return count;  
	   } 
	  
		/**
		 * Counts temporary access records on the given platform whose whitelist link carries at
		 * least one file restriction setting. Returns 0 when the query fails.
		 */
		private int getTACountForFAS(int platformID) {
			  int count = 0;
			  try{
				  	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TemporaryAccess"));
					selectQuery.addJoin(new Join("TemporaryAccess", "Policy", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"},Join.INNER_JOIN));
					selectQuery.addJoin(new Join("Policy", "PolicyToWhitelistRel", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"},Join.INNER_JOIN));
					// Left joins keep whitelist links that lack file access control or extension
					// rows; such rows then fail all of the OR conditions below unless the other
					// table matches.
					selectQuery.addJoin(new Join("PolicyToWhitelistRel", "DPTDFileAccessControl", new String[] {"POLICY_TD_ID"},new String[] { "POLICY_TD_ID" }, Join.LEFT_JOIN));
					selectQuery.addJoin(new Join("PolicyToWhitelistRel", "PolicyTDToFileExtension", new String[] { "POLICY_TD_ID" },new String[] { "POLICY_TD_ID" }, Join.LEFT_JOIN));
				
					Criteria policyCriteria = new Criteria(new Column("Policy", "POLICY_TYPE"), "TemporaryAccess",QueryConstants.EQUAL);
					policyCriteria = policyCriteria.and(new Criteria(new Column("Policy", "PLATFORM_ID"), Integer.valueOf(platformID),QueryConstants.EQUAL));
					
					// Each of the OR criteria, such as a non-null file extension link, a read-only
					// flag or a positive size limit, is enough to include a record; policyCriteria
					// must always hold as well.
					Criteria criteria = new Criteria(Column.getColumn("PolicyTDToFileExtension", "POLICY_FILEEXTN_ID"), null, QueryConstants.NOT_EQUAL);
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "ENABLE_READONLY"), Boolean.valueOf(true), QueryConstants.EQUAL));
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "BLOCK_COPY_FILE_FROM_USB_OPERATION"), Boolean.valueOf(true), QueryConstants.EQUAL));
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "BLOCK_EXECUTE_FILE_OPERATION"), Boolean.valueOf(true), QueryConstants.EQUAL));
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "ALLOW_ENCRYPTED_DEVICE"), Boolean.valueOf(true), QueryConstants.EQUAL));
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "FILE_TYPE_FILTERING_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
					criteria = criteria.or(new Criteria(Column.getColumn("DPTDFileAccessControl", "BLOCK_CREATE_FILE_SIZE"), Integer.valueOf(0), QueryConstants.GREATER_THAN));
					
					selectQuery.setCriteria(policyCriteria.and(criteria));
					// Counts distinct TEMPORARY_ACCESS_ID values, so a temporary access record
					// matching several whitelists or extensions is counted once.
					count = DBUtil.getRecordActualCount(selectQuery, "TemporaryAccess", "TEMPORARY_ACCESS_ID");
	     	  }
			 catch (Exception e) {
	        	 SyMLogger.error(logger, sourceClass, "getTACountForFAS", "Exception : ",e);
	         }
			 return count;
		}
	
}
