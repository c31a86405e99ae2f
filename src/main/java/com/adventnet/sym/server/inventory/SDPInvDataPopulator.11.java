package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPInvDataPopulator
{
	private Logger logger = Logger.getLogger("SDPIntegrationLog");
	public static JSONObject sdpAccessLogEntries = new JSONObject();
	/**
	 * SoftWare Metering
	 *
	 */
	private Document createMeteringSWElement(Document document, Element parentElement, Long resourceID)
	{
		try
		{
			// Metering data is added only when SDP OD integration mode is off.
			boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
			if(!bSERVICEDESK_ODENABLED) //SDPOD-Integration
                		{		
				String sElementName = "MeteredSW";
				Element meteredSWElement = createElement(document, sElementName, parentElement);
				JSONObject meterJSON = SDPWMIDataHandler.getSWMeteringDetails(resourceID);
				document = createElementJSON(document,meterJSON,meteredSWElement, 98,parentElement);
                		}
        	}
		catch (Exception ex)
        	{
            		logger.log(Level.WARNING, "Exception in getting metering data to post SDP", ex);
        	}
		return document;
	}
	
	/**
	 * SoftWare Metering
	 *
	* It is to populate metering data.
	 */
	private Document createElementJSON(Document document,JSONObject meterJson, Element meteredSWElement, int classId, Element parentElement)
	{
		try
		{
			// The array is looked up under the class ID as a string key, so 98 reads the entry
			// "98"; any exception here is logged and skips the appendChild at the end.
			JSONArray invJSONArray = (JSONArray)meterJson.get(String.valueOf(classId));
			int noOfElements = invJSONArray.length();
			Element meterSWElement = createElement(document, "MeterSoftware", meteredSWElement);
			String softwareName = null;
			Element softwareElement = null;
			int userCount = 1;
			int count = 1;
			// Rows are grouped by consecutive software name, ignoring case, so they are expected
			// sorted by name; a name that shows up again later opens a new MeterSoftware_n
			// element.
			for (int iElementIndex = 1; iElementIndex <= noOfElements; iElementIndex++)
			{
				JSONObject softwareJSON = (JSONObject) invJSONArray.get(iElementIndex-1);
				// With rows A, a, B this gives MeterSoftware_1 holding MeterUser_1 and
				// MeterUser_2, then MeterSoftware_2 holding MeterUser_1.
				if(softwareName == null || !softwareName.equalsIgnoreCase( softwareJSON.get("9807").toString()) ){
					softwareName =softwareJSON.get("9807").toString();
					softwareElement = createElement(document, "MeterSoftware_"+count, meterSWElement);
					softwareElement.setAttribute("Name", softwareName);
					// The user index starts again at 1 for each software, while count keeps rising
					// across all of them.
					userCount = 1;
					count++;
				}
				Element userElement  = createElement(document, "MeterUser_"+(userCount), softwareElement);
				// Each of these fields is cast straight to Long or String, so a missing or
				// differently typed value throws and ends the whole loop.
				Long lastUsed =(Long) softwareJSON.get("9804");
				userElement.setAttribute("LastUsed", lastUsed.toString());
				userElement.setAttribute("RunCount", ((Long)softwareJSON.get("9802")).toString());
				userElement.setAttribute("RunTime", ((Long)softwareJSON.get("9803")).toString());
				userElement.setAttribute("SID", (String)softwareJSON.get("9810"));
				userElement.setAttribute("StartTime", ((Long)softwareJSON.get("9809")).toString());
                userCount++;
  			}
			// An empty array still appends the MeteredSW element, holding only an empty
			// MeterSoftware child.
			parentElement.appendChild(meteredSWElement);

		}
		catch(Exception e)
		{
			logger.log( Level.WARNING,"Exception while posting metering data to SDP",e);
		}
			return document;
	}


	public void initiateOndemandScan(Long resourceID,Long auditID,String domainName,Long technicianID, Long customerID)
		{
                try
                {
			// The resource is removed from the scan task list before the single-client scan
			// request is built and run.
			InvScanTaskExecutor.removeFromTaskList(resourceID);
                        Hashtable clientsHash = new Hashtable();
                        ArrayList domainsList = new ArrayList();
                        domainsList.add(domainName);
                        HashMap resourceMap = new HashMap();
                        resourceMap.put(resourceID, 1);
                        clientsHash.put("CLIENTS", resourceMap);
                        clientsHash.put("DOMAINS", domainsList);
                        // SCAN_TYPE 1 is the same value that setSdpAccessLog reports as FULL_SCAN.
                        clientsHash.put("SCAN_TYPE", 1);
                        clientsHash.put("AUDIT_ID", auditID);
                        RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                        logger.log( Level.INFO, "Inventory Management : going to initiate scan for clients "+resourceMap+" under domains "+domainsList);
			InvScanTaskExecutor.executeTaskNow(clientsHash,customerID,technicianID);
			if(SolutionUtil.getInstance().isInvIntegrationMode())
                   	{
				JSONObject scanDetails = new JSONObject();
				scanDetails.put("RESOURCE_ID",resourceID);
                               getInstance().setSdpAccessLog(3, null,String.valueOf(auditID), "FULL_DATA",scanDetails.toString());
                   	}
                        logger.log( Level.INFO, "Inventory Management : Inventory Data Fetching for"+resourceMap+" successfully initiated!!!");
                }catch(Exception ex){
                        // On any failure the current user transaction is rolled back, and a failed
                        // rollback is only logged.
                        try{
                        SyMUtil.getUserTransaction().rollback();
                        }catch(Exception e){
                        logger.log( Level.INFO, "Exception in initiate ondemandscan");
                        }
                }

                }

	// Adds agent contact, managed computer and remote office details to the element properties
	public ArrayList getSOMData(Long resourceId,HashMap hm,ArrayList arrElementProperties){
		// Agent contact and managed computer properties are added only when their row exists, but
		// the remote office entry is always added.
		try{
			Row acRow = getAgentContactRow(resourceId);
			if(acRow!=null){
			Long lastContactTime = (Long)acRow.get("LAST_CONTACT_TIME");
			Long lastBootTime = (Long)acRow.get("LAST_BOOTUP_TIME");
			String loggedonusers = (String)acRow.get("LOGGED_ON_USERS");
			// A null Long passes through String.valueOf as the text "null", not as a null value.
			addPropstoArraylist(hm, arrElementProperties,"LastBootTime", null, null, String.valueOf(lastBootTime), "20");
			addPropstoArraylist(hm, arrElementProperties,"LastContactTime", null, null, String.valueOf(lastContactTime), "20");
			addPropstoArraylist(hm, arrElementProperties,"LoggedOnUser", null, null, loggedonusers, "20");
			}

			Row mcRow = getManagedcomputerRow(resourceId);
			if(mcRow!=null){
			Long agentinstalledtime = (Long)mcRow.get("AGENT_INSTALLED_ON");
			String agentVersion = (String)mcRow.get("AGENT_VERSION");
			addPropstoArraylist(hm, arrElementProperties,"AgentInstallDate", null, null, String.valueOf(agentinstalledtime), "20");
			addPropstoArraylist(hm, arrElementProperties,"AgentVersion", null, null, agentVersion, "20");
			}
			
			String remoteOffcieName =SoMUtil.getInstance().getRemoteOfficeName(resourceId);
			addPropstoArraylist(hm, arrElementProperties,"RemoteOffice", null, null,remoteOffcieName, "20");
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while getting som data",e);
		}
		return arrElementProperties;
	}
	
	/**
	 * Returns null when the lookup throws DataAccessException, so callers have to check for null.
	 */
	public Row getAgentContactRow(Long resourceId){ 
 	Row acRow=null; 
 	try{ 
 		Criteria crit = new Criteria(new Column("AgentContact","RESOURCE_ID"),resourceId,0); 
 		DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", crit); 
 		acRow=resultDO.getRow("AgentContact"); 
 	}catch(DataAccessException ex) { 
             logger.log(Level.WARNING,"--> Exception while adding crit in agentcontact",ex); 
 	} 
 	return acRow;
 }

 public Row getManagedcomputerRow(Long resourceId){ 
 	Row acRow=null; 
 	try{ 
 		Criteria crit = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),resourceId,0); 
 		DataObject resultDO = SyMUtil.getPersistence().get("ManagedComputer", crit); 
 		acRow=resultDO.getRow("ManagedComputer"); 
 	}catch(DataAccessException ex) { 
             logger.log(Level.WARNING,"--> Exception while adding crit in managed computer ",ex); 
 	} 
 	return acRow;
 }

	//SDP-OD Integration -SDP Access Log Entries
 public void setSdpAccessLog(int action, String resourceName,String auditId, String dataType,
                                         String remarks){
                // The shared column width table is filled on first use and whenever it is found
                // empty.
                if(sdpAccessLogEntries.length() == 0){
                        populateSdpAccessLogEntries();
                }
         JSONObject scanDetails = new JSONObject();
         // Remarks that start with "{" are parsed as a JSON object, and all other text is stored
         // under MSG; this parse runs outside the try, so malformed JSON propagates to the caller.
         if(remarks != null && remarks.startsWith("{")) {
            scanDetails = new JSONObject(remarks);
         } else {
            scanDetails.put("MSG", remarks);
         }
                // A null resourceName records nothing, whatever the action.
                if(resourceName != null){
                                // Names beginning with "null", such as those built from a null
                                // value by String.valueOf, are dropped without an entry.
                                if(resourceName.startsWith("null")){
                                        return;
                                }
                                scanDetails.put("ASSET_NAME", resourceName);
                                // An all-digit name is also treated as a resource ID, and the
                                // asset name is later replaced with that computer's name.
                                if(resourceName.matches("[0-9]+")){
                                        scanDetails.put("RESOURCE_ID",Long.valueOf(resourceName));
                                }
                                // A null auditId or dataType is stored as the text "null".
                                scanDetails.put("AUDIT_ID",String.valueOf(auditId));
                                scanDetails.put("SCAN_DATA_TYPE", String.valueOf(dataType));
                                try{
                                        // Action 10 skips the computer name lookup and logs under
                                        // INVALID_RESOURCE_ID.
                                        if(action == 10){ // For invalid resource
                                                scanDetails.put("ACTION", "INIT_FAIL");
                                                scanDetails.put("RESULT", "--");
                                                SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"INVALID_RESOURCE_ID");
                                        }
                                        else{
                                                scanDetails.put("ACTION", "SCAN_INIT");
                                                if(scanDetails.has("RESOURCE_ID")){
                                                        try{
                                                                String assetName = SoMUtil.getInstance().
                                                                                                getComputerName((Long) scanDetails.get("RESOURCE_ID"));
                                                                scanDetails.put("ASSET_NAME",assetName);
                                                        }catch(Exception exp){
                                                                logger.log(Level.WARNING,"--> Exception while populating SDP Access logs ",exp);
                                                        }
                                                }
										if(action == 1){// Scan initiated
											// optInt reads the text "1" as 1; any other value,
											// including text that is not a number, gives 0 and is
											// reported as DIFF_SCAN.
											int scanType = scanDetails.optInt("SCAN_DATA_TYPE");
												if(scanType == 1){
													scanDetails.put("SCAN_DATA_TYPE", "FULL_SCAN");
												}
												else{
													scanDetails.put("SCAN_DATA_TYPE", "DIFF_SCAN");
												}
											 SolutionUtil.getInstance().doAccessLogEntries(scanDetails, "SUCCESS_SCAN_INITIATED");
										}
                                                else if(action == 2){
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails, "SCAN_ALREADY_INITIATED");
                                                }
                                                else if(action == 3){
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"FULL_SCAN_NEEDED/INITIATED");
                                                }
                                                else if(action == 4){// Exception while scan initiation
                                                        scanDetails.put("ACTION", "INIT_FAIL");
                                                        scanDetails.put("RESULT", "--");
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"EXCEPTION OCCURED");
                                                }
                                                else if(action == 5){
                                                        scanDetails.put("RESULT", true);
                                                        scanDetails.put("ACTION", "DC_RECEIVING");
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"SCAN_DATA_RECEIVED");
                                                }
                                                else if(action == 6){//success data post to sdp
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", true);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"SCAN_DATA_POSTED");
                                                }
                                                else if(action == 7){// Data post to sdp failure case
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"DATA_POST_FAILED");
                                                }
                                                else if(action == 8){// Data post to sdp failure case
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"DATA_POST_FAILED");
                                                }
                                        }
                                }
                                catch(Exception exp){
                                        logger.log(Level.WARNING,"--> Exception while populating SDP Access logs ",exp);
                                }
                }
        
        }

        public void populateSdpAccessLogEntries(){
                // These keys are the access log fields and each value is the width given to that
                // field.
                sdpAccessLogEntries.put("ACTION", 20);
                sdpAccessLogEntries.put("ASSET_NAME", 25);
                sdpAccessLogEntries.put("AUDIT_ID", 15);
                sdpAccessLogEntries.put("SCAN_DATA_TYPE",18);
                sdpAccessLogEntries.put("RESULT", 8);
                sdpAccessLogEntries.put("REMARKS", 10);
        }
        //Sets the account name and remote office name to be sent to SDP
        private void getOnPremAccountInfoDetails(HashMap hsContentForPost, Long resourceID) {
                try{
                        String sdpAccountName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ACCOUNT_NAME");
                        // The configured account name replaces customername only when it is not
                        // null and not empty.
                        if (sdpAccountName != null && !sdpAccountName.isEmpty())
                        {
                                hsContentForPost.put("customername", sdpAccountName);
                        }
                        String sdpSiteName = (String)hsContentForPost.get("remoteofficename");

                        // The branch name is looked up only when no remote office name is already
                        // in the map, so a value set by the caller is kept.
                        if(sdpSiteName == null || sdpSiteName.isEmpty()) {
                                Long branchId = WANHandler.getInstance().getBranchID(resourceID);
                                sdpSiteName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
                                hsContentForPost.put("remoteofficename", sdpSiteName);
                        }
                }catch(Exception ex){
                        logger.log(Level.SEVERE, "Exception while forming OnPremMSP Application Account Info ", ex);
                }
        }

}
