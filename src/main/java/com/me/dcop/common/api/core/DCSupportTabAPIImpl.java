/*
 * Asks selected managed computers and branch-office distribution servers to upload their logs,
 * waits for those uploads, and reports which ones did not answer. It also checks that the
 * requested resources are visible to the calling user, and updates the database-lock settings.
 * uploadAgentLogs keeps its progress on the SupportFileCreation singleton: it resets the counters
 * and lists, adds each target, raises the initiated count per request, then polls until the
 * uploaded count equals the initiated count or time runs out. Nothing in this class raises the
 * uploaded counts, so the waits end early only when those values change elsewhere.
 */
package com.me.dcop.common.api.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.admin.WANServiceRequestUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.distributionserver.DSUtil;
import com.adventnet.sym.server.distributionserver.request.DSRequestHandler;
import com.adventnet.sym.winutil.LogSystemDetails;
import com.me.dc.som.core.Computer;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.dc.som.core.SoMComputerDAOUtil;
import com.me.galderel.server.nsserver.NSLiveResourceUtil;
import com.me.devicemanagement.framework.server.api.SupportTabAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.support.SupportFileCreation;
import com.me.devicemanagement.onpremise.webclient.dblock.CleanDbLockFiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements the support-tab entry points by reading string flags such as "true" and comma or
 * backslash separated selections from the caller's map.
 */
public class DCSupportTabAPIImpl implements SupportTabAPI{

    private Logger out = Logger.getLogger(DCSupportTabAPIImpl.class.getName());


    
    /**
     * Returns Properties holding hasAgentLogs and hasDSLogs, plus failedComputerList and
     * failedDSList when there are failures. The agent section runs first and the DS section
     * second, each only when its flag is set. Each section may block the calling thread for the
     * whole wait period.
     */
    @Override
    public Properties uploadAgentLogs(Map supportFileDetails) throws Exception {
        Properties wanProps = new Properties();
        boolean isAgentsLogsAvailable = false;
        // Both keys start as false, so a caller finds them even when neither section runs.
        wanProps.put("hasAgentLogs", Boolean.FALSE);
        wanProps.put("hasDSLogs", Boolean.FALSE);
        String isAgentUploadStr = (String)supportFileDetails.get("agentLogUpload");
        // The section runs only for the string "true" in any letter case; a missing key skips it.
        if(isAgentUploadStr != null && isAgentUploadStr.equalsIgnoreCase("true")){
            out.log(Level.INFO,"---Inside upload Agent Logs----");
            SupportFileCreation supportObj = SupportFileCreation.getInstance();
            // Clears the previous run's uploaded count and list, so old values cannot end the wait
            // loop early.
            supportObj.setWanAgentLogUplodedCount(0);
            supportObj.setArrAgentLogUploadCompList(null);
            String[] result = null;
            String[] val = null;
            String computers = null;
            String compName = (String)supportFileDetails.get("clientComputer");
            Long customerId = (Long)supportFileDetails.get("customerId");
            boolean hasWanAgentsLogs = false;
            boolean isWANAgenLog = false;
            List notUploadedDeviceLogs  = supportObj.getNotUploadedDeviceLogs();
            List allDeviceLogs = supportObj.getAllDeviceLogs();
            // A blank selection goes to the "no client machines" branch and leaves hasAgentLogs
            // false.
            int len=compName.trim().length();
            if(len!=0)
            {
            	isAgentsLogsAvailable = true;
            	out.log(Level.INFO,"Client machines choosen : {0}",compName);
            	int i=0;
            	// Expected form: DOMAIN\comp1, comp2, ...
            	StringTokenizer strTemp = new StringTokenizer(compName,"\\");
              	// Two slots hold the domain and the computer list, so the input must contain
              	// exactly one backslash. For example "CORP\pc1, pc2" gives val[0]="CORP" and
              	// val[1]="pc1, pc2".
              	val=new String[2];
              	int k=0;
              	while(strTemp.hasMoreTokens())
            	{
              		val[k]=strTemp.nextToken();
              		k++;
            	}
              	computers=val[1];
            	// Comma and space are each a delimiter and empty tokens are dropped, so "pc1, pc2"
            	// yields the two tokens "pc1" and "pc2".
            	StringTokenizer st=new StringTokenizer(computers,", ");
              	result=new String[st.countTokens()];
              	supportObj.setWanAgentLogInitiatedCount(0);
              	int agentWaitTime = 0;
              	while(st.hasMoreTokens()){
                result[i]=st.nextToken();
                // The computer part is upper-cased, and this domain\COMPUTER form is the key added
                // to and removed from the support list.
                String computerName = val[0]+"\\"+result[i].toUpperCase();
                supportObj.addComputerToTheList(computerName);
                Computer computerObj= new Computer(result[i].toUpperCase(),val[0],customerId,null,null);
                Long resourceID  = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                AgentRequestHandler requestHandler = AgentRequestHandler.getInstance();
                // When NIO is enabled the agent is reached live; otherwise the log is copied
                // through the WAN path in the else branch.
                if(requestHandler.isNIOEnabled()){
                    NSLiveResourceUtil nsResUtil = NSLiveResourceUtil.getInstance();
                    boolean isResourceAlive = nsResUtil.getLiveStatusFromNS(resourceID);
                    // A computer that is not alive is recorded in lower case as not uploaded and
                    // is dropped from the list. It adds nothing to the initiated count.
                    if(!isResourceAlive){ 
                        out.log(Level.WARNING, ""+resourceID+" is not alive.."+"computer name is.. "+computerName.toLowerCase());
                        notUploadedDeviceLogs.add(computerName.toLowerCase());
                        supportObj.removeComputerFromList(computerName);
                    }else{
                        try {
                            out.log(Level.INFO, "Agent log request initiated for resource id {0}",new Object[]{resourceID});
                            requestHandler.sendRequest(resourceID, 5, null);
                        } catch (SyMException e) {
                            out.log(java.util.logging.Level.WARNING, "Error while contaction agent {0} "+computerName,e);
                        }
                        // These lines sit outside the try, so the computer counts as initiated
                        // even when sendRequest throws, because the catch only logs.
                        allDeviceLogs.add(computerName.toLowerCase());
                        hasWanAgentsLogs = true;
                        supportObj.setWanAgentLogInitiatedCount(supportObj.getWanAgentLogInitiatedCount()+1);
                        // The live path sets a fixed wait of 10, which replaces any value already
                        // stored.
                        supportObj.setWan_Agent_Log_Upload_wait_Time(10);
                    }
                }else{
                     // Returns whether the copy started. A false result neither counts the
                     // computer nor adds it to the not-uploaded list.
                     isWANAgenLog = LogSystemDetails.getInstance().copyAgentLog(computerName, customerId);
                     if(isWANAgenLog){
                         hasWanAgentsLogs = isWANAgenLog;
                         supportObj.setWanAgentLogInitiatedCount(supportObj.getWanAgentLogInitiatedCount()+1);
                         allDeviceLogs.add(computerName.toLowerCase());
                         Long branch_ID = WANHandler.getInstance().getBranchID(resourceID);
                         int wanAgentCommunicationTime = WANUtil.getInstance().getBranchPollingInverval(branch_ID);
                         // The largest branch polling interval plus 5 among the computers is used.
                         agentWaitTime = Math.max(agentWaitTime, wanAgentCommunicationTime+5);
                         supportObj.setWan_Agent_Log_Upload_wait_Time(agentWaitTime);
                     }
                }
                i++;
              	}
            }else{
                out.log(Level.INFO,"No client machines are choosen ..");
            }
            out.log(Level.INFO,"All Computer List ..{0}",supportObj.getArrAgentLogUploadCompList());
           
            if(hasWanAgentsLogs && supportObj.getWanAgentLogInitiatedCount() > 0){    
              // The loop below sleeps 5 seconds per pass, so 12 passes make one minute of wait per
              // unit. A wait time of 10 gives 120 passes, which is 10 minutes at most.
              int waitTime= (supportObj.getWan_Agent_Log_Upload_wait_Time()*12);
              out.log(java.util.logging.Level.INFO,"Waiting for Agent log to get uploaded..Wait Time {0} ",waitTime);
              int i = 0;
              for(;i<waitTime;i++){
                    Thread.sleep(5000);
                    out.log(Level.INFO,"wanAgentLogInitiatedCount : {0} wanAgentLogUplodedCount : {1} for retry {2} "
                            ,new Object[]{supportObj.getWanAgentLogInitiatedCount(),supportObj.getWanAgentLogUplodedCount(),i});
                    // Stops early once every initiated upload has been reported.
                    if(supportObj.getWanAgentLogInitiatedCount() == supportObj.getWanAgentLogUplodedCount()){
                        out.log(java.util.logging.Level.INFO,"ALL Computers Log uploades sucessfully");
                        break;
                    }
                }
            }
            if(notUploadedDeviceLogs != null && !notUploadedDeviceLogs.isEmpty()){
                 String notUploadedAgent = notUploadedDeviceLogs.toString();
                 // List.toString gives "[a, b]", and the substring strips the brackets to "a, b".
                 wanProps.put("failedComputerList", notUploadedAgent.substring(1, notUploadedAgent.length()-1));
             }
            // This is true whenever a non-blank selection was given, even if no log was requested.
            wanProps.put("hasAgentLogs",isAgentsLogsAvailable);
        }
        String isDSUploadStr = (String)supportFileDetails.get("dsLogUpload");
        if(isDSUploadStr != null && isDSUploadStr.equalsIgnoreCase("true")){
            out.log(java.util.logging.Level.INFO,"---Inside upload DS Logs----");
            SupportFileCreation supportObj = SupportFileCreation.getInstance();
            // Resets the DS uploaded count and list, just as the agent section does.
            supportObj.setDsLogUploadedCount(0);
            supportObj.setArrDSLogUploadCompList(null);
            String dsBranchIds  = (String)supportFileDetails.get("dsBranchIds");
            int len = dsBranchIds.trim().length();
            boolean isDSLogAvailWANAgent = false;
            DataObject branchDO = null;
            HashMap<Long, String> allBranchDSLogs = new HashMap<>();
            if(len!=0)
            {
            	out.log(java.util.logging.Level.INFO,"Branch Ids choosen : {0}",dsBranchIds);
            	int i=0;
            	// Only the comma separates ids. Each token is passed straight to Long.parseLong,
            	// so ids must be bare digits with no surrounding spaces.
            	StringTokenizer st = new StringTokenizer(dsBranchIds,",");
            	supportObj.setDsLogInitiatedCount(0);
            	int dsWaitTime = 0;
            	String[] allBranchIds = new String[st.countTokens()];
            	while(st.hasMoreTokens()){
                    allBranchIds[i] = st.nextToken();
                    Long branchId = Long.parseLong(allBranchIds[i]);
                    supportObj.addDSToList(branchId);
                    DSRequestHandler requestHandler = DSRequestHandler.getInstance();
                    Long resID = DSUtil.getDistServerResourceID(branchId);
                    boolean isBranchRequested = false;
                    // A live server gets a direct request, and the wait becomes at least 5.
                    if(requestHandler.isDisServerLive(resID)){
                        try {
                            out.log(java.util.logging.Level.INFO, "DS log request initiated for branch id {0}",branchId);
                            requestHandler.sendRequest(resID, 52, DSRequestHandler.RequestType.SEND_REQUEST_JSON, null);
                            supportObj.setDsLogInitiatedCount(supportObj.getDsLogInitiatedCount()+1);
                            dsWaitTime = Math.max(dsWaitTime, 5);
                            supportObj.setWan_Agent_Log_Upload_wait_Time(dsWaitTime);
                            isDSLogAvailWANAgent = true;
                            isBranchRequested = true;
                        } catch (Exception e) {
                            out.log(java.util.logging.Level.WARNING, "Error while contacting DS agent of branch id "+branchId,e);
                        }
                    }
                    if(!isBranchRequested){
                        int dsServerCommTime = WANUtil.getInstance().getBranchPollingInverval(branchId);
                        // Branches polling less often than every 10 are skipped and not counted,
                        // so they never hold up the wait.
                        if(dsServerCommTime > 10){
                            out.log(java.util.logging.Level.INFO,"DS Server communication time is "+dsServerCommTime+" hence, log upload is cancelled for branch id "+branchId);
                        }else{
                            isDSLogAvailWANAgent = true;
                            // The current time in milliseconds serves as the request id for both
                            // the file path and the JSON body.
                            Long requestId = System.currentTimeMillis();
                            Long customerId = (Long)DBUtil.getValueFromDB("BranchOfficeDetails", "BRANCH_OFFICE_ID", branchId, "CUSTOMER_ID");
                            String logReqPath = WANServiceRequestUtil.getServiceRequestFilePath(requestId, branchId, customerId);
                            JSONObject logReqJSON = WANServiceRequestUtil.constructBasicRequestJSON(5001,branchId,requestId);
                            WANServiceRequestUtil.generateServiceRequest(logReqPath, logReqJSON, customerId);
                            supportObj.setDsLogInitiatedCount(supportObj.getDsLogInitiatedCount()+1);
                            // For example, a live branch (5) followed by file branches with
                            // intervals 3 and 8 leaves max(5, 8, 13) = 13.
                            dsWaitTime = Math.max(dsWaitTime, dsServerCommTime+5);
                            supportObj.setWan_Agent_Log_Upload_wait_Time(dsWaitTime);
                        }
                    }
                    i++;
                }
                // Builds a map from branchId to a "branchName\resourceName" label. It joins each
                // DisServerDetails row to its BranchOfficeDetails and Resource rows, and the
                // labels are used later to name failed branches.
                if(allBranchIds.length >0){
                    branchDO = WANHandler.getInstance().getBranchDataObject(allBranchIds);
                    Iterator branchItr = branchDO.getRows("DisServerDetails");
                    while(branchItr.hasNext()){
                        Row disRow = (Row)branchItr.next();
                        Row branchRow = branchDO.getRow("BranchOfficeDetails", disRow);
                        String branchName = (String)branchRow.get("BRANCH_OFFICE_NAME");
                        String resourceName = (String)branchDO.getRow("Resource", disRow).get("NAME");
                        Long branchId = (Long)disRow.get("BRANCH_OFFICE_ID");
                        allBranchDSLogs.put(branchId, branchName+"\\"+resourceName);
                    }
                }
            }else{
                out.log(java.util.logging.Level.INFO,"No branch offices are choosen ..");
            }
            out.log(java.util.logging.Level.INFO,"All ds List ..{0}",allBranchDSLogs);
            // Uses the same 12 passes of 5 seconds per unit as the agent wait, and ends early when
            // the counts match.
            if(isDSLogAvailWANAgent && supportObj.getDsLogInitiatedCount() > 0){
                int waitTime= (supportObj.getWan_Agent_Log_Upload_wait_Time()*12);
                out.log(java.util.logging.Level.INFO,"Waiting for DS log to get uploaded..Wait Time {0} ",waitTime);
                int i = 0;
                for(;i<waitTime;i++){
                    Thread.sleep(5000);
                    out.log(java.util.logging.Level.INFO," DS LogInitiatedCount : {0} "
                            + " DS LogUplodedCount : {1} for retry {2} ",new Object[]{supportObj.getDsLogInitiatedCount(),supportObj.getDsLogUploadedCount(),i});
                    if(supportObj.getDsLogInitiatedCount() == supportObj.getDsLogUploadedCount()){
                        out.log(java.util.logging.Level.INFO,"ALL Branch office DS Log uploaded sucessfully");
                        break;
                    }
                }
            }
            if(allBranchDSLogs != null && !allBranchDSLogs.isEmpty()){
                // The list that addDSToList filled is read back here as the branches whose
                // response never came.
                ArrayList<Long> respNotRecvdBranch = supportObj.getArrDSLogUploadCompList();
                out.log(java.util.logging.Level.INFO,"Response not received branch ids {0} ",respNotRecvdBranch);
                StringBuilder failedDSList = new StringBuilder("");
                for (int i = 0; i < respNotRecvdBranch.size(); i++) {
                    String branchLabel  =  allBranchDSLogs.get(respNotRecvdBranch.get(i));
                    // The labels are joined with commas and no spaces, for example
                    // "B1\ds1,B2\ds2".
                    if(i==0){
                        failedDSList.append(branchLabel);
                    }else{
                        failedDSList.append(","+branchLabel);
                    }
                }
                if(!respNotRecvdBranch.isEmpty()){
                    // The value stored is the StringBuilder itself, not a String.
                    wanProps.put("failedDSList", failedDSList);
                }
            }
            // This is true if any branch was requested, either live or through a service-request
            // file.
            wanProps.put("hasDSLogs",isDSLogAvailWANAgent);
        }
        return wanProps;
    }

    
    //Checks if the selected computers and Distribution servers are associated to the logged in user.
    //Returns true if the user has access to the resources, else false.
    //Admin users skip the computer access check.
    @Override
    public boolean isAgentAndDSAvailableForUser(Map supportFileDetails) throws Exception {
        Long customerID = (Long) supportFileDetails.get("customerId");
        Long userID = (Long) supportFileDetails.get("userID");
        // isAdminUser must be present, because unboxing a null Boolean throws
        // NullPointerException.
        boolean isAdminUser = (Boolean) supportFileDetails.get("isAdminUser");
        boolean isValidDSResource = true;
        boolean isValidAgentResource = true;
        try {
            String isDSUploadStr = (String) supportFileDetails.get("dsLogUpload");
            if (isDSUploadStr != null && isDSUploadStr.equalsIgnoreCase("true")) {
                String dsBranchIds = (String) supportFileDetails.get("dsBranchIds");
                // Ids are split on commas without trimming and compared as exact strings, so "1,
                // 2" yields " 2", which matches no office. An empty string splits to one empty id,
                // which also fails the check.
                String[] split = dsBranchIds.split(",");
                List<String> dsBranchIdsList = Arrays.asList(split);
                List branchIdList = new ArrayList();
                RemoteOfficeDAOUtil remoteOfficeDAOUtil = new RemoteOfficeDAOUtil();
                List allRemoteOffices = remoteOfficeDAOUtil.getAllRemoteOffices(userID, customerID, null, null, null, null);
                for (Object roData : allRemoteOffices) {
                    Map remoteOfficeData = (Map) roData;
                    Boolean hasDS = (Boolean) remoteOfficeData.get("hasDS");
                    Map dsDetails = (Map)remoteOfficeData.get("dsDetails");
                    boolean isDSInstalled = false;
                    if(dsDetails != null && !dsDetails.isEmpty()){
                        String nextSyncTime = (String)dsDetails.get("nextSyncTime");
                        // A server counts as installed only when its details carry a non-empty
                        // nextSyncTime.
                        isDSInstalled = (nextSyncTime != null && !nextSyncTime.isEmpty());
                    }
                    if (hasDS && isDSInstalled) {
                        branchIdList.add(remoteOfficeData.get("remoteOfficeID").toString());
                    }
                }
                // Every requested id must belong to an office that the user's query returned with
                // a DS installed.
                if (!branchIdList.containsAll(dsBranchIdsList)) {
                    isValidDSResource = false;
                }
            }
            String isAgentUploadStr = (String) supportFileDetails.get("agentLogUpload");
            if (isAgentUploadStr != null && isAgentUploadStr.equalsIgnoreCase("true")) {
                List resourceIDsOfComputers = new ArrayList();
                String compName = (String) supportFileDetails.get("clientComputer");
                int i = 0;
                // Parses the selection the same way uploadAgentLogs does: the domain before the
                // backslash, then computers separated by commas or spaces.
                StringTokenizer strTemp = new StringTokenizer(compName, "\\");
                String[] val = new String[2];
                int k = 0;
                while (strTemp.hasMoreTokens()) {
                    val[k] = strTemp.nextToken();
                    k++;
                }
                String computers = val[1];
                StringTokenizer st = new StringTokenizer(computers, ", ");
                String[] result = new String[st.countTokens()];
                while (st.hasMoreTokens()) {
                    result[i] = st.nextToken();
                    Computer computerObj = new Computer(result[i].toUpperCase(), val[0], customerID, null, null);
                    Long resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                    resourceIDsOfComputers.add(resourceID);
                }
                SoMComputerDAOUtil soMComputerDAOUtil = new SoMComputerDAOUtil();
                // Non-admin users need every resolved computer to be accessible; admin users pass
                // this check whatever the result.
                if(!isAdminUser && !soMComputerDAOUtil.computersAccessibleByUser(resourceIDsOfComputers, customerID, userID)){
                    isValidAgentResource = false;
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception while validating resource for Support File Creation ", ex);
            // The exception is rethrown after logging, so the caller gets the exception instead of
            // a false result.
            throw ex;
        }
        // Both checks must pass. A section whose flag is not "true" counts as valid.
        return isValidAgentResource && isValidDSResource;
    }
    
    @Override
    public void updateDBLockSettings(Boolean automaticMail, Object isFileUploaded) throws Exception {
        try {
            if(automaticMail != null){
                out.log(Level.INFO, "automatic mail {0}",automaticMail);
                if(automaticMail){
                    // A null criteria reads the DbLockSettings table without a filter, and getRow
                    // takes its first row.
                    DataObject data = SyMUtil.getPersistence().get("DbLockSettings", (Criteria) null);
                    Row settingsRow = data.getRow("DbLockSettings");
                    settingsRow.set("IS_AUTOMATIC", "true");
                    data.updateRow(settingsRow);
                    SyMUtil.getPersistence().update(data);
                }
            }
            if(isFileUploaded != null && isFileUploaded.toString().equalsIgnoreCase("true")){
                CleanDbLockFiles dbLockObj= new CleanDbLockFiles();
                // The notification is switched off before the lock files are deleted.
                dbLockObj.SetNotificationOff();
                dbLockObj.deleteDblockFiles();
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while accessing dblocksettings table {0}",e);
            throw e;
        }
    }
}
