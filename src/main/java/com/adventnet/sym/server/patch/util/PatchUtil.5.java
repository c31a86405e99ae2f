package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.patch.data.DataHandler;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil
{	
  
private static final Logger logger = Logger.getLogger("PatchManagementLogger");
  
public HashMap getLastSuccessfullyPatchedTime(Long resourceID) 
	{
			HashMap installPatchStatusData = new HashMap();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
			Criteria criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceID, 0);
			Criteria successCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new Integer[] {Integer.valueOf(209),Integer.valueOf(207)}, 8);
			SortColumn col = new SortColumn("InstallPatchStatus", "INSTALLED_TIME", false);
			query.setCriteria(criteria.and(successCrit));
			query.addSortColumn(col);
					
			query.addSelectColumn(new Column("InstallPatchStatus", "RESOURCE_ID"));
			query.addSelectColumn(new Column("InstallPatchStatus", "PATCH_ID"));
			query.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME"));
			DataObject installDetails = SyMUtil.getPersistence()
					   .get(query);
			if (installDetails.isEmpty())
			{
				return installPatchStatusData;
			}
			Row installRow = installDetails.getFirstRow("InstallPatchStatus");
			installPatchStatusData.put("INSTALLED_TIME", installRow.get("INSTALLED_TIME"));
			installPatchStatusData.put("PATCH_ID", installRow.get("PATCH_ID"));
			return installPatchStatusData;
			
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception while geeting Data for Device Inventory: ",e);
			return installPatchStatusData;
		}
	}
 public synchronized String removeNonPrintableChar(String strReceivedXML,String sourceClass) throws Exception
    {
          String sourceMethod="removeNonPrintableChar";
          SyMLogger.debug(logger, sourceClass, sourceMethod,"Entered the function!!");
          String strXML = "";
          SyMLogger.debug(logger, sourceClass, sourceMethod,"Received patch XML : "+strReceivedXML);
        
        try{
            int size = strReceivedXML.length();
            for(int i=0;i<size;i++) {
		char c = strReceivedXML.charAt(i);
		int charCode = (int)c;
                /* Control characters (below 32) and DEL (127) are dropped,
                   all other characters are kept
                */
                
     		if(charCode > 31 && charCode != 127) {		
			 strXML = strXML + c;
		}
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod,"Patch XML after removal of Non-Printable characters: "+strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod,"Entered the function!!");
            
          }catch(Exception ex)
          {
              SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while removing non-printable characters from XML.",ex);
              throw ex;
          }
          
          return strXML;
    }
public long populatePatchDetails(DataObject patchData)
	  {
		    Long resourceID = null;
		    Long taskId = null;
		    Integer scanDiff = 1;
		    String resourceName = null;
		    String userName = null;
		    String domainName = null;
		    String uniqueValue = null;
		    String scanMode="1";
		    String scanType=null;
		    Long customerId =null;
		    Long agentScanTime = null;
		    String isresNull = "false";
		    Integer esuActivationStatus = -1;
		    String osPlatForm = null;
		    Properties deviceProp = new Properties();
		    int isOfflineMetaMissing=0;
		    try {
		      if (patchData.containsTable("AffectedPatchStatusExtn")) 
		      {
		        Persistence persistence = SyMUtil.getPersistence();
		        Long resID = (Long)patchData.getFirstValue("AffectedPatchStatusExtn", "RESOURCE_ID");
		        Column critcol = Column.getColumn("AffectedPatchStatusExtn", "RESOURCE_ID");
		        Criteria resourcecriteria = new Criteria(critcol, resID, 0);
		        DataAccess.delete("AffectedPatchStatusExtn", resourcecriteria);
		        logger.log(Level.FINE, "DataObject returned for a Update Scan ::: {0} ", new Object[] { patchData });
		        persistence.add(patchData);
		        return resourceID;
		      }
		      
		      if(patchData.containsTable("PackageInfoFromAgent"))
		      {
		    	  if(!isDSDirectDownloadEnabled())
		    	  {
		    		  updateDepPackageDetails(patchData, 35);
		    	  }
		      }
		      
		      if (patchData.containsTable("AgentParams"))
		      {
		        Criteria criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "TASK_ID", 0);
		        Row paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) 
		        {
		          taskId = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        } else {
		          criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COLLECTION_ID", 0);
		          paramRow = patchData.getRow("AgentParams", criteria);
		        }
		        if (taskId == null) 
		        {
		            userName = "DC-SYSTEM-USER";
		        }
		        else {
		          Properties taskProp = TaskUtil.getInstance().getTaskProperties(taskId);
		          userName = (String)taskProp.get("OWNER");
		        }
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "NAME", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        resourceName = (String)paramRow.get("PARAM_VALUE");
		        

		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        domainName = (String)paramRow.get("PARAM_VALUE");
		       


		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "UNIQUE_VALUE", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if(paramRow != null){		        
		 		        uniqueValue = (String)paramRow.get("PARAM_VALUE");
		 		 }
		       

		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "CUSTOMER_ID", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow == null) {
		          boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		          if (!isMSP) {
		            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		          }
		        } else {
		          customerId = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        }
		        
		        if(customerId != null){
		        	deviceProp.put("customerId",customerId);
		        }
		        
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "RESOURCE_ID", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        
		        Criteria osCriteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PLATFORM", 0);
		        Row osRow = patchData.getRow("AgentParams",osCriteria);
		        if(osRow != null){
		        	    osPlatForm = (String)osRow.get("PARAM_VALUE");
		        }
		        if (paramRow != null) {
		          resourceID = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        } else {
		          Computer computerObj = new Computer(resourceName, domainName, customerId,uniqueValue,osPlatForm != null ? Integer.parseInt(osPlatForm) : null);
		          resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
		          isresNull = "true";
		         }
		        
		        if(patchData.containsTable("AgentParams"))
		        {
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "SCAN_MODE", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        scanMode = (String)paramRow.get("PARAM_VALUE");
		        deviceProp.put("SCAN_MODE",scanMode);
		        }else{
		        	deviceProp.put("SCAN_MODE",scanMode);
		        }
		        
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "SCAN_TYPE", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if(paramRow != null){
		        	scanType = (String)paramRow.get("PARAM_VALUE");
		        	if(scanType != null && scanType.equalsIgnoreCase("Reboot")){
		        		deviceProp.put("scanType",scanType);
		        	}
		        }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SCAN_DIFF", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		          scanDiff = Integer.valueOf((String)paramRow.get("PARAM_VALUE"));
		        }
		        
		        Criteria osChangeCrit = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_CHANGED", 0);
				Row osChangeParamRow = patchData.getRow("AgentParams", osChangeCrit);
				if(osChangeParamRow != null){
					String isOsCahnged = (String)osChangeParamRow.get("PARAM_VALUE");
					deviceProp.put("OS_CHANGED", isOsCahnged);
				} 
                                criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PRODUCT_ID", 0);
		                paramRow = patchData.getRow("AgentParams", criteria);
                                if (paramRow != null) {
		                   String osProductId = (String)paramRow.get("PARAM_VALUE");
                                   deviceProp.put("OS_PRODUCT_ID", osProductId);
                                }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "currScanTime", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		        String currScanTime = (String)paramRow.get("PARAM_VALUE");
		        agentScanTime = Long.valueOf(Long.parseLong(currScanTime));
		        }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "ESU_ACTIVATION_STATUS", 0);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		        	 String esuActivationStatusStr = (String)paramRow.get("PARAM_VALUE");
		        	 esuActivationStatus = Integer.parseInt(esuActivationStatusStr);
		        }
		        
		        addOrUpdateESUActivationStatus(resourceID, esuActivationStatus);
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "MISSINGOFFLINEMETA", 0);
                        paramRow = patchData.getRow("AgentParams", criteria);
                        if (paramRow != null) {
			     String param_value = paramRow.get("PARAM_VALUE").toString();
                        isOfflineMetaMissing=param_value.isEmpty() ? isOfflineMetaMissing : Integer.parseInt(param_value);
                        }


		      
				//Scan diff check
				if(scanDiff != 1)
				{
					if(scanType != null && scanType.equalsIgnoreCase("Reboot")){
						PatchConfigUtil configUtil = new PatchConfigUtil();

						 if(patchData.containsTable("AffectedPatchStatus") || patchData.containsTable("DeclinedAffPatchStatus"))
						 {
							configUtil.updateInstallPatchStatusAfterScan(resourceID, true,false);
						 }

				        configUtil.addOrUpdateResDeployStatus(resourceID);
			    }
					String remarks="dc.patch.util.Scanning_completedsuccessfully";

                                if (isOfflineMetaMissing !=0) {
                                        if (isOfflineMetaMissing == 1) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_server";
                                        } else if (isOfflineMetaMissing == 2) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_DS";
                                        } else if (isOfflineMetaMissing == 3) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate";
                                        } else if (isOfflineMetaMissing == 4) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition";
                                        }
                                        updatePatchScanFailedErrorCode(resourceID,5027);
                                }
					updateClientScanStatus(resourceID, 2, 228, remarks, null, scanDiff.intValue(),agentScanTime);
					return resourceID;
				}
		      }
		      if (taskId != null)
		      {
		        deviceProp.put("taskId",taskId);
		      }
		      if (userName != null)
		      {
		        deviceProp.put("userName",userName);
		      }
		      if (resourceID != null)
		      {
		        deviceProp.put("RESOURCE_ID",resourceID);
		      }
		      if (resourceName != null)
		      {
		        deviceProp.put("DEVICENAME",resourceName);
		      }
		      
		      if (customerId != null)
		      {
		        deviceProp.put("customerId",customerId);
		      }

		      deviceProp.put("operationType",0);
		      deviceProp.put("isresNull",isresNull);
		      DataHandler dth = new DataHandler();
		      if (dth.processScanData(patchData, deviceProp))
		      {
		    	logger.log(Level.INFO, "Full Scan | Resource_ID:"+resourceID+" | Computer_Name:"+resourceName+" | AgentScanTime:"+agentScanTime);  
		        deletePatchScanError(resourceID);
		        String remarks="dc.patch.util.Scanning_completedsuccessfully";

                                if (isOfflineMetaMissing !=0) {
                                        if (isOfflineMetaMissing == 1) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_server";
                                        } else if (isOfflineMetaMissing == 2) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_DS";
                                        } else if (isOfflineMetaMissing == 3) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate";
                                        } else if (isOfflineMetaMissing == 4) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition";
                                        }
                                        updatePatchScanFailedErrorCode(resourceID,5027);
                                }

		        updateClientScanStatus(resourceID, 2, 228, remarks, null,
		        		scanDiff.intValue(),agentScanTime);
		        SyMUtil.updateSyMParameter("device_scan", "true");
		        
		        if(resourceID != null && customerId != null){
		        	ArrayList resList = new ArrayList();
		        	resList.add(resourceID);
		        	String noResSS = PatchResourceSummaryUtil.getPatchReportDetails("noResourceSummarySchedulerExec");
		        	String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
		        	Boolean noResSummaryScheduler= noResSS == null ? Boolean.FALSE : Boolean.parseBoolean(noResSS) ;	
		        	Boolean fallBackFlag=fallBack == null ? Boolean.FALSE : Boolean.parseBoolean(fallBack) ;	
		        	if(noResSummaryScheduler||fallBackFlag)
		        	{
		        		Properties prop = new Properties();
		    			prop.put("resourceID", resourceID);
		    			prop.put("customerID", customerId);
		    			prop.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForResourceID");
		    			prop.put("isScan", true);
		    			prop.put("triggerDeploymentSummary", true);
		    			HashMap taskMapInfo = new HashMap();
		    			taskMapInfo.put("taskName", "PatchSummaryTrigger");
		    			taskMapInfo.put("poolName", "patchPool");
		    			taskMapInfo.put("schedulerTime", System.currentTimeMillis());
		    			
		    			Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
		    			patchSummarylogger.log(Level.INFO, "Initiating RDS for ResourceID: {0} :: TriggerPoint: OnDemand Scan", new Object[] { resourceID});
		    			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");
		    		
		        	}
		        }
		      }
		      else
		      {
		        updateClientScanStatus(resourceID, 0, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with");
		        deletePatchScanError(resourceID);
		      }
		    }
		    catch (Exception ee) {
		      ee.printStackTrace();
		    }
		    return resourceID;
		  }

public void addOrUpdateESUActivationStatus(Long resourceId,
				Integer esuActivationStatus) {
			try {
				if (esuActivationStatus == null || esuActivationStatus == -1) {
					return;
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ESUActivationStatus"));
				Column resourceColumn = Column.getColumn("ESUActivationStatus", "RESOURCE_ID");
				selectQuery.addSelectColumn(resourceColumn);
				selectQuery.setCriteria(new Criteria(resourceColumn, resourceId, 0));

				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

				Row row = new Row("ESUActivationStatus");
				row.set("RESOURCE_ID", resourceId);
				row.set("STATUS", esuActivationStatus);
				if (dataObject.isEmpty()) {
					dataObject.addRow(row);
					DataAccess.add(dataObject);
				} else {
					dataObject.updateRow(row);
					DataAccess.update(dataObject);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error while updating ESUActivationStatus",ex);
			}
		}



}
