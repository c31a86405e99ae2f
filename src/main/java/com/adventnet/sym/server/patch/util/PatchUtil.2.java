package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchUtil
{
	
	private static final Logger logger = Logger.getLogger("PatchManagementLogger");

	 /**
	  * Returns distinct patch ids, collected from AffectedPatchStatus rows with status 202 for the
	  * given resources in batches of 250. When the task has a date rule, the list is then narrowed
	  * by patch release time. customerId does not change the result.
	  */
	 public ArrayList getMissingPatchesForTG(List resourceIds,Long taskId, Long customerId){
    	 ArrayList patchList = new ArrayList();
    	 ArrayList resLongList = new ArrayList();
    	  if(resourceIds == null)
         	 resourceIds = new ArrayList();
    	  try{
          // This is a do-while, so an empty or null id list still runs one query, with an empty id
          // array.
          do{
          	 int size = resourceIds.size();
          	 if(size > 250){
          		 size = 250;
          	 }
          	 resLongList = new ArrayList();
         	for(int i=0;i< size;i++){
         		Long resourceID = (Long)resourceIds.get(0);
         		// This empties the caller's list. Each pass takes and removes up to 250 ids from
         		// the front, so after the call the list passed in is left empty.
         		resourceIds.remove(0);
         		resLongList.add(resourceID);
         	}
         
        Long[] resources = (Long[])resLongList.toArray(new Long[0]);
  	  	SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
  	  	Criteria resourcecriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resources, 8);
  	  	resourcecriteria = resourcecriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), new Integer(202), 0));
  	  	selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
  	  	selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
  	  	selectQuery.setDistinct(true);
	    selectQuery.setCriteria(resourcecriteria);
	  	DataObject missingPatches =  SyMUtil.getPersistence().get(selectQuery);
	    Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(missingPatches, "AffectedPatchStatus", "PATCH_ID");
	    if(patchIds != null){
	    	int total = patchIds.length;
	    	
	    	Object[] totalPatchIds = null;
		    	if(patchIds != null) {
		    		ArrayList totalPatchIdsList = new ArrayList(Arrays.asList(patchIds));
		    		totalPatchIds = totalPatchIdsList.toArray();
		    	}
	    	// This polls every 10 seconds while the crawler reports an SQL sync in progress, and
	    	// there is no timeout. The task thread blocks until the flag is cleared or is no
	    	// longer "true".
	    	while (true) {
		        String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
		        if ((syncInProgress != null) && syncInProgress.equalsIgnoreCase("true")) {
		         Thread.sleep(10000);
		         logger.log(Level.INFO, "Waiting to complete sql dumping during Test Group Creation task ::" + taskId);
		       } else {
		        break;
		       }
		      }	    	
		      List affectedPatchList = DeploymentUtil.getAffectedPatchList(totalPatchIds, taskId, Boolean.FALSE);
			  Iterator iterator = affectedPatchList.iterator();
			  while (iterator.hasNext()) {
				  Long patches = (Long) iterator.next();
				  // The same patch can come back from several batches, so it is added only once.
				  if (!patchList.contains(patches)) {
					  patchList.add(patches);
				 }
			 }
	    
	      }
         
         }while((resourceIds.size() > 0));
	 
	 if(taskId != null && patchList.size() > 0){
		Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, 0);
		DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
		if(!dobj.isEmpty()){
			Row r = (Row)dobj.getRows("APDTaskToDays").next();
			Integer daysInt = (Integer) r.get("DAYS");
			// DAYS -1 means no release-time filter. Only DATE_TYPE 0 applies the cutoff; any other
			// DATE_TYPE leaves the list unfiltered and logs nothing.
			if(daysInt.intValue() != -1){
			Integer dateType = (Integer) r.get("DATE_TYPE");
			if(dateType.intValue() == 0){
				logger.log(Level.INFO, "Test Group Criteria: Patches released before "+daysInt+" days");
				// The long cast must come before the multiplications, or they overflow int. For
				// example, DAYS 30 gives 30*24*60*60*1000 = 2,592,000,000 ms, which is above
				// Integer.MAX_VALUE, so the cutoff is now minus 2,592,000,000.
				Long releasedTime = (System.currentTimeMillis() - ((long)daysInt)*24*60*60*1000L);
				SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
				Join j = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
				patchDetailsQuery.addJoin(j);
				Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchList.toArray(), 8);
				patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), releasedTime, 6));
				patchDetailsQuery.setCriteria(patchCrit);
				patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
				DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
				// The filter replaces the list, so if no patch passes the cutoff the result is
				// empty.
				patchList = new ArrayList();
				if (!patchDO.isEmpty()) {
					patchList = (ArrayList) EPMPatchUtil.getInstance()
							.getColumnValuesAsList(patchDO, "Patch", "PATCHID");
					logger.log(Level.INFO, "Test Group Patches released before "+daysInt+" days : "+patchList);
					}
				}
			}else{
					logger.log(Level.INFO, "No time criteria specified in TestGroup");
				}
		}else{
			logger.log(Level.INFO, "No time criteria specified in TestGroup");
		}
	 }
	 logger.log(Level.INFO, "The patch list is :The patch list is : " + patchList);
	 if(patchList.size() <= 0){
		 return patchList;
	 }else if(patchList.size() > 0){
		 logger.log(Level.INFO, "filtering patches for test Group");
		 if(customerId != null){
			 logger.log(Level.INFO, "patch list for test group : "+ patchList);
			 return patchList;
		 }else{
		return patchList;
		 }
	 }
    	  }catch(Exception ex){
    		  ex.printStackTrace();
    	  }
		return patchList;
     }
	
	 public List getUnApprovedPatchListForTask(Object[] patchIds,Long taskId, Long customerId) throws Exception{
    	 List patchList = new ArrayList();
    	 // When the PATCH_APPROVAL setting is off, nothing counts as unapproved and the list comes
    	 // back empty.
    	 boolean isManualApprovedEnabled = getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
    	 if( isManualApprovedEnabled == false){
    		 return patchList;
    	 }else{
    		 List affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds, taskId, Boolean.FALSE);
    		 Iterator it = affectedPatchList.iterator();
    		 while(it.hasNext())
 			{
 				Long patchid = (Long) it.next();
 				if(!patchList.contains(patchid)) {
 					patchList.add(patchid);
 				}
 			}
    		 logger.log(Level.INFO, "The patch list is : " + patchList);
	    	 if(patchList.size() <= 0){
	    		 return patchList;
	    	 }else if(patchList.size() > 0){
	    		 logger.log(Level.INFO, "filtering unapproved patches");
	    		 if(customerId == null){
	    			 return patchList;
	    		 }else{
	    			 Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId, 0);
	    			 Criteria patchCrit= new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),patchList.toArray(),8);
	    			 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
					 selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
				     selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
					 selectQuery.setCriteria(custCrit.and(patchCrit));
					 DataObject patchDO = SyMUtil.getPersistence().get(selectQuery);
					 if (!patchDO.isEmpty()) {
						 List appDecPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO,"CustomerPatchStatus","PATCH_ID");
						 // A patch that has any CustomerPatchStatus row for this customer is
						 // dropped, so only patches with no row are returned. With a null
						 // customerId, no patch is dropped.
						 patchList.removeAll(appDecPatchList);
					 }
					
	    		 }
	    	 }
    	 }
    	return patchList;
     }
   
	
	/**
	 * This fills the given Properties in place and returns the same object. When no report row
	 * matches, nothing is added.
	 */
	public Properties getCustomerPatchReports(Properties properties)
    {
        Persistence persistence = null;
        try
        {
    		Long techId = DCCoreUserHandler.getLoginId("PatchMgmt");
    		// With no logged-in technician, API calls fall back to the session's loginid. A
    		// missing or non-numeric value throws, and the catch below leaves the properties
    		// unchanged.
    		if((techId == null) && (properties.getProperty("isAPI") != null  && ((String)properties.getProperty("isAPI")).equals("true"))){
    			techId = Long.parseLong(properties.getProperty("loginid"));
    		}
    		
    		SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ScopePatchReports"));
			selectQuery.addJoin(new Join("ScopePatchReports","TechnicianScopeRel",new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"},2));		
			Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, 0);
			boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(techId);
			// On MSP setups, a technician managing all computers is limited to the summary scope
			// of the current customer.
			if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech){
				criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomerId()), 0));
			}
			selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
			selectQuery.setCriteria(criteria);
			persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get(selectQuery);
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            // Only the first matching report row is used.
            Row reportRow = reportDetailsDO.getFirstRow("ScopePatchReports");
    		properties.setProperty("TECH_ID", ""+techId);
    		properties.setProperty("CUSTOMER_ID", "" + CustomerInfoUtil.getInstance().getCustomerId());
            List cols = reportRow.getColumns();
            List values = reportRow.getValues();
            for (int paramNum = 0; (paramNum < cols.size()) && (paramNum < values.size()); paramNum++) {
                String colName = "" + cols.get(paramNum);
                // Every column is copied as a string, so a null column becomes the text "null".
                // For REPORT_GENERATED_ON that text fails Long.valueOf, and the loop stops with
                // only some columns copied.
                String colValue = "" + values.get(paramNum);
                
               	if ("REPORT_GENERATED_ON".equals(colName)) {
                   	Long time = Long.valueOf(colValue);
                  	colValue = Utils.getEventTime(time);
             	}				
                properties.setProperty(colName, colValue);
            }
        }
        catch (Exception ex) {
        	    ex.printStackTrace();
        	 }
        return properties;
    }
    
    public Properties getPatchReportDetails()
    {
        Properties properties = null;
        Persistence persistence = null;
        try {
        	properties = new Properties();
			// This is stored with put as a Boolean, not a String, so getProperty returns null for
			// this key. Readers must use get.
			properties.put("isClosedNetwork", DownloadManager.getInstance().isClosedNetwork());
            persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get("PatchReportDetails", (Criteria)null);
            // With no PatchReportDetails rows this returns early, so customer report values are
            // not added either.
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
    		while (iterator.hasNext()) 
    		{
                
                Row reportRow = (Row)iterator.next();

                String paramName = (String)reportRow.get("PARAM_NAME");
                String paramValue = (String)reportRow.get("PARAM_VALUE");
                if ("REPORT_GENERATED_ON".equals(paramName) || "LATEST_DB_UPDATED_TIME".equals(paramName)) {
                	Long time = Long.valueOf(paramValue);
                	paramValue = Utils.getEventTime(time);
                }
                else if("TOTAL_SYSTEMS".equals(paramName))
                {
                	// The stored value is ignored and the live managed-computer count is shown
                	// instead.
                	Integer systemCount = InvDBUtil.getManagedComputersCount();
                	paramValue = systemCount.toString();
                }
                
                else if("LAST_UPDATE_STATUS".equals(paramName))
                {
                	// The stored status is a message key and is translated here. That is why the
                	// failure check below compares it with the translated FAILURE message.
                	paramValue = I18N.getMsg(paramValue);                	
                }
                else if("LAST_UPDATE_REPORT".equals(paramName))
                {
                		// Only the first part of the parsed i18n string is shown.
                		String[] strArray = I18NUtil.parseI18NString(paramValue);
                		paramValue= 	I18NUtil.transformRemarks(strArray[0], null); 	 
                }
                                
                properties.setProperty(paramName, paramValue);
            }
            
            if(properties.getProperty("LAST_UPDATE_ERROR_CODE") != null)
            {
				String lastUpdateStatus = properties.getProperty("LAST_UPDATE_STATUS");
				if(lastUpdateStatus.equals(I18N.getMsg("dc.common.FAILURE"))) {
					String patchDbErrorCode = properties.getProperty("LAST_UPDATE_ERROR_CODE");
					if(patchDbErrorCode != null && !patchDbErrorCode.isEmpty()) {
						String errorKBURL = getfailureAppendStringFromErrorCode(Integer.parseInt(patchDbErrorCode));
						properties.setProperty("ERROR_KB_URL", errorKBURL);
					}
				}
            }
            getCustomerPatchReports(properties);
        }
        catch (Exception ex) {
       	    ex.printStackTrace();
       	 }
        return properties;
    }
    
    /**
     * This does the same work as the no-argument version, and also passes the session's API flag
     * and login id on to the customer report.
     */
    public Properties getPatchReportDetails(HttpServletRequest request)
    {
        Properties properties = null;
        Persistence persistence = null;
        try {
        	properties = new Properties();
			properties.put("isClosedNetwork", DownloadManager.getInstance().isClosedNetwork());
            persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get("PatchReportDetails", (Criteria)null);
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
    		while (iterator.hasNext()) 
    		{
                
                Row reportRow = (Row)iterator.next();

                String paramName = (String)reportRow.get("PARAM_NAME");
                String paramValue = (String)reportRow.get("PARAM_VALUE");
                if ("REPORT_GENERATED_ON".equals(paramName) || "LATEST_DB_UPDATED_TIME".equals(paramName)) {
                	Long time = Long.valueOf(paramValue);
                	paramValue = Utils.getEventTime(time);
                }
                else if("TOTAL_SYSTEMS".equals(paramName))
                {
                	Integer systemCount = InvDBUtil.getManagedComputersCount();
                	paramValue = systemCount.toString();
                }
                
                else if("LAST_UPDATE_STATUS".equals(paramName))
                {
                	paramValue = I18N.getMsg(paramValue);                	
                }
                else if("LAST_UPDATE_REPORT".equals(paramName))
                {
                		String[] strArray = I18NUtil.parseI18NString(paramValue);
                		paramValue= 	I18NUtil.transformRemarks(strArray[0], null); 	 
                }
                                
                properties.setProperty(paramName, paramValue);
            }
            
            if(properties.getProperty("LAST_UPDATE_ERROR_CODE") != null)
            {
				String lastUpdateStatus = properties.getProperty("LAST_UPDATE_STATUS");
				if(lastUpdateStatus.equals(I18N.getMsg("dc.common.FAILURE"))) {
					String patchDbErrorCode = properties.getProperty("LAST_UPDATE_ERROR_CODE");
					String errorKBURL = getfailureAppendStringFromErrorCode(Integer.parseInt(patchDbErrorCode));
					properties.setProperty("ERROR_KB_URL", errorKBURL);
				}
            }
            // These session values feed the technician fallback in getCustomerPatchReports when no
            // login id is available.
            properties.setProperty("isAPI", (String) request.getSession().getAttribute("isAPI"));
            properties.setProperty("loginid", ((Long) request.getSession().getAttribute("loginid")).toString());
            getCustomerPatchReports(properties);
        }
        catch (Exception ex) {
       	    ex.printStackTrace();
       	 }
        return properties;
    }


	 @Deprecated
	 public String getPatchReportParameter(String paramName) {
			
			
			// Returns null both when the parameter has no row and when the lookup fails.
			String paramValue = null;

			try {
			Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, 0);

			DataObject symParamDO = SyMUtil.getPersistence().get(
					"PatchReportDetails", criteria);
					
			if (symParamDO.isEmpty()) {
				return null;
			}

			paramValue = (String) symParamDO.getFirstValue("PatchReportDetails", "PARAM_VALUE");
			}
			catch(Exception ex){
				
				logger.log(Level.WARNING, "Caught exception while retrieving Parameter value :"+paramName+" in DB.", ex);
			}
			
			return paramValue;
		}
	 
	 /**
	  * This is read-then-write, and failures are only logged, so callers cannot tell whether the
	  * value was stored.
	  */
	 public void updatePatchReportParameter(String paramName, String paramValue){
		 
		 try{
			 Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
				Criteria criteria = new Criteria(col, paramName, 0);
		 DataObject symParamDO = SyMUtil.getPersistence().get(
					"PatchReportDetails", criteria);
					
		if (symParamDO.isEmpty()) {
			
			// The insert is set to update on a duplicate primary key, so a row added by another
			// caller between the read and this insert does not make it fail.
			InsertQueryImpl insertQuery = new InsertQueryImpl("PatchReportDetails",1 ,InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
			Row symParamRow = new Row("PatchReportDetails");
			
			symParamRow.set("PARAM_NAME", paramName);
			symParamRow.set("PARAM_VALUE", paramValue);
			
			insertQuery.addRow(symParamRow);
			DataAccess.add(insertQuery);
			logger.log(Level.FINER,
							"Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue);
		}
		else{
					
		Row symParamRow = symParamDO.getFirstRow("PatchReportDetails");
		symParamRow.set("PARAM_VALUE", paramValue);
		symParamDO.updateRow(symParamRow);
		SyMUtil.getPersistence().update(symParamDO);
			logger.log(Level.FINER,
							"Parameter updated in DB:- param name: "+paramName+"  param value: "+paramValue);
		}
	 }catch(Exception ex){
		
		logger.log(Level.WARNING, "Caught exception while updating Parameter:"+paramName+" in DB.", ex);
	}

	 }

	 //Special handling for OSes specific to Linux
	 public String getOSName(Long resourceId, String osName) throws Exception
		{
			// Debian 7-9 and the listed Ubuntu releases are reduced to their release name, with no
			// point release. For example, "Ubuntu 14.04.5 (x64)" becomes "Ubuntu 14.04 LTS (x64)".
			// The trailing dot in each match means a name with no point release goes on to the
			// product lookup.
			if(osName.contains("Debian GNU/Linux 7.") || osName.contains("Debian GNU/Linux 8.") || osName.contains("Debian GNU/Linux 9.")) {
				if(osName.contains("Debian GNU/Linux 7.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 7 (wheezy) (x64)";
				} else if(osName.contains("Debian GNU/Linux 7.") ) {
					osName = "Debian GNU/Linux 7 (wheezy)";
				} else if(osName.contains("Debian GNU/Linux 8.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 8 (jessie) (x64)";
				} else if(osName.contains("Debian GNU/Linux 8.") ){
					osName = "Debian GNU/Linux 8 (jessie)";
				} 
				else if(osName.contains("Debian GNU/Linux 9.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 9 (Stretch) (x64)";
				}else if(osName.contains("Debian GNU/Linux 9.") ) {
					osName = "Debian GNU/Linux 9 (Stretch)";
				}
			}else if(osName.contains("Ubuntu 12.04.") || osName.contains("Ubuntu 14.04.") || osName.contains("Ubuntu 15.04.") || osName.contains("Ubuntu 15.10.") || osName.contains("Ubuntu 16.04.")) {
				if(osName.contains("Ubuntu 12.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 12.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 12.04.")) {
					osName = "Ubuntu 12.04 LTS";
				} else if(osName.contains("Ubuntu 14.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 14.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 14.04.")) {
					osName = "Ubuntu 14.04 LTS";
				} else if(osName.contains("Ubuntu 15.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 15.04 (x64)";
				} else if(osName.contains("Ubuntu 15.04.")) {
					osName = "Ubuntu 15.04";
				} else if(osName.contains("Ubuntu 15.10.") && osName.contains("(x64)")) {
					osName = "Ubuntu 15.10 (x64)";
				} else if(osName.contains("Ubuntu 15.10.")) {
					osName = "Ubuntu 15.10";
				} else if(osName.contains("Ubuntu 16.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 16.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 16.04.")) {
					osName = "Ubuntu 16.04 LTS";
				}
			} else {
				// Other systems take their name from the OS product id. If that id is null, the
				// name passed in is returned as it was. resourceId is used only in this branch.
				Integer prodID = getOSProductID(resourceId);
				if(prodID != null) {
					osName = EPMPatchUtil.getInstance().getProductName(prodID);
				}
			}
			return osName;
		}
}
