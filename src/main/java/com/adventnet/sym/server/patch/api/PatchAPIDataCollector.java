/*
 * Handles patch-management API requests: each handler reads values from the APIRequest parameter
 * list, checks them, and returns a JSONObject that holds either a status or summary, or the keys
 * error_code, error and error_description, in which case the same code and message are also set on
 * the shared APIUtil instance. Scan, approve and decline requests check their id arrays with
 * validateParamForLongValue and convert them with convertAsLongList. They then pass the work to a
 * scheduler, so a success reply means only that the work was started. The read-only handlers
 * combine values from PatchUtil, crawler and SyM parameters, the scheduler and the database;
 * getPatchSummary also calls getSeverityCount. scanComputers and unapprovePatches delegate to
 * scanAll and approvePatches, and most handlers log what they catch and turn it into error keys
 * instead of rethrowing it.
 */
package com.adventnet.sym.server.patch.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.task.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields are set once when the object is built and are never reassigned by the
 * methods below; all per-request data lives in local variables, and error details go to APIUtil's
 * shared instance.
 */
public class PatchAPIDataCollector {

    private long spiceworksProductId = 2;
    private String className = PatchAPIDataCollector.class.getName();
    private Logger logger = Logger.getLogger(className);
    private Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Every exception caught by the JSON handlers and by getSeverityCount is logged at SEVERE
     * level to this logger, as is the missing-login case in scanAll.
     */
    private Logger patchManagementLogger = Logger.getLogger("PatchManagementLogger");
    private static Logger out=Logger.getLogger("ConfigLogger");
    private static Logger configActionlog=Logger.getLogger("ConfigActionLogger");
    private static Logger apdlogger=Logger.getLogger("AutomaticPatchDeploymentLogger");
    private static Logger patchactionLogger= Logger.getLogger("PatchActionLogger"); 
    public final String alertName="apd-alert";

    /**
     *
     * TO SCAN ALL ITEMS
     *
     */
    public JSONObject scanAll(APIRequest apiRequest) throws Exception 
    {
        // Builds the device list to scan in one of two ways. If resourceids is given, it narrows
        // those ids to the ones PatchUtil.getDeviceList returns for this login. If no ids are
        // given, or the array is empty, it takes every device of the current customer. If the
        // resulting list is empty the reply is error 3009; otherwise TaskScheduler is asked to
        // scan the list now.
        JSONObject scanSummary = new JSONObject();
        Long loginId = (Long)apiRequest.getParameterList().get("loginid");
        JSONArray resIds = (JSONArray)apiRequest.getParameterList().get("resourceids");
        
        try 
        {
            // The SAS refusal applies only when the operation name is "scanall", so a call that
            // reaches this method through scanComputers with a different operation name skips it.
            // This reply carries a single "Error Message" key and sets no APIUtil error code.
            if(apiRequest.getRequest().getOperationName().equalsIgnoreCase("scanall") && CustomerInfoUtil.isSAS())
            {
               scanSummary.put("Error Message", "scanAll API is prohibited for SAS."); 
               return scanSummary;
            }
            // The NullPointerException is thrown inside the try, so the catch below handles it and
            // the caller sees the generic 3009 "Patch Scan Failed" rather than an exception.
            if(loginId == null)
            {
                patchManagementLogger.log(Level.SEVERE, "Login ID is null");
                throw new NullPointerException();
            }
            if(resIds != null)
            {
                // Every element must be readable as a long. For example, [12, "15"] passes, while
                // ["abc"] fails and returns 3009 with "Provided Resource list is not valid".
                boolean isValidated = this.validateParamForLongValue(resIds);
                if(!isValidated)
                {
                    scanSummary.put("error_code", "3009");
                    scanSummary.put("error", "Patch Scan Failed");
                    scanSummary.put("error_description", "Provided Resource list is not valid");
                     APIUtil.getInstance().setErrorCode("3009".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Scan Failed");
                    return scanSummary;
                }
            }
            ArrayList<Long> resourceList = new ArrayList<>();
            
            if(resIds != null)
            {
                resourceList = convertAsLongList(resIds);
            }
            // An empty resourceids array ([]) falls into the else branch, just like a missing
            // parameter, so it scans the whole customer rather than nothing.
            if(resourceList != null && !resourceList.isEmpty())
            {
                Criteria custCri = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceList.toArray(new Long[0]), QueryConstants.IN);
                // The list returned here replaces the requested ids. Ids that the lookup leaves
                // out are dropped without any message, as long as at least one remains: a request
                // for [1, 2, 3] that comes back as [2] scans only device 2 and still reports
                // success.
                resourceList = PatchUtil.getInstance().getDeviceList(custCri,loginId);
                if(resourceList.size() == 0)
                {
                    scanSummary.put("error_code", "3009");
                    scanSummary.put("error", "Patch Scan Failed");
                    scanSummary.put("error_description", "Verify if the specified resources can be managed by this user or the resource scan status is already in in-progress state");
                    APIUtil.getInstance().setErrorCode("3009".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Scan Failed");
                    return scanSummary;
                }
            }
            else
            {
                Long customerId = (Long) CustomerInfoUtil.getInstance().getCustomerId();

                // The customer-wide case filters on Resource.CUSTOMER_ID and uses the customer
                // currently selected through CustomerInfoUtil, not a value taken from the request.
                Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                resourceList = PatchUtil.getInstance().getDeviceList(custCri,loginId);
                 if(resourceList.size() == 0)
                {
                    scanSummary.put("error_code", "3009");
                    scanSummary.put("error", "Patch Scan Failed");
                    scanSummary.put("error_description", "Verify if the specified resources can be managed by this user or the resource scan status is already in in-progress state");
                     APIUtil.getInstance().setErrorCode("3009".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Scan Failed");
                    return scanSummary;
                }
            }
           
            // The success status means only that scheduleSystemScanNow returned without throwing.
            // The servlet request is passed through so the scheduler receives the caller's request
            // context.
            new TaskScheduler().scheduleSystemScanNow(resourceList,apiRequest.getHttpServletRequest());
            scanSummary.put("status","Scan initiated successfully");
        } 
        catch(Exception exp) 
        {
            patchManagementLogger.log(Level.SEVERE, "Exception in scanAll",exp);
            scanSummary.put("error_code", "3009");
            scanSummary.put("error", "Patch Scan Failed");
            scanSummary.put("error_description", "Patch Scan Failed");
            APIUtil.getInstance().setErrorCode("3009".toString());
            APIUtil.getInstance().setErrorMessage("Patch Scan Failed");
        }
        return scanSummary;
    }
    
    public JSONObject scanComputers(APIRequest apiRequest) throws Exception 
    {
        // Runs exactly the same checks and produces the same replies as scanAll. The only
        // difference is that the SAS refusal depends on the request's operation name being
        // "scanall".
        JSONObject scanSummary = scanAll(apiRequest);
        return scanSummary;
    }
    
    /**
     *
     * TO APPROVE PATCHES
     *
     */
    public JSONObject approvePatches(APIRequest apiRequest) throws Exception {
        // Approves or unapproves patches. The user needs the All_Managed_Computer role, or
        // scope-based approval must be enabled; otherwise the reply is error 3005. The patchids
        // array is then checked, the value of "entity" selects approve or unapprove, and
        // PatchApprovalTask is queued with the patch ids, customer and user. The reply reports
        // success before that task runs.
        JSONObject patchApprovalSummary = new JSONObject();
        Long userID = (Long) apiRequest.getParameterList().get("userid");
        Long loginId = (Long) apiRequest.getParameterList().get("loginid");
        // The role and scope checks, the id validation and the entity lookup all run before the
        // try. An exception from any of them, such as a missing "entity" parameter making toString
        // throw, reaches the caller instead of becoming error 3005.
        boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
        if( !(isAllManaged || scopeBasedApprovalEnabled ) )
        {
            patchApprovalSummary.put("error_code", "3005");
            patchApprovalSummary.put("error","Approve Failed");
            patchApprovalSummary.put("error_description", "Verify if the user is granted permissions to manage all computers!");
            APIUtil.getInstance().setErrorCode("3005".toString());
            APIUtil.getInstance().setErrorMessage("Approve Failed");
            return patchApprovalSummary;
        }
        JSONArray patchIdList = (JSONArray) apiRequest.getParameterList().get("patchids");
        if(patchIdList != null)
        {
            boolean isValidated = this.validateParamForLongValue(patchIdList);
            if(!isValidated)
            {
                patchApprovalSummary.put("error_code", "3005");
                patchApprovalSummary.put("error","Approve Failed");
                patchApprovalSummary.put("error_description", "Verify if the patches list is valid!");
                APIUtil.getInstance().setErrorCode("3005".toString());
                APIUtil.getInstance().setErrorMessage("Approve Failed");
                return patchApprovalSummary;
            }
        }
        Boolean isApproveBool = false;
        // Only the entity "approvepatch" approves. Any other entity value, including the one
        // unapprovePatches forwards, leaves isApprove false, and the same task then unapproves.
        if (apiRequest.getParameterList().get("entity").toString().equals("approvepatch")) {
            isApproveBool = true;
        }
        Boolean isApprove = isApproveBool;
        try {
            // The customer id goes through toString and parseLong, so a null customer id throws
            // here and is reported by the catch as a 3005 approval failure.
            String selectedCustomer = CustomerInfoUtil.getInstance().getCustomerId().toString();
            Long customerID = Long.parseLong(selectedCustomer);
            // The validation above skips a null array, so this is where a missing patchids
            // parameter is rejected. An empty array prints as "[]", so it is not caught here, and
            // a task with an empty patch list is queued.
            if(patchIdList == null || patchIdList.toString().equals("")) {
                patchApprovalSummary.put("error_code", "3005");
                patchApprovalSummary.put("error","Approve Failed");
                patchApprovalSummary.put("error_description", "No Patches Specified");
                APIUtil.getInstance().setErrorCode("3005");
                APIUtil.getInstance().setErrorMessage("Approve Failed");
                return patchApprovalSummary;
            }
            ArrayList<Long> patchLists = convertAsLongList(patchIdList);
            ArrayList<Long> patchList = new ArrayList(patchLists);
            // The status is set before the task is queued. If queuing throws, the catch adds the
            // 3005 error keys to this same object, so the reply then carries both "status" and the
            // error.
            patchApprovalSummary.put("status","Initiated Successfully");
            String userName = (String) apiRequest.getParameterList().get("username");
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "PatchApprovalTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            taskInfoMap.put("poolName", "patchPool");
            // Properties extends Hashtable, which refuses null values, so a missing userid or
            // username makes one of these puts throw and the request ends in the 3005 catch. The
            // user id is stored under both "userID" and "userId", and the second isApprove put
            // only overwrites the key with the same value.
            Properties taskProp = new Properties();
            taskProp.put("patchList", patchList);
            taskProp.put("customerID", customerID);
            taskProp.put("userID", userID);
            taskProp.put("userName",userName);
            taskProp.put("isApprove", isApprove);
            taskProp.put("userId",userID);
            taskProp.put("isApprove",isApprove);
            // The task class is named by string and run in the "patchPool" pool, with the current
            // time as its scheduled time. This call does not wait for the approval to finish.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.api.PatchApprovalTask", taskInfoMap, taskProp);
            if(patchApprovalSummary == null) {
                patchApprovalSummary.put("error_code", "3008");
                patchApprovalSummary.put("error", "Error Generating Report");
                if(isApprove) {
                    patchApprovalSummary.put("error_description", "Unable to generate patch approval report");
                }
                else {
                    patchApprovalSummary.put("error_description", "Unable to generate patch unapproval report");
                }
                APIUtil.getInstance().setErrorCode("3008".toString());
                APIUtil.getInstance().setErrorMessage("Error Generating Report");
            }
        } catch(Exception e) {
            patchManagementLogger.log(Level.SEVERE, "Exception in approvePatches", e);
            patchApprovalSummary.put("error_code", "3005");
            patchApprovalSummary.put("error", "Approve Failed");
            patchApprovalSummary.put("error_description", "Patch Approval Failed");
            APIUtil.getInstance().setErrorCode("3005".toString());
            APIUtil.getInstance().setErrorMessage("Approve Failed");
        }
        return patchApprovalSummary;
    }

    /**
     *
     * TO DECLINE PATCHES
     *
     */
    public JSONObject declinePatches(APIRequest apiRequest) throws Exception {
        // Declines patches. Only the All_Managed_Computer role is accepted; there is no
        // scope-based alternative as there is for approval. The patchids array is checked and
        // converted, and PatchDeclineTask is queued. Unlike approvePatches, the whole body sits
        // inside the try, so failures in the role check also come back as error 3007.
        JSONObject patchDeclineSummary = new JSONObject();
        try {
            JSONArray patchIdList = (JSONArray) apiRequest.getParameterList().get("patchids");
            Long userID = (Long) apiRequest.getParameterList().get("userid");
            Long loginId = (Long) apiRequest.getParameterList().get("loginid");
            boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if(!isAllManaged)
            {
                // In the two permission and validation replies, the "error" key holds the code
                // "3007" rather than the "Decline Failed" text used by the other decline replies.
                patchDeclineSummary.put("error_code", "3007");
                patchDeclineSummary.put("error","3007");
                patchDeclineSummary.put("error_description", "Verify if the user is granted permissions to manage all computers!");
                APIUtil.getInstance().setErrorCode("3007".toString());
                APIUtil.getInstance().setErrorMessage("3007");
                return patchDeclineSummary;
            }
            if(patchIdList != null)
            {
                boolean isValidated = this.validateParamForLongValue(patchIdList);
                if(!isValidated)
                {
                    patchDeclineSummary.put("error_code", "3007");
                    patchDeclineSummary.put("error","3007");
                    patchDeclineSummary.put("error_description", "Verify if the patches list is valid!");
                    APIUtil.getInstance().setErrorCode("3007".toString());
                    APIUtil.getInstance().setErrorMessage("Decline Failed");
                    return patchDeclineSummary;
                }
            }
            // The validation step skips a null array, so this is where a missing patchids
            // parameter is rejected. An empty array passes both checks and queues a decline with
            // no patches.
            if(patchIdList == null) {
                patchDeclineSummary.put("error_code", "3007");
                patchDeclineSummary.put("error","Decline Failed");
                patchDeclineSummary.put("error_description", "No Patches Specified");
                APIUtil.getInstance().setErrorCode("3007".toString());
                APIUtil.getInstance().setErrorMessage("Decline Failed");
                return patchDeclineSummary;
            }
            ArrayList<Long> patchLists = convertAsLongList(patchIdList);
            ArrayList<Long> patchList = new ArrayList(patchLists);
            patchDeclineSummary.put("status","Initiated Successfully");
            String userName = (String) apiRequest.getParameterList().get("username");
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "PatchDeclineTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            taskInfoMap.put("poolName", "patchPool");
            Properties taskProp = new Properties();
            // The task receives both the converted Long list and the original JSONArray, so
            // "patchIDList" keeps whatever element types the caller sent, such as strings.
            taskProp.put("patchList", patchList);
            taskProp.put("patchIDList", patchIdList);
            taskProp.put("userID", userID);
            taskProp.put("userName",userName);
            // The customer id is added only in MSP mode and is copied straight from the request
            // parameters. If it is missing, Properties rejects the null value, the put throws, and
            // the reply is error 3007.
            if(CustomerInfoUtil.getInstance().isMSP())
            {
                taskProp.put("customerid", apiRequest.getParameterList().get("customerid"));
            }
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.decline_patch.task.PatchDeclineTask", taskInfoMap, taskProp);
            if(patchDeclineSummary == null) {
                patchDeclineSummary = new JSONObject();
                patchDeclineSummary.put("error_code", "3008");
                patchDeclineSummary.put("error", "Error Generating Report");
                patchDeclineSummary.put("error_description", "Unable to generate decline report!");
                APIUtil.getInstance().setErrorCode("3008".toString());
                APIUtil.getInstance().setErrorMessage("Error Generating Report");
            }
        } catch(Exception ee) {
            patchManagementLogger.log(Level.SEVERE, "Exception in declinePatches", ee);
            if(patchDeclineSummary == null) {
                patchDeclineSummary = new JSONObject();
            }
            patchDeclineSummary.put("error_code", "3007");
            patchDeclineSummary.put("error","Decline Failed");
            patchDeclineSummary.put("error_description", "Patch Decline Failed!");
            APIUtil.getInstance().setErrorCode("3007".toString());
            APIUtil.getInstance().setErrorMessage("Decline Failed");
        }
        return patchDeclineSummary;
    }
    
    /**
     *
     * UNAPPROVE PATCH
     *
     */
    public JSONObject unapprovePatches(APIRequest apiRequest) throws Exception {
        // Takes the same approval path and permission rules. It unapproves because the request's
        // "entity" is not "approvepatch", and its errors still read "Approve Failed" with code
        // 3005.
        JSONObject patchUnapprovalSummary = approvePatches(apiRequest);
        return patchUnapprovalSummary;
    }
    public JSONObject updateDB(APIRequest apiRequest) throws Exception {
        // Starts a vulnerability database update unless other work is running. If the crawler's
        // dbupdate_inprogress flag or either SyM flag for report generation or patch decline is
        // "true", the reply lists only the busy items. Otherwise a task of operation type 5 is
        // created and started, and after a short wait the reply describes the running sync.
        JSONObject dbUpdateSummary = new JSONObject();
        try {
            int status = -1;
            String dbUpdateStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            if(dbUpdateStatus!=null && dbUpdateStatus.equalsIgnoreCase("true")) {
                dbUpdateSummary.put("db_status","DB Update Already Running");
                status = 1;
            }
            String patchreportstatus=SyMUtil.getSyMParameter("patch_report_inprogress");
            if(patchreportstatus!=null && patchreportstatus.equalsIgnoreCase("true")) {
                dbUpdateSummary.put("report_generation_status","Patch Report Generation in progress");
                status = 1;
            }
            String declinepatchstatus=SyMUtil.getSyMParameter("decline_patch_inprogress");
            if(declinepatchstatus!=null && declinepatchstatus.equalsIgnoreCase("true")) {
                dbUpdateSummary.put("patch_decline_status","Patch Decline in progress");
                status = 1;
            }
            // Any one busy flag sets status to 1 and blocks a new update. For example, a running
            // decline alone returns {"patch_decline_status": ...} and starts nothing.
            if(status!=1) {
                DataObject taskDetailsDO;
                Row taskRow;
                Long taskID = null;
                String userName = (String) apiRequest.getParameterList().get("username");
                // On this path the flag is already known not to be "true". The task starts only
                // when the flag is null or "false"; any other value skips the start but still
                // reaches the re-check below.
                if (dbUpdateStatus == null || dbUpdateStatus.equalsIgnoreCase("false")) {
                    Properties properties = new Properties();
                    properties.put("operationType", 5); // 5 for db update 
                    properties.put("userName", userName);
                    // createTaskDetailsDO records the task in a TaskDetails row, and that row's
                    // TASK_ID is passed on to the executor as "taskId" together with the operation
                    // type and user name.
                    taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
                    taskRow = taskDetailsDO.getRow("TaskDetails");
                    taskID = (Long) taskRow.get("TASK_ID");
                    properties.put("taskId", taskID);
                    PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
                    taskScheduler.executeAsync(properties);
                    // The three-second pause lets the asynchronous task set dbupdate_inprogress
                    // before the flag is read again. If it is still not "true" after the pause,
                    // the reply is an empty JSON object.
                    Thread.sleep(3000);
                }
                dbUpdateStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
                if(dbUpdateStatus!=null && dbUpdateStatus.equalsIgnoreCase("true")) {
                    String recent_db_sync_type = SyMUtil.getSyMParameter("recent_db_sync_type");
                    String recent_db_sync_start_time = SyMUtil.getSyMParameter("recent_db_sync_start_time");
                    String recent_db_sync_done_by = SyMUtil.getSyMParameter("recent_db_sync_done_by");
                    // recent_db_sync_type holds an I18N key, which is translated here with no
                    // arguments. The start time must parse as a long, so a missing or non-numeric
                    // value throws and gives error 3013 even though the update task was already
                    // started.
                    dbUpdateSummary.put("sync_type", I18N.getMsg(recent_db_sync_type,new Object[0]));
                    dbUpdateSummary.put("sync_time", Long.parseLong(recent_db_sync_start_time));
                    dbUpdateSummary.put("sync_initiated_by",recent_db_sync_done_by);
                }
            }
        } catch(Exception e) {
            patchManagementLogger.log(Level.SEVERE, "Exception in updateDB", e);
            dbUpdateSummary.put("error_code","3013");
            dbUpdateSummary.put("error","DB Update Failed");
            dbUpdateSummary.put("error_description","DB Update Failed");
            APIUtil.getInstance().setErrorCode("3013".toString());
            APIUtil.getInstance().setErrorMessage("DB Update Failed");
        }
        return dbUpdateSummary;
    }
    
    public JSONObject getDBUpdateStatus(APIRequest apiRequest) {
        // Returns one of two shapes. While an update is running, it holds "In Progress" plus one
        // entry per remark. Otherwise it holds the last update time and status, whether auto
        // update is disabled and, if it is enabled, the next run. Errors are only logged, so a
        // failure returns whatever keys were added before it, with no error keys and no APIUtil
        // code.
        JSONObject dbSummary = new JSONObject();
        try {
            String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            if(dbupdate_inprogress!=null && dbupdate_inprogress.equalsIgnoreCase("true")) {
                dbSummary.put("db_update_status", "In Progress");
                // The LinkedHashMap keeps the remarks in insertion order. Each key is translated
                // through getI18NedKey before it is added, so two keys that translate to the same
                // text leave only the later value.
                LinkedHashMap<String,String> updateHash = PatchUtil.getVulDBRemarksHash();
                Iterator it = updateHash.entrySet().iterator();
                PatchUtil patchUtil = PatchUtil.getInstance();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    key = patchUtil.getI18NedKey(key);
                    dbSummary.put(key,value);
                }
            }
            else
            {
                Properties patchReportDetails = PatchUtil.getInstance().getPatchReportDetails();
                boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
                Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoUpdateDBScheduler");
                String dateFormat = "MMM dd,yyyy hh:mm a";
                // The stored time is text in the form month abbreviation, day, comma, year and
                // 12-hour time with an AM/PM marker, and dateInLong converts it to a long value
                // for the reply.
                Long date = DateTimeUtil.dateInLong((String)patchReportDetails.get("LATEST_DB_UPDATED_TIME"), dateFormat);
                dbSummary.put("last_db_update_time", date);
                dbSummary.put("last_db_update_status", patchReportDetails.get("LAST_UPDATE_STATUS"));
                dbSummary.put("is_auto_db_update_disabled", isAutoUpdateDBSchedulerDisable);
                // The next scheduled time is reported only when auto update is enabled. A null or
                // -1 from the scheduler is reported as 0; for example, a schedule with no next run
                // gives next_db_update_scheduled_time 0.
                if(!isAutoUpdateDBSchedulerDisable)
                {
                    date = 0L;
                    if(nextExecTime != null && nextExecTime != -1L)
                    {
                        date = nextExecTime;
                    }
                    dbSummary.put("next_db_update_scheduled_time",date);
                }
                
            }
        } catch (JSONException e) {
            patchManagementLogger.log(Level.SEVERE, "Exception in getDBUpdateStatus", e);
        } catch (Exception e ) {
            patchManagementLogger.log(Level.SEVERE, "Exception in getDBUpdateStatus catch block", e);
        }
        return dbSummary;
    }
    
    public JSONObject getPatchSummary(APIRequest apiRequest) {
        // Builds six sub-objects: patch counts, system health counts, vulnerability database
        // state, scan counts, APD details and missing-patch severity counts. Most values come from
        // the report details for this request and are parsed as integers. Each missing value
        // becomes JSON null, so its key is still present.
        JSONObject patchSummary=new JSONObject();
        JSONObject systemSummary=new JSONObject();
        JSONObject dbSummary=new JSONObject();
        JSONObject scanSummary=new JSONObject();
        JSONObject apdSummary=new JSONObject();
        JSONObject missingPatchSeveritySummary=new JSONObject();
        JSONObject summary=new JSONObject();
        try {
            // The sub-objects are attached to summary only at the end of the try block. If any
            // count fails Integer.parseInt or any lookup throws, the caller gets an object holding
            // only the 3008 error keys.
            Properties patchReportDetails = PatchUtil.getInstance().getPatchReportDetails(apiRequest.getHttpServletRequest());
            // Only this count is real in apd_summary; the four task fields added below are always
            // JSON null.
            int count=APDUtil.getAPDCount();
            String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
            String dateFormat = "MMM dd,yyyy hh:mm a";
            // A present count must be a plain integer string: "42" becomes 42, but a value such as
            // "4.2" makes parseInt throw and replaces the whole reply with the 3008 error keys.
            patchSummary.put("applicable_patches",(patchReportDetails.getProperty("APPLICABLE_PATCHES")==null) ? JSONObject.NULL : Integer.parseInt(patchReportDetails.getProperty("APPLICABLE_PATCHES")));
            patchSummary.put("missing_patches",(patchReportDetails.getProperty("MISSING_PATCHES")==null) ? JSONObject.NULL : Integer.parseInt(patchReportDetails.getProperty("MISSING_PATCHES")));
            patchSummary.put("installed_patches",(patchReportDetails.getProperty("INSTALLED_PATCHES")==null) ? JSONObject.NULL : Integer.parseInt(patchReportDetails.getProperty("INSTALLED_PATCHES")));
            patchSummary.put("new_patches",(patchReportDetails.getProperty("NEW_PATCHES_COUNT")==null) ? JSONObject.NULL : Integer.parseInt(patchReportDetails.getProperty("NEW_PATCHES_COUNT")));
            // The date variable is reused for each section and its -1 is never sent, because each
            // generation-time key is first set to JSON null and replaced only when
            // REPORT_GENERATED_ON exists.
            Long date=-1L;
            patchSummary.put("patch_summary_report_generation_time",JSONObject.NULL);
            if(patchReportDetails.getProperty("REPORT_GENERATED_ON")!=null)
            {
                date = DateTimeUtil.dateInLong(patchReportDetails.getProperty("REPORT_GENERATED_ON"), dateFormat);
                patchSummary.put("patch_summary_report_generation_time", date);
            }
            systemSummary.put("total_systems",(patchReportDetails.getProperty("TOTAL_SYSTEMS")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("TOTAL_SYSTEMS")));
            systemSummary.put("highly_vulnerable_systems",(patchReportDetails.getProperty("HIGHLY_VULNERABLE_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("HIGHLY_VULNERABLE_COUNT")));
            systemSummary.put("moderately_vulnerable_systems",(patchReportDetails.getProperty("MODERATE_VULNERABLE_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("MODERATE_VULNERABLE_COUNT")));
            systemSummary.put("healthy_systems",(patchReportDetails.getProperty("HEALTHY_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("HEALTHY_COUNT")));
            systemSummary.put("health_unknown_systems",(patchReportDetails.getProperty("UNKNOWN_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("UNKNOWN_COUNT")));
            date=-1L;
            systemSummary.put("system_summary_report_generation_time",JSONObject.NULL);
            if(patchReportDetails.getProperty("REPORT_GENERATED_ON")!=null)
            {
                date = DateTimeUtil.dateInLong(patchReportDetails.getProperty("REPORT_GENERATED_ON"), dateFormat);
                systemSummary.put("system_summary_report_generation_time", date);
            }
            // The in-progress flag is passed on as the raw stored string, such as "true", and not
            // as a JSON boolean.
            dbSummary.put("db_update_in_progress",dbupdate_inprogress==null?JSONObject.NULL:dbupdate_inprogress);
            date=-1L;
            dbSummary.put("last_db_update_time",JSONObject.NULL);
            if(patchReportDetails.getProperty("REPORT_GENERATED_ON")!=null)
            {
                date = DateTimeUtil.dateInLong((String)patchReportDetails.get("LATEST_DB_UPDATED_TIME"), dateFormat);
                dbSummary.put("last_db_update_time",date);
            }
            dbSummary.put("last_db_update_status", patchReportDetails.get("LAST_UPDATE_STATUS")==null?JSONObject.NULL:patchReportDetails.get("LAST_UPDATE_STATUS"));
            dbSummary.put("is_auto_db_update_disabled", isAutoUpdateDBSchedulerDisable);
            // This uses the same next-run rule as getDBUpdateStatus: a null or -1 from the
            // scheduler is sent as 0, and the key is left out entirely when auto update is
            // disabled.
            if(!isAutoUpdateDBSchedulerDisable)
            {
                date=-1L;
                dbSummary.put("next_db_update_scheduled_time",JSONObject.NULL);
                Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoUpdateDBScheduler");
                if(nextExecTime != null && nextExecTime != -1L)
                {
                    date = nextExecTime;
                }
                else
                {
                    date = 0L;
                }
                dbSummary.put("next_db_update_scheduled_time",date);
            }
            // The scan counts follow the same rule as the other counts: a missing key becomes JSON
            // null, and a non-integer value makes the whole summary fail.
            scanSummary.put("scanned_systems",(patchReportDetails.get("SCANNED_SYSTEM_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("SCANNED_SYSTEM_COUNT")));
            scanSummary.put("scan_success_count",(patchReportDetails.get("SCAN_SUCCESS_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("SCAN_SUCCESS_COUNT")));
            scanSummary.put("scan_failure_count",(patchReportDetails.get("SCAN_FAILURE_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("SCAN_FAILURE_COUNT")));
            scanSummary.put("unscanned_system_count",(patchReportDetails.get("UNSCANNED_SYSTEM_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)patchReportDetails.get("UNSCANNED_SYSTEM_COUNT")));
            date=-1L;
            scanSummary.put("scan_summary_report_generation_time",JSONObject.NULL);
            if(patchReportDetails.get("REPORT_GENERATED_ON")!=null)
            {
                date = DateTimeUtil.dateInLong((String)patchReportDetails.get("REPORT_GENERATED_ON"), dateFormat);
                scanSummary.put("scan_summary_report_generation_time", date);
            }
            apdSummary.put("number_of_apd_tasks",count);
            apdSummary.put("next_task_scheduled_time",JSONObject.NULL);
            apdSummary.put("last_task_scheduled_time",JSONObject.NULL);
            apdSummary.put("last_executed_task",JSONObject.NULL);
            apdSummary.put("next_task",JSONObject.NULL);
            // If the severity lookup found no row, every field below is JSON null. If that lookup
            // failed before its Properties was created, it returns null, the get below throws, and
            // the whole summary comes back with only the error keys.
            Properties missingPatchSeverityCount=getSeverityCount(apiRequest,"Missing");
            missingPatchSeveritySummary.put("unrated_count",(missingPatchSeverityCount.get("UNRATED_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("UNRATED_COUNT")));
            missingPatchSeveritySummary.put("low_count",(missingPatchSeverityCount.get("LOW_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("LOW_COUNT")));
            missingPatchSeveritySummary.put("important_count",(missingPatchSeverityCount.get("IMPORTANT_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("IMPORTANT_COUNT")));
            missingPatchSeveritySummary.put("moderate_count",(missingPatchSeverityCount.get("MODERATE_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("MODERATE_COUNT")));
            missingPatchSeveritySummary.put("critical_count",(missingPatchSeverityCount.get("CRITICAL_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("CRITICAL_COUNT")));
            missingPatchSeveritySummary.put("total_count",(missingPatchSeverityCount.get("TOTAL_COUNT")==null) ? JSONObject.NULL : Integer.parseInt((String)missingPatchSeverityCount.get("TOTAL_COUNT")));
            summary.put("patch_summary",patchSummary);
            summary.put("system_summary",systemSummary);
            summary.put("vulnerability_db_summary",dbSummary);
            summary.put("patch_scan_summary",scanSummary);
            summary.put("apd_summary",apdSummary);
            summary.put("missing_patch_severity_summary",missingPatchSeveritySummary);
        } catch (Exception e) {
            patchManagementLogger.log(Level.SEVERE, "Exception in getPatchSummary", e);
            try {
                summary.put("error_code", "3008");
                summary.put("error", "Error Generating Report");
                summary.put("error_description", "Unable to generate patch summary");
            } catch (JSONException je) {
                patchManagementLogger.log(Level.SEVERE, "Exception in getPatchSummary catch block", je);
            }
            APIUtil.getInstance().setErrorCode("3008");
            APIUtil.getInstance().setErrorMessage("Error Generating Report");
        }
        return summary;
    }
    
    /**
     * Converts each element to a Long. Strings go through Long.parseLong and everything else
     * through getLong. For example, [5, "7"] becomes [5, 7], and a number such as 3.9 is read by
     * getLong as 3. Callers run validateParamForLongValue first, and an empty array returns an
     * empty list.
     */
    private ArrayList<Long> convertAsLongList(JSONArray jarr) throws JSONException{
        ArrayList<Long> larr = new ArrayList<>();
        for (int i = 0; i < jarr.length(); i++) {
            if(jarr.get(i) instanceof String){
                 larr.add(Long.parseLong(jarr.getString(i))); // ids may also be sent as strings
            }else{
                larr.add(jarr.getLong(i));
            }
        }
        return larr;
     }
    
    public JSONObject getHealthSettings(APIRequest apiRequest)
    {
        // Reports the health policy for the current customer. For each of two levels,
        // highly_vulnerable and vulnerable, it gives the severity thresholds from the first
        // HealthToSeverityCount row, or fixed defaults if none are stored. It then adds the
        // advanced settings. Errors are only logged, so a failure midway returns the levels
        // already added.
        JSONObject healthArr = new JSONObject();
        try {
        int healthType = 3;
        Long custID = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject healthSettingsDO = SystemHealthPolicyUtil.getInstance().getHealthDO(custID,healthType);//HIGHLY VULNERABLE SETTINGS FROM DB
        if (healthSettingsDO == null || healthSettingsDO.isEmpty()) {
            JSONObject tempobj= new JSONObject();  //default values
            tempobj.put("critical",1);
            tempobj.put("important",1);
            tempobj.put("moderate",0);
            tempobj.put("low", 0);
           healthArr.put("highly_vulnerable", tempobj);
        } else {   //FETCH FROM DB AND ADD TO FINAL ARRAY
            // Only the first row is read, and each column is cast to Integer, so a column of
            // another type throws and the catch ends the method.
            Row healthRow = healthSettingsDO.getFirstRow("HealthToSeverityCount");
            JSONObject tempobj = new JSONObject();
            
            tempobj.put("critical",(Integer)healthRow.get("CRITICAL"));
            tempobj.put("important",(Integer)healthRow.get("IMPORTANT"));
            tempobj.put("moderate",(Integer)healthRow.get("MODERATE"));
            tempobj.put("low", (Integer)healthRow.get("LOW"));
           healthArr.put("highly_vulnerable", tempobj);
        } 
        //VULNERABLE SETTINGS
        healthType=2;
        healthSettingsDO=SystemHealthPolicyUtil.getInstance().getHealthDO(custID,healthType);
        if(healthSettingsDO==null || healthSettingsDO.isEmpty())
        {
            JSONObject tempobj= new JSONObject();  //default values
            tempobj.put("critical",0);
            tempobj.put("important",0);
            tempobj.put("moderate",1);
            tempobj.put("low", 1);
           healthArr.put("vulnerable", tempobj);
        }
        else
        {
            Row healthRow = healthSettingsDO.getFirstRow("HealthToSeverityCount");
            JSONObject tempobj = new JSONObject();
            
            tempobj.put("critical",(Integer)healthRow.get("CRITICAL"));
            tempobj.put("important",(Integer)healthRow.get("IMPORTANT"));
            tempobj.put("moderate",(Integer)healthRow.get("MODERATE"));
            tempobj.put("low", (Integer)healthRow.get("LOW"));
           healthArr.put("vulnerable", tempobj);
        }
        //ADVANCED SETTINGS
        String TPList = "";
        String TPNameList = "";
            Map<String,String> advHealthSettings=SystemHealthPolicyUtil.getInstance().getAdvSystemHealthSettings(custID);
            // With no stored advanced settings, fixed values are returned: both exclusion flags
            // and BIOS ignoring false, excludePatchBasedOn 1 and excludePatchForLast 0.
            if(advHealthSettings==null || advHealthSettings.isEmpty()){
                JSONObject tempObj = new JSONObject();
                tempObj.put("exclude_tp_apps",false);
                tempObj.put("consider_only_approved", false);
                tempObj.put("ignoreBIOSApplications", false);
                tempObj.put("excludePatchBasedOn", 1);
                tempObj.put("excludePatchForLast", 0);
                healthArr.put("advanced_settings", tempObj);
            }
            else
            {
                JSONObject tempObj = new JSONObject();
                // Boolean.parseBoolean returns false for a missing key or for any text other than
                // "true" in any letter case, so absent flags read as false.
                tempObj.put("exclude_tp_apps", Boolean.parseBoolean(advHealthSettings.get("ignoreTPApplications")));
                tempObj.put("consider_only_approved", Boolean.parseBoolean(advHealthSettings.get("considerOnlyApprovedPatches")));
                // The list of third-party app names is added only when isIncludeTPConfigured is
                // "true" and at least one IncludedTPAppForHealthCalc row exists; otherwise
                // tp_exclude_app_exceptions is left out.
                if (Boolean.parseBoolean(advHealthSettings.get("isIncludeTPConfigured"))) {
                    DataObject TPListDO = SystemHealthPolicyUtil.getInstance().getInclTPAppDO(custID);
                    ArrayList<Long> TPLists=new ArrayList<Long>();
                    
                    Iterator it = TPListDO.getRows("IncludedTPAppForHealthCalc");
                    StringBuilder tpListBuilder = new StringBuilder();
                    while (it.hasNext()) {
                        Row patchTypeRow = (Row) it.next();
                        tpListBuilder.append(patchTypeRow.get("APPLICATION_ID")).append(",");
                        TPLists.add((Long) patchTypeRow.get("APPLICATION_ID"));
                    }
                    TPList = tpListBuilder.toString();
                        if (TPLists.size() > 0) {
                            TPNameList = SystemHealthPolicyUtil.getInstance().getTPNameList(TPLists.toArray());
                            // Each list loses its last character. For the id list this is the
                            // comma appended after the last id, so ids 11 and 12 build "11,12,"
                            // and end as "11,12". The name list from getTPNameList is cut in the
                            // same way before it is sent.
                            TPList = TPList.substring(0, TPList.length() - 1);
                            TPNameList = TPNameList.substring(0, TPNameList.length() - 1);
                            tempObj.put("tp_exclude_app_exceptions", TPNameList);
                        }
                }
                tempObj.put("ignoreBIOSApplications", Boolean.parseBoolean(advHealthSettings.get("ignoreBIOSApplications")));
                // Both numeric settings must be stored as integer strings. A missing or
                // non-numeric value throws before advanced_settings is put, so the reply then
                // lacks that key entirely.
                tempObj.put("excludePatchBasedOn", Integer.parseInt(advHealthSettings.get("excludePatchBasedOn")));
                tempObj.put("excludePatchForLast", Integer.parseInt(advHealthSettings.get("excludePatchForLast")));
                healthArr.put("advanced_settings", tempObj);
            }  
        }
        catch(Exception e){
            patchManagementLogger.log(Level.SEVERE, "Exception in getHealthSettings", e);
        }
        return healthArr;
    }
    
    public JSONObject getApprovalSettings(APIRequest apiRequest)
    {
        // Reports "manual" when the PATCH_APPROVAL general setting is enabled for the current
        // customer, and "automatic" otherwise. If the lookup throws, an empty object is returned.
        JSONObject approvalSettings = new JSONObject();
        try{
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualPatchApprovalEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(isManualPatchApprovalEnabled)
            {
                approvalSettings.put("patch_approval","manual");
            }
            else
            {
                approvalSettings.put("patch_approval","automatic");
            }
        }
        catch(Exception e){
            patchManagementLogger.log(Level.SEVERE, "Exception in getApprovalSettings", e);
        }
        return approvalSettings;
    }
    
    /**
     * Reads the severity counts for one status, such as "Missing", in the summary scope of the
     * requesting technician from ScopeSeverityPatchCnt. Every count is stored as a string for the
     * caller to parse. With no matching row the Properties is empty; if an error happens after it
     * is created, the values filled so far are returned.
     */
    public Properties getSeverityCount(APIRequest apiRequest,String status) {
    Criteria crit = null;
    Properties properties = null;
    Persistence persistence = null;
    HashMap requestParams = apiRequest.getParameterList();
    try 
    {
        Long techId = (Long) requestParams.get("loginid");
        crit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "STATUS_NAME"), status, QueryConstants.EQUAL);
        Long summaryScopeId = 0L;
        // The scope comes from the loginid parameter, so two technicians with different scopes see
        // different counts for the same status.
        summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForTechnician(techId);
        Criteria techIdCrit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL);
        crit = crit.and(techIdCrit);
        properties = new Properties();
        persistence = SyMUtil.getPersistence();
        DataObject reportDetailsDO = persistence.get("ScopeSeverityPatchCnt", crit);
        if (reportDetailsDO.isEmpty()) 
        {
            return properties;
        }
        Iterator iterator = reportDetailsDO.getRows("ScopeSeverityPatchCnt");
        // If several rows match, each one overwrites the same six keys, so the last row read
        // decides the values. A null column makes toString throw, which leaves the keys set so far
        // and skips the rest.
        while (iterator.hasNext()) 
        {
            Row reportRow = (Row)iterator.next();
            properties.setProperty("UNRATED_COUNT", reportRow.get("UNRATED_COUNT").toString());
            properties.setProperty("LOW_COUNT", reportRow.get("LOW_COUNT").toString());
            properties.setProperty("IMPORTANT_COUNT", reportRow.get("IMPORTANT_COUNT").toString());
            properties.setProperty("MODERATE_COUNT", reportRow.get("MODERATE_COUNT").toString());
            properties.setProperty("CRITICAL_COUNT", reportRow.get("CRITICAL_COUNT").toString());
            properties.setProperty("TOTAL_COUNT", reportRow.get("TOTAL_COUNT").toString());
        }
    }
    catch (Exception e) 
    {
        patchManagementLogger.log(Level.SEVERE, "Exception in getSeverityCount", e);
    }
    return properties;
}
    
    /**
     * Returns true when every element can be read by getLong; the value read is discarded, and
     * only whether an exception was thrown matters. An empty array returns true, and a null array
     * throws inside the try and returns false. For example, [3, "8"] is valid and ["x"] is not.
     */
    public boolean validateParamForLongValue(JSONArray idList) {
        try
        {
            for(int i=0; i<idList.length(); i++)
            {
                Long temp = idList.getLong(i);
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

}
