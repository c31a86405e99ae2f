/*
 * Turns Tools API requests into actions and JSON replies for Wake-on-LAN, remote shutdown and
 * related desktop operations, scheduled shutdown and Wake-on-LAN tasks, shutdown task summaries,
 * System Manager, remote command prompt, logged-on user refresh and chat. Most public methods read
 * their inputs from the APIRequest parameter list, check the caller's roles or whether the caller
 * manages the target computers, and then hand the work to module utilities, often adding an event
 * log entry. Denials and some failures go into the reply through constructJsonErrorResponse as an
 * error_code and error_description pair taken from StatusCodes and StatusRemarks. Other failures
 * are caught, logged and returned as a status-only or partial JSON object. The class keeps no
 * per-request state in fields, but the task-creation methods depend on step order: they store
 * target data on the HttpServletRequest before passing that request to
 * ToolsWebClientUtil.addTargetData.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.liveconnect.ComputerDetails;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.tools.rcp.RemoteCommandPromptUtil;
import com.adventnet.sym.server.tools.rds.RDSUserRefreshHandler;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.adventnet.sym.webclient.tools.chat.ChatConnectionHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to get input params for all Actions in Tools module
 */
public class ToolsAPIDataCollector {

    /**
     * Used only as the prefix of one log message in createShutdownTask.
     */
    private String sourceClassName = "ToolsAPIDataCollector";

    /**
     * Parameter names read from the APIRequest parameter list; TASK_SUMMARY and TASK_STATUS are
     * not keys but the accepted values of task_operation in toolsTaskDetailsOperation.
     */
    private class RequestKeys {
        private static final String RESOURCE_ID = "resource_id";
        private static final String USER_NAME = "username";
        private static final String TASK_IDS = "task_ids";
        private static final String TASK_ID = "task_id";
        private static final String TASK_NAME = "task_name";
        private static final String SCHEDULER_OBJECT = "schedule_json";
        private static final String TARGET_LIST = "target_list_val";
        private static final String TARGET_TYPE = "target_type_val";
        private static final String MESSAGE_TITLE = "message_title";
        private static final String MESSAGE = "message";
        private static final String POSTPONE_ENABLED = "postpone_enabled";
        private static final String OPERATION = "operation_val";
        private static final String TIMEOUT = "timeout";
        private static final String SKIP_ENABLED = "skip_enabled"; 
        private static final String TASK_SUMMARY = "task_summary"; 
        private static final String TASK_STATUS = "task_status"; 
        private static final String TASK_MODULE = "task_module"; 
        private static final String TASK_OPERATION = "task_operation"; 
    }

    /**
     * Keys written into the refreshUsersList reply for the refreshed user list and the two refresh
     * flags.
     */
    private class StatusKeys {
        private static final String USERS_LIST = "users_list";
        private static final String REFRESH_STATUS = "refresh_status";
        private static final String START_USER_REFRESH = "start_user_refresh";
        private static final String SYSTEM_MANAGER_URI = "system_manager_uri";
    }

    /**
     * Error codes sent as strings in error_code; each code is paired with the StatusRemarks
     * constant of the same name when constructJsonErrorResponse is called.
     */
    private class StatusCodes {
        private static final String USER_REFRESH_FAILED ="4101";
        private static final String UNAUTHENTICATED_USER ="4102";
        private static final String SERVER_RESTART ="4103";
        private static final String OPERATION_FAILED ="4104";
        private static final String CONNECTION_FAILED ="4105";
        private static final String RCP_DISABLED_FOR_USER ="4106";
        private static final String RCP_DISABLED ="4107";
        private static final String RCP_DISABLED_PERMANENTLY ="4108";
    }

    /**
     * Texts placed in error_description next to the matching StatusCodes value.
     */
    private class StatusRemarks {
        private static final String USER_REFRESH_FAILED ="Unable to refresh logged on users list";
        private static final String UNAUTHENTICATED_USER ="User is not authenticated to peform Shutdown Operations";
        private static final String SERVER_RESTART ="Server needs to be restarted";
        private static final String OPERATION_FAILED ="Failed to initiate System Manager Operation";
        private static final String CONNECTION_FAILED ="Could not connect to System Manager";
        private static final String RCP_DISABLED_FOR_USER ="RCP is disabled for this user";
        private static final String RCP_DISABLED ="RCP is disabled";
        private static final String RCP_DISABLED_PERMANENTLY ="RCP is disabled permanently";
    }


    /**
     * Shared by every method; it logs to the named "ToolsAPILogger" logger rather than one named
     * after this class.
     */
    private Logger logger = Logger.getLogger("ToolsAPILogger");     

    /**
     *  Wake On LAN API Starts 
    */

    public JSONObject initiateWakeUpComputers(APIRequest apiRequest) throws JSONException {
        // Wakes the given computers now: it checks the caller's write role and customer status,
        // checks that the caller manages every listed computer, checks that every id is a managed
        // computer, then updates the Wake-on-LAN data and runs the wake-up. The reply holds only a
        // "status" text, an error pair, or nothing when resource_ids is absent.
        logger.log(Level.INFO,"Entered intiateWakeUpComputers method");
        JSONObject wakeUpSummary = new JSONObject();
        
        // resource_ids must be a JSONArray and loginid a Long, because both are cast directly;
        // another type throws ClassCastException, which this method does not catch.
        HashMap parameterList = apiRequest.getParameterList();
        JSONArray resIds = ((JSONArray) parameterList.get("resource_ids"));
        Long loginId = ((Long) parameterList.get("loginid"));
        Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId(loginId);
        // Any one of the three write roles is enough; a caller with none of them is refused before
        // any computer is looked at.
        Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
        if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
            logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Wake On LAN Operations", loginId);
            constructJsonErrorResponse(wakeUpSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
            return wakeUpSummary;
        }
        // A value of 1 from getSDPNewCustomerData refuses the caller with the same unauthenticated
        // error as a missing role.
        Long sdpUserStatus = SolutionUtil.getInstance().getSDPNewCustomerData(loginId,false);
        if(sdpUserStatus==1){
            logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Wake On LAN Operations", loginId);
            constructJsonErrorResponse(wakeUpSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
            return wakeUpSummary;
        }
        // Callers holding All_Managed_Computer skip the per-computer check. For others the loop
        // stops at the first computer they do not manage, so one foreign id rejects the whole
        // request; an empty array also rejects, because isValidResListAvailable starts FALSE and
        // the loop never sets it.
        boolean isallManaged = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (!isallManaged && resIds != null) {
            Boolean isValidResListAvailable = Boolean.FALSE;
            for (int itr = 0; itr < resIds.length(); itr++) {
                Long resourceID = Long.valueOf(resIds.get(itr).toString());
                isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginId, resourceID);
                if (!isValidResListAvailable) {
                    break;
                }
            }

            if (!isValidResListAvailable) {
                constructJsonErrorResponse(wakeUpSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return wakeUpSummary;
            }
        }
        // With no resource_ids the method returns an empty JSON object: no status text and no
        // error pair.
        if (resIds != null) {
            Long[] resIdsLong = convertJSONArrayToLong(resIds);
            
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginId);
            String status = null;

            try{ 
                // Counts ManagedComputer rows whose RESOURCE_ID is in the request. The count must
                // equal the array length, so an id that is not a managed computer fails the check,
                // and so does a repeated id: [5, 5] matches one row, 1 is not 2, and the request
                // is refused.
                int rowCountFromDB = EcSelectQuery.PRE_DEF.getRowCount("ManagedComputer", 
                                                (Consumer<CriteriaCreator<EcSelectQuery>>) criteria -> {
                                                    CriteriaModifier modifier = (CriteriaModifier) criteria.where("RESOURCE_ID").in(resIdsLong);
                                                }
                );   
                
                // A mismatch is reported as an unauthenticated caller, not as a bad id.
                if(rowCountFromDB != resIdsLong.length){
                    logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Wake On LAN Operations", loginId);
                    constructJsonErrorResponse(wakeUpSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                    return wakeUpSummary;
                }
            
                logger.log(Level.INFO,"WOL initiation process started");

                // Copies the ids into a list, dropping null slots; convertJSONArrayToLong can
                // leave trailing nulls when an entry fails to convert.
                ArrayList selectedResourceIdList = new ArrayList();
                int noOfComputers = resIdsLong.length;
                for(int iterator=0;iterator<noOfComputers;iterator++){
                    Long resourceID = resIdsLong[iterator];
                    if(resourceID !=null){
                        selectedResourceIdList.add(resourceID);
                    }
                }
                // getWindowsresourceList is asked with "windows" for the list used by the two
                // update calls below, while executeWakeUpOperation still receives the full
                // resIdsLong array.
                selectedResourceIdList = (ArrayList) SoMUtil.getInstance().getWindowsresourceList(selectedResourceIdList, "windows");
                Hashtable computerDomHash = new Hashtable();
                apiRequest.getHttpServletRequest();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Order matters here: the resource data is updated and the computers are placed in
                // the wake-up-now list before executeWakeUpOperation runs; computerDomHash starts
                // empty and is filled, if at all, by updateWolResource.
                WakeOnLanDataUpdator.updateWolResource(computerDomHash, selectedResourceIdList, customerID);
                WakeOnLANUtil.getInstance().updateResInWakeUpNow(selectedResourceIdList);
                WakeOnLANUtil.getInstance().executeWakeUpOperation(resIdsLong, loginId, isAdmin);
                
                status="Wake on LAN action initiated successfully";
                String statusMessage="dc.rs.wolAction.onDemandSuccess";
                String userName = (String) parameterList.get(RequestKeys.USER_NAME);
                // Event remarks join the computer count and user name with "@@@": waking 3
                // computers as "tech1" gives "3@@@tech1". The count is the full array length, not
                // the Windows-filtered list size.
                Object remarksArgs =  noOfComputers+ "@@@" + userName;
                DCEventLogUtil.getInstance().addEvent(1601,userName,null,statusMessage,remarksArgs, true);
            }
            catch(Exception exp){
                logger.log(Level.SEVERE,"Exception while WOL process initiation : {0}", exp);
                status = "Wake on LAN action initiated failed";
            }
            // The status is written in every case that reaches here, success or failure.
            try{
                wakeUpSummary.put("status", status);
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"Exception while generation WOL initation response : {0}", ex);
            }
        }
        return wakeUpSummary;
    } 

    /**
     * Builds a Long array of the same length as the JSON array, converting each entry through its
     * string form, so numbers and numeric strings both work: [12, "15"] becomes {12, 15}.
     */
    private Long[] convertJSONArrayToLong(JSONArray resIds) {
        logger.log(Level.INFO,"Started converting JSONArray to Long");
        int noIds = resIds.length();
        
        Long[] resIdsLong = new Long[noIds];

        // count advances only on a successful conversion, so an entry that raises JSONException
        // leaves its slot for the next value and the last slots stay null. A non-numeric entry
        // throws NumberFormatException, which this method does not catch.
        int count = 0; 
        for (int i=0; i<noIds; i++) {
            try {
                resIdsLong[count] = Long.valueOf(String.valueOf(resIds.get(i)));
                count++;
                
            } catch (JSONException e) {
                logger.log(Level.SEVERE,"Exception while converting JSONArray to Long : {0}", e);
            }
        }
        
        return resIdsLong;
    }
    
    /**
     *  Wake On LAN API ENDS
    */

    /**
    * Shutdown Desktop App API Starts
    */

    public JSONObject initiateRemoteShutDownAction(APIRequest apiRequest) {
        // Runs an immediate desktop operation (shutdown, restart, lock, standby, hibernate or a
        // logoff variant) on the given computers after the same role, customer-status,
        // managed-by-caller and managed-computer checks as the Wake-on-LAN path. Every failure
        // inside the try is logged and returns whatever actionSummary already holds, which is
        // usually empty.
        logger.log(Level.INFO,"Entered initiateRemoteShutDownAction method");
        JSONObject actionSummary = new JSONObject();

        HashMap parameterList = apiRequest.getParameterList();
        HashMap<String, Object> remoteShutDownParams = new HashMap<String, Object>();
        // Kept as plain Objects and cast where used; resource_ids is expected to be a JSONArray
        // and loginid a Long.
        Object resIds = parameterList.get("resource_ids");
        Object loginId = parameterList.get("loginid");
        String userName = (String) parameterList.get(RequestKeys.USER_NAME);
        Object operationName = (String) parameterList.get("operation");
        String statusMessage = null;
        try{
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
            // Same loginid value as loginId, re-read and cast to Long for getSDPNewCustomerData.
            Long loginID = (Long) parameterList.get("loginid");
            Long sdpUserStatus = SolutionUtil.getInstance().getSDPNewCustomerData(loginID,false);
            if(sdpUserStatus==1){
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
            boolean isallManaged = DMUserHandler.isUserInRole((Long)loginId, "All_Managed_Computer");
            // Same rule as the Wake-on-LAN check: the first unmanaged id refuses the whole
            // request, and an empty array is refused for callers without All_Managed_Computer.
            if (!isallManaged) {
                JSONArray shutdownResIDs = (JSONArray) resIds;
                Boolean isValidResListAvailable = Boolean.FALSE;
                for (int itr = 0; itr < shutdownResIDs.length(); itr++) {
                    Long resourceID = Long.valueOf(shutdownResIDs.get(itr).toString());
                    isValidResListAvailable = SoMUserHandler.isUserManagingComputer((Long)loginId, resourceID);
                    if (!isValidResListAvailable) {
                        break;
                    }
                }
                
                if (!isValidResListAvailable) {
                    constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                    return actionSummary;
                }
            }
			if (resIds != null) {
                Long[] resIdsLong = convertJSONArrayToLong((JSONArray) resIds);
                // Every id must match one ManagedComputer row; a duplicate or unknown id makes the
                // count differ and the request is refused in the else branch.
                int rowCountFromDB = EcSelectQuery.PRE_DEF.getRowCount("ManagedComputer", 
                                                (Consumer<CriteriaCreator<EcSelectQuery>>) criteria -> {
                                                    CriteriaModifier modifier = (CriteriaModifier) criteria.where("RESOURCE_ID").in(resIdsLong);
                                                }
                );   
                
                if(rowCountFromDB == resIdsLong.length){
                    // Immediate operations use fixed options: mode 1, a 30 second timeout and an
                    // empty message and title, with no skip or postpone values.
                    remoteShutDownParams.put("mode", 1);
                    remoteShutDownParams.put("timeOut", 30);
                    remoteShutDownParams.put("message", "");
                    remoteShutDownParams.put("messageTitle", "");
                    // The raw operation name is kept for the event log remarks built in
                    // handleRemoteDesktopOperation.
                    remoteShutDownParams.put("operationname", operationName);
                    // Maps the requested name to its numeric operation code, for example "restart"
                    // to 3 and "logoffspecific" to 9. A name outside this list adds no "operation"
                    // entry, and a missing operation parameter throws here and is caught below.
                    if(operationName.equals("shutdown")){
                        remoteShutDownParams.put("operation", 2);
                    }
                    else if(operationName.equals("restart")){
                        remoteShutDownParams.put("operation", 3);
                    }
                    else if(operationName.equals("lock")){
                        remoteShutDownParams.put("operation", 6);
                    }
                    else if(operationName.equals("standby")){
                        remoteShutDownParams.put("operation", 5);
                    }
                    else if(operationName.equals("hibernate")){
                        remoteShutDownParams.put("operation", 4);
                    }
                    else if(operationName.equals("logoff")){
                        remoteShutDownParams.put("operation", 1);
                    }
                    else if(operationName.equals("logoffall")){
                        remoteShutDownParams.put("operation", 7);
                    }
                    else if(operationName.equals("logoffinactive")){
                        remoteShutDownParams.put("operation", 8);
                    }
                    else if(operationName.equals("logoffspecific")){
                        remoteShutDownParams.put("operation", 9);
                    }
                    // The user name is read again by its literal key, which is the same value as
                    // RequestKeys.USER_NAME.
                    remoteShutDownParams.put("username", (String) parameterList.get("username"));
                    // The reply's status is the text returned by handleRemoteDesktopOperation,
                    // which reports its own failure as text instead of throwing.
                    statusMessage = handleRemoteDesktopOperation(remoteShutDownParams,(JSONArray) resIds,(Long) loginId,userName);
                    actionSummary.put("status", statusMessage);
                    return actionSummary;        
                } else{
                    logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Remote shutdown Operations", loginId);
                    constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                    return actionSummary;
                }           
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while initation remote shutdown process : {0}", ex);
            return actionSummary;
        }
        // Reached only when resource_ids is null for a caller holding All_Managed_Computer; the
        // reply is then empty.
        return actionSummary;
    }


    /**
     * Deletes shutdown tasks named by id or by name after the write-role check; admin callers are
     * passed on as such so RemoteShutdownUtil can apply its own owner rules. The reply holds a
     * "message", an error pair, or nothing when an exception is caught.
     */
    public JSONObject deleteShutdownTask(APIRequest apiRequest){
        logger.log(Level.INFO, "ToolsAPIDataCollector::deleteShutdownTask entered");
        JSONObject actionSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginId = parameterList.get("loginid");
        
        String taskName = null;
        // String.valueOf turns a missing username into the text "null" rather than a null
        // reference.
        String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
        try{
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
    
            String tasksToRemove ="";
            List<String> shutdownTaskIDList = new ArrayList<>();
            // Admin status here comes from the role map (Tools_Admin or Tools_Common_Admin), not
            // from isUserInAdminRole as in the task detail methods.
            Boolean isAdmin = authorizedRoleMap.containsKey("Tools_Admin") || authorizedRoleMap.containsKey("Tools_Common_Admin") ?  Boolean.TRUE : Boolean.FALSE;

            // task_ids wins when both keys are sent. A present but empty task_ids ends with an
            // empty reply and no message, because the else branches are not tried.
            if(parameterList.containsKey(RequestKeys.TASK_IDS)){
                tasksToRemove = ((String) parameterList.get(RequestKeys.TASK_IDS));
                if(tasksToRemove != null && !"".equals(tasksToRemove)){   
                    // The comma-separated ids are passed as strings without trimming, so "12,15"
                    // becomes ["12", "15"] while "12, 15" yields " 15" with a leading space.
                    String[] taskListArray = tasksToRemove.split(",");
                    shutdownTaskIDList = Arrays.asList(taskListArray);
                    RemoteShutdownUtil.getInstance().deleteShutdownTasks(shutdownTaskIDList,userName,isAdmin);
                    logger.log(Level.INFO,"successfully deleted tasks - {0}", tasksToRemove);
                    actionSummary.put("message", "Successfully deleted shutdown tasks");
                } 
            } else if(parameterList.containsKey(RequestKeys.TASK_NAME)){
                // Each comma-separated name is resolved to an id with gettaskID and then converted
                // back to a string, because deleteShutdownTasks takes string ids.
                String taskNameList = (String) parameterList.get(RequestKeys.TASK_NAME);
                String[] taskListArray = taskNameList.split(",");
                List<String> taskNameListArrayList = Arrays.asList(taskListArray);
                for(Object taskNameVal : taskNameListArrayList){
                    String taskNameStr = String.valueOf(taskNameVal);
                    Long taskID = TaskUtil.getInstance().gettaskID(taskNameStr);
                    shutdownTaskIDList.add(String.valueOf(taskID));
                }
                RemoteShutdownUtil.getInstance().deleteShutdownTasks(shutdownTaskIDList,userName,isAdmin);
                logger.log(Level.INFO,"successfully deleted tasks - {0}", tasksToRemove);
                actionSummary.put("message", "Successfully deleted shutdown tasks");
            } else {
                // Without task_ids or task_name nothing is deleted and only this message is
                // returned.
                actionSummary.put("message", "No Such Tasks found. Please provide valid task name.");
            }
            logger.log(Level.INFO, "Exiting ToolsAPIDataCollector::deleteShutdownTask()");
        } 
        catch (Exception exp) {
            // A failure adds event 1405 with taskName as remarks; the reply stays as built so far,
            // usually without a message.
            logger.log(Level.WARNING, "Caught exception while deleting computers from shutdown task {0}", exp);
            try {
                DCEventLogUtil.getInstance().addEvent(1405,userName,null,"dc.rs.rsAction.taskDelFailed",taskName, true);
            } catch (Exception exp1) {
                logger.log(Level.WARNING, "Exception occured on adding Event Log details : {0}", exp1);
            }
        }
        return actionSummary;
    }



    /**
     * Dispatches on task_operation: "task_summary" goes to fetchTaskSummary and "task_status" to
     * fetchTaskDetails, each replacing the reply object. Any other value, or a missing one (read
     * as "null"), returns an empty object after the write-role check.
     */
    public JSONObject toolsTaskDetailsOperation(APIRequest apiRequest){
        logger.log(Level.INFO, "ToolsAPIDataCollector::shutdownTaskDetailsOperation entered");
        JSONObject actionSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginId = parameterList.get("loginid");
        
        try{
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
            String taskOperation = String.valueOf(parameterList.get(RequestKeys.TASK_OPERATION));

            switch(taskOperation){
                case RequestKeys.TASK_SUMMARY :
                    actionSummary = fetchTaskSummary(parameterList); 
                    break;
                case RequestKeys.TASK_STATUS: 
                    actionSummary = fetchTaskDetails(parameterList); 
                    break;
            }
            logger.log(Level.INFO, "Exiting ToolsAPIDataCollector::toolsTaskDetailsOperation()");
        } 
        catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while performing toolsTaskDetailsOperation {0}", exp);
        }
        return actionSummary;
    }

    /**
     * Returns the summary of one shutdown task, or of all the technician's tasks for an admin
     * using show_all. Only the "Shutdown" module is handled, case-insensitively; any other module
     * returns an empty object, and a missing task_module throws and is caught with an empty reply.
     */
    private JSONObject fetchTaskSummary(HashMap parameterListMap){
        Long taskID = null;
        JSONObject actionSummary = new JSONObject();
        // loginid is parsed through its string form, so a Long or a numeric string both work.
        Long loginID = Long.valueOf(String.valueOf(parameterListMap.get("loginid")));
        String taskModule = (String)parameterListMap.get(RequestKeys.TASK_MODULE);
        String userName = (String) parameterListMap.get(RequestKeys.USER_NAME);
        try{
            if(taskModule.equalsIgnoreCase("Shutdown")){
                boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
                // For a non-admin with show_all true the list is empty and the reply is "No
                // details found"; for a single task the list has one entry, which may be null.
                List taskIDList = getTaskIDList(isAdmin,loginID,parameterListMap);
                if(!taskIDList.isEmpty()){    
                    // Admins get the summary straight from the parameter map, with no owner check,
                    // so RemoteShutdownUtil reads task_id or task_name itself.
                    if(isAdmin){
                        actionSummary = RemoteShutdownUtil.getInstance().fetchShutdownTaskSummary(parameterListMap);
                    } else {
                        // Non-admins are limited to the first id, which must belong to a task they
                        // own.
                        taskID = (Long)taskIDList.get(0);
                        if(isTaskAuthorizedUser(userName,taskID)){
                            // the summary is of the task checked above, which task_name picks before task_id
                            parameterListMap.put(RequestKeys.TASK_ID, taskID);
                            actionSummary = RemoteShutdownUtil.getInstance().fetchShutdownTaskSummary(parameterListMap);
                        } else {
                            logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", loginID);
                            constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                            return actionSummary;
                        }                
                    }
                } else {
                    actionSummary.put("status","No details found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    return actionSummary;
    }

    /**
     * Returns the ids to report on. With show_all absent or false the list holds one id, taken
     * from task_name if present, otherwise from task_id, and null if neither is sent. With
     * show_all true an admin gets all task ids for that login, and a non-admin gets an empty list.
     */
    private List getTaskIDList(Boolean isAdmin, Long loginID, HashMap parameterListMap) {
        List taskIDList = new ArrayList(); 
        Long taskID = null;
        Boolean isAllTask = Boolean.FALSE;
        if(parameterListMap.containsKey("show_all")){
            // show_all must be sent as a Boolean; a string such as "true" throws
            // ClassCastException here.
            isAllTask = (Boolean)parameterListMap.get("show_all");
        }
        if(!isAllTask){
            if(parameterListMap.containsKey(RequestKeys.TASK_NAME)){
                String taskName = (String)parameterListMap.get(RequestKeys.TASK_NAME);
                taskID = TaskUtil.getInstance().gettaskID(taskName);                        
            } else if (parameterListMap.containsKey(RequestKeys.TASK_ID)){
                // task_id must already be a Long, because it is cast directly.
                taskID = (Long)parameterListMap.get(RequestKeys.TASK_ID);
            }
            taskIDList.add(taskID);
        } else {
            if(isAdmin){
                taskIDList = RemoteShutdownUtil.getInstance().getListOfTaskIDsForTech(loginID);
            }
        }
        return taskIDList;
    }

    /**
     * A task owner matches when it equals the user name ignoring case, so "Tech1" owns a task
     * recorded for "tech1". A task with no owner in its details throws NullPointerException.
     */
    private Boolean isTaskAuthorizedUser(String userName,Long taskID){
        Boolean isAuthorized = Boolean.TRUE;
        Hashtable taskDetailHash = RemoteShutdownUtil.getInstance().getScheduledTaskDetails(taskID);
        String taskOwner = (String) taskDetailHash.get("owner");
        if (!taskOwner.equalsIgnoreCase(userName)) {
            isAuthorized = Boolean.FALSE;
        }             
        return isAuthorized;
    }

    /**
     * Builds {"TASK_DETAILS": {"TASK_SUMMARY": ..., "TASK_COMPTUERS": ...}} for one shutdown task
     * that the caller administers or owns. A missing id, a non-Shutdown module or a caught
     * exception gives TASK_DETAILS as an empty object or no TASK_DETAILS at all.
     */
    private JSONObject fetchTaskDetails(HashMap parameterListMap){
        
        String taskModule = (String)parameterListMap.get(RequestKeys.TASK_MODULE);
       
        JSONObject taskDetailJSON = new JSONObject();
        JSONObject taskSummaryJSON = new JSONObject();
        JSONObject actionSummary = new JSONObject();
        Long taskID = null;
        try{
            String userName = (String) parameterListMap.get(RequestKeys.USER_NAME);
            Long loginID = (Long) parameterListMap.get("loginid");
            // Admin status is looked up by login here, unlike the role-map check used by the
            // delete and execute methods.
            Boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);

            if(taskModule.equalsIgnoreCase("Shutdown")){
                List taskIDList = getTaskIDList(isAdmin,loginID,parameterListMap);
                if(!taskIDList.isEmpty()){
                    // Even with show_all, only the first id of the list is detailed.
                    taskID = (Long)taskIDList.get(0);
                    if (taskID !=null) {
                        if(isAdmin || isTaskAuthorizedUser(userName,taskID)){
                            // fetching and adding summary details
                            taskSummaryJSON = RemoteShutdownUtil.getInstance().fetchShutdownTaskSummary(taskID);
                            actionSummary.put("TASK_SUMMARY",taskSummaryJSON);
                            // fetching and adding TASK_COMPUTERS details
                            parameterListMap.put(RequestKeys.TASK_ID, taskID);
                            JSONObject taskComptuersJSON = RemoteShutdownUtil.getInstance().fetchShutdownTaskDetails(parameterListMap);
                            actionSummary.put("TASK_COMPTUERS", taskComptuersJSON.get("TASK_COMPTUERS"));
                        } else{
                            logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", loginID);
                            constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                            // The refusal is returned without the TASK_DETAILS wrapper, so error
                            // replies and normal replies differ in shape.
                            return actionSummary;
                        }                      
                    }
                }
            }
            taskDetailJSON.put("TASK_DETAILS",actionSummary);       
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception on fetchTaskDetails - {0}", e);
        }
        return taskDetailJSON;
    }

    /**
     * Runs a scheduled shutdown task now: after the write-role check, a non-admin must own the
     * task, its status is set to RUNNING and RemoteShutdownTaskExecutor runs it. The reply is
     * {"status": "success"}, an error pair, or an empty object when an exception is caught.
     */
    public JSONObject executeNowShutdownTask(APIRequest apiRequest) {
        logger.log(Level.INFO, "ToolsAPIDataCollector::executeNowShutdownTask entered");
        JSONObject actionSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginId = parameterList.get("loginid");
        String taskName = null;
        Object remarksArgs = null;
        String operationName = null;
        String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
        DCEventLogUtil eventLogUtil = DCEventLogUtil.getInstance();
        try {
            Long accountId = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountId);
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
            // task_ids is read as one id here; a list such as "12,15" fails to parse, is caught,
            // and logs event 1401 with an empty reply.
            String taskIDStr = (String) parameterList.get(RequestKeys.TASK_IDS);
            Boolean isAdmin = authorizedRoleMap.containsKey("Tools_Admin") || authorizedRoleMap.containsKey("Tools_Common_Admin") ? Boolean.TRUE : Boolean.FALSE;
            if (taskIDStr != null) {
                Long taskID = new Long(taskIDStr);

                // The task details supply the owner, task name and operation code used below.
                Hashtable taskDetailHash = RemoteShutdownUtil.getInstance().getScheduledTaskDetails(taskID);

                // Admins may run any task; others are refused unless the owner matches their user
                // name ignoring case.
                if (!isAdmin) {
                    String taskOwner = (String) taskDetailHash.get("owner");
                    if (!taskOwner.equalsIgnoreCase(userName)) {
                        logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                        constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                        return actionSummary;
                    }
                }
                // The status is set to RUNNING before the executor is called, so a failure in the
                // executor still leaves the task marked RUNNING.
                ToolsCommonUtil.getInstance().updateTaskStatus(taskID, "RUNNING");
                Hashtable shutdownHash = new Hashtable();
                // onDemand is FALSE because a stored scheduled task is being run, not an ad hoc
                // operation.
                shutdownHash.put("onDemand", Boolean.FALSE);
                shutdownHash.put("taskID", taskID);
                taskName = taskDetailHash.get("taskName").toString();
                shutdownHash.put("taskName", taskName);
                shutdownHash.put("owner", taskDetailHash.get("owner").toString());
                logger.log(Level.INFO,"Going to call on demand execution for the scheduled task : {0}", taskID);
                RemoteShutdownTaskExecutor.executeTaskNow(shutdownHash);
                // The operation code is mapped twice: getOperationName for the log line and
                // getOperationInStr for the event remarks, for example "<operation>@@@<task
                // name>".
                int operationInt = (int) taskDetailHash.get("operation");
                String operationInStr = RemoteShutdownUtil.getInstance().getOperationName(operationInt);
                operationName = RemoteShutdownUtil.getInstance().getOperationInStr((int) taskDetailHash.get("operation"));
                remarksArgs = operationName + "@@@" + taskName;
                eventLogUtil.addEvent(1400, userName, null, "dc.rs.rsAction.operExecSuccess", remarksArgs, true);
                logger.log(Level.INFO, "Remote Shutdown Task {0} and operation Type - {1} has been initiated", new Object[]{taskID, operationInStr});
            }
            // Also reached when task_ids is absent, so a request with no task still returns
            // success without running anything.
            actionSummary.put("status", "success");
            logger.log(Level.INFO, "Exiting ToolsAPIDataCollector :  executeNowShutdownTask() method");
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while ToolsAPIDataCollector::executeNowShutdownTask {0}", exp);
            try {
                // remarksArgs is null when the failure happens before the task was run.
                eventLogUtil.addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception on Event Logging details - {0}", e);
            }
        }
        return actionSummary;
    }


    /**
     * Creates a scheduled shutdown task: it checks the write role, builds target data from
     * target_type_val and target_list_val, creates the schedule and its RemoteShutdownTaskDetails
     * row, links the targets and task details, and logs an event. The reply carries a "message",
     * plus "status":"failed" when an exception is caught.
     */
    public JSONObject createShutdownTask(APIRequest apiRequest) {
        logger.log(Level.INFO, "ToolsAPIDataCollector::createShutdownTask entered");
        JSONObject actionSummary = new JSONObject();
        Object remarksArgs = null;
        HashMap parameterList = apiRequest.getParameterList();
        Object loginID = parameterList.get("loginid");
        String taskName = null;
        String operationName = null;
        String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
        DCEventLogUtil eventLogUtil = DCEventLogUtil.getInstance();
        try{
            
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginID);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginID);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }

            // A missing target list becomes "", and splitting "" yields one empty string, so
            // targetValueList is [""] rather than empty.
            String targetValueString = "";
            if(validateShutdownTaskParams(parameterList, RequestKeys.TARGET_LIST)){
                targetValueString = String.valueOf(parameterList.get(RequestKeys.TARGET_LIST));
            }
            String[] targetValueStringArray = targetValueString.split(",");
            List<String> targetValueList = Arrays.asList(targetValueStringArray);

            String targetTypeVal = "";
            if(validateShutdownTaskParams(parameterList, RequestKeys.TARGET_TYPE)){
                targetTypeVal = String.valueOf(parameterList.get(RequestKeys.TARGET_TYPE));
            }
        
            // The target JSON is stored on the request as a string attribute before the task
            // exists, because addTargetData later receives that same request together with the new
            // task id.
            HttpServletRequest request = apiRequest.getHttpServletRequest();   
            JSONObject targetDataJSON = createTargetDataJSON(targetTypeVal, targetValueList);     
            request.setAttribute("targetData", targetDataJSON.toString());
            logger.log(Level.INFO, "{0}::setTargetDataJSON :: Updated TargetData JSON in Request ", sourceClassName);

            // Fixed to true, so the event always uses the task-add remarks and never the update
            // remarks.
            Boolean newTask = true;
            try {
                Long customerID = MSPWebClientUtil.getCustomerID(request);
                
                taskName = String.valueOf(parameterList.get(RequestKeys.TASK_NAME));
            
                // Both the operation name and the timeout are read as strings; a missing timeout
                // becomes "null" and fails Integer.valueOf, which lands in the inner catch below.
                operationName = String.valueOf(parameterList.get(RequestKeys.OPERATION));

                Integer operation = RemoteShutdownUtil.getInstance().getOperationID(operationName);

                int timeout = Integer.valueOf(String.valueOf(parameterList.get(RequestKeys.TIMEOUT)));               

                String message = String.valueOf(parameterList.get(RequestKeys.MESSAGE));
                
                String messageTitle = String.valueOf(parameterList.get(RequestKeys.MESSAGE_TITLE));
                
                // Kept as text and turned into a Boolean only when the task row is written, where
                // anything but "true" (ignoring case) becomes false.
                String postPoneEnabled = String.valueOf(parameterList.get(RequestKeys.POSTPONE_ENABLED));
                
                String skipEnabled = String.valueOf(parameterList.get(RequestKeys.SKIP_ENABLED));
                
                // The platform id is fixed to "1" and stored both in the task row and in the task
                // details added after creation.
                String taskPlatformID = "1";

                Boolean skipModeEnabled = Boolean.FALSE;

                // Skip mode is set only for operation codes 2 and 3, the codes
                // initiateRemoteShutDownAction uses for shutdown and restart; for other codes
                // skip_enabled is ignored.
                if(skipEnabled != null && "true".equals(skipEnabled) && (operation == 2 || operation == 3)){
                    skipModeEnabled = Boolean.TRUE;
                }

                // schedule_json is expected URL-encoded; it is decoded and parsed in
                // createShutdownScheduledTask.
                String schedulerObj = String.valueOf(parameterList.get(RequestKeys.SCHEDULER_OBJECT));
               
                // The value types matter: createShutdownScheduledTask casts timeout, mode and
                // operation to Integer, customerID to Long and skipModeEnabled to Boolean.
                HashMap shutdownOptionsMap = new HashMap();
                shutdownOptionsMap.put("taskName", taskName);
                shutdownOptionsMap.put("userName", userName);
                shutdownOptionsMap.put("customerID", customerID);
                shutdownOptionsMap.put("schedulerObj", schedulerObj);
                shutdownOptionsMap.put("taskPlatformID", taskPlatformID);
                shutdownOptionsMap.put("postPoneEnabled", postPoneEnabled);
                shutdownOptionsMap.put("skipModeEnabled", skipModeEnabled);
                shutdownOptionsMap.put("mode", 1);
                shutdownOptionsMap.put("timeout", timeout);
                shutdownOptionsMap.put("messageTitle", messageTitle);
                shutdownOptionsMap.put("message", message);
                shutdownOptionsMap.put("operation", operation);
                
                // A null id means the schedule or the task row could not be created; that helper
                // has already logged the cause.
                Long taskID = createShutdownScheduledTask(shutdownOptionsMap);

                if (taskID != null) {
                    // Target data is linked first, then the task details are recorded with the
                    // platform id parsed back to an Integer.
                    ToolsWebClientUtil.addTargetData(taskID, request);                
                    RemoteShutdownUtil.getInstance().addRemoteShutdownTaskDetails(taskID, (Long) loginID, customerID, Integer.valueOf(taskPlatformID));
                    logger.log(Level.INFO,"Commited Transaction Successfully..!!");
                    remarksArgs = taskName + "@@@" + userName;
                    String eventRemarks = newTask ? "dc.rs.rsAction.taskaddSuccess" : "dc.rs.rsAction.taskUpdateSuccess";
                    eventLogUtil.addEvent(1402, userName, null, eventRemarks, remarksArgs, true);
                    actionSummary.put("message", "Shutdown task created successfully");

                } else {
                    actionSummary.put("message", "Unable to create shutdown task");
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Caught exception while saving remote shutdown task {0}", exp);
                try {
                    eventLogUtil.addEvent(1404, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.rs.rsAction.taskaddFailed", taskName, true);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception during Logging Event Details {0}", ex);
                }
                actionSummary.put("status", "failed");
                actionSummary.put("message", "Unable to create shutdown task");
            }
            logger.log(Level.INFO,"Exiting ToolsAPIDataCollector::createShutdownTask()");
        } catch(Exception exp){
            logger.log(Level.WARNING, "Caught exception createShutdownTask {0}", exp);

            try {
                actionSummary.put("status", "failed");
                actionSummary.put("message", "Unable to create shutdown task");
                eventLogUtil.addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception on Event Logging details - {0}", e);
            }
        }
		return actionSummary;
    }

    /**
     * Checks only that the key is present: a key sent with a null value passes, and String.valueOf
     * then turns it into the text "null".
     */
    private Boolean validateShutdownTaskParams(HashMap parameterList,String parameterValue){
        if(parameterList.containsKey(parameterValue)){
            return true;
        } 
        return false;
    }

    /**
     * Creates the scheduler entry from the decoded schedule JSON and, if it yields an id, writes
     * one RemoteShutdownTaskDetails row with the task options. It returns the task id, or null if
     * any step throws.
     */
    private Long createShutdownScheduledTask(HashMap shutdownOptionsMap){

        Long taskId=null;
        try{
            String operationType = String.valueOf(103);
            String workEngineId = "DesktopCentral";
            String workflowName = "DCRemoteShutdown";
            // The schedule name gets the current milliseconds so repeated creations get different
            // schedule names.
            String scheduleName = "remoteShutdown_" + System.currentTimeMillis();
            String schedulerObj = (String) shutdownOptionsMap.get("schedulerObj");

            // The schedule JSON arrives URL-encoded, so "%7B" becomes "{"; text that does not
            // decode or parse ends in the catch with a null result.
            schedulerObj = URLDecoder.decode(schedulerObj, "UTF-8");  
            logger.log(Level.INFO,"jsonString is : {0}",schedulerObj);
        
            String taskName = (String) shutdownOptionsMap.get("taskName");
            Integer operation = (Integer) shutdownOptionsMap.get("operation");
            Integer mode = (Integer) shutdownOptionsMap.get("mode");
            Integer timeout = (Integer) shutdownOptionsMap.get("timeout");
            String message = (String) shutdownOptionsMap.get("message");
            String messageTitle = (String) shutdownOptionsMap.get("messageTitle");
            String taskPlatformID = (String) shutdownOptionsMap.get("taskPlatformID");
            Boolean skipModeEnabled = (Boolean) shutdownOptionsMap.get("skipModeEnabled");
            String postPoneEnabled = (String) shutdownOptionsMap.get("postPoneEnabled");
            Long customerID = (Long) shutdownOptionsMap.get("customerID");
            String userName = (String) shutdownOptionsMap.get("userName");
            JSONObject schedulerJson = new JSONObject(schedulerObj);

            // The task class name tells the scheduler what to run, and the trailing TRUE is the
            // only difference from the Wake-on-LAN schedule call below.
            taskId = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, operationType, taskName, scheduleName,
                                                                workEngineId, workflowName, "com.adventnet.sym.server.tools.task.ScheduledRemoteShutdownTask", null,
                                                                null, userName, customerID, null, Boolean.TRUE);
            
            DataObject remoteShutdownTaskDO = SyMUtil.getPersistence().constructDataObject();
            // The options row is written only when the scheduler returned an id.
            if (taskId != null) {
                Row remoteShutdownTaskDetailsRow = new Row("RemoteShutdownTaskDetails");
                remoteShutdownTaskDetailsRow.set("TASK_ID", taskId);
                remoteShutdownTaskDetailsRow.set("OPERATION", operation);
                remoteShutdownTaskDetailsRow.set("SHUTDOWN_MODE", mode);
                remoteShutdownTaskDetailsRow.set("SHUTDOWN_TIMEOUT", timeout);
                remoteShutdownTaskDetailsRow.set("SHUTDOWN_MESSAGE", message);
                // Group changes are not reflected for tasks created through this API.
                remoteShutdownTaskDetailsRow.set("REFLECT_GROUP_CHANGES", Boolean.FALSE);
                remoteShutdownTaskDetailsRow.set("SKIP_ENABLED", skipModeEnabled);
                remoteShutdownTaskDetailsRow.set("POSTPONE_ENABLED", Boolean.valueOf(postPoneEnabled));
                remoteShutdownTaskDetailsRow.set("SHUTDOWN_MESSAGE_TITLE", messageTitle);
                remoteShutdownTaskDetailsRow.set("TASK_OS_PLATFORM", Integer.valueOf(taskPlatformID));
                remoteShutdownTaskDO.addRow(remoteShutdownTaskDetailsRow);
                SyMUtil.getPersistence().add(remoteShutdownTaskDO);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception on createShutdownScheduledTask - {0}", ex);
            taskId = null;
        }
        return taskId;
    }

    /**
     * Wraps one target row as {"allTargets": [{"singleTargetComponent": [{"singleTargetRow":
     * row}]}]}. Supported types are DOMAIN (names passed as is), REMOTE_OFFICE (names resolved
     * through getROTargetsList) and CUSTOM_GROUP (names resolved through getCGTargetsList); any
     * other type leaves the row as an empty object.
     */
    private JSONObject createTargetDataJSON(String targetTypeVal, List targetValueList){
        JSONObject targetData = new JSONObject();
        try{
            JSONObject mainTargetRow = new JSONObject();
            switch(targetTypeVal){
                case "DOMAIN" :
                    mainTargetRow =  TargetGenerationUtil.getInstance().createDomainTargetRow(Boolean.TRUE,4,targetValueList);
                    break;
                case "REMOTE_OFFICE" :
                    // Remote office names are looked up so the row gets both id and name.
                    List<Hashtable> targetValueListHash = getROTargetsList(targetValueList);
                    mainTargetRow = TargetGenerationUtil.getInstance().createROTargetRow(Boolean.TRUE,2,targetValueListHash);
                    break;
                case "CUSTOM_GROUP" :
                    List<Hashtable> targetValueCGListHash =  getCGTargetsList(targetValueList);
                    mainTargetRow = TargetGenerationUtil.createCGTargetRow(Boolean.TRUE,3,targetValueCGListHash);
            }
            JSONArray allTargets = new JSONArray();
            JSONArray singleFilterComponent = new JSONArray();
            JSONObject mainTargetRowObject = new JSONObject(); 
            mainTargetRowObject.put("singleTargetRow", mainTargetRow);
            singleFilterComponent.put(mainTargetRowObject);
            JSONObject singleTargetCompObject = new JSONObject(); 
            singleTargetCompObject.put("singleTargetComponent",singleFilterComponent);
            allTargets.put(singleTargetCompObject);
            targetData.put("allTargets",allTargets);
        } catch (Exception ex){
            logger.log(Level.WARNING, "Exception on setTargetDataJSON - {0}", ex);
        } 
        return targetData;
    }

    /**
    * Shutdown Desktop App API Ends
    */

    /**
    * Wake-On-LAN Create and Delete Tasks Starts
    */

    public JSONObject createWakeOnLANTask(APIRequest apiRequest){

        // Creates a scheduled Wake-on-LAN task after the write-role check, using fixed wake
        // settings, the requested targets and schedule, then links targets and task details and
        // logs an event. The reply holds "status" as success or failed, or an error pair.
        logger.log(Level.INFO, "ToolsAPIDataCollector::createWakeOnLANTask entered");
        JSONObject actionSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginId = parameterList.get("loginid");
        Object remarksArgs = null;
        HashMap taskSettingsHash = new HashMap();
        String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try{
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }
            
            // The technician id recorded with the task comes from the authenticated session, not
            // from the loginid parameter.
            Long techloginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Unlike createShutdownTask, missing target values are not guarded: they become the
            // text "null", which matches no target type and leaves an empty target row.
            String targetTypeVal = String.valueOf(parameterList.get(RequestKeys.TARGET_TYPE));
            String targetValueString = String.valueOf(parameterList.get(RequestKeys.TARGET_LIST));
            String[] targetValueStringArray = targetValueString.split(",");
            List<String> targetValueList = Arrays.asList(targetValueStringArray);
            HttpServletRequest request = apiRequest.getHttpServletRequest();
            String schedulerObj = String.valueOf(parameterList.get(RequestKeys.SCHEDULER_OBJECT));
            String taskName = String.valueOf(parameterList.get(RequestKeys.TASK_NAME));
            String resourceList = "";

            // Fixed settings for every task created here: thread count 3, time interval 5, port 7,
            // the "resolveIP" option and an empty resource list.
            taskSettingsHash.put("TASKNAME", taskName);
            taskSettingsHash.put("RESOURCE_ID", resourceList);
            taskSettingsHash.put("THREAD_COUNT", 3);
            taskSettingsHash.put("TIME_INTERVAL", 5);
            taskSettingsHash.put("RESOLVE_IP", "resolveIP");
            taskSettingsHash.put("PORT", 7);
            taskSettingsHash.put("schedulerObj", schedulerObj);
            taskSettingsHash.put("userName", userName);
            taskSettingsHash.put("customerID", customerID);

            JSONObject targetDataJSON = createTargetDataJSON(targetTypeVal, targetValueList);     
            // Here the target data is stored as a JSONObject, not as its string form as in
            // createShutdownTask.
            request.setAttribute("targetData", targetDataJSON);
            // createWOLScheduleTask also writes TASK_ID into taskSettingsHash, so the same map
            // reaches addWakeOnLANTaskToRelDetails with the new id.
            Long taskId = createWOLScheduleTask(taskSettingsHash);
            if(taskId!=null){
                // The event shows the name as given, without the timestamp suffix added to the
                // scheduled name.
                String actualTaskName = taskName;
                ToolsWebClientUtil.addTargetData(taskId, request);               
                ToolsWebClientUtil.addWakeOnLANTaskToRelDetails(taskId, techloginId, customerID,taskSettingsHash);                
                actionSummary.put("status","success");                
                String statusMessage = "dc.rs.wolAction.taskaddSuccess";
                remarksArgs = actualTaskName + "@@@" + userName;
                dcEventLogUtil.addEvent(1602, userName,null,statusMessage,remarksArgs,true);
            }
            else{
                actionSummary.put("status","failed");
            }
        } catch(Exception exp){
            logger.log(Level.WARNING, "Caught exception while createWakeOnLANTask - {0}", exp);
            try {
                actionSummary.put("status","failed");
                dcEventLogUtil.addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception on createWakeOnLANTask Event Logging details - {0}", e);
            }
		}
        return actionSummary;
    }

    /**
     * Creates the Wake-on-LAN schedule with operation type 101, the same type deleteWakeOnLANTask
     * requires before it removes a task. It returns the new id, or null if decoding, parsing or
     * scheduling fails.
     */
    private Long createWOLScheduleTask(HashMap taskSettingsHash){
        Long taskId = null;
        try{
            String operationType = String.valueOf(101);
            Long time = System.currentTimeMillis();
            Long customerID = (Long) taskSettingsHash.get("customerID");
            // The scheduled task name gets a timestamp suffix, stripped again on delete
            String taskName = ((String) taskSettingsHash.get("TASKNAME")) + "_" + time;
            String schedulerObj = (String) taskSettingsHash.get("schedulerObj");
            
            String userName = (String) taskSettingsHash.get("userName");
            String jsonString = schedulerObj;
            jsonString = URLDecoder.decode(jsonString, "UTF-8");
            logger.log(Level.INFO, "jsonString is : {0}", jsonString);

            JSONObject schedulerJson = new JSONObject(jsonString);
            taskId = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, operationType, taskName, taskName, "PatchManagement", "DCWakeOnLan", "com.adventnet.sym.server.tools.task.WakeOnLanTask", null, null, userName, customerID, null);
            taskSettingsHash.put("TASK_ID", taskId);
        } catch(Exception ex){
            logger.log(Level.WARNING, "Exception on createWOLScheduleTask - {0}", ex);
        }
        return taskId;
    }

    /**
     * Deletes Wake-on-LAN tasks listed in task_ids, checking each id in order and logging an event
     * per removed task. The first id that fails the type or owner check stops the loop and returns
     * "Deletion Failed", leaving ids removed before it deleted.
     */
    public JSONObject deleteWakeOnLANTask(APIRequest apiRequest) throws JSONException {
        logger.log(Level.INFO,"ToolsAPIDataCollector::deleteWakeOnLANTask entered");
        
        JSONObject actionSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginId = parameterList.get("loginid");
        Object remarksArgs = null;
        String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
        try {
            Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId((Long) loginId);
            Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID); 
            if (!authorizedRoleMap.containsKey("Tools_Write") && !authorizedRoleMap.containsKey("Tools_PM_Write") && !authorizedRoleMap.containsKey("Tools_Common_Write")) {
                logger.log(Level.INFO, "LoginID {0} is unauthenticated to perform Shutdown Operations", (Long) loginId);
                constructJsonErrorResponse(actionSummary, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return actionSummary;
            }

            logger.log(Level.INFO,"Entering deleteAction.....");
            Boolean isAdmin = authorizedRoleMap.containsKey("Tools_Admin") || authorizedRoleMap.containsKey("Tools_Common_Admin") ?  Boolean.TRUE : Boolean.FALSE;
            
            // An absent or empty task_ids skips the loop and still reports "Deletion Success".
            String tasksToRemove = ((String) parameterList.get(RequestKeys.TASK_IDS));

            if(tasksToRemove != null && !"".equals(tasksToRemove)){   
                String[] tastListArray = tasksToRemove.split(",");
                List<String> wolTaskIDList = Arrays.asList(tastListArray); 
                logger.log(Level.INFO,"Going to delete tasks {0}", wolTaskIDList);
                for (String wolTaskId : wolTaskIDList) {
                    // Long.decode also accepts hex forms such as "0x1F"; text that is not a number
                    // throws and the catch reports "Deletion Failed".
                    Criteria c=new Criteria(Column.getColumn("TaskDetails","TASK_ID"),Long.decode(wolTaskId),QueryConstants.EQUAL);
                    DataObject DO = SyMUtil.getPersistence().get("TaskDetails",c);
                    Row r1 = DO.getFirstRow("TaskDetails");
                    // Only Wake-on-LAN tasks (type 101) are removed here, and non-admin users may remove only the tasks they own;
                    // any other id ends the request as failed, as an unknown id does
                    if (!Integer.valueOf(101).equals(r1.get("TYPE")) || (!isAdmin && !userName.equalsIgnoreCase((String) r1.get("OWNER")))) {
                        actionSummary.put("status","Deletion Failed");
                        return actionSummary;
                    }
                    String fullTaskName = (String)r1.get("TASKNAME");
                    // Strips the trailing "_<digits>" that createWOLScheduleTask added:
                    // "Lab_2_1234567890123" gives "Lab_2", because the pattern is anchored at the
                    // end.
                    String name1[] = fullTaskName.split("_\\d+$");
                    SchedulerInfo.getInstance().removeScheduleForTask(Long.valueOf(wolTaskId));
                    remarksArgs = name1[0] + "@@@" + userName;
                    DCEventLogUtil.getInstance().addEvent(1403, userName, null, "dc.rs.rsAction.taskDelSuccess", remarksArgs, true);
                    
                }
            }
            // Only reached when every listed id was removed, or when none were listed.
            actionSummary.put("status","Deletion Success");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while deleteWakeOnLANTask : {0}", e);
            actionSummary.put("status","Deletion Failed");
        }
        return actionSummary;
    }

    /**
     * Looks up remote offices whose names are in the list and returns one Hashtable per match with
     * REMOTE_OFF_ID and REMOTE_OFF_NAME; names with no match are dropped, so the result can be
     * shorter than the input.
     */
    public List getROTargetsList(List targetValueList) throws Exception {
        Criteria criteria = new Criteria (Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), targetValueList.toArray(),QueryConstants.IN);
        DataObject dobj = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);

        List roList = new ArrayList();
        if(dobj!=null && !dobj.isEmpty()){
            Iterator iter = dobj.getRows("BranchOfficeDetails");
            while(iter.hasNext()){
                Hashtable roDetails = new Hashtable();
                Row roRow = (Row) iter.next();
                roDetails.put("REMOTE_OFF_ID", roRow.get("BRANCH_OFFICE_ID"));
                roDetails.put("REMOTE_OFF_NAME",roRow.get("BRANCH_OFFICE_NAME"));
                roList.add(roDetails);
            }
        }
        return roList;
    }

    /**
     * Looks up Resource rows whose NAME is in the list and whose RESOURCE_TYPE is 101, and returns
     * their RESOURCE_ID values as Longs; names with no match are dropped.
     */
    public List getCGTargetsList(List targetValueList) throws Exception{
        Criteria criteria = new Criteria (Column.getColumn("Resource", "NAME"), targetValueList.toArray(),QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, QueryConstants.EQUAL));
        DataObject dobj = SyMUtil.getPersistence().get("Resource", criteria);
        List roList = new ArrayList();
        if(dobj!=null && !dobj.isEmpty()){
            Iterator iter = dobj.getRows("Resource");
            while(iter.hasNext()){
                Row roRow = (Row) iter.next();
                Long resourceId = (Long) roRow.get("RESOURCE_ID");
                roList.add(resourceId);
            }
        }
        return roList;
    }

    /**
    * Wake-On-LAN Create and Delete Tasks Ends
    */

    private String handleRemoteDesktopOperation(HashMap<String, Object> remoteShutDownParams,JSONArray resourceIDs,Long loginID,String userName) throws Exception{
        // Converts the resource ids, calls executeRemoteDesktopOperation with the options prepared
        // by the caller, and logs a success or failure event. It returns a status text in both
        // cases; only failures before the inner try reach the caller as exceptions.
        logger.log(Level.INFO,"Entered handleRemoteDesktopOperation method");
        String statusMessage = null;
        
        // noIds is the full array length and is used in the event remarks even if some entries
        // fail to convert.
        int noIds = resourceIDs.length();
        List<Long> resourceIdsLong = new ArrayList<Long>();
        for (int i=0; i<noIds; i++) {
            try {
                String res = String.valueOf(resourceIDs.get(i));
                resourceIdsLong.add(Long.valueOf(res));
            } catch (JSONException e) {
                logger.log(Level.SEVERE,"Exception while converting JSONArray of resource IDs into List : {0}", e);
            }
        }
        
        Object remarksArgs = null;
        String operationStr_i18n = (String) remoteShutDownParams.get("operationname");
        
        // Remarks join user, operation name and count: "tech1@@@shutdown@@@3".
        remarksArgs =  userName+"@@@"+operationStr_i18n+"@@@"+noIds;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try{
            Integer operation = (Integer) remoteShutDownParams.get("operation");
            // -1 stays for both values unless the map holds both skipOrPostPone and postPoneCount;
            // initiateRemoteShutDownAction sets neither, so its calls always pass -1.
            Integer skipOrPostPone = -1;
            Integer postPoneCount = -1;
            Integer mode = (Integer) remoteShutDownParams.get("mode");
            Integer timeOut = (Integer) remoteShutDownParams.get("timeOut");
            String message = (String) remoteShutDownParams.get("message");
            String messageTitle = (String) remoteShutDownParams.get("messageTitle");
            // Postpone and skip are forced off for these immediate operations.
            Boolean postponeEnabled = Boolean.FALSE;
            Boolean skipModeEnabled = Boolean.FALSE;
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            if(remoteShutDownParams.containsKey("skipOrPostPone") && remoteShutDownParams.containsKey("postPoneCount")){
                skipOrPostPone = (Integer) remoteShutDownParams.get("skipOrPostPone");
                postPoneCount = (Integer) remoteShutDownParams.get("postPoneCount");
            }  
            logger.log(Level.INFO,"Remote desktop operation initiation started");
            RemoteShutdownUtil.getInstance().executeRemoteDesktopOperation(resourceIdsLong, operation, mode, timeOut, message, messageTitle, skipModeEnabled, true,loginID,isAdmin,postponeEnabled,userName,skipOrPostPone,postPoneCount,null);
            statusMessage = "Action initiated successfully";
            String msg = "dc.rs.remoteShutAction.successMsg";
            dcEventLogUtil.addEvent(1400, userName, null, msg, remarksArgs, true);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception while initating remote desktop operation : {0}", exp);
            statusMessage = "Exception while initating the operation";   
            try{
                dcEventLogUtil.addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            }
            catch(Exception ex){
                logger.log(Level.WARNING, "Caught Excetpion on Even logging details : {0}", ex);
            }
        }
        return statusMessage;
    }
    /**
    * Tools System Manager API Starts
    */

    public JSONObject initiateSystemManager(APIRequest apiRequest) {
        // Opens System Manager on one computer for callers holding Tools_Read or Tools_Common_Read
        // who manage that computer, returning the reply built by the System Manager utility.
        // Failures, including bad parameters, return the OPERATION_FAILED error pair.
        String sourceMethod = "RdsApiDataCollector::initiateSystemManager";
        JSONObject systemManageJson = new JSONObject();
        new JSONObject();
        try {
            Map parameterList = apiRequest.getParameterList();
            // resource_id must be a String because it is cast before parsing; a numeric value
            // throws and is reported as OPERATION_FAILED.
            Long resourceId = Long.valueOf((String)parameterList.get(RequestKeys.RESOURCE_ID));
            Long loginId = Long.valueOf(String.valueOf(parameterList.get("loginid")));

            boolean isUserInSysManageRole  = DMUserHandler.isUserInRole(loginId,"Tools_Read") || DMUserHandler.isUserInRole(loginId,"Tools_Common_Read");
            if(!isUserInSysManageRole) {
                logger.log(Level.WARNING, "{0}- LoginID {1} is unauthenticated to perform System Manager Operations", new Object[]{sourceMethod, loginId});
                constructJsonErrorResponse(systemManageJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return systemManageJson;
            }

            // Ownership of the computer is checked for the login of the current session, not for
            // the loginid parameter used in the role check.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (!SoMUserHandler.isUserManagingComputer(loginID, resourceId)) {
                logger.log(Level.SEVERE, "User with loginId - {0} do not have sufficient permission to access resourceId - {1}", new Object[]{loginID, resourceId});
                constructJsonErrorResponse(systemManageJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return systemManageJson;
            }
            systemManageJson = DCApiFactoryProvider.getSystemManagerUtilAPI().accessSystemManager(apiRequest);
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " - Exception while initiating system Manager", ex);
            constructJsonErrorResponse(systemManageJson, StatusCodes.OPERATION_FAILED, StatusRemarks.OPERATION_FAILED);
        }
        return systemManageJson;
    }

    public JSONObject initiateRCP(APIRequest apiRequest) {
        // Starts a remote command prompt session on one computer and returns the connection
        // details (server, port, ws or wss, client and session ids, prompt settings, ticket).
        // Compliance settings, roles, ownership, managed-computer state and the server restart
        // flag are checked first, each with its own error pair.
        String sourceMethod = "RdsApiDataCollector::initiateSystemManager";
        JSONObject rcpJson = new JSONObject();
        try {
            Long customerID = null;
            // Without customerid the compliance settings of customer 1 are read.
            if(apiRequest.getParameterList().get("customerid")!=null) {
                customerID = Long.valueOf(String.valueOf(apiRequest.getParameterList().get("customerid")));
            } else {
                customerID = 1L;
            }
            Long loginID = Long.valueOf(String.valueOf(apiRequest.parameterList.get("loginid")));
            // Compliance 1 blocks only non-admins, 2 and 3 block everyone with different codes,
            // and any other value lets the request go on to the role checks.
            int complianceSettings = ToolsCommonUtil.getInstance().getToolsComplianceSettings(customerID, "COMMAND_PROMPT"); 
            if(complianceSettings==1 && !DMUserHandler.isUserInAdminRole(loginID)) {
                constructJsonErrorResponse(rcpJson,  StatusCodes.RCP_DISABLED_FOR_USER, StatusRemarks.RCP_DISABLED_FOR_USER);
                return rcpJson;
            }
            if(complianceSettings==2) {
                constructJsonErrorResponse(rcpJson, StatusCodes.RCP_DISABLED, StatusRemarks.RCP_DISABLED);
                return rcpJson;
            }
            if(complianceSettings==3) {
                constructJsonErrorResponse(rcpJson, StatusCodes.RCP_DISABLED_PERMANENTLY, StatusRemarks.RCP_DISABLED_PERMANENTLY);
                return rcpJson;
            }
            HttpServletRequest request = apiRequest.getHttpServletRequest();
            
            Map parameterList = apiRequest.getParameterList();
            Long resourceId = Long.valueOf((String)parameterList.get(RequestKeys.RESOURCE_ID));
            String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
            Long loginId = Long.valueOf(String.valueOf(parameterList.get("loginid")));

            // Either Tools_Write or Terminal_Write allows the session.
            Boolean isUserInSysManageRole  = DMUserHandler.isUserInRole(loginId,"Tools_Write") || DMUserHandler.isUserInRole(loginId,"Terminal_Write");
            DMUserHandler.isUserInRole(loginId, "Common_Write");
            if(!isUserInSysManageRole) {
                logger.log(Level.WARNING, "{0}- LoginID {1} is unauthenticated to perform System Manager Operations", new Object[]{sourceMethod, loginId});
                constructJsonErrorResponse(rcpJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return rcpJson;
            }

            // All_Managed_Computer skips the ownership check, but the managed-computer check below
            // still applies.
            boolean isallManaged = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if(!isallManaged){
                Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginId, resourceId);
                if (!isValidResListAvailable) {
                    constructJsonErrorResponse(rcpJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                    return rcpJson;
                }
            }

            if(!SoMUtil.getInstance().isManagedComputer(resourceId)) {
                logger.log(Level.WARNING, "{0} - LoginId {1} is unauthenticated to perform RCP operation on the given computer", new Object[]{sourceMethod, loginId});
                constructJsonErrorResponse(rcpJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return rcpJson;
            }

            // The domain name of the computer is passed to the session setup; the computer name
            // read on the next line is not kept.
            ComputerDetails comDetails = new ComputerDetails(resourceId);
            comDetails.getComputerName();
            String domainName = comDetails.getDomainName();
            String loggedOnUser = userName;
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The request scheme decides both the secure flag passed to initiateRCPThroughAPI and
            // the "ws_protocol" value: "https" gives wss, anything else ws.
            String protocol = request.getScheme();
            
            // When this flag is false the session is refused with the SERVER_RESTART code.
            boolean isServerRestarted = ToolsCommonUtil.getInstance().isServerRestarted();
            if(!isServerRestarted){
                logger.log(Level.WARNING, "{0} - Server needs to be restarted", (Object) sourceMethod);
                constructJsonErrorResponse(rcpJson, StatusCodes.SERVER_RESTART, StatusRemarks.SERVER_RESTART);
                return rcpJson;
            }

            Properties rcpProps = RemoteCommandPromptUtil.getInstance().initiateRCPThroughAPI(resourceId, loggedOnUser, customerId, domainName, protocol.equals("https"));
            String serverName = request.getServerName();
            String clientId = rcpProps.getProperty("webClientMemberId"); 
            String sessionId = rcpProps.getProperty("sessionId"); 
            String userPromptSetting = rcpProps.getProperty("userPromptSetting");
            String userPromptTimeout = rcpProps.getProperty("userPromptTimeout");
            String webClientPort = rcpProps.getProperty("webClientPort");
            String ticket = rcpProps.getProperty("ticket");
            // Reply fields are copied from the session properties, for example client_id from
            // webClientMemberId and port_status from gatewayPortStatus; org.json drops a key whose
            // value is null, so missing properties leave keys out.
            rcpJson.put("server", serverName);
            rcpJson.put("port", webClientPort);
            rcpJson.put("ws_protocol", (protocol.equals("https")?"wss":"ws"));
            rcpJson.put("client_id", clientId);
            rcpJson.put("port_status", rcpProps.getProperty("gatewayPortStatus"));
            rcpJson.put("session_id", sessionId);
            rcpJson.put("userPromptSetting", userPromptSetting);
            rcpJson.put("userPromptTimeout", userPromptTimeout);
            rcpJson.put("ticket", ticket);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " - Exception while initiating system Manager", ex);
            constructJsonErrorResponse(rcpJson, StatusCodes.OPERATION_FAILED, StatusRemarks.OPERATION_FAILED);
        }
        return rcpJson;
    }

    /**
     * Returns the raw COMMAND_PROMPT compliance value for the customer (customer 1 when customerid
     * is absent) with no role check; on failure the reply is empty.
     */
    public JSONObject rcpEnabledStatus(APIRequest apiRequest) {
        Long customerID = null;
            if(apiRequest.getParameterList().get("customerid")!=null) {
                customerID = Long.valueOf(String.valueOf(apiRequest.getParameterList().get("customerid")));
            } else {
                customerID = 1L;
            }
        JSONObject jsonObject = new JSONObject();
        try {
            int complianceStatus = ToolsCommonUtil.getInstance().getToolsComplianceSettings(customerID, "COMMAND_PROMPT"); 
            jsonObject.put("rcp_compliance_status", complianceStatus);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "rcpEnabledStatus", e);
        }
        return jsonObject;
    }


    /**
     * Asks the agent on one computer to refresh its logged-on users and returns users_list,
     * refresh_status and start_user_refresh. The caller must manage the computer; there is no
     * All_Managed_Computer shortcut here.
     */
    public JSONObject refreshUsersList(APIRequest apiRequest){
        String sourceMethod = "RdsApiDataCollector::refreshUsersList";
        JSONObject refreshJson = new JSONObject();
        JSONArray userListJson = new JSONArray();
        try {
            Map parameterList = apiRequest.getParameterList();
            String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
            // loginid must be a Long here because it is cast directly; a string throws and is
            // reported as USER_REFRESH_FAILED.
            Long loginId = (Long)parameterList.get("loginid");

            if(!SoMUserHandler.isUserManagingComputer(loginId, Long.valueOf(resourceId))) {
                constructJsonErrorResponse(refreshJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return refreshJson;
            }

            if(!SoMUtil.getInstance().isManagedComputer(Long.valueOf(resourceId))) {
                logger.log(Level.WARNING, "{0} - LoginId {1} is unauthenticated to perform refresh user operation on the given computer", new Object[]{sourceMethod, loginId});
                constructJsonErrorResponse(refreshJson, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return refreshJson;
            }
            String computerName = SoMUtil.getInstance().getComputerName(Long.valueOf(resourceId));
            Properties userRefreshProps = RDSUserRefreshHandler.getInstance().startRefreshAgentUserList(Long.valueOf(resourceId), computerName);
            String userList = userRefreshProps.getProperty("usersList");
            String refreshStatus = userRefreshProps.getProperty("refreshStatus");
            String startUserRefresh = userRefreshProps.getProperty("startUserRefresh");
            // Splitting "u1,u2" gives ["u1", "u2"]; an empty usersList gives one empty entry, and
            // a missing one throws and is reported as USER_REFRESH_FAILED.
            String[] userListArr = userList.split(",");
            for(String user : userListArr){
                userListJson.put(user);
            }
             
            refreshJson.put(StatusKeys.USERS_LIST, userListJson);
            refreshJson.put(StatusKeys.REFRESH_STATUS, refreshStatus);
            refreshJson.put(StatusKeys.START_USER_REFRESH, startUserRefresh);
            logger.log(Level.SEVERE, "{0} - User refresh data : {1}", new Object[]{sourceMethod, userRefreshProps});
        } catch (Exception ex){
             // A fresh object drops any fields already set, so a failed refresh returns only the
             // error pair.
             refreshJson = new JSONObject();
             logger.log(Level.SEVERE, sourceMethod + " - Exception while fetching logged on users list", ex);
             constructJsonErrorResponse(refreshJson, StatusCodes.USER_REFRESH_FAILED, StatusRemarks.USER_REFRESH_FAILED);
        }
        return refreshJson;
    }


    /**
     * Initiates a chat session with the given computer.
     * @param request
     * @return the chat status, description and connection properties
     */
    public JSONObject initiateChat (APIRequest request) {
        // Opens a chat with a computer's logged-on user after ownership and managed-computer
        // checks, filling in any missing computer name, domain, user id and technician id from
        // stored data. It returns status true with the connection properties, or status false with
        // a failure description.
        JSONObject chatJSON = new JSONObject();
        try {
            Long customerID = null;
            if(request.getParameterList().get("customerid")!=null) {
                customerID = Long.valueOf(String.valueOf(request.getParameterList().get("customerid")));
            } else {
                customerID = 1L;
            }
            Map parameterList = request.getParameterList();
            Long loginId = Long.valueOf(String.valueOf(parameterList.get("loginid")));
            
            // The computer id is read from "resourceid", not from RequestKeys.RESOURCE_ID.
            Long resourceId = Long.parseLong(String.valueOf(request.getParameterList().get("resourceid")));

            boolean isallManaged = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if(!isallManaged){
                Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginId, resourceId);
                if (!isValidResListAvailable) {
                    constructJsonErrorResponse(chatJSON, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                    return chatJSON;
                }
            }

            if (!SoMUtil.getInstance().isManagedComputer(resourceId)) {
                logger.log(Level.INFO,"{0} - LoginId {1} is unauthenticated to perform Chat Operation in this computer",loginId);
                constructJsonErrorResponse(chatJSON, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
                return chatJSON;
            }

            // Objects.toString with a null default keeps absent values null so the lookups below
            // can fill them in; String.valueOf, used for other fields, would give the text "null"
            // instead.
            String computerName = Objects.toString(request.getParameterList().get("computername"), null);
            String domainName = Objects.toString(request.getParameterList().get("domainname"), null);
            String loggedOnUserName = String.valueOf(request.getParameterList().get("loggedonusername"));
            String loggedOnUserIdStr = Objects.toString(request.getParameterList().get("loggedonuserid"), null);
            Long loggedOnUserId;
            
            Integer chatType = Integer.parseInt(String.valueOf(request.getParameterList().get("chattype")));
            String chatInitiatedFrom = String.valueOf(request.getParameterList().get("chatinitiatedfromrds"));
            
            String selectedSkin = String.valueOf(request.getParameterList().get("selectedskin"));
            
            Boolean isHttpsMode = Boolean.valueOf(String.valueOf(request.getParameterList().get("ishttpsmode")));
            
            String userName = String.valueOf(request.getParameterList().get("username"));
            String resourceTechId = Objects.toString(request.getParameterList().get("resloginid"), null);
            String clientIp = String.valueOf(request.getParameterList().get("clientip"));
            String sessionId = String.valueOf(request.getParameterList().get("sessionid"));
            Boolean initAgentFlag = Boolean.valueOf(String.valueOf(request.getParameterList().get("initagentflag")));

            if (computerName == null) {
                computerName = SoMUtil.getInstance().getComputerName(resourceId);
            }
            if (domainName == null) {
                domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceId);
            }

            if (loggedOnUserIdStr == null) {
                // Without loggedonuserid the user id is looked up by name and domain, with 2
                // passed as the lookup type.
                loggedOnUserId = ResourceDataProvider.getResourceIdFromDB(loggedOnUserName, domainName, 2, customerID, null);
            } else {
                loggedOnUserId = Long.parseLong(loggedOnUserIdStr);
            }

            if (resourceTechId == null) {
                Long techId = DCChatUtil.getInstance().getLoginUserIdFromDB(userName);
                // The technician id has the form "<resourceId>:DC:<techId>", for example
                // "42:DC:7".
                resourceTechId = String.valueOf(resourceId) + ":" + "DC" + ":" + String.valueOf(techId);
            }

            // Any chat type other than 1 forces HTTPS mode whatever ishttpsmode says.
            if (chatType != 1) {
                isHttpsMode = true;
            }

            Map<String, Object> chatParams = new HashMap<>();
            chatParams.put("customerId", customerID);
            chatParams.put("resourceId", resourceId);
            chatParams.put("computerName", computerName);
            chatParams.put("domainName", domainName);
            chatParams.put("loggedOnUserName", loggedOnUserName);
            chatParams.put("loggedOnUserId", loggedOnUserId);
            chatParams.put("chatType", chatType);
            chatParams.put("chatInitiatedFrom", chatInitiatedFrom);
            chatParams.put("selectedSkin", selectedSkin);
            chatParams.put("isHttpsMode", isHttpsMode);
            chatParams.put("userName", userName);
            chatParams.put("resourceTechId", resourceTechId);
            chatParams.put("clientIp", clientIp);
            chatParams.put("sessionId", sessionId);
            chatParams.put("initAgentFlag", initAgentFlag);

            Properties chatProps = new Properties();
            // establishChatConnection fills chatProps, which is then turned into the JSON under
            // "properties".
            ChatConnectionHandler.getInstance().establishChatConnection(chatParams, chatProps);
            JSONObject chatPropsJson = ToolsCommonUtil.getInstance().getJsonFromProperties(chatProps);
            JSONObject object = new JSONObject();
            object.put("status", true);
            object.put("description", "chat initiated successfully");
            object.put("properties", chatPropsJson);
            return object;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "initiateChat", e);
            JSONObject object = new JSONObject();
            try {
                object.put("status", false);
                object.put("description", "chat initiation failed");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Maps port states to codes: "GW_PORT_IN_USE" gives 1, "GW_PORT_BLOCKED" gives 2, anything
     * else gives 3. A gateway in use sets both codes to 1; otherwise the web client status may be
     * mapped the same way under the condition on the two port number strings.
     */
    private Properties getGatewayAndWebClientPortStatus(String gatewayPortNum, String gatewayPortStatus, String webClientPortNum, String webClientPortStatus){
        Properties portProps = new Properties();
        int gwStatusCode = 3;
        int wcStatusCode = 3;

        if(gatewayPortStatus.equals("GW_PORT_IN_USE")){
            gwStatusCode = 1;
            wcStatusCode = 1;
        } else if(gatewayPortStatus.equals("GW_PORT_BLOCKED")){
            gwStatusCode = 2;
        } else {
            gwStatusCode = 3;
        }

        if(gwStatusCode != 1 && gatewayPortNum != webClientPortNum){
            if(webClientPortStatus.equals("GW_PORT_IN_USE")){
                wcStatusCode = 1;
            } else if (webClientPortStatus.equals("GW_PORT_BLOCKED")){
                wcStatusCode = 2;
            } else {
                wcStatusCode = 3;
            }
        } 
        
        portProps.put("gwStatusCode",String.valueOf(gwStatusCode));
        portProps.put("wcStatusCode",String.valueOf(wcStatusCode));

        return portProps;
    }

    /**
     * Adds error_code and error_description to the given object without clearing it, so fields
     * already set stay beside the error pair.
     */
    private void constructJsonErrorResponse(JSONObject jsonResponse,String errorCode, String errorDesc){

        String sourceMethod = "RdsApiDataCollector::constructJsonErrorResponse";
        try{
            jsonResponse.put("error_code",errorCode);
            jsonResponse.put("error_description",errorDesc);
        } catch(JSONException je){
            logger.log(Level.SEVERE,sourceMethod + " - Exception while constructing JSON response",je);
        }
    }
}
