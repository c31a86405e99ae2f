/*
 * Records configuration status reported by agents into the AppliedConfigHistory,
 * UpdatedConfigHistory, ConfigHistoryToErrCode, CollnToResources and ToolStatusHistory tables.
 * Status arrives either as an AgentParams DataObject, which convertDOToProps groups into one
 * Properties per AGENT_PARAM_ID, or as a LinkedHashMap of Properties for the batch path. The
 * single-entry path resolves each entry's resource and writes rows at once. The batch path walks
 * entries in index ranges of 1000, loads the existing rows for a range in one query, stages each
 * change in that DataObject and writes it once, replaying row by row if the bulk write fails.
 * Steps that write rows add entries to a oneLineLogData map in the entry's Properties, which
 * printOneLineConfigStatusUpdatorData turns into one log line afterwards.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigStatusUpdator {

  /**
   * Instance logger used by every method here; the one-line status summaries and most failures go
   * to it, while patchCollnStatusLogger is used only for bulk-write failures flagged as patch
   * configuration.
   */
  Logger logger = Logger.getLogger("AgentCfgStatusLogger");

  // To add patch config messages
  private static Logger patchCollnStatusLogger = Logger.getLogger("PatchCollnStatusLogger");

  public static final Integer CONFIG_TABLE_LOCK = new Integer(1);


  private ConfigStatusUpdator() {
  }

  /**
   * Each call builds a new instance. The only per-instance state is the logger, so callers need no
   * particular order of calls on the returned object.
   */
  public static synchronized ConfigStatusUpdator getInstance() {

    return new ConfigStatusUpdator();
  }

  public void updateConfigStatus(DataObject statusDO,Boolean isPatchConfig) throws SyMException {
    try {
      LinkedHashMap propsH = convertDOToProps(statusDO);
      Collection c = propsH.values();
      Iterator it = c.iterator();
      // Each entry is handled in its own try block, so a failure on one agent parameter set is
      // logged and the loop moves on to the next entry.
      while (it.hasNext()) {
        Properties props = (Properties) it.next();
        try{
        String collnstatus=props.getProperty("COLL_STATUS");
        
        // Add the patch Config status in the corresponding message in the props 
        if(isPatchConfig){
          // The flag is stored as a Boolean object, not a string, so it has to be read back with
          // get rather than getProperty, as addOrUpdateCollnToRes does.
          props.put("isPatchConfig", isPatchConfig);
        }
        // Only entries that report a COLL_STATUS touch CollnToResources. That update runs first,
        // so its oneLineLogData keys come before the history-table keys in the printed line.
        if(collnstatus!=null){
          addOrUpdateCollnToRes(props);
        }
        // History tables are attempted for every entry, with or without a collection status;
        // addorUpdateConfigHistoryTables itself skips entries without a usable CONFIG_DATA_ID.
        addorUpdateConfigHistoryTables(props); //No I18N

        // Printing comes last so the summary holds the keys added by both updates.
        printOneLineConfigStatusUpdatorData(props);
        }catch(Exception ex){
          logger.log(Level.WARNING, "Caught exception while updating config status with Props: "+props,ex);
        }
      }

    }
    catch (Exception ex) {
      // Reached only when convertDOToProps fails, since it rethrows; in that case no entry is
      // processed.
      logger.log(Level.WARNING, "Caught exception while updating config status with DO: "+statusDO,ex);

    }

  }


  /**
   * Builds the retry column text. A lastRetry of 0 gives "--"; otherwise the localized
   * Retry_Status message is returned with lastRetry and totalRetry passed as its arguments in that
   * order, for example lastRetry 2 and totalRetry 5 give the arguments 2 then 5.
   */
  public String convertRetryStatusString(int totalRetry, int lastRetry,int appliedStatus) {
	   String retryStat = "";
	   
	   if(lastRetry == 0) {
		   
		   retryStat ="--";
	   }
	   else {
		   
		   retryStat =  I18NUtil.getString("desktopcentral.server.config.collectionRetry.Retry_Status",new Object[]{lastRetry, totalRetry}, null, null);
	   }	
	   return retryStat;
   }
  
  

  /**
   * Updates STATUS, and RETRY_STATUS only when it is non-blank, on the AppliedConfigHistory row
   * with the given HISTORY_ID; a null or blank retryStatus leaves the stored retry text as it was.
   * Failures are logged and not rethrown, so callers cannot tell whether the update happened.
   */
  public void updateAppliedConfigStatus(Long historyId, int status,String retryStatus) {

    try {

      UpdateQueryImpl uq = new UpdateQueryImpl("AppliedConfigHistory"); //NO I18N
      uq.setUpdateColumn("STATUS", status); //NO I18N
      if(retryStatus!=null && retryStatus.trim().length()>0)
      {
    	  uq.setUpdateColumn("RETRY_STATUS",retryStatus);
      }
      Column historyIdCol = Column.getColumn("AppliedConfigHistory","HISTORY_ID");
      Criteria histIdCri = new Criteria(historyIdCol,historyId,QueryConstants.EQUAL);
      uq.setCriteria(histIdCri);
      SyMUtil.getPersistence().update(uq);
      
    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while updating applied config status with status: " + status + " and historyId: " + historyId,ex);

    }

  }

  /**
   * Groups AgentParams rows by AGENT_PARAM_ID into one Properties of PARAM_NAME to PARAM_VALUE,
   * keeping the order in which each ID first appears. For example rows (5, NAME, a), (5, STATUS,
   * 3), (6, NAME, b) give two entries: 5 holding NAME=a and STATUS=3, and 6 holding NAME=b. A
   * repeated PARAM_NAME under the same ID keeps the last value.
   */
  public LinkedHashMap convertDOToProps(DataObject agentParamsDO) throws Exception {
    LinkedHashMap propsHash = new LinkedHashMap();
    try {
      Iterator paramsRows = agentParamsDO.getRows("AgentParams"); //No I18N
      while (paramsRows.hasNext()) {
        Row paramRow = (Row) paramsRows.next();
        Integer paramId = (Integer) paramRow.get("AGENT_PARAM_ID"); //No I18N
        String paramName = (String) paramRow.get("PARAM_NAME"); //No I18N
        String paramValue = (String) paramRow.get("PARAM_VALUE"); //No I18N
        Properties props = (Properties) propsHash.get(paramId);

        if (props == null) {

          props = new Properties();
          propsHash.put(paramId, props);
        }

        // Properties rejects null keys and values, so a row with a null PARAM_NAME or PARAM_VALUE
        // throws here and the whole conversion fails through the catch below.
        props.setProperty(paramName, paramValue);

      }

      Collection c = propsHash.values();
      Iterator it = c.iterator();
      // On a non-MSP installation every group gets the default customer's ID as CUSTOMER_ID,
      // overwriting any value the agent sent. On MSP the agent's CUSTOMER_ID is left in place;
      // downstream methods call Long.valueOf on it, so a group without one fails there.
      while (it.hasNext()) {
        Properties props = (Properties) it.next();
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        Long customerID = null;
        if (!customerInfoUtil.isMSP()) {
          customerID = customerInfoUtil.getDefaultCustomer();
          props.setProperty("CUSTOMER_ID", customerID.toString());
        } else {
          logger.log(Level.INFO,"This is DC MSP installation. Customer ID is null while processing Configuration status update Data!!!");
        }
      }

    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while converting DO into Props: "+agentParamsDO,ex);
      // The exception is rethrown so callers skip the whole DataObject instead of working on a
      // partly built map.
      throw ex;

    }

    return propsHash;
  }

  /**
   * Records one tool run for a computer: finds the managed computer's resource, writes an
   * AppliedConfigHistory row and its ToolStatusHistory row together, then adds or updates
   * UpdatedConfigHistory for that config data and resource with the new HISTORY_ID. Any parsing or
   * persistence failure is wrapped in SyMException with code 1001; a computer that is not found is
   * only logged and nothing is written.
   */
  public void updateSystemToolsStatus(Properties prop) throws SyMException {

    try {
      String computerName = (String) prop.get("machineName");
      String domainName = (String) prop.get("domainName");
      String remarks = (String) prop.get("remarks");
      String cfgDataIDStr = (String) prop.get("configDataID");
      String statusStr = (String) prop.get("status");
      String schedStartTimeStr = (String) prop.get("schedulerStartTime");
      String toolStartTimeStr = (String) prop.get("toolStartTime");
      String toolEndTimeStr = (String) prop.get("toolEndTime");
      String logFilePath = (String) prop.get("logFilePath");
      String customerIdStr = (String) prop.get("customerId");
      // REMARKS_EN is stored as "--" when the agent omits remarks_en.
      String remarks_en = "--";      
      if(prop.get("remarks_en")!=null)
      {
    	  remarks_en = (String) prop.get("remarks_en");
      }
      String uniqueValue = (String) prop.get("uniqueValue");
      String osPlatFormStr = (String) prop.get("OS_PLATFORM");

      // Status, config data ID, the three times, customer ID and OS_PLATFORM must all be numeric
      // strings; a missing or non-numeric one throws and ends in the SyMException below.
      Integer status = Integer.valueOf(statusStr);
      Long configDataID = Long.valueOf(cfgDataIDStr);
      //times from the agent are in seconds; convert them to milliseconds
      Long schedulerStartTime = Long.parseLong(schedStartTimeStr) * 1000L;
      // For example a toolStartTime of 90 is stored as 90000.
      Long toolStartTime = Long.parseLong(toolStartTimeStr) * 1000L;
      Long toolEndTime = Long.parseLong(toolEndTimeStr) * 1000L;
      Long customerId = Long.parseLong(customerIdStr);
      Integer osPlatForm = Integer.parseInt(osPlatFormStr);

      // Name, domain, customer, unique value and OS platform are all handed to the managed
      // computer lookup.
      Computer computerObj = new Computer(computerName, domainName, customerId, uniqueValue, osPlatForm);
      Long compResourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
      logger.log(Level.INFO,"Resource ID from ManagedComputer for the name : " + computerName + " domain name: "+ domainName + " is :" + compResourceId+ " customerId: "+customerId);
      if (compResourceId == null) {
        logger.log(Level.WARNING,"Computer not present in DB for name: " + computerName + " domain name: " + domainName+ " customerId: "+customerId);
      } else {
        DataObject aisuDO = SyMUtil.getPersistence().constructDataObject();
        Row appliedConfigHistoryRow = new Row("AppliedConfigHistory"); //No I18N
        appliedConfigHistoryRow.set("RESOURCE_ID", compResourceId); //No I18N
        appliedConfigHistoryRow.set("CONFIG_DATA_ID", configDataID); //No I18N
        appliedConfigHistoryRow.set("APPLIED_TIME", System.currentTimeMillis()); //No I18N
        appliedConfigHistoryRow.set("STATUS", status); //No I18N
        appliedConfigHistoryRow.set("COMPUTER_NAME", computerName); //No I18N
        if(remarks!=null) {
       		// parseI18NString yields the message key in element 0 and its arguments in element 1,
       		// which the code allows to be null when there are none; a null remarks string is
       		// stored as it is.
       		String[] remarksArr = I18NUtil.parseI18NString(remarks);
       		appliedConfigHistoryRow.set("REMARKS", remarksArr[0]);
       		
       		if(remarksArr[1]!=null) {
       			appliedConfigHistoryRow.set("REMARKS_ARGS", remarksArr[1]);
       		}
		}
		else {
			appliedConfigHistoryRow.set("REMARKS", remarks);
		}
        appliedConfigHistoryRow.set("REMARKS_EN", remarks_en);
        aisuDO.addRow(appliedConfigHistoryRow);

        Row toolStatusHistoryRow = new Row("ToolStatusHistory"); //No I18N
        // The ToolStatusHistory row takes its HISTORY_ID from the history row before either is
        // persisted, so both rows go through the same DataObject write below.
        toolStatusHistoryRow.set("HISTORY_ID", appliedConfigHistoryRow.get("HISTORY_ID")); //No I18N
        toolStatusHistoryRow.set("EXECUTION_DATE", schedulerStartTime); //No I18N
        toolStatusHistoryRow.set("EXECUTION_START_TIME", toolStartTime); //No I18N
        toolStatusHistoryRow.set("EXECUTION_END_TIME", toolEndTime); //No I18N
        if(null != logFilePath)
        	toolStatusHistoryRow.set("LOG_FILE_PATH", logFilePath); //No I18N
        aisuDO.addRow(toolStatusHistoryRow);

        aisuDO = SyMUtil.getPersistence().update(aisuDO);
        // The history row is read back from the DataObject returned by update, and that copy's
        // HISTORY_ID is the one given to UpdatedConfigHistory.
        appliedConfigHistoryRow = aisuDO.getRow("AppliedConfigHistory"); //No I18N

        Row updatedCfgHistRow = new Row("UpdatedConfigHistory"); //No I18N
        updatedCfgHistRow.set("CONFIG_DATA_ID", configDataID); //No I18N
        updatedCfgHistRow.set("RESOURCE_ID", compResourceId); //No I18N
        updatedCfgHistRow.set("HISTORY_ID", appliedConfigHistoryRow.get("HISTORY_ID")); //No I18N
        // Looks up an UpdatedConfigHistory row matching the built row, then adds the built row
        // when none is found or updates the found one with it.
        DataObject updatedHistDO = SyMUtil.getPersistence().get("UpdatedConfigHistory",updatedCfgHistRow); //No I18N

        if (updatedHistDO.isEmpty()) {
          updatedHistDO.addRow(updatedCfgHistRow);
          SyMUtil.getPersistence().add(updatedHistDO);
        }
        else {
          updatedHistDO.updateRow(updatedCfgHistRow);
          SyMUtil.getPersistence().update(updatedHistDO);

        }

      }

    }
    catch (Exception excep) {
      throw new SyMException(1001, excep);
    }
  }

  /**
   * Brings the ConfigHistoryToErrCode row for a history ID in line with the reported code and
   * returns which write it made. Codes 0 and -1 mean no error row: with nothing stored they do
   * nothing, and against a different stored code they delete it. Any other code is added when
   * nothing is stored or replaces a different stored code; an equal stored code changes nothing.
   * For example stored 5 and incoming 0 returns DELETE, stored 5 and incoming 7 returns UPDATE,
   * nothing stored and incoming -1 returns NONE.
   */
  private String updateConfigHistoryToErrCode(Long historyId, Integer errorCode) throws Exception
  {
	 String dbAction = "NONE";
	 try {
		Row row = new Row("ConfigHistoryToErrCode");
		row.set("HISTORY_ID", historyId);
		DataObject resultDO = SyMUtil.getPersistence().get("ConfigHistoryToErrCode", row);
		// Unboxing throws on a null errorCode; the caller in this file passes Integer.valueOf of a
		// non-null string.
		int errCode = errorCode;
		if(resultDO.isEmpty())
		{
			if(errCode!=0 && errCode!=-1)
			{
				row.set("ERROR_CODE", errorCode);
				resultDO.addRow(row);
				SyMUtil.getPersistence().add(resultDO);
				dbAction = "ADD";
			}
		}
		else
		{
			Row errCodeRow = resultDO.getRow("ConfigHistoryToErrCode");
			int dbErrCode = (Integer) errCodeRow.get("ERROR_CODE");
			if(dbErrCode!=errCode) {
				if(errCode!=0 && errCode!=-1)
				{
					row.set("ERROR_CODE", errorCode);			
					resultDO.updateRow(row);
					SyMUtil.getPersistence().update(resultDO);
					dbAction = "UPDATE";
				}
				else {
					SyMUtil.getPersistence().delete(errCodeRow);
					dbAction = "DELETE";
				}
			}
		}
	 } catch (Exception ex) {
		 logger.log(Level.WARNING, "Caught Exception while updating ConfigHistoryToErrCode details in DB for historyId: "+historyId, ex);
		 throw ex;
     }
	 return dbAction;
  }
  
  /**
   * @param statusDO
   * @throws SyMException
   */
  public void updateAnnouncementStatus(DataObject statusDO) throws SyMException {

    // Writes each entry's history through addorUpdateConfigHistoryTables, then mirrors the stored
    // AppliedConfigHistory row into CollnToResources for the entry's COLLECTION_ID. Each entry has
    // its own try block, so one failure does not stop the rest.
    try {
      LinkedHashMap propsH = convertDOToProps(statusDO);
      Collection c = propsH.values();
      Iterator it = c.iterator();
      while (it.hasNext()) {
        Properties statusProps = (Properties) it.next();
        try{
        	DataObject dobj = addorUpdateConfigHistoryTables(statusProps);        

        	printOneLineConfigStatusUpdatorData(statusProps);
        	// dobj is empty when the entry had no CONFIG_DATA_ID or it was "0", and then
        	// CollnToResources is not touched.
        	if (dobj!=null && !dobj.isEmpty()) {
        		Row appCfgHistRow = dobj.getRow("AppliedConfigHistory");
	
        		// A missing COLLECTION_ID makes Long.valueOf throw after the history rows are
        		// already written; the per-entry catch logs it and those history rows stay.
        		Long collectionId = Long.valueOf(statusProps.getProperty("COLLECTION_ID"));
        		int status = (Integer)appCfgHistRow.get("STATUS");
		
        		Row collnToResRow = new Row("CollnToResources");  //No i18n
        		collnToResRow.set("COLLECTION_ID",collectionId);
        		collnToResRow.set("RESOURCE_ID",appCfgHistRow.get("RESOURCE_ID"));
        		collnToResRow.set("APPLIED_TIME",appCfgHistRow.get("APPLIED_TIME"));
        		collnToResRow.set("REMARKS",appCfgHistRow.get("REMARKS"));
        		collnToResRow.set("REMARKS_EN",appCfgHistRow.get("REMARKS_EN"));
        		collnToResRow.set("REMARKS_ARGS",appCfgHistRow.get("REMARKS_ARGS"));
		
        		DataObject collnToResDO = SyMUtil.getPersistence().get("CollnToResources", collnToResRow); //No i18n
			
        		boolean isNew = true;
        		// When a row exists its STATUS and AGENT_APPLIED_TIME are carried onto the rebuilt
        		// row, so the status branch below can keep them.
        		if(!collnToResDO.isEmpty()) {
        			isNew = false;
        			collnToResRow.set("STATUS",collnToResDO.getFirstValue("CollnToResources", "STATUS"));
        			collnToResRow.set("AGENT_APPLIED_TIME",collnToResDO.getFirstValue("CollnToResources", "AGENT_APPLIED_TIME"));
        		}
		
        		// Traced by status: 74 on a new row stores 72; 74 on an existing row keeps the
        		// carried-over status and agent time; 71 stores 71 and takes AGENT_APPLIED_TIME
        		// from the history row; any other value is stored as it is, with the agent time
        		// carried over, or unset for a new row.
        		if(status==74 && isNew) {		
        			collnToResRow.set("STATUS",Integer.valueOf(72));
        		}
        		else if (status!=74) {  			
        			collnToResRow.set("STATUS",Integer.valueOf(status));
        			if(status==71) {
        				collnToResRow.set("AGENT_APPLIED_TIME",appCfgHistRow.get("AGENT_APPLIED_TIME")); 
        			}        		
        		}
			
        		// A new row is added when the lookup found nothing; otherwise the found row is
        		// replaced by the rebuilt one.
        		if(collnToResDO.isEmpty()) {
        			collnToResDO.addRow(collnToResRow);
        			SyMLogger.debug(logger, "ConfigStatusUpdator.java", "updateAnnouncementStatus", "Going to add row in CollnToResources: {0}", new Object[] {collnToResRow});
					SyMUtil.getPersistence().add(collnToResDO);
        		}
        		else  {
        			collnToResDO.updateRow(collnToResRow);
        			SyMLogger.debug(logger, "ConfigStatusUpdator.java", "updateAnnouncementStatus", "Going to update row in CollnToResources: {0}", new Object[] {collnToResRow});
        			SyMUtil.getPersistence().update(collnToResDO);
      	  }
        }
        }catch(Exception ex){
          logger.log(Level.WARNING, "Caught exception while updating Announcement status with Props: "+statusProps,ex);
        }

      }

    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while updating Announcement status with DO: "+statusDO,ex);

    }

  }

  /**
   * Resolves the entry's resource, adds a new AppliedConfigHistory row, points
   * UpdatedConfigHistory at it, syncs ConfigHistoryToErrCode and records a summary in
   * oneLineLogData. Returns a DataObject merging the added history and the UpdatedConfigHistory
   * rows, or an empty one when CONFIG_DATA_ID is missing or "0", in which case nothing is written.
   * RESOURCE_TYPE and CUSTOMER_ID must be numeric strings; a missing one throws before any write.
   */
  public DataObject addorUpdateConfigHistoryTables(Properties statusProps) throws Exception{
    DataObject dobj = SyMUtil.getPersistence().constructDataObject();

    String domainName = statusProps.getProperty("DOMAIN_NETBIOS_NAME"); //No i18n
    
    String resTypeStr = statusProps.getProperty("RESOURCE_TYPE"); //No i18n
    Integer resType = Integer.valueOf(resTypeStr);

    String name = statusProps.getProperty("NAME"); //No i18n
    String computerName = statusProps.getProperty("COMPUTER_NAME"); //No i18n
    String ipAddress = statusProps.getProperty("IP_ADDRESS"); //No i18n
    String computerDomainName = statusProps.getProperty("COMPUTER_DOMAIN_NAME"); //No i18n

    String errCode = statusProps.getProperty("ERROR_CODE"); //No i18n

    // Fetch the customer ID
    String customerIdStr = statusProps.getProperty("CUSTOMER_ID"); //No i18n
    Long customerId = Long.valueOf(customerIdStr);
    
    
    String totRetryCntStr = statusProps.getProperty("TOTAL_RETRY_COUNT"); //No i18n
    String lastRetryAttemptStr = statusProps.getProperty("LAST_RETRY_ATTEMPT"); //No i18n
    
    String applyType = statusProps.getProperty("APPLY_TYPE"); //No i18n
    String nextApplyType = statusProps.getProperty("NEXT_APPLY_TYPE"); //No i18n
    
    //Agent time is saved in DB for history related actions 
    String agentTime = statusProps.getProperty("AGENT_TIME");  //No i18n
    
    String resourceIDstr=statusProps.getProperty("RESOURCE_ID");  //No i18n

    String uniqueValue = statusProps.getProperty("UNIQUE_VALUE");     //No i18n
    String osPlatFormStr = statusProps.getProperty("OS_PLATFORM");    //No i18n  

    Long resourceId = null;
    if(resourceIDstr!=null)
    {
      resourceId=Long.valueOf(resourceIDstr);
    }
    
    Integer osPlatForm = null;
    if(osPlatFormStr != null){
      osPlatForm = Integer.parseInt(osPlatFormStr);
    }


       // Type 1 with no RESOURCE_ID is looked up as a managed computer; type 2 is always looked up
       // by name, domain and customer, even when RESOURCE_ID was sent; any other type keeps the
       // sent RESOURCE_ID, which may be null.
       if(resType.intValue()==1 && resourceId==null) {
        Computer computerObj = new Computer(name, domainName, customerId, uniqueValue, osPlatForm);
        resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
      } else if(resType.intValue()==2) {
        resourceId = ResourceDataProvider.getResourceIdFromDB(name,domainName,resType,customerId, null);
      }
    // Only type 2 resources missing from the DB are created here; a type 1 computer that is not
    // found leaves resourceId null and processing continues with it.
    if (resourceId == null && (resType.intValue()==2)) {
      logger.log(Level.WARNING,"Resource not present in DB for name: " + name + " domain name: " + domainName+" resource type: "+resType+ " customerId: "+customerId);
      Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
      resourceId = (Long) resRow.get("RESOURCE_ID"); //No i18n
    }

    String cfgDataIdStr = statusProps.getProperty("CONFIG_DATA_ID"); //No i18n

    if (cfgDataIdStr != null && !cfgDataIdStr.equals("0")) {
      DataObject AppHistoryDO = SyMUtil.getPersistence().constructDataObject();
      Row appCfgHistRow = new Row("AppliedConfigHistory"); //No i18n
      appCfgHistRow.set("RESOURCE_ID", resourceId); //No i18n
      appCfgHistRow.set("CONFIG_DATA_ID", Long.valueOf(cfgDataIdStr)); //No i18n
      appCfgHistRow.set("APPLIED_TIME", Long.valueOf(System.currentTimeMillis())); //No i18n
      String statusStr = statusProps.getProperty("STATUS"); //No i18n
      // A reported STATUS of 17 is stored as 6, and the retry text and the log summary see the
      // rewritten value. A missing STATUS throws at Integer.valueOf below.
      if(statusStr!=null && statusStr.equals("17")) {
        statusStr="6";
      }
      appCfgHistRow.set("STATUS",Integer.valueOf( statusStr)); //No i18n
      if (computerName != null) {
        appCfgHistRow.set("COMPUTER_NAME", computerName); //No i18n
      }
      if (computerDomainName != null) {
        appCfgHistRow.set("COMPUTER_DOMAIN_NAME", computerDomainName); //No i18n
      }
      if (ipAddress != null) {
        // substring(0,254) keeps the first 254 characters, so for example a 300-character value is
        // stored as characters 0 through 253.
        if(ipAddress.length()>255) {
          ipAddress = ipAddress.substring(0,254);
        }
        appCfgHistRow.set("IP_ADDRESS", ipAddress); //No i18n
      }

      String remarkStr = statusProps.getProperty("REMARKS"); //No i18n
      if(remarkStr!=null) {
        // Remarks may arrive wrapped in [Enc] and [/Enc]; they are unwrapped before being split
        // into message key and arguments.
        remarkStr = parseEncodedRemarksString(remarkStr);
  		String[] remarks = I18NUtil.parseI18NString(remarkStr);
  		appCfgHistRow.set("REMARKS",remarks[0]); //No i18n
  		
  		if(remarks[1]!=null) {
  			appCfgHistRow.set("REMARKS_ARGS",remarks[1]); //No i18n
  		}
  	}
  		// By default set remarks_en as --. Only if remarks_en is not null, set the value. Do not trust the statusProps property
  		String remarks_en = statusProps.getProperty("REMARKS_EN"); //No i18n
  		appCfgHistRow.set("REMARKS_EN","--");
  		if(remarks_en!=null) {
  		  remarks_en = parseEncodedRemarksString(remarks_en);
  	  String[] remarks = I18NUtil.parseI18NString(remarks_en);
  		if(remarks[1] == null) {
  			// transformRemarks receives the key and its arguments, or null when the remark had
  			// none, and its result replaces the "--" default.
  			appCfgHistRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarks[0],null,true));
  		}else {
  			appCfgHistRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarks[0],remarks[1],true));
  		}
  	}
  		
      if(applyType!=null) {
      	appCfgHistRow.set("APPLY_TYPE", applyType); //No i18n
      }
      
      if(nextApplyType!=null) {
      	appCfgHistRow.set("NEXT_APPLY_TYPE", nextApplyType); //No i18n
      }
              
      //Fall back to the server time when the agent time is missing
      if(agentTime !=null) {
        // A non-numeric AGENT_TIME makes Long.parseLong throw, so the entry fails before anything
        // is added.
        appCfgHistRow.set("AGENT_APPLIED_TIME", Long.parseLong(agentTime)); //No i18n
      } else {
        appCfgHistRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis()); //No i18n
      }      

      // Retry status
	
	 if(lastRetryAttemptStr != null) {
			
			// LAST_RETRY_ATTEMPT is stored whenever sent, but RETRY_STATUS is set only when
			// TOTAL_RETRY_COUNT is sent too. A total of 0 or less stores the Not_Configured
			// message key itself; otherwise convertRetryStatusString gives "--" for a last attempt
			// of 0, or the formatted text, for example for total 3 and last attempt 2.
			appCfgHistRow.set("LAST_RETRY_ATTEMPT",Integer.valueOf(lastRetryAttemptStr));  //No i18n
			if(totRetryCntStr != null) {
				int totalCnt = Integer.parseInt(totRetryCntStr);
				String retryStat = "desktopcentral.configurations.common.Not_Configured";
				
				if(totalCnt > 0) {
					
				int lastRetry = Integer.parseInt(lastRetryAttemptStr);
				int appliedStatus = Integer.parseInt(statusStr);
				retryStat = convertRetryStatusString(totalCnt, lastRetry, appliedStatus);
				}
				appCfgHistRow.set("RETRY_STATUS",retryStat); //No i18n
			}
		}
				
      AppHistoryDO.addRow(appCfgHistRow);
      // add returns the stored DataObject; its AppliedConfigHistory row, re-read below, supplies
      // the HISTORY_ID used for UpdatedConfigHistory, the error-code row and the log summary.
      AppHistoryDO = SyMUtil.getPersistence().add(AppHistoryDO);
      dobj.merge(AppHistoryDO);
      
      appCfgHistRow = AppHistoryDO.getRow("AppliedConfigHistory"); //No i18n

      Row updatedCfgHistRow = new Row("UpdatedConfigHistory"); //No i18n
      updatedCfgHistRow.set("CONFIG_DATA_ID", Long.valueOf(cfgDataIdStr)); //No i18n
      updatedCfgHistRow.set("RESOURCE_ID", resourceId); //No i18n
      updatedCfgHistRow.set("HISTORY_ID", appCfgHistRow.get("HISTORY_ID")); //No i18n
      // The UpdatedConfigHistory row is added when no match exists or updated otherwise, and
      // either result is merged into the returned DataObject.
      DataObject updatedHistDO = SyMUtil.getPersistence().get("UpdatedConfigHistory",updatedCfgHistRow); //No i18n

      if (updatedHistDO.isEmpty()) {
        updatedHistDO.addRow(updatedCfgHistRow);
        SyMUtil.getPersistence().add(updatedHistDO);
      } 
      else {
        updatedHistDO.updateRow(updatedCfgHistRow);
        SyMUtil.getPersistence().update(updatedHistDO);

      }
      dobj.merge(updatedHistDO);
      String dbAction = "";
      // ERROR_CODE is optional; when it is absent ConfigHistoryToErrCode is not touched and no
      // action is logged.
      if (errCode != null) {
    	  dbAction = updateConfigHistoryToErrCode((Long)appCfgHistRow.get("HISTORY_ID"), Integer.valueOf(errCode));
      }
      
      LinkedHashMap<String,String> oneLineLogData = null;
		// oneLineLogData is kept in the Properties as a map object, not a string, so a summary an
		// earlier step wrote, such as addOrUpdateCollnToRes, is extended here; keys already
		// present keep their position and take the newer value.
		if(statusProps.containsKey("oneLineLogData")) {
			oneLineLogData = (LinkedHashMap) statusProps.get("oneLineLogData");
		} else {
			oneLineLogData = new LinkedHashMap<String,String>(); 
		}
		oneLineLogData.put("NAME", name); //No i18n
		oneLineLogData.put("COMPUTER_NAME", computerName); //No i18n
		// RESOURCE_ID is logged as the string that came in, not the resolved ID.
		oneLineLogData.put("RESOURCE_ID", resourceIDstr); //No i18n
		if(statusProps.containsKey("COLLECTION_ID"))
		{
			oneLineLogData.put("COLLECTION_ID", statusProps.getProperty("COLLECTION_ID")); //No i18n
		}
		oneLineLogData.put("CONFIG_DATA_ID", cfgDataIdStr); //No i18n
		oneLineLogData.put("HISTORY_ID", String.valueOf(appCfgHistRow.get("HISTORY_ID"))); //No i18n
		oneLineLogData.put("STATUS", statusStr); //No i18n
		if (errCode != null) {
			oneLineLogData.put("ERROR_CODE", errCode); //No i18n
			oneLineLogData.put("CONFIG_HISTORY_TO_ERRCODE_ACTION", dbAction); //No i18n
		}
		statusProps.put("oneLineLogData", oneLineLogData);//No i18n
    }
    return dobj;
  }

  /**
   *
   * @param props
   */
  public void addOrUpdateCollnToRes(Properties props) {
   // Sets one resource's collection-level status in CollnToResources after resolving the resource
   // the same way as addorUpdateConfigHistoryTables. Nothing is written when COLLECTION_ID is
   // blank or no Collection row has that ID. CUSTOMER_ID, RESOURCE_TYPE and OS_PLATFORM are parsed
   // before the try block, so failures there reach the caller; later failures are logged and
   // swallowed.
   String methodName = "addOrUpdateCollnToRes"; //no i18n
    String collIdStr = props.getProperty("COLLECTION_ID"); //No i18n
    Long resourceId=null;
    String domainName = props.getProperty("DOMAIN_NETBIOS_NAME"); //No i18n
    String name = props.getProperty("NAME"); //No i18n
    // Fetch the customer ID
    String customerIdStr = props.getProperty("CUSTOMER_ID"); //No i18n
    Long customerId = Long.valueOf(customerIdStr);
    String resTypeStr = props.getProperty("RESOURCE_TYPE");
    Integer resType = Integer.valueOf(resTypeStr);
    String resourceIDstr=props.getProperty("RESOURCE_ID");  //No i18n
    if(resourceIDstr!=null)
    {
      resourceId = Long.valueOf(resourceIDstr);
    }
    
    Boolean isPatchConfig=false; //set the default value as false
    // isPatchConfig is present only when a caller put it in as a Boolean; when absent it counts as
    // false.
    if(props.get("isPatchConfig")!=null){
      isPatchConfig = (Boolean) props.get("isPatchConfig");
    }
       
    String remarkStr = props.getProperty("COLL_REMARKS"); //No i18n
    String remarks_en = props.getProperty("COLL_REMARKS_EN"); //No i18n
    String statusStr=props.getProperty("COLL_STATUS");  //No i18n
    String uniqueValue = props.getProperty("UNIQUE_VALUE");     //No i18n
    String osPlatFormStr = props.getProperty("OS_PLATFORM");    //No i18n
    
    Integer osPlatForm = null;
    if(osPlatFormStr != null){
      osPlatForm = Integer.parseInt(osPlatFormStr);
    }
    try{//to catch the exception while updation of collnToResources
    // Type 1 without RESOURCE_ID comes from the managed computer lookup and type 2 always from the
    // name lookup, created when missing; other types keep the sent ID.
    if((resType.intValue()==1) && resourceId==null) {
      Computer computerObj = new Computer(name, domainName, customerId, uniqueValue, osPlatForm);
      //Get the resource ID based on the Computer :: 
      resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
    }
    else if (resType.intValue()==2) {
      resourceId = ResourceDataProvider.getResourceIdFromDB(name,domainName,resType,customerId, null);
    }
    
    if (resourceId == null && (resType.intValue()==2)) { 
      logger.log(Level.WARNING,"addOrUpdateCollnToRes : Resource not present in DB for name: " + name + " domain name: " + domainName+" resource type: "+resType+ " customerId: "+customerId);
      Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
      resourceId = (Long) resRow.get("RESOURCE_ID"); //No i18n
    }

          String agentTime = props.getProperty("AGENT_TIME"); 
        
	      // A missing or empty COLLECTION_ID skips the write, and so does an ID with no Collection
	      // row.
	      if(!(collIdStr==null || collIdStr.equals(""))) {
	      boolean isNewCollnToResourceRow = Boolean.FALSE;
              Long collnId = Long.valueOf(collIdStr);
	    DataObject collDO = SyMUtil.getPersistence().get("Collection",new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collnId, QueryConstants.EQUAL));
	    if(!collDO.isEmpty()) {
      Row collnToResRow = new Row("CollnToResources"); //No i18n
      collnToResRow.set("COLLECTION_ID", collnId); //No i18n
      collnToResRow.set("RESOURCE_ID", resourceId); //No i18n
      
      // The existing row is fetched while the search row holds only COLLECTION_ID and RESOURCE_ID;
      // the other columns are set afterwards and are what gets written.
      DataObject collnToResDO = SyMUtil.getPersistence().get("CollnToResources",collnToResRow); //No i18n
            
            collnToResRow.set("APPLIED_TIME", Long.valueOf(System.currentTimeMillis())); //No i18n
                    
            //Fall back to the server time when the agent time is missing
             if(agentTime !=null) {
                 collnToResRow.set("AGENT_APPLIED_TIME", Long.parseLong(agentTime)); //No i18n
             } else {
                collnToResRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis()); //No i18n
            }
            
     
      //Parse Remarks if any from Statusup mech
      if(remarkStr!=null) {
        remarkStr = parseEncodedRemarksString(remarkStr);
        String[] remarks = I18NUtil.parseI18NString(remarkStr);
        collnToResRow.set("REMARKS", remarks[0]);
        if(remarks[1]!=null) {
          collnToResRow.set("REMARKS_ARGS",remarks[1]);
        }
      }
      // REMARKS_EN is set to "--" each time and replaced only when COLL_REMARKS_EN is sent.
      collnToResRow.set("REMARKS_EN","--");
      if(remarks_en != null){
              remarks_en = parseEncodedRemarksString(remarks_en);
        String[] remarksEn = I18NUtil.parseI18NString(remarks_en);
        if(remarksEn[1] == null) {
          collnToResRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarksEn[0],null,true));
        } else {
          collnToResRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarksEn[0],remarksEn[1],true));
        }
            }

     
      // A missing COLL_STATUS leaves STATUS unset on the written row; a non-numeric one throws and
      // is logged by the catch below.
      if(statusStr!=null) {
        int status =Integer.parseInt(statusStr);
        collnToResRow.set("STATUS",Integer.valueOf(status));
      }

      if(collnToResDO.isEmpty()) {
	  isNewCollnToResourceRow = Boolean.TRUE;
	  collnToResDO.addRow(collnToResRow);
	  logger.log(Level.INFO, "addOrUpdateCollnToRes: New Resource is getting added for collection final status to collnToResources "+resourceId+" for collection "+collnId);
	  SyMUtil.getPersistence().add(collnToResDO);
      }
      else {
 	  isNewCollnToResourceRow = Boolean.FALSE;
	  collnToResDO.updateRow(collnToResRow);
	  SyMUtil.getPersistence().update(collnToResDO);
      }

      int configId = CollectionUtil.getConfigIdForCollectionId(collnId); // this is used for debugging
      
      LinkedHashMap<String,String> oneLineLogData = null;
		if(props.containsKey("oneLineLogData")) {
			oneLineLogData = (LinkedHashMap) props.get("oneLineLogData");
		} else {
			oneLineLogData = new LinkedHashMap<String,String>(); 
		}
		oneLineLogData.put("NAME", name); //No i18n
		oneLineLogData.put("RESOURCE_ID", resourceIDstr); //No i18n
		oneLineLogData.put("COLLECTION_ID", collIdStr); //No i18n
		oneLineLogData.put("CONFIG_ID", String.valueOf(configId)); //No i18n
		oneLineLogData.put("COLL_STATUS", statusStr); //No i18n
		oneLineLogData.put("IS_NEW_COLLNTORESOURCE_ROW", String.valueOf(isNewCollnToResourceRow)); //No i18n
		// if only the patch configuration then we add the agent time to the string
    if(isPatchConfig){
    oneLineLogData.put("AGENT_TIME", agentTime);
    }
		props.put("oneLineLogData", oneLineLogData);
	   }
	  
          }
    }catch(Exception ex){
      logger.log(Level.WARNING,methodName +":Caught exception while updating config status with Props: " + props,ex);
    }
  }


  
  /**
   * Returns the text between the first [Enc] and the first [/Enc], Base64-decoded with the
   * platform default charset; text outside the tags is dropped, so "abc[Enc]X[/Enc]def" yields
   * only the decoding of X. A string lacking either tag comes back unchanged. Tags out of order
   * return the original string, and inner text that is not valid Base64 returns that inner text
   * undecoded, each with a warning. A null argument also ends in the catch and returns null.
   */
  public String  parseEncodedRemarksString(String parseString)
  {
	String resultString = parseString;
	String encOpenTag = "[Enc]";
	String encCloseTag = "[/Enc]";
	try
	{
		if(parseString.contains(encOpenTag) && parseString.contains(encCloseTag))
		{
			resultString = parseString.substring(parseString.indexOf(encOpenTag)+encOpenTag.length(), parseString.indexOf(encCloseTag));
			resultString = new String (Base64.getDecoder().decode(resultString));
		}
	}
	catch(Exception ex)
	{
		logger.log(Level.WARNING,"Exception while parsing encoded string - "+parseString,ex);
	}
	
	return resultString;
		
  }

  /**
   * Processes entries in consecutive inclusive index ranges of at most 1000; for example 2500
   * entries give 0 to 999, 1000 to 1999 and 2000 to 2499. For each range it gathers IDs, updates
   * CollnToResources, then the history tables unless isAPDorTestGP is true, and prints the
   * one-line logs. A failing range is logged and the finally block still advances, so later ranges
   * run.
   */
  public void updateConfigStatusInBatch(LinkedHashMap statusProperties, Boolean isPatchConfig, Boolean isAPDorTestGP) {
  try {

   int statusPropSize = statusProperties.size();
   int batchSize = 1000;
   int batchIndex = 0;
   Boolean reqCollectionToResStatusUpdate = true;
   Boolean reqConfigHistoryTableStatusUpdate = !isAPDorTestGP;

      while(batchIndex < statusPropSize){ 
				try{
						int startIndex = batchIndex; 
						int endIndex = (Math.min(startIndex + batchSize, statusPropSize)) -1;
						HashMap idsMap = getCollectionAndConfigDataIDs(startIndex, endIndex, statusProperties, reqCollectionToResStatusUpdate, reqConfigHistoryTableStatusUpdate);

						if(reqCollectionToResStatusUpdate) { 
							addOrUpdateCollnToRes(startIndex, endIndex, idsMap, statusProperties,isPatchConfig);
						} //endif block

						if(reqConfigHistoryTableStatusUpdate) { 
							addOrUpdateConfigHistoryTables(startIndex, endIndex, idsMap, statusProperties, isPatchConfig);
						} //endif	

						printOneLineConfigStatusUpdatorData(startIndex, endIndex, statusProperties,Boolean.TRUE); //adding the method to print the logs
	
       }
       catch(Exception ex) {    //Exception handling for avoiding this batch flow break
       logger.log(Level.WARNING,"Caught exception while updating config status data in batch",ex);
       }
       finally {
       batchIndex += batchSize;
       }
	}

  }
  catch(Exception ex) {
    logger.log(Level.WARNING,"Caught exception while updating config status data",ex);

  }
  }
  
  
  /**
   * Collects, for one index range, the collection IDs that have a COLL_STATUS and the non-zero
   * config data IDs the bulk queries need, plus one resource ID. Keys appear only for the updates
   * that were requested, while resourceIDs is always present. The resource is resolved from the
   * first entry for which getResourceIDFromStatusProps yields one and is reused for every later
   * entry, so entries without RESOURCE_ID are given that same ID.
   */
  private HashMap<String, Set<Long>> getCollectionAndConfigDataIDs(int startIndex, int endIndex, LinkedHashMap statusProperties, Boolean reqCollectionToResStatusUpdate, Boolean reqConfigHistoryTableStatusUpdate) throws Exception {
	HashMap<String, Set<Long>> returnMap = new HashMap<String, Set<Long>>();
	Set<Long> collectionIDs = new HashSet<Long>();
	Set<Long> configDataIDs = new HashSet<Long>();
	Set<Long> resourceIDs = new HashSet<Long>();
	Properties props = null;
	Long resourceID = null;
	Long configDataID = null;
	Long collectionID = null;
	
	ArrayList statusPropList =   new ArrayList(statusProperties.keySet());
	for(int j = startIndex; j <= endIndex; j++) {
		try{
			props = (Properties) statusProperties.get(statusPropList.get(j));
			// Once resolved, the resource ID is not looked up again, so a later entry's own
			// RESOURCE_ID does not change it.
			if(resourceID == null) {
				resourceID = getResourceIDFromStatusProps(props);
			}
			String resourceIDStr = props.getProperty("RESOURCE_ID");
			// If no ID has been resolved yet, toString throws and the catch below skips this entry
			// without adding its IDs.
			if(resourceIDStr==null || resourceIDStr.equals("")) { //Last level check for setting Resource ID from DB
				props.setProperty("RESOURCE_ID", resourceID.toString());
			}
			// Add Collection IDs into list and add it to return map if collection status update is necessary
			if(reqCollectionToResStatusUpdate) {
				String collnStatus = props.getProperty("COLL_STATUS"); //No i18n
				collectionID = ((props.getProperty("COLLECTION_ID") != null) 
					? Long.valueOf(props.getProperty("COLLECTION_ID")) : null);
				if(collectionID != null && resourceID != null && collnStatus != null) {
					collectionIDs.add(collectionID);
				}
			}

			//Whenever statusProperty has Config data ID add it to list and return map if config history table update is necessary
			if(reqConfigHistoryTableStatusUpdate) { 
				configDataID = ((props.getProperty("CONFIG_DATA_ID") != null) 
					? Long.valueOf(props.getProperty("CONFIG_DATA_ID")) : null);
				if(resourceID != null && configDataID!=null && !configDataID.equals(0L)) {
					configDataIDs.add(configDataID);
				}
			} //endif block
		} //endtry block
		catch(Exception ex) {
			logger.log(Level.WARNING, "getCollectionAndConfigDataIDs : Caught exception in collecting IDs", ex);
			logger.log(Level.WARNING, "getCollectionAndConfigDataIDs : Collection IDs : {0}, ConfigDataIds : {1}, ResourceIDs : {2}", new Object[]{collectionIDs,configDataIDs,resourceIDs});
		}
	} //endfor block

	if(reqCollectionToResStatusUpdate) {
		returnMap.put("collectionIDs",collectionIDs);
	}
	if(reqConfigHistoryTableStatusUpdate) { 
		returnMap.put("configDataIDs",configDataIDs);
	} //endif block	
	// resourceIDs holds just the one ID resolved for the range, or null if none was.
	resourceIDs.add(resourceID);
	returnMap.put("resourceIDs",resourceIDs);
	
	return returnMap;
  } //endmethod block
 
  
 /***
  * Method used to batch process the config history tables ConfigData, UpdatedConfigHistory, AppliedConfigHistory, ConfigHistoryToErrCode 
  * @param startIndex
  * @param endIndex
  * @param idsMap
  * @param statusProperties
  * @param isPatchConfig
  * @throws Exception
  */
  
  public void addOrUpdateConfigHistoryTables(int startIndex, int endIndex, HashMap idsMap, LinkedHashMap statusProperties, boolean isPatchConfig) throws Exception{
  
	// Loads existing rows for every config data ID of the range in one query, indexes them by
	// config data ID, applies each entry to that DataObject in memory, then writes it once through
	// batchProcessDataObject. When getConfigHistoryDO returns null both values are null and the
	// range is skipped. An entry that throws is logged and left out while the others are still
	// written.
	try {
		if(idsMap != null) {
		
			DataObject persistDO = getConfigHistoryDO(idsMap);
			
			HashMap<Long, HashMap<String,Row>> persistDOMap = convertConfigHistoryDOToMap(persistDO);
			
			if (persistDO!=null || persistDOMap != null) {
				ArrayList statusPropList = new ArrayList(statusProperties.keySet());
				for(int j = startIndex; j <= endIndex; j++) {
					String configDataID = null;
					String resourceID = null;
						try {
							Properties props = (Properties) statusProperties.get(statusPropList.get(j));
							configDataID = props.getProperty("CONFIG_DATA_ID");
							resourceID = props.getProperty("RESOURCE_ID");
							addorUpdateConfigHistoryTablesInDO(props, persistDO, persistDOMap);					
						} catch (Exception ex) {    //Exception handling while processing a batch
							String exceptionMessage = "Exception in processing ConfigHistoryTables status for config data id : " + configDataID + ", res id : " +resourceID;
							logger.log(Level.WARNING, exceptionMessage, ex);
						}
				} //endfor
				// The single write follows the loop, so rows staged by earlier entries are
				// persisted even when a later entry fails.
				batchProcessDataObject(persistDO,isPatchConfig);
			} //endif	
		} //endif
	}catch (Exception e) { //Outer exceptional handling to avoid flow breaks in batch
		logger.log(Level.WARNING,"Exception occurred while processing ConfigHistoryTables status Update in batch",e);
	}
			
  } //endmethod block
  

  
 /***
  * Method used to add or update the config history tables(ConfigData, UpdatedConfigHistory, AppliedConfigHistory, ConfigHistoryToErrCode) in batch
  * @param statusProps
  * @param persistDO
  * @param persistDOMap
  * @throws Exception
  */
 public void addorUpdateConfigHistoryTablesInDO(Properties statusProps, DataObject persistDO, HashMap<Long, HashMap<String,Row>> persistDOMap) throws Exception
 {
        // Stages, without writing, one entry's history changes in persistDO. Unlike
        // addorUpdateConfigHistoryTables it reuses the AppliedConfigHistory and
        // UpdatedConfigHistory rows already loaded for the config data ID and updates them in
        // place, adding new ones only when no history row was loaded. Entries whose config data ID
        // is missing, "0", empty or absent from the loaded ConfigData rows are skipped.
        if(persistDO==null) {
		return;
	}
	statusProps.getProperty("DOMAIN_NETBIOS_NAME"); //No i18n

    String name = statusProps.getProperty("NAME"); //No i18n
    String computerName = statusProps.getProperty("COMPUTER_NAME"); //No i18n
    String ipAddress = statusProps.getProperty("IP_ADDRESS"); //No i18n
    String computerDomainName = statusProps.getProperty("COMPUTER_DOMAIN_NAME"); //No i18n

    String errCode = statusProps.getProperty("ERROR_CODE"); //No i18n

    // Fetch the customer ID
    String customerIdStr = statusProps.getProperty("CUSTOMER_ID"); //No i18n
    Long.valueOf(customerIdStr);
        
    String totRetryCntStr = statusProps.getProperty("TOTAL_RETRY_COUNT"); //No i18n
    String lastRetryAttemptStr = statusProps.getProperty("LAST_RETRY_ATTEMPT"); //No i18n
    
    String applyType = statusProps.getProperty("APPLY_TYPE"); //No i18n
    String nextApplyType = statusProps.getProperty("NEXT_APPLY_TYPE"); //No i18n
    
    String agentTime = statusProps.getProperty("AGENT_TIME");  //No i18n
    
    String resourceIDstr=statusProps.getProperty("RESOURCE_ID");  //No i18n
    String collIdStr = statusProps.getProperty("COLLECTION_ID"); //No i18n

    Long resourceId = null;
    if(resourceIDstr!=null) {
		resourceId=Long.valueOf(resourceIDstr);
    }
    
	
    String cfgDataIdStr = statusProps.getProperty("CONFIG_DATA_ID"); //No i18n

    if (cfgDataIdStr == null || cfgDataIdStr.equals("0") || cfgDataIdStr.equals("")) {
         return;
    }
    else {
		Boolean addNew = Boolean.FALSE;
		Long configDataID = Long.valueOf(cfgDataIdStr);
		Integer configID = null;
		//Skip the status if the config data is no longer present in DB
		HashMap<String,Row> configDataRows = persistDOMap.get(configDataID);
		Row configDataRow = configDataRows != null ? configDataRows.get("ConfigData") : null;
		if(configDataRow==null) {
			logger.log(Level.INFO, "Processed config data is deleted in DB. Config data ID : {0}, Resource ID : {1}, Collection ID : {2}",new Object[] {configDataID,resourceId,collIdStr});
			return;
		} else {
			configID = configDataRow.getInt("CONFIG_ID");
		}
		
		Row appCfgHistRow = configDataRows.get("AppliedConfigHistory");
			
		// addNew follows whether an AppliedConfigHistory row was loaded, and also decides whether
		// the UpdatedConfigHistory and ConfigHistoryToErrCode rows are added or updated.
		if (appCfgHistRow == null) {
			appCfgHistRow = new Row("AppliedConfigHistory"); //No i18n
			addNew = Boolean.TRUE;
		}
		
		appCfgHistRow.set("RESOURCE_ID", resourceId); //No i18n
		appCfgHistRow.set("CONFIG_DATA_ID", configDataID); //No i18n
		appCfgHistRow.set("APPLIED_TIME", Long.valueOf(System.currentTimeMillis())); //No i18n
		
		String statusStr = statusProps.getProperty("STATUS"); //No i18n
		// As in the single-entry path, 17 is stored as 6 and a missing STATUS throws below.
		if(statusStr!=null && statusStr.equals("17")) {
			statusStr="6";
		}
		appCfgHistRow.set("STATUS",Integer.valueOf( statusStr)); //No i18n
		
		if (computerName != null) {
			appCfgHistRow.set("COMPUTER_NAME", computerName); //No i18n
		}
		
		if (computerDomainName != null) {
			appCfgHistRow.set("COMPUTER_DOMAIN_NAME", computerDomainName); //No i18n
		}
		
		if (ipAddress != null) {
			if(ipAddress.length()>255) {
				ipAddress = ipAddress.substring(0,254);
			}
			appCfgHistRow.set("IP_ADDRESS", ipAddress); //No i18n
		}
		
		
		String remarkStr = statusProps.getProperty("REMARKS"); //No i18n
		if(remarkStr!=null) {
			remarkStr = parseEncodedRemarksString(remarkStr);
			String[] remarks = I18NUtil.parseI18NString(remarkStr);
			appCfgHistRow.set("REMARKS",remarks[0]); //No i18n
			
			if(remarks[1]!=null) {
				appCfgHistRow.set("REMARKS_ARGS",remarks[1]); //No i18n
			}
		}
		
		// By default set remarks_en as --. Only if remarks_en is not null, set the value. Do not trust the statusProps property
		String remarks_en = statusProps.getProperty("REMARKS_EN"); //No i18n
		appCfgHistRow.set("REMARKS_EN","--");
		if(remarks_en!=null) {
  		  remarks_en = parseEncodedRemarksString(remarks_en);
	  	  String[] remarks = I18NUtil.parseI18NString(remarks_en);
			if(remarks[1] == null) {
				appCfgHistRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarks[0],null,true));
			}else {
				appCfgHistRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarks[0],remarks[1],true));
			}
		}
  		
		if(applyType!=null) {
				appCfgHistRow.set("APPLY_TYPE", applyType); //No i18n
		}
      
		if(nextApplyType!=null) {
			appCfgHistRow.set("NEXT_APPLY_TYPE", nextApplyType); //No i18n
		}
              
		if(agentTime !=null) {
			appCfgHistRow.set("AGENT_APPLIED_TIME", Long.parseLong(agentTime)); //No i18n
		} else {
			appCfgHistRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis()); //No i18n
		}      
		
		// Retry status
		
		if(lastRetryAttemptStr != null) {
				
			appCfgHistRow.set("LAST_RETRY_ATTEMPT",Integer.valueOf(lastRetryAttemptStr));  //No i18n
			if(totRetryCntStr != null) {
				int totalCnt = Integer.parseInt(totRetryCntStr);
				String retryStat = "desktopcentral.configurations.common.Not_Configured";
				
				if(totalCnt > 0) {
					
					int lastRetry = Integer.parseInt(lastRetryAttemptStr);
					int appliedStatus = Integer.parseInt(statusStr);
					retryStat = convertRetryStatusString(totalCnt, lastRetry, appliedStatus);
				}
					appCfgHistRow.set("RETRY_STATUS",retryStat); //No i18n
			}
		}
			
		if(addNew) {
			persistDO.addRow(appCfgHistRow);
		} else {
			persistDO.updateRow(appCfgHistRow);
		}
			
		Row updatedCfgHistRow = null;
		// For a new history row any loaded UpdatedConfigHistory row is ignored and a new one is
		// added.
		if(!addNew) {
			updatedCfgHistRow = persistDOMap.get(configDataID).get("UpdatedConfigHistory");
		}
		
		if(updatedCfgHistRow == null) {
			updatedCfgHistRow = new Row("UpdatedConfigHistory"); //No i18n
		}
      updatedCfgHistRow.set("CONFIG_DATA_ID", Long.valueOf(cfgDataIdStr)); //No i18n
      updatedCfgHistRow.set("RESOURCE_ID", resourceId); //No i18n
      // HISTORY_ID comes from the staged AppliedConfigHistory row, linking the two rows within the
      // same DataObject write.
      updatedCfgHistRow.set("HISTORY_ID", appCfgHistRow.get("HISTORY_ID")); //No i18n
      
	  if(addNew) {
			persistDO.addRow(updatedCfgHistRow);
	  } else {
			persistDO.updateRow(updatedCfgHistRow);
	  }
	  
      String dbAction = "";
      if (errCode != null) {
    	  // addNew is passed as isEmpty, so for a new history row the staged variant can only add
    	  // an error row.
    	  dbAction = updateConfigHistoryToErrCode(Integer.valueOf(errCode), appCfgHistRow, persistDO, addNew, persistDOMap);
      }
      
      LinkedHashMap<String,String> oneLineLogData = null;
		if(statusProps.containsKey("oneLineLogData")) {
			oneLineLogData = (LinkedHashMap) statusProps.get("oneLineLogData");
		} else {
			oneLineLogData = new LinkedHashMap<String,String>(); 
		}
		oneLineLogData.put("NAME", name); //No i18n
		oneLineLogData.put("COMPUTER_NAME", computerName); //No i18n
		oneLineLogData.put("RESOURCE_ID", resourceIDstr); //No i18n
		oneLineLogData.put("COLLECTION_ID", collIdStr); //No i18n
		oneLineLogData.put("CONFIG_DATA_ID", cfgDataIdStr); //No i18n
		oneLineLogData.put("STATUS", statusStr); //No i18n
		if (errCode != null) {
			oneLineLogData.put("ERROR_CODE", errCode); //No i18n
			oneLineLogData.put("CONFIG_HISTORY_TO_ERRCODE_ACTION", dbAction); //No i18n
		}
		statusProps.put("oneLineLogData", oneLineLogData);//No i18n	
	}
 }

 
 
  
 /***
  * To update ConfigHistoryToErrCode rows in the given DataObject
  * @param errorCode
  * @param appliedConfigHistoryRow
  * @param persistDO
  * @param isEmpty
  * @param persistDOMap
  * @return
  * @throws Exception
  */
  private String updateConfigHistoryToErrCode(Integer errorCode, Row appliedConfigHistoryRow, DataObject persistDO, Boolean isEmpty, HashMap<Long, HashMap<String,Row>> persistDOMap) throws Exception
  {
        // Makes the same decision as the single-entry variant, but stages changes in persistDO and
        // takes the stored row from persistDOMap. When isEmpty is true no stored row is consulted,
        // so codes other than 0 and -1 are added and 0 or -1 do nothing. Returns an empty string
        // when persistDO is null.
        try {
		if(persistDO==null) {
			return "";
		}
	     int errCode = errorCode;
		String dbAction = "NONE";
		if(isEmpty)
		{
			if(errCode!=0 && errCode!=-1)
			{
				Row row = new Row("ConfigHistoryToErrCode");
				row.set("HISTORY_ID", appliedConfigHistoryRow.get("HISTORY_ID"));
				row.set("ERROR_CODE", errorCode);
				persistDO.addRow(row);
				dbAction = "ADD";
			}
		}
		else
		{
			Long configDataID = appliedConfigHistoryRow.getLong("CONFIG_DATA_ID");
			// The stored error row is found through the history row's CONFIG_DATA_ID, the key
			// convertConfigHistoryDOToMap filed it under.
			Row errCodeRow = persistDOMap.get(configDataID).get("ConfigHistoryToErrCode");
			if(errCodeRow==null) {
				if(errCode!=0 && errCode!=-1)
				{
					Row row = new Row("ConfigHistoryToErrCode");
					row.set("HISTORY_ID", appliedConfigHistoryRow.get("HISTORY_ID"));
					row.set("ERROR_CODE", errorCode);
					persistDO.addRow(row);
					dbAction = "ADD";
				}
			} else {
				int dbErrCode = (Integer) errCodeRow.get("ERROR_CODE");
				if(dbErrCode!=errCode) {
					if(errCode!=0 && errCode!=-1)
					{
						errCodeRow.set("ERROR_CODE", errorCode);
						persistDO.updateRow(errCodeRow);
						dbAction = "UPDATE";
					}
					else {
						persistDO.deleteRow(errCodeRow);
						dbAction = "DELETE";
					}
				}
			}
		}
		return dbAction;
	 } catch (Exception ex) {
		 logger.log(Level.WARNING, "Caught Exception while updating ConfigHistoryToErrCode details in DB", ex);
		 throw ex;
     }
  }
 
  
 /**
  * Fetches the ConfigData rows with their UpdatedConfigHistory, AppliedConfigHistory and ConfigHistoryToErrCode rows
  * for the config data IDs and resource IDs in the given map
  * @param idsMap
  * @return
  * @throws Exception
  */
  private DataObject getConfigHistoryDO(HashMap<String, Set<Long>> idsMap) throws Exception {
	
	// Builds one query over ConfigData for the given config data IDs, left-joined to
	// UpdatedConfigHistory rows of the given resources, then to their AppliedConfigHistory and
	// ConfigHistoryToErrCode rows. The resource filter sits in the join condition, so a ConfigData
	// row comes back even with no history for those resources, which lets callers tell missing
	// config data from missing history. Returns null when either ID set is absent or empty.
	Set<Long> configDataIDs = idsMap.get("configDataIDs");
	Set<Long> resourceIDs = idsMap.get("resourceIDs");
	
	if((configDataIDs ==null || resourceIDs == null) || (configDataIDs.isEmpty() || resourceIDs.isEmpty())) {
		return null;
	}
	
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigData"));
	Criteria configDataCriteria = new Criteria(Column.getColumn("ConfigData","CONFIG_DATA_ID"),configDataIDs.toArray(),QueryConstants.IN);
	Criteria resourceCriteria = new Criteria(Column.getColumn("UpdatedConfigHistory","RESOURCE_ID"),resourceIDs.toArray(),QueryConstants.IN);
		
	Criteria joinCriteria = resourceCriteria.and(new Criteria(Column.getColumn("ConfigData","CONFIG_DATA_ID"),Column.getColumn("UpdatedConfigHistory","CONFIG_DATA_ID"),QueryConstants.EQUAL));	
	Criteria joinCriteria1 = new Criteria(Column.getColumn("UpdatedConfigHistory","HISTORY_ID"),Column.getColumn("AppliedConfigHistory","HISTORY_ID"),QueryConstants.EQUAL);
	Criteria joinCriteria2 = new Criteria(Column.getColumn("AppliedConfigHistory","HISTORY_ID"),Column.getColumn("ConfigHistoryToErrCode","HISTORY_ID"),QueryConstants.EQUAL);
	
	selectQuery.addJoin(new Join("ConfigData","UpdatedConfigHistory",joinCriteria, Join.LEFT_JOIN));		
	selectQuery.addJoin(new Join("UpdatedConfigHistory","AppliedConfigHistory",joinCriteria1, Join.LEFT_JOIN));
	selectQuery.addJoin(new Join("AppliedConfigHistory","ConfigHistoryToErrCode",joinCriteria2, Join.LEFT_JOIN));
	
	selectQuery.addSelectColumn(Column.getColumn("UpdatedConfigHistory","CONFIG_DATA_ID"));
	selectQuery.addSelectColumn(Column.getColumn("UpdatedConfigHistory","RESOURCE_ID"));
	selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","HISTORY_ID"));
	selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","CONFIG_DATA_ID"));
	selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","RESOURCE_ID"));
	selectQuery.addSelectColumn(Column.getColumn("ConfigHistoryToErrCode","HISTORY_ID"));
	selectQuery.addSelectColumn(Column.getColumn("ConfigHistoryToErrCode","ERROR_CODE"));
	selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_DATA_ID"));
	selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_ID"));
	
	selectQuery.setCriteria(configDataCriteria);
	return SyMUtil.getPersistence().get(selectQuery);
	
  } //endmethod block	

  
  public void addOrUpdateRow(Row row, boolean isNeedsToBeAdded, boolean isPatchConfig)
  {
    // Writes one row in its own persistence call, adding or updating as asked. A failure is logged
    // at SEVERE to the patch or config logger and not rethrown, so the row-by-row replay moves on
    // to the next row.
    String methodName = "addOrUpdateRows";  //no i18n
    
    String msg = "Exception occurred in the method:"+methodName; //NO I18N
    try {
    	DataObject dO = new WritableDataObject();
    	
    	if(isNeedsToBeAdded)
    	{
    		dO.addRow(row);
    	}
    	else
    	{
    		dO.updateRow(row);
    	}
    	SyMUtil.getPersistence().update(dO);
      }catch(Exception ex)
      {
         if(isPatchConfig) {
             patchCollnStatusLogger.log(Level.SEVERE, msg+" while updating patch row in db:",ex); //NO I18N
             patchCollnStatusLogger.log(Level.SEVERE, "Exception due to the row in:{0}",new Object[]{row.toString()}); //NO I18N
         } else {
           logger.log(Level.SEVERE, msg+" while updating patch row in db:",ex); //NO I18N 
           logger.log(Level.SEVERE, "Exception due to the row in:{0}",new Object[]{row.toString()}); //NO I18N
           
         }
      }
  }	
  
  /**
  * Process/update the data present in the dataObject in batch(bulk)
  * In case of any exception occurred while processing the data in bulk, 
  * process the data present in the dataObject one by one
  * @param dataObject
  * @param isPatchConfig
  * @throws DataAccessException
  */
  public void batchProcessDataObject(DataObject dataObject, boolean isPatchConfig) throws DataAccessException
  {
    // Writes the whole DataObject in one update. If that throws, each table's added rows and then
    // its updated rows are written one at a time through addOrUpdateRow, so one bad row does not
    // lose the others; only added and updated rows are replayed.
    String methodName = "batchProcessDataObject"; //NO I18N
    // The clone is taken before the bulk update so the pending added and updated rows are still
    // readable for the replay after the update fails.
    DataObject clonedDo = (DataObject) dataObject.clone();
    
    try {
      SyMUtil.getPersistence().update(dataObject);
    }catch(Exception e1)
    {
      String msg = "Exception occurred in the method:"+methodName; //NO I18N
      if(isPatchConfig) {
           patchCollnStatusLogger.log(Level.SEVERE, msg+" while updating patch data in Bulk:", e1); //NO I18N
           patchCollnStatusLogger.log(Level.SEVERE, "Going to update the all the rows from all the table in the dataObject one by one:{0};", dataObject.toString()); //NO I18N
         } else { 
           logger.log(Level.SEVERE, msg+" while updating config data:",e1);  //NO I18N 
           logger.log(Level.SEVERE, "Going to update the all the rows from all the table in the dataObject one by one:{0}",dataObject.toString());  //NO I18N
         }
    
      List<String> tableNames = clonedDo.getTableNames();
      Iterator<Row> addedRowsItr;
      Iterator<Row> updatedRowsItr;
      // Rows are replayed table by table in the order getTableNames returns.
      for(String tableName : tableNames) {
        addedRowsItr = clonedDo.getAddedRows(tableName);
        updatedRowsItr = clonedDo.getUpdatedRows(tableName);
        
        while (addedRowsItr.hasNext()) {
          Row row = addedRowsItr.next();
          addOrUpdateRow(row, true, isPatchConfig);
        }
        
        while (updatedRowsItr.hasNext()) {
          Row row = updatedRowsItr.next();
          addOrUpdateRow(row, false, isPatchConfig);
        }
      }
      
      
    }
  }
 
  
  
  public void addOrUpdateCollnToRes(int startIndex, int endIndex, HashMap idsMap, LinkedHashMap statusProperties, Boolean isPatchConfig) {
  
	// Loads the range's collections and their existing CollnToResources rows in one query, stages
	// each entry's row in that DataObject and writes it once. Each entry gets isPatchConfig stored
	// as a Boolean so addOrUpdateCollnToResInDO can decide whether AGENT_TIME joins the summary. A
	// null DataObject, returned when no entry had a collection ID with a COLL_STATUS, skips the
	// range.
	try {  
		if(idsMap != null) {
		
			DataObject persistDO = getCollntoResStatusUpdateDO(idsMap);
			
			HashMap<Long, HashMap<String,Row>> persistDOMap = convertCollnToResDOToMap(persistDO);
			
			if (persistDOMap != null || persistDO!=null) {
				ArrayList statusPropList = new ArrayList(statusProperties.keySet());
				for(int j = startIndex; j <= endIndex; j++) {
					String collectionID = null;
					String resourceID = null;
					String collectionStatus = null;
						try {
							Properties props = (Properties) statusProperties.get(statusPropList.get(j));
							props.put("isPatchConfig", isPatchConfig.booleanValue());
							collectionID = props.getProperty("COLLECTION_ID"); //No i18n
							resourceID = props.getProperty("RESOURCE_ID");
							collectionStatus = props.getProperty("COLL_STATUS"); //No i18n
							addOrUpdateCollnToResInDO(props, persistDO, persistDOMap);
						} catch (Exception ex) {    //Exception handling while processing a batch
							String exceptionMessage = "Exception in processing collection status for collection id : " + collectionID + ", res id : " +resourceID + ", colln status : " + collectionStatus;
							logger.log(Level.WARNING, exceptionMessage, ex);
						}
				} //endfor
				batchProcessDataObject(persistDO,isPatchConfig);
			} //endif	
		} //endif
	}catch (Exception e) { //Outer exceptional handling to avoid flow breaks in batch
		logger.log(Level.WARNING,"Exception occurred while processing CollnToResourceStatus status Update in batch",e);
	}
			
  } //endmethod block
  
  
 /***
  * Convert the persistent DO into a hashmap for ease in processing the collection status of a resource.
  * @param persistDO
  * @return
  * @throws DataAccessException 
  */
  private HashMap<Long, HashMap<String,Row>> convertCollnToResDOToMap(DataObject persistDO) throws DataAccessException
  {
	// Indexes the loaded rows by collection ID: each Collection row gets an entry under
	// "Collection", and a CollnToResources row found by the left join is filed under
	// "CollnToResources" in its collection's entry. Only one CollnToResources row per collection
	// is kept, the last one iterated. Returns null for a null DataObject.
	if(persistDO == null ) {
		return null;
	}
	HashMap<Long, HashMap<String,Row>> returnMap = new HashMap<Long, HashMap<String,Row>>();
	Iterator<Row> collectionRowItr = persistDO.getRows("Collection");
	while(collectionRowItr.hasNext()) {
		Row collectionRow = collectionRowItr.next();
		Long collectionID = collectionRow.getLong("COLLECTION_ID");
		if(!returnMap.containsKey(collectionID)) {
			HashMap<String,Row> collectionRowMap = new HashMap<String,Row>();
			collectionRowMap.put("Collection", collectionRow);
			returnMap.put(collectionID, collectionRowMap);
		}
	}
	
	Iterator<Row> collnToResRowItr = persistDO.getRows("CollnToResources");
	while(collnToResRowItr.hasNext()) {
		Row collnToResRow = collnToResRowItr.next();
		Long collectionID = collnToResRow.getLong("COLLECTION_ID");
		HashMap<String,Row> rowMap = returnMap.get(collectionID);
		rowMap.put("CollnToResources", collnToResRow);
	}
	return returnMap;
  }
  
  /***
  * Convert the persistent DO into a hashmap for ease in processing the config history status of a resource.
  * @param persistDO
  * @return
  * @throws DataAccessException 
  */
  private HashMap<Long, HashMap<String,Row>> convertConfigHistoryDOToMap(DataObject persistDO) throws DataAccessException
  {
	// Indexes the loaded rows by config data ID under the keys "ConfigData",
	// "UpdatedConfigHistory", "AppliedConfigHistory" and "ConfigHistoryToErrCode", keeping the
	// last row seen per key. Error-code rows carry only HISTORY_ID, so they are routed through a
	// map built from the AppliedConfigHistory rows; for example history 40 belonging to config
	// data 7 files the error row with HISTORY_ID 40 under 7.
	if(persistDO == null ) {
		return null;
	}
	HashMap<Long, HashMap<String,Row>> returnMap = new HashMap<Long, HashMap<String,Row>>();
	Iterator<Row> configDataRowItr = persistDO.getRows("ConfigData");
	while(configDataRowItr.hasNext()) {
		Row configDataRow = configDataRowItr.next();
		Long configDataID = configDataRow.getLong("CONFIG_DATA_ID");
		if(!returnMap.containsKey(configDataID)) {
			HashMap<String,Row> configHistoryMap = new HashMap<String,Row>();
			configHistoryMap.put("ConfigData", configDataRow);
			returnMap.put(configDataID, configHistoryMap);
		}
	}
	
	Iterator<Row> uchRowItr = persistDO.getRows("UpdatedConfigHistory");
	while(uchRowItr.hasNext()) {
		Row uchRow = uchRowItr.next();
		Long configDataID = uchRow.getLong("CONFIG_DATA_ID");
		HashMap<String,Row> rowMap = returnMap.get(configDataID);
		rowMap.put("UpdatedConfigHistory", uchRow);
	}
	
	// Keyed by HISTORY_ID, holding the CONFIG_DATA_ID of that history row.
	HashMap<Long, Long> configDataIDToHistoryMap = new HashMap<Long,Long>();
	
	Iterator<Row> achRowItr = persistDO.getRows("AppliedConfigHistory");
	while(achRowItr.hasNext()) {
		Row achRow = achRowItr.next();
		Long configDataID = achRow.getLong("CONFIG_DATA_ID");
		Long historyID = achRow.getLong("HISTORY_ID");
		configDataIDToHistoryMap.put(historyID, configDataID);
		HashMap<String,Row> rowMap = returnMap.get(configDataID);
		rowMap.put("AppliedConfigHistory", achRow);
	}
	
	Iterator<Row> cfgErrRowItr = persistDO.getRows("ConfigHistoryToErrCode");
	while(cfgErrRowItr.hasNext()) {
		Row cfgErrRow = cfgErrRowItr.next();
		Long historyID = cfgErrRow.getLong("HISTORY_ID");
		Long configDataID = configDataIDToHistoryMap.get(historyID);
		HashMap<String,Row> rowMap = returnMap.get(configDataID);
		rowMap.put("ConfigHistoryToErrCode", cfgErrRow);
	}
	
	return returnMap;
  }
  
  
  private void  addOrUpdateCollnToResInDO(Properties props, DataObject persistDO, HashMap<Long, HashMap<String,Row>> persistDOMap) throws DataAccessException {
  
  	// Stages one entry's CollnToResources row in persistDO without writing. Entries without a
  	// COLLECTION_ID or COLL_STATUS are ignored, and so are collections absent from persistDOMap,
  	// which the loading query leaves out when their COLLECTION_STATE is 2 or the ID does not
  	// exist.
  	if(persistDO ==  null) {
		return;
	}

    String collIdStr = props.getProperty("COLLECTION_ID"); //No i18n
    String statusStr=props.getProperty("COLL_STATUS");  //No i18n
    String resourceIDstr=props.getProperty("RESOURCE_ID");  //No i18n

    if(collIdStr!=null && !collIdStr.equals("") && statusStr!=null && !statusStr.equals("")) {

	  boolean isNewCollnToResourceRow = Boolean.FALSE;
	  Long collnId = Long.valueOf(collIdStr);
	  if(!persistDOMap.containsKey(collnId) || persistDOMap.get(collnId)==null || !persistDOMap.get(collnId).containsKey("Collection")) {
		logger.log(Level.INFO,"Skipping CollnToResources status update because collection was already deleted. Collection : {0}, resource : {1}, status : {2}",new Object[]{collnId, resourceIDstr, statusStr});
		return;
	  }		  
      Long resourceId = null;
      if(resourceIDstr!=null) {
		resourceId=Long.valueOf(resourceIDstr);
      }
    
      Boolean isPatchConfig=false; //set the default value as false
      if(props.get("isPatchConfig")!=null){
		isPatchConfig = (Boolean) props.get("isPatchConfig");
      }
       
      String remarkStr = props.getProperty("COLL_REMARKS"); //No i18n
      String remarks_en = props.getProperty("COLL_REMARKS_EN"); //No i18n
      String agentTime = props.getProperty("AGENT_TIME"); 
        
      // The row is built from the entry's values alone; the loaded row is used only to choose
      // between adding and updating.
      Row collnToResRow = new Row("CollnToResources"); //No i18n
      collnToResRow.set("COLLECTION_ID", collnId); //No i18n
      collnToResRow.set("RESOURCE_ID", resourceId); //No i18n
      
      collnToResRow.set("APPLIED_TIME", Long.valueOf(System.currentTimeMillis())); //No i18n
                    
      //Fall back to the server time when the agent time is missing
       if(agentTime !=null) {
           collnToResRow.set("AGENT_APPLIED_TIME", Long.parseLong(agentTime)); //No i18n
       } else {
          collnToResRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis()); //No i18n
      }

      //Parse Remarks if any from Statusup mech
      if(remarkStr!=null) {
        remarkStr = parseEncodedRemarksString(remarkStr);
        String[] remarks = I18NUtil.parseI18NString(remarkStr);
        collnToResRow.set("REMARKS", remarks[0]);
        if(remarks[1]!=null) {
          collnToResRow.set("REMARKS_ARGS",remarks[1]);
        }
      }
      collnToResRow.set("REMARKS_EN","--");
      if(remarks_en != null){
		remarks_en = parseEncodedRemarksString(remarks_en);
        String[] remarksEn = I18NUtil.parseI18NString(remarks_en);
        if(remarksEn[1] == null) {
			collnToResRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarksEn[0],null,true));
        } else {
			collnToResRow.set("REMARKS_EN",I18NUtil.transformRemarks(remarksEn[0],remarksEn[1],true));
        }
      }

      
      if(statusStr!=null) {
        int status =Integer.parseInt(statusStr);
        collnToResRow.set("STATUS",Integer.valueOf(status));  //No i18n
      }
     
	 // addNew is true when the left join found no CollnToResources row for this collection.
	 Boolean addNew = !persistDOMap.get(collnId).containsKey("CollnToResources");  //No i18n
      
	  if(addNew) {
		  isNewCollnToResourceRow = Boolean.TRUE;
		  persistDO.addRow(collnToResRow);
	  } else {
          isNewCollnToResourceRow = Boolean.FALSE;
		  persistDO.updateRow(collnToResRow);
	  }
      

      String name = props.getProperty("NAME"); //No i18n
      int configId = CollectionUtil.getConfigIdForCollectionId(collnId); // this is used for debugging
      LinkedHashMap<String,String> oneLineLogData = null;
		if(props.containsKey("oneLineLogData")) {
			oneLineLogData = (LinkedHashMap) props.get("oneLineLogData");
		} else {
			oneLineLogData = new LinkedHashMap<String,String>(); 
		}
		oneLineLogData.put("NAME", name); //No i18n
		oneLineLogData.put("RESOURCE_ID", resourceIDstr); //No i18n
		oneLineLogData.put("COLLECTION_ID", collIdStr); //No i18n
		oneLineLogData.put("CONFIG_ID", String.valueOf(configId)); //No i18n
		oneLineLogData.put("COLL_STATUS", statusStr); //No i18n
		oneLineLogData.put("IS_NEW_COLLNTORESOURCE_ROW", String.valueOf(isNewCollnToResourceRow));  //No i18n

	if(isPatchConfig) {
		oneLineLogData.put("AGENT_TIME", agentTime); //No i18n
	}

	props.put("oneLineLogData", oneLineLogData);

    }
    
  }
  
  
  private DataObject getCollntoResStatusUpdateDO(HashMap<String, Set<Long>> idsMap) throws Exception {
	
	// Runs one query over Collection for the given collection IDs, excluding those whose
	// COLLECTION_STATE is 2, left-joined to CollnToResources rows of the given resources. The
	// resource filter sits in the join, so collections with no row for the resource still come
	// back. Returns null when either ID set is absent or empty.
	Set<Long> collectionIDs = idsMap.get("collectionIDs");
	Set<Long> resourceIDs = idsMap.get("resourceIDs");
	
	if((collectionIDs ==null || resourceIDs == null) || (collectionIDs.isEmpty() || resourceIDs.isEmpty())) {
		return null;
	}
	
	Criteria collnCriteria = new Criteria(Column.getColumn("Collection","COLLECTION_ID"), collectionIDs.toArray(),QueryConstants.IN);
	Criteria collnToResCriteria = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),resourceIDs.toArray(),QueryConstants.IN);
	
	Criteria joinCriteria = new Criteria(Column.getColumn("Collection","COLLECTION_ID"),Column.getColumn("CollnToResources","COLLECTION_ID"),QueryConstants.EQUAL);
	joinCriteria = joinCriteria.and(collnToResCriteria);
	
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
	selectQuery.addJoin(new Join("Collection","CollnToResources",joinCriteria, Join.LEFT_JOIN));
	selectQuery.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("CollnToResources","COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("CollnToResources","RESOURCE_ID"));
	
	Criteria deletedCollectionCriteria = new Criteria(Column.getColumn("Collection","COLLECTION_STATE"),Integer.valueOf(2),QueryConstants.NOT_EQUAL);
	Criteria criteria = deletedCollectionCriteria.and(collnCriteria);
	selectQuery.setCriteria(criteria);
	return SyMUtil.getPersistence().get(selectQuery);
  }
  private Long getResourceIDFromStatusProps(Properties props) throws Exception {

	// Resolves one entry's resource ID and writes it back into RESOURCE_ID. A sent RESOURCE_ID is
	// returned as is for type 1 or when RESOURCE_TYPE is blank, kept for types other than 1 and 2,
	// and replaced by the name lookup for type 2. Type 1 without an ID uses the managed computer
	// lookup. An ID still null is created through addOrUpdateResourceRow, passing the unique value
	// except for type 2.
	Long resourceID = null;
	Integer resType = null;
	String resourceIDStr=props.getProperty("RESOURCE_ID");  //No i18n
	String resTypeStr = props.getProperty("RESOURCE_TYPE");
	resType = (resTypeStr!=null && !resTypeStr.equals("")) ? Integer.valueOf(resTypeStr) : null;
	
	
	if(resourceIDStr!=null && resType!=null) {
		resourceID = Long.valueOf(resourceIDStr);
		if(resType.intValue()==1 && resourceID!=null) {
			return resourceID;
		}
	} else if(resourceIDStr!=null && (resTypeStr==null || resTypeStr.equals("")))
	{
		return Long.valueOf(resourceIDStr);
	} 
	String name = props.getProperty("NAME"); //No i18n
	String domainName = props.getProperty("DOMAIN_NETBIOS_NAME"); //No i18n

    String uniqueValue = props.getProperty("UNIQUE_VALUE");     //No i18n
	String customerIdStr = props.getProperty("CUSTOMER_ID"); //No i18n
	// CUSTOMER_ID is required on this path; Long.valueOf throws when it is missing.
	Long customerId = Long.valueOf(customerIdStr);
    String osPlatFormStr = props.getProperty("OS_PLATFORM");    //No i18n
    Integer osPlatFrom = null;
    if(osPlatFormStr != null){
      osPlatFrom = Integer.parseInt(osPlatFormStr);
    }
        // With neither RESOURCE_ID nor RESOURCE_TYPE, resType is null and this dereference throws;
        // the caller logs it and skips the entry.
        if((resType.intValue()==1) && resourceID==null) {
      Computer computerObj = new Computer(name, domainName, customerId, uniqueValue, osPlatFrom);
          //Get the resource ID based on the Computer :: 
          resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
        }
        else if (resType.intValue()==2) {
          resourceID = ResourceDataProvider.getResourceIdFromDB(name,domainName,resType,customerId, null);
        }
        if (resourceID == null) { 
          logger.log(Level.WARNING,"addOrUpdateCollnToRes : Resource not present in DB for name: " + name + " domain name: " + domainName+" resource type: "+resType+ " customerId: "+customerId);
      Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, resType.intValue() == 2 ? null : uniqueValue);
      resourceID = (Long) resRow.get("RESOURCE_ID"); //No i18n
        }
	// Writing the ID back lets later per-entry steps read RESOURCE_ID without resolving it again.
	props.setProperty("RESOURCE_ID", String.valueOf(resourceID));
	return resourceID;
  }
  
 public void printOneLineConfigStatusUpdatorData(Properties props) {
	// Wraps one Properties as a one-entry map under key "1" so the range printer handles index 0
	// to 0 and marks the line as the old flow.
	LinkedHashMap statusProperties = new LinkedHashMap<>();
	statusProperties.put("1", props);
	printOneLineConfigStatusUpdatorData(0, 0, statusProperties,Boolean.FALSE);
 }
 /**
  * The below method is used to print the Logs in just one line for easy understanding 
  *
  * @param startIndex
  * @param endIndex
  * @param statusProperties
  * @param isFromBatchFlow
  */

 private void printOneLineConfigStatusUpdatorData(int startIndex, int endIndex, LinkedHashMap statusProperties, boolean isFromBatchFlow) {
 // For each entry in the inclusive range that carries oneLineLogData, builds a logging pattern
 // with one numbered placeholder per summary key and passes the values as parameters. For example
 // NAME=pc1 and STATUS=3 give "ConfigStatusUpdator Data :: NAME : {0} | STATUS : {1} | " with
 // parameters pc1 and 3. Entries without a summary produce no line, and any failure is logged
 // instead of thrown.
 try {
		ArrayList statusPropList = new ArrayList(statusProperties.keySet());
		for(int j = startIndex; j <= endIndex; j++) {
			Properties props = (Properties) statusProperties.get(statusPropList.get(j));
			if(props.containsKey("oneLineLogData")) {	
				LinkedHashMap<String,String> logInfo = (LinkedHashMap) props.get("oneLineLogData");
				int logIndex = 0;
				StringBuffer logTrace = new StringBuffer();
				if(isFromBatchFlow){
					logTrace.append("ConfigStatusUpdator Data :: "); //No i18n
				} else {
					logTrace.append("ConfigStatusUpdator Data (Old Flow) :: ");  //No i18n
				}
				Object[] logElements = new Object[logInfo.size()];
				for(Map.Entry<String,String> logEntry : logInfo.entrySet()) {
					logTrace.append(logEntry.getKey());
					logTrace.append(" : "); //No i18n
					logTrace.append("{"); //No i18n
					logTrace.append(logIndex);
					logTrace.append("}"); //No i18n
					logTrace.append(" | ");  //No i18n
					// Values go in as parameters, so braces or quotes inside them are not read as
					// pattern syntax.
					logElements[logIndex] = logEntry.getValue();
					logIndex++;
				}
				logger.log(Level.INFO,logTrace.toString(),logElements);
			}
		}
	}catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while printed one line log of configuration status update with props {0}", new Object[]{statusProperties});
		logger.log(Level.SEVERE, "Exception : ",e);
	}
 }
   
}
