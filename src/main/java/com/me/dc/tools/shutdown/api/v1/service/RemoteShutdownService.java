/*
 * Exposes remote shutdown, restart and related desktop operations to the REST layer as thin
 * wrappers over the RemoteShutdownUtil singleton. It covers two flows. One runs an operation now
 * on chosen or queried computers. The other manages scheduled tasks: loading data to add or edit
 * them, saving them in a user transaction, running them, suspending or resuming them, deleting
 * them and reporting progress. Most methods catch any exception, log it and throw a DCAPIException
 * with an internal-error status. Several rethrow an existing DCAPIException unchanged, so their
 * validation failures keep their own status. State is shared through the singleton:
 * executeShutdownNow records the initiated computers and the last operation, and
 * stopShutdownAction later reads the last operation and the result counts to build its message.
 */
package com.me.dc.tools.shutdown.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RemoteShutdownService {

    /**
     * The logger is looked up by the fixed name "RemoteShutdownLogger", so java.util.logging hands
     * every instance the same logger object.
     */
    Logger logger = Logger.getLogger("RemoteShutdownLogger");
    /**
     * Passed as the class argument to SyMLogger.error so error entries name this service as their
     * source.
     */
    private static String sourceClass = RemoteShutdownService.class.getName();
    /**
     * Captured once when the service is built. Some methods instead call
     * RemoteShutdownUtil.getInstance() inline, notably to set the initiated computers and the last
     * operation, so both routes must reach the same helper state.
     */
    RemoteShutdownUtil remoteShutdownUtil = RemoteShutdownUtil.getInstance();

    /**
     * This method returns values to represent of the shutdown operation
     */
    public HashMap getImmediateShutdownSettings(String operation) throws DCAPIException {
        // The empty map is only a placeholder and is replaced by the util result. Integer.valueOf
        // throws for a null or non-numeric operation such as "abc", and the catch turns that into
        // a 500 with the generic internal-error key.
        HashMap immediateShutownSetHash = new HashMap();
        try {
            immediateShutownSetHash = remoteShutdownUtil.getImmediateShutdownSettings(Integer.valueOf(operation));
            return immediateShutownSetHash;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getImmediateShutdownSettings", "Exception while default immediate shutdown settings", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /*Method for showing tools tasksummary*/
    public Hashtable getTaskDetails(DCUser dcUser, Long taskID) throws DCAPIException {
        Hashtable taskDetailsHash = new Hashtable();
        try {
            Long userID = dcUser.getUserID();
            Long loginID = dcUser.getLoginID();

            // The platform id and the old-target flag together pick the branch below. The platform
            // id is unboxed in the comparison, so a null platform throws and ends as a 500.
            Integer taskPlarformID = remoteShutdownUtil.identifyTaskPlatformType(taskID);
            Boolean isOldTargetBasedTask = remoteShutdownUtil.identifyOldTargetBasedTask(taskID);
            // Only platform 0 tasks stored in the old target-based form take this branch. Every
            // other task, including an old-form task on another platform, goes through the newer
            // path that also returns targetData and targetSummary.
            if (isOldTargetBasedTask && (taskPlarformID == 0)) {   // platform 0 task created in old target-based way
                Hashtable oldTaskDetailsHash = new Hashtable();
                remoteShutdownUtil.getTaskDetailsAndPopulateForm(userID, taskID);
                oldTaskDetailsHash = remoteShutdownUtil.getScheduledTaskSummary(taskID);
                // Called with the summary hash, which is also logged and returned under
                // taskDetails. A caller therefore sees the same old-task data that this notice is
                // built from.
                remoteShutdownUtil.notifyOldTaskModificationMessage(oldTaskDetailsHash);
                logger.log(Level.INFO, "taskDetailHash : {0}", oldTaskDetailsHash);
                taskDetailsHash.put("taskDetails", oldTaskDetailsHash);
            } else {
                // The newer path fills three keys: taskDetails from getTaskDetailsNew, targetData
                // read through the FilterToTask relation keyed by TASK_ID, and targetSummary built
                // for the caller's login ID. The old path fills only taskDetails.
                Hashtable taskHash = remoteShutdownUtil.getTaskDetailsNew(taskID);
                taskDetailsHash.put("taskDetails", taskHash);

                JSONObject targetData = TargetGenerationUtil.getTargetDataNewPayload(taskID, "FilterToTask", "TASK_ID", true);
                taskDetailsHash.put("targetData", SingleConfigUtil.toMap(targetData));

                Hashtable targetSummaryHash = remoteShutdownUtil.setTaskSummaryDetails("SHUTDOWN", taskID, loginID);
                // The summary values are passed through convertToString before they go into the
                // response, so this entry carries string values.
                targetSummaryHash = ToolsCommonUtil.getInstance().convertToString(targetSummaryHash);
                taskDetailsHash.put("targetSummary", targetSummaryHash);
            }
            logger.log(Level.INFO, "Exiting RemoteShutdownService :  showTaskDetails() method");

            return taskDetailsHash;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getTaskDetails", "Exception while getting shutdown task details - ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /**
     * This method deals with operations such as ShutDown/Restart etc.
     */
    public HashMap executeShutdownNow(Map remoteShutDownParams) throws DCAPIException {

        logger.log(Level.INFO, "Entering RemoteShutdownService :  executeShutdownNow() method for Shutdown Now");
        // remarksArgs stays null until an operation is parsed. A failure during parameter checks
        // is therefore logged as event 1401 with null remarks.
        Object remarksArgs = null;
        String taskName = null;
        String operationInStr = null;
        boolean isQuickAction = false;
        // dcUser must be present. A missing user throws on getName below, which the catch turns
        // into a 500 and a failure event.
        DCUser dcUser = (DCUser) remoteShutDownParams.get("dcUser");
        HashMap shutdownInitStatusHash = new HashMap();
        List clients = new ArrayList();
        org.json.simple.JSONObject securityLoggerObject = new org.json.simple.JSONObject();

        try {
            if (remoteShutDownParams.get("computers") != null) {
                // Counts computers for the security log by stripping every character except commas
                // and adding one. For example, a list printing as "[101, 102, 103]" leaves two
                // commas and gives 3, while an empty list "[]" still gives 1.
                securityLoggerObject.put("Computers count", remoteShutDownParams.get("computers").toString().replaceAll("[^,]", "").length()+1);
            }
            
            String operationStr = (String) remoteShutDownParams.get("operation");
            Boolean postPoneEnabled = (Boolean)remoteShutDownParams.get("postPoneEnabled");
            String userName = dcUser.getName();
            Boolean isAdmin = dcUser.isAdminUser();
            // Scope is checked only when the caller supplied a computers list. The shutdownAll
            // path checks its queried resources separately below. The cast means the value must be
            // an ArrayList.
            if (remoteShutDownParams.containsKey("computers")) {
                if (!remoteShutdownUtil.validateResourceId((ArrayList) remoteShutDownParams.get("computers"), dcUser)) {
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
                }
            }
            // A missing or empty operation skips all work. The method then returns an empty map,
            // yet still writes the security log entry.
            if (operationStr != null && !"".equals(operationStr)) {
                Integer operation = Integer.parseInt(operationStr);
                String operationName = remoteShutdownUtil.getOperationInStr(operation);
                operationInStr = remoteShutdownUtil.getOperationName(operation);
                taskName = "Shutdown Now";
                remarksArgs = operationName + "@@@" + taskName;
                
                // These defaults apply when the request omits a field. A postPoneCount of -1 means
                // no count was given, and a timeOut of -1 means no timeout was supplied.
                Integer mode = 1;
                Integer timeOut = -1;
                Integer skipOrPostPone = 0;
                Integer postPoneCount = -1;
                
                String message = (String) remoteShutDownParams.get("shutdownMessage");
                String modeStr = (String) remoteShutDownParams.get("shutdownMode");
                String timeOutStr = (String) remoteShutDownParams.get("shutdownTimeout");
                Boolean skipEnabled = (Boolean) remoteShutDownParams.get("skipEnabled");
                String messageTitle = (String) remoteShutDownParams.get("shutdownMessageTitle");
                
                Boolean skipModeEnabled = Boolean.FALSE;
                Boolean postPoneEnabledVal = Boolean.FALSE;
                
                
                String shutdownRestart = (operation.intValue() == 2) ? "ShutDown_Now" : "Restart_Now";
                // skipOrPostPone and postPoneCount must arrive as strings. Any other type fails
                // the cast and ends as a 500.
                if(remoteShutDownParams.get("skipOrPostPone") != null){
                    skipOrPostPone = Integer.parseInt((String) remoteShutDownParams.get("skipOrPostPone"));
                }
                if(remoteShutDownParams.get("postPoneCount") != null){
                    postPoneCount = Integer.parseInt((String) remoteShutDownParams.get("postPoneCount"));

                    // The count must lie in 1..5, so "0" or "6" is rejected. The exception uses
                    // UNAUTHORIZED status with the INVALID_DATA code, and the catch rethrows it
                    // unchanged after logging the failure event.
                    if(postPoneCount < 1 || postPoneCount > 5){
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.INVALID_DATA, "Parameter postPoneCount is not in specified range", new String[]{});
                    }
                }
                securityLoggerObject.put("Operation", "onDemand_" + operationInStr);

                // Skip and postpone are honoured only for operations 2 and 3. For any other
                // operation both flags reach the executor as FALSE, whatever the request said.
                if ((operation == 2 || operation == 3) && skipEnabled != null && skipEnabled) {
                    skipModeEnabled = Boolean.TRUE;
                }
                if ((operation == 2 || operation == 3) && postPoneEnabled != null && postPoneEnabled) {
                    postPoneEnabledVal = Boolean.TRUE;
                }
                if(modeStr != null){
                    mode = Integer.parseInt(modeStr);
                }
                // An explicit timeout must lie in 0..18000. When the field is absent or empty,
                // timeOut stays -1 for the executor while timeOutStr becomes "30", and that is the
                // value saved as the shutdownTimeOut parameter.
                if(timeOutStr != null && !"".equals(timeOutStr)){
                     timeOut = Integer.parseInt(timeOutStr); 
                     if(timeOut < 0 || timeOut > 18000){
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.INVALID_DATA, "Parameter ShutdownTimeout is not in specified range", new String[]{});
                    }
                }
                else{
                    timeOutStr = "30"; 
                    
                }
                String shutdownAll = (String) remoteShutDownParams.get("shutdownAll");
                // Only the exact string "true" selects the query-driven path. Any other value, or
                // none, uses the caller's computers list as given.
                if (shutdownAll != null && "true".equals(shutdownAll)) {
                    String clientsStr = "";
                    String domain = (String) remoteShutDownParams.get("domain");
                    String customGpStr = (String) remoteShutDownParams.get("customGroup");
                    logger.log(Level.INFO, "Shutdown action for all computers added for domain : {0} and custom group : {1}", new Object[]{domain, customGpStr});
                    // Resources are read through their ResourceShutdownStatus rows, joined on
                    // RESOURCE_ID. Clients are collected from that table's rows, so a resource
                    // without such a row is never targeted.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
                    sq.addJoin(new Join("Resource", "ResourceShutdownStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    Criteria criteria = null;
                    // The domain filter wins over the custom group filter. If both are null or
                    // "all", no criteria is set and every joined resource is selected. A
                    // non-numeric group id throws in the Long constructor and ends as a 500.
                    if (domain != null && !"all".equals(domain)) {
                        criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false);
                    } else if (customGpStr != null && !"all".equals(customGpStr)) {
                        Long customGroupID = new Long(customGpStr);
                        sq.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                        criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
                    }
                    if (criteria != null) {
                        sq.setCriteria(criteria);
                    }
                    sq.addSelectColumn(Column.getColumn(null, "*"));
                    DataObject dobject = SyMUtil.getPersistence().get(sq);
                    Iterator iterator = dobject.getRows("ResourceShutdownStatus");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (row != null) {
                            Long resourceId = (Long) row.get("RESOURCE_ID");
                            clientsStr = clientsStr + resourceId + ",";
                            clients.add(resourceId);
                        }
                    }
                    // Resources found by the query are checked against the user's scope too,
                    // converted to strings because validateResourceId takes string ids. An empty
                    // result skips the check, and an empty list is recorded as the initiated set.
                    if (!clients.isEmpty()) {
                        ArrayList<String> selectedResourceIds = new ArrayList<>(clients.size());
                        for (Object resourceId : clients) {
                            selectedResourceIds.add(String.valueOf(resourceId));
                        }
                        if (!remoteShutdownUtil.validateResourceId(selectedResourceIds, dcUser)) {
                            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
                        }
                    }
                    // Records the targets on the shared util before execution, presumably so later
                    // progress reporting can refer to this run.
                    RemoteShutdownUtil.getInstance().setShutdownInitiatedComputers(clients);
                } else {
                    String selectedComp = "";
                    logger.log(Level.INFO, "Shutdown action for selected computers : {0}", selectedComp);
                    clients = (ArrayList) remoteShutDownParams.get("computers");
                    RemoteShutdownUtil.getInstance().setShutdownInitiatedComputers(clients);
                }

                // The last operation is stored on the singleton. stopShutdownAction reads it back
                // to name the operation in its completion message, so this must happen before the
                // operation runs.
                RemoteShutdownUtil.getInstance().setLastOperation(remoteShutdownUtil.getOperationInStr(operation));
                String actionFrom = (String) remoteShutDownParams.get("actionFrom");
                if (actionFrom != null && actionFrom.equalsIgnoreCase("quickAction")) {
                    isQuickAction = true;
                }
                logger.log(Level.INFO, "Shutdown Operation : {0}", operation);
                logger.log(Level.INFO, " Shutdown Operation name :{0}", operationInStr);
                logger.log(Level.INFO, "Shutdown Mode : {0}", mode);
                logger.log(Level.INFO, "Shutdown Timeout : {0}", timeOut);
                logger.log(Level.INFO, "Shutdown Message : {0}", message);
                logger.log(Level.INFO, "Shutdown Skip Enabled : {0}", skipEnabled);
                logger.log(Level.INFO, "Postpone Enabled : {0}", postPoneEnabled);
                logger.log(Level.INFO, "Skip Or Postpone  : {0}", skipOrPostPone);
                logger.log(Level.INFO, "Postpone Count : {0}", postPoneCount);

                logger.log(Level.INFO, "Clients for Shutdown Operation : {0}", clients);
                // Timeout, message and title are saved as global SyM parameters on each on-demand
                // run, overwriting earlier values. A null message or title is passed through as
                // is.
                SyMUtil.updateSyMParameter("shutdownTimeOut", timeOutStr);
                SyMUtil.updateSyMParameter("shutdownMessage", message);
                SyMUtil.updateSyMParameter("shutdownMessageTitle", messageTitle);
                Properties meTrackProps = new Properties();
                meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                meTrackProps.put("meTrackParamName", operation);
                // The skip/postpone choice is tracked only for operations 2 and 3, the same
                // operations that honour skip and postpone above.
                if (operation == 2 || operation == 3) {
                    meTrackProps.put("skipOrPostPone", skipOrPostPone);
                }
                meTrackProps.put("isQuickAction", isQuickAction);
                METrackParamManager.incrementMETrackParams(meTrackProps);
                 ArrayList<HashMap<String, String>> selectedUsers;
                 Long loginID = dcUser.getLoginID();
                List<Long> resourceList = new ArrayList<>(clients.size());
                for (Object s : clients) {
                    resourceList.add(Long.parseLong(s.toString()));
                }
                
                // A selected-user list is forwarded only for operation 9. Every other operation
                // passes null.
                selectedUsers = null;
                if(operation == 9){
                    selectedUsers = (ArrayList) remoteShutDownParams.get("selectedUsers");
                }
                // The raw clients list goes to the executor along with the parsed options and the
                // skip and postpone flags computed above. The status read next is built from
                // whatever state this call leaves behind.
                remoteShutdownUtil.executeRemoteDesktopOperation(clients, operation, mode, timeOut, message, messageTitle, skipModeEnabled, Boolean.TRUE, loginID, isAdmin, postPoneEnabledVal, userName, skipOrPostPone, postPoneCount,selectedUsers);
                logger.log(Level.INFO, "Writing Properties details for the resuest");
                // The returned map is the on-demand init status taken after execution starts. It
                // is what the caller receives as the result of the request.
                shutdownInitStatusHash = remoteShutdownUtil.getShutdownInitStatus(RemoteShutdownConstants.ON_DEMAND_TASK);
            } else {
                logger.log(Level.INFO, "Shutdown task is not initiated");
            }

            logger.log(Level.INFO, "Entering RemoteShutdownService : executeShutdown() method for Shutdown Now");
            // The security entry is written only on the normal return path. A failed request
            // records only event 1401 in the catch.
            SecurityOneLineLogger.log("Tools_Management", "Remote_Shutdown", securityLoggerObject, Level.INFO);
            return shutdownInitStatusHash;

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while shutdown settings page {0}", exp);
            try {
                // Event logging sits in its own try so a failure there cannot replace the original
                // exception, which is handled just below.
                DCEventLogUtil.getInstance().addEvent(1401, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.rs.rsAction.operExecFailed", remarksArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
            } catch (Exception exp1) {
                logger.log(Level.WARNING, "Exception while Event Logging details : {0}", exp1);
            }
            // Validation exceptions keep their status and code. Everything else is reported as a
            // generic 500.
            if (exp instanceof DCAPIException) {
                throw (DCAPIException) exp;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }
    
    /**
     * This method returns Logged on users
     */
   
    public HashMap<String, Object> getLoggedOnUsers(Map getLoggedOnUsersParams) throws DCAPIException {
        logger.log(Level.INFO, "Entering RemoteShutdownService :  getLoggedOnUsers() method for for fetching logged on users");
        
        Connection conn = null;
        DataSet loggedOnUsersDataset = null;
        HashMap<String, Object> responseMap = new HashMap<>();
        ArrayList<HashMap<String, Object>> usersList = new ArrayList<>();
        try {
            DCUser dcUser = (DCUser) getLoggedOnUsersParams.get("dcUser");
            ArrayList<String> computers = (ArrayList<String>) getLoggedOnUsersParams.get("computers");
            // The scope check runs before the ids are parsed. Unauthorized ids are rejected with
            // 401, while non-numeric ones fail at parseLong and end as a 500 with the
            // INTERNAL_ERROR code.
            if (!remoteShutdownUtil.validateResourceId(computers, dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
            }
            // The string ids are turned into Longs here and used as the set of RESOURCE_ID values
            // the AgentContact query is limited to.
            List<Long> resourceIds = computers.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentContact"));
            Join resourceJoin = new Join("AgentContact", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            Criteria resourceIdcriteria = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceIds.toArray(), 8);
            selectQuery.addJoin(resourceJoin);
            selectQuery.setCriteria(resourceIdcriteria);
            selectQuery.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));

            // The connection and dataset opened here belong to this method. Both are closed in the
            // finally block whether the loop finishes or throws.
            conn = RelationalAPI.getInstance().getConnection();
            loggedOnUsersDataset = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            while (loggedOnUsersDataset.next()) {
                HashMap<String, Object> resource = new HashMap<>();
                String usersLoggedOn = (String) loggedOnUsersDataset.getValue("LOGGED_ON_USERS");
                // The literal "--" marks a computer with no logged-on users, and such computers
                // are left out of usersList. The list can therefore be shorter than the requested
                // computers, or empty.
                if (!usersLoggedOn.equals("--")) {
                    String resourceId = String.valueOf(loggedOnUsersDataset.getValue("RESOURCE_ID"));
                    String computerName = (String) loggedOnUsersDataset.getValue("NAME");
                    resource.put("resourceID", resourceId);
                    // Users are split on commas. For example, "user1,user2" becomes a two-element
                    // array alongside the resource id and computer name.
                    resource.put("users", usersLoggedOn.split(","));
                    resource.put("computerName", computerName);
                    usersList.add(resource);
                }
            }
            responseMap.put("usersList", usersList);
            logger.log(Level.INFO, "Exiting RemoteShutdownService :  getLoggedOnUsers() method");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching usersList", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        } finally {
            try {
                // The dataset is closed before its connection. An SQLException from either close
                // is only logged, so the response built above is still returned.
                if (loggedOnUsersDataset != null) {
                    loggedOnUsersDataset.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.log(Level.INFO, "Exception occurred while closing the dataset");
            }
        }
        return responseMap;
    }

    public Boolean shutdownTaskAction(Long taskID, String taskOperation, String loginName, Long customerID) throws DCAPIException {
        logger.log(Level.INFO, " Entering RemoteShutdownService : shutdownTaskAction() method");
        Boolean isTaskActionSuccess = Boolean.FALSE;
        try {
            Properties taskProp = new Properties();
            // A null taskID is not an error: the method logs it and returns false without touching
            // the scheduler.
            if (taskID != null) {
                Hashtable taskDetailHash = remoteShutdownUtil.getScheduledTaskDetails(taskID);
                // The task must have a taskName entry. Its absence throws here and ends as a 500.
                // The name and login name form the "@@@"-joined remarks for the event log.
                String taskName = taskDetailHash.get("taskName").toString();
                String remarksArgs = taskName + "@@@" + loginName;
                Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskID);
                // Operations are matched case-insensitively. Any other value, such as "pause",
                // changes neither the scheduler state nor STATUS, yet still stamps modifiedTime
                // and returns true.
                if (taskOperation != null && taskOperation.equalsIgnoreCase("suspend")) {
                    // Suspend disables the task's scheduler class and marks the task SUSPENDED,
                    // with event 1406. Resume enables it and marks it SCHEDULED, with event 1407.
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerClassID);
                    taskProp.put("STATUS", "SUSPENDED");
                    logger.log(Level.INFO, " Shutdown Task Suspended - {0} by {1}", new Object[]{taskID.toString(), loginName});
                    DCEventLogUtil.getInstance().addEvent(1406, loginName, null, "dc.rs.rsAction.taskSuspend", remarksArgs, false, customerID);
                } else if (taskOperation != null && taskOperation.equalsIgnoreCase("resume")) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), schedulerClassID);
                    taskProp.put("STATUS", "SCHEDULED");
                    logger.log(Level.INFO, " Shutdown Task Resumed - {0} by {1}", new Object[]{taskID.toString(), loginName});
                    DCEventLogUtil.getInstance().addEvent(1407, loginName, null, "dc.rs.rsAction.taskResume", remarksArgs, false, customerID);
                }
                // modifiedTime is set on every call with a task id, and updateTaskDetails writes
                // it together with any STATUS chosen above.
                Long time = System.currentTimeMillis();
                taskProp.put("modifiedTime", time);
                TaskUtil.getInstance().updateTaskDetails(taskID, taskProp);
                isTaskActionSuccess = true;
            } else {
                logger.log(Level.INFO, " Unable to perform either suspend or resume operation of task as taskID is null");
                isTaskActionSuccess = false;
            }
            logger.log(Level.INFO, " Exiting RemoteShutdownService : shutdownTaskAction() method");
            return isTaskActionSuccess;
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while changing the shutdown task status {0}", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    public Hashtable createShutdownTask(String platform, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        // A null task id sends addOrEditShutdownTask down its add branch, with the given platform
        // used as platformID.
        return addOrEditShutdownTask(null, platform, dcUser, servletRequest);
    }

    public Hashtable editShutdownTask(String taskID, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        // A null platform is fine here because the edit branch takes platformID from the stored
        // task instead.
        return addOrEditShutdownTask(taskID, null, dcUser, servletRequest);
    }

    public Hashtable addOrEditShutdownTask(String taskIDStr, String taskPlatform, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        logger.log(Level.INFO, " Entering RemoteShutdownService : addOrEditShutdownTask() method");
        Hashtable addOrEditTaskHash = new Hashtable();
        Hashtable taskDetailHash = new Hashtable();
        JSONObject targetData = new JSONObject();
        org.json.simple.JSONObject securityLoggerObject = new org.json.simple.JSONObject();
        try {
            logger.log(Level.INFO, "Request for add/edit Shutdown task");
            HashMap toolsTarget = new HashMap();
            // Any MULTIPLE_CONFIG session attribute left from an earlier page is cleared before
            // the response is built.
            WebclientAPIFactoryProvider.getSessionAPI().removeSessionAttribute(servletRequest, "MULTIPLE_CONFIG");
            Long userID = dcUser.getUserID();
            Long taskID;
            String scheduleName = null;
            // A non-empty id means edit, and a null or empty id means add. The add branch returns
            // neither taskDetails nor schedulerObj.
            if (taskIDStr != null && !"".equals(taskIDStr)) {
                taskID = new Long(taskIDStr);
                logger.log(Level.INFO, "task ID is {0}.  Request for edit task", taskID);
                securityLoggerObject.put("Operation", "Modify");
                scheduleName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(taskID);
                Integer taskPlarformID = remoteShutdownUtil.identifyTaskPlatformType(Long.valueOf(taskIDStr));
                Boolean isOldTargetBasedTask = ToolsWebClientUtil.identifyOldTargetBasedTask(Long.valueOf(taskIDStr));
                // Old target-based platform 0 tasks keep targetData as an empty JSON object, so
                // their toolsTarget carries an empty target map. Other tasks get the saved filter
                // payload.
                if (isOldTargetBasedTask && (taskPlarformID == 0)) {   // platform 0 task created in old target-based way
                    taskDetailHash = remoteShutdownUtil.getTaskDetailsAndPopulateForm(userID, taskID);
                    taskDetailHash = ToolsCommonUtil.getInstance().convertToString(taskDetailHash);
                    remoteShutdownUtil.notifyOldTaskModificationMessage(taskDetailHash);
                    addOrEditTaskHash.put("taskDetails", taskDetailHash);
                    securityLoggerObject.put("TaskId", taskDetailHash.get("taskID"));
                } else {      // task created in new way or other platform task
                    taskDetailHash = remoteShutdownUtil.getScheduledTaskDetails(taskID);
                    taskDetailHash = ToolsCommonUtil.getInstance().convertToString(taskDetailHash);
                    addOrEditTaskHash.put("taskDetails", taskDetailHash);
                    securityLoggerObject.put("TaskId", taskDetailHash.get("taskID"));
                    targetData = TargetGenerationUtil.getTargetDataNewPayload(taskID, "FilterToTask", "TASK_ID", true);
                }
                // platformID comes from the stored task, not the request. A null platform id
                // throws here and ends as a 500.
                toolsTarget.put("platformID", taskPlarformID.toString());
                SecurityOneLineLogger.log("Tools_Management", "Schedule_Shutdown", securityLoggerObject, Level.INFO);

                // setScheduledValuesInJson is expected to place schedulerObj on the request, since
                // it is read back just below. Its last flag is true only when the task has no
                // schedule name. This call must come before getAttribute.
                if (scheduleName != null) {
                    ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(scheduleName, servletRequest, true, false, false);
                } else {
                    ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(null, servletRequest, true, false, true);
                }
                
                JSONObject schedulerObj = (JSONObject) servletRequest.getAttribute("schedulerObj");
                HashMap schedulerHash = RemoteShutdownUtil.getInstance().getSchedulerHashTable(schedulerObj);
                addOrEditTaskHash.put("schedulerObj", schedulerHash);
                
            } else {     // Request for add task
                logger.log(Level.INFO, "Request for add task");
                // For a new task the platform comes straight from the caller and may be null.
                toolsTarget.put("platformID", taskPlatform);
            }
            logger.log(Level.INFO, " Exiting RemoteShutdownService : editTask() method");

            // These three entries are added on both branches, so toolsTarget always marks
            // single-config Computer targets.
            toolsTarget.put("isSingleConfig", Boolean.TRUE);
            toolsTarget.put("configType", "Computer");
            toolsTarget.put("targetData", SingleConfigUtil.toMap(targetData));
            addOrEditTaskHash.put("toolsTarget", toolsTarget);
            return addOrEditTaskHash;
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while loading shutdown intro page {0}", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    public Hashtable saveTask(String platform, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        // Same as createShutdownTask: no task id is passed, so the add branch runs.
        return addOrEditShutdownTask(null, platform, dcUser, servletRequest);
    }
    
    
    public HashMap getShutdownProgressStatus(String taskType) throws DCAPIException {
        HashMap shutdownInitStatusHash = new HashMap();
        try {
            // Only the exact string "onDemand" selects the on-demand status. Any other value,
            // including unexpected ones, reads the scheduled-task status, and a null taskType
            // throws and ends as a 500.
            Integer tasktypeInt = taskType.equals("onDemand") ? (RemoteShutdownConstants.ON_DEMAND_TASK) : (RemoteShutdownConstants.SCHEDULED_TASK_TYPE);

            shutdownInitStatusHash = remoteShutdownUtil.getShutdownInitStatus(tasktypeInt);
            return shutdownInitStatusHash;
        } catch (Exception e) {
            logger.log(Level.WARNING, "RemoteShutdownService:Caught exception while cloneOldTask {0}", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }
    
    
    public HashMap executeShutdownTask(String taskIDStr, DCUser dcUser) throws DCAPIException {
        logger.log(Level.INFO, "Entering RemoteShutdownService : executeShutdownTask() method");
        // remarksArgs is never assigned in this method, so failure event 1401 from here always
        // carries null remarks.
        Object remarksArgs = null;
        HashMap executeShutdownHash = new HashMap();
        org.json.simple.JSONObject securityLoggerObject = new org.json.simple.JSONObject();
        securityLoggerObject.put("Operation", "Execute");
        securityLoggerObject.put("TaskId", taskIDStr);
        try {
            // A null id returns an empty map, and the security entry is still written.
            if (taskIDStr != null) {
                Long taskID = new Long(taskIDStr);

                // The task is marked RUNNING before its details are loaded and execution starts.
                // The user is added to the detail hash so the executor receives it alongside the
                // task settings.
                ToolsCommonUtil.getInstance().updateTaskStatus(taskID, "RUNNING");
                Hashtable taskDetailHash = remoteShutdownUtil.getScheduledTaskDetails(taskID);
                taskDetailHash.put("dcUser", dcUser);
                remoteShutdownUtil.executeShutdownTaskNow(taskDetailHash);
                
                Boolean isProgress = remoteShutdownUtil.setShutdownTaskInitStatus();
                // inProgress is the negation of setShutdownTaskInitStatus's result: a true return
                // is reported as not in progress, and false as in progress.
                executeShutdownHash.put("inProgress", !isProgress);
                executeShutdownHash.put("taskName", taskDetailHash.get("taskName"));
                
            }
            logger.log(Level.INFO, "Exiting RemoteShutdownService :  executeShutdownTask() method");

            SecurityOneLineLogger.log("Tools_Management", "Schedule_Shutdown", securityLoggerObject, Level.INFO);
            return executeShutdownHash;

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while shutdown settings page {0}", exp);
            try {
                DCEventLogUtil.getInstance().addEvent(1401, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.rs.rsAction.operExecFailed", remarksArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception on Event Logging details - {0}", e);
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }
    
        
     /*Method for adding new remote shutdown task and modifying the old task*/
    public Hashtable saveTask(Map remotesShutdownParams, HttpServletRequest servletRequest) throws DCAPIException{
        logger.log(Level.INFO, "Entering RemoteShutdownService : saveTask()");
        String taskName = "";
        Boolean newTask = true;
        // Holds the old task's custom group ids during an edit, so they can be copied to the new
        // task when group changes are reflected.
        List cgListTCG = new ArrayList(); // used for reflect changes: for adding cgid from old task
        Properties taskProperties = new Properties();
        Long taskId = null;
        Long customerID = 1L;
        Long oldTaskId = 0L;
        Hashtable saveShutdownTaskHash = new Hashtable();
        HashMap taskDetailsMap = new HashMap();

        Boolean isFilterAdded = Boolean.FALSE;
        String operationName = "";
        try {
            customerID = (Long) remotesShutdownParams.get("customerID");
            DCUser dcUser = (DCUser)remotesShutdownParams.get("dcUser");
            Long loginID = dcUser.getLoginID();
            String userName = dcUser.getName();
            Long userID = dcUser.getUserID();
            Boolean isAdmin = dcUser.isAdminUser();
            taskDetailsMap = (HashMap) remotesShutdownParams.get("taskDetails");
            String taskIdStr = (String) taskDetailsMap.get("taskID");
            taskName = (String) taskDetailsMap.get("taskName");
             //Do validation only in case of edit task            
            if(taskIdStr != null && !"".equals(taskIdStr) && !"-1".equals(taskIdStr)){
                taskId = new Long(taskIdStr);
                if (!isAdmin) {
                    Boolean isAuthorizedUserToModify = remoteShutdownUtil.isAuthorizedUserToModifyTask(taskId, userName);
                    if (!isAuthorizedUserToModify) {
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
                    }

                }
            }
            // rejects the request when this user already has a task with the same name
            if (RemoteShutdownUtil.getInstance().isTaskNameAvailable(taskName, taskId, userName)) {
                logger.log(Level.SEVERE, "Task with same name was created by this user. So rejecting this request.TaskName -{0}, userName -{1}", new Object[]{taskName, userName});
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Task name already exist. Modify the task", new String[]{});
            }

            Map<String, Object> targetObj = (Map<String, Object>) remotesShutdownParams.getOrDefault("targetData", "{}");
            // The target payload is converted from the new wrapper format to the old one before
            // the nested walk below reads it.
            targetObj = SingleConfigUtilCore.toMap(TargetGenerationUtilCore.targetPayloadWrapperNewToOld(new JSONObject(targetObj)));
            List<Long> groupIds = new ArrayList<>();
            // Walks allTargets, then singleTargetComponent, then singleTargetRow. Rows whose
            // rowProperties targetType is 15 add each rowValue idValue as a group id. For example,
            // rowValues [{idValue:"301"}] adds 301. Values without idValue are skipped.
            if (targetObj.containsKey("allTargets")) {
                List allTargets = (ArrayList) targetObj.get("allTargets");
                int noOfTargets = allTargets.size();
                if (noOfTargets > 0) {
                    for (int i = 0; i < noOfTargets; i++) {
                        List singleTargetComponent = (ArrayList) ((HashMap) allTargets.get(i)).get("singleTargetComponent");
                        for (int j = 0; j < singleTargetComponent.size(); j++) {
                            Map singleTargetRow = (HashMap) ((HashMap) singleTargetComponent.get(j)).get("singleTargetRow");
                            Map rowProperties = (HashMap) singleTargetRow.get("rowProperties");
                            Integer targetType = (Integer) rowProperties.get("targetType");
                            if (targetType == 15) {
                                List rowValues = (ArrayList) singleTargetRow.get("rowValues");
                                for (int k = 0; k < rowValues.size(); k++) {
                                    Map rowValue = (HashMap) rowValues.get(k);
                                    if (rowValue.containsKey("idValue")) {
                                        Long groupId = Long.parseLong(rowValue.get("idValue").toString());
                                        groupIds.add(groupId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (groupIds.size() > 0) {
                // If any collected group maps to FALSE in the returned map, the whole save is
                // rejected with 500.
                Map isTargetComputableMap = DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
                if (isTargetComputableMap.containsValue(Boolean.FALSE)) {
                    logger.log(Level.SEVERE, "RemoteShutdownService : Going to reject the request saveTask from: userID: {0}", dcUser.getUserID());
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[]{});
                }
            }
            // The target scope is checked against the caller's login ID, and an out-of-scope
            // target is rejected with CONFIG_TARGET_OUT_OF_SCOPE.
            if (!ToolsCommonUtil.getInstance().validateScheduledTargetScope(targetObj, loginID)) {
                logger.log(Level.SEVERE, "RemoteShutdownService : Going to reject the request saveTask from: userID: {0}", dcUser.getUserID());
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE, "dc.rest.authentication.unauthorized", new String[]{});
            }
            DataObject remoteShutdownTaskDO = SyMUtil.getPersistence().constructDataObject();
            Boolean isDeleteOldTask = (Boolean) taskDetailsMap.get("isDeleteOldTask");
            Row row;
            // The user transaction starts here. Every later failure, including parse errors in the
            // fields below, reaches the catch, which rolls it back.
            SyMUtil.getUserTransaction().begin();
             
            // These fields are required strings. A missing or non-numeric value throws
            // NumberFormatException, and the save ends as a 500 after rollback. Unlike the
            // on-demand flow, postPoneCount has no default here, so it must be present.
            int operation = Integer.parseInt((String) taskDetailsMap.get("operation"));
            int mode = Integer.parseInt((String) taskDetailsMap.get("shutdownMode"));
            int timeOut = Integer.parseInt((String) taskDetailsMap.get("shutdownTimeout"));
            String message = (String) taskDetailsMap.get("shutdownMessage");
            String messageTitle = (String) taskDetailsMap.get("shutdownMessageTitle");
            Boolean postPoneEnabled = ((Boolean) taskDetailsMap.get("postPoneEnabled"));
            Boolean skipEnabled = ((Boolean) taskDetailsMap.get("skipEnabled"));
            String taskPlatformID = (String) taskDetailsMap.get("taskPlatformID");
            int skipOrPostPone = Integer.parseInt((String) taskDetailsMap.get("skipOrPostPone"));
            int postPoneCount = Integer.parseInt((String) taskDetailsMap.get("postPoneCount"));

            operationName = remoteShutdownUtil.getOperationName(operation);

            // The same 1..5 postpone range as the on-demand flow is enforced, with UNAUTHORIZED
            // status and INVALID_DATA code.
            if(postPoneCount < 1 || postPoneCount > 5){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.INVALID_DATA, "Parameter postPoneCount is not in specified range", new String[]{});
            }
            
            Boolean reflectGroupChanges = Boolean.FALSE;
            if (taskDetailsMap.containsKey("reflectCustomGroupChanges")) {
                reflectGroupChanges = ((Boolean) taskDetailsMap.get("reflectCustomGroupChanges"));
            }

            Boolean skipModeEnabled = Boolean.FALSE;
            // Skip is stored as enabled only for operations 2 and 3. postPoneEnabled is stored
            // exactly as received.
            if (skipEnabled != null && skipEnabled && (operation == 2 || operation == 3)) {
                skipModeEnabled = Boolean.TRUE;
            }
            // taskId is non-null only in the edit case. The edit keeps the old id for group
            // copying and marks the save as an update.
            if(taskId != null){          // Old Task modify Flow..
                        
                oldTaskId = taskId;
                String oldTaskName = TaskUtil.getInstance().getTaskNamefromTaskID(oldTaskId);
                logger.log(Level.INFO, "Modifying task - OldTaskId - {0},OldTaskName - {1}, NewTaskName - {2}", new Object[]{taskId, oldTaskName, taskName});
                    
                logger.log(Level.INFO, "Getting the customGroupIds from taskId to be modified : {0}", taskId);
                newTask = false;
                // Only platform "0" tasks read their previous custom groups, taken from
                // TaskToCustomGroupRel.
                if(taskPlatformID.equals("0")){       //Getting old CGs
                    Criteria newCrit = new Criteria(new Column("TaskToCustomGroupRel", "TASK_ID"), taskId, 0); 
                    cgListTCG = DBUtil.getColumnValuesAsList(DataAccess.get("TaskToCustomGroupRel", newCrit).getRows("TaskToCustomGroupRel"), "GROUP_RESOURCE_ID");
                }
                   
                        
                // The old schedule is removed unless isDeleteOldTask is explicitly false; a
                // missing flag counts as remove.
                if (isDeleteOldTask == null || isDeleteOldTask) {
                    SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                    logger.log(Level.INFO, "Successfully removed schedule for task : {0}", taskIdStr);
                } else {
                    logger.log(Level.INFO, "Dont remove the old task : {0}", taskIdStr);
                }
                       
            }
                
            String operationType = String.valueOf(103);
            String workEngineId = "DesktopCentral";
            String workflowName = "DCRemoteShutdown";
            // The schedule name gets a millisecond timestamp, so each save, edits included,
            // creates a separately named schedule.
            String scheduleName = "remoteShutdown_"+System.currentTimeMillis();
            
            String jsonString = "";
            JSONObject schedulerJson = new JSONObject();
            // jsonString is URL-decoded only for the log line. The schedule itself is built from
            // schedulerJson, taken from the original map. Without scheduleJsonObj an empty JSON
            // object is used.
            if (remotesShutdownParams.get("scheduleJsonObj") != null) {
                jsonString = ((Map) remotesShutdownParams.get("scheduleJsonObj")).toString();
                schedulerJson = new JSONObject((Map) remotesShutdownParams.get("scheduleJsonObj"));
                jsonString = URLDecoder.decode(jsonString, "UTF-8");
                logger.log(Level.INFO, "jsonString is : {0}", jsonString);
            }

            
            // A new task id is always created here, even when editing. The edited task's settings
            // are stored under this new id, and the old schedule was handled above.
            taskId = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, operationType, taskName, scheduleName, workEngineId, workflowName, "com.adventnet.sym.server.tools.task.ScheduledRemoteShutdownTask", null, null, dcUser.getName(), customerID, null, Boolean.TRUE);
            
            if (taskPlatformID.equals("0")) {
                // Old custom groups are copied only for platform 0 edits that reflect group
                // changes and found at least one group.
                if (!cgListTCG.isEmpty() && oldTaskId != 0 && reflectGroupChanges) {
                    remoteShutdownUtil.addOldCGTask(remoteShutdownTaskDO, taskId, cgListTCG);
                }
                remoteShutdownUtil.updateOldTaskComputersDetails(remoteShutdownTaskDO, userID, taskId);
            }
            // A null task id from the scheduler call is reported as taskSaved false, and the
            // transaction is committed rather than rolled back.
            if(taskId != null){
                // The settings row goes into the same data object passed to the platform 0 helpers
                // above, so one persistence add writes them together.
                row = new Row("RemoteShutdownTaskDetails");
                row.set("TASK_ID", taskId);
                row.set("OPERATION", operation);
                row.set("SHUTDOWN_MODE", mode);
                row.set("SHUTDOWN_TIMEOUT", timeOut);
                row.set("SHUTDOWN_MESSAGE", message);
                row.set("REFLECT_GROUP_CHANGES", reflectGroupChanges);
                row.set("SKIP_ENABLED", skipModeEnabled);
                row.set("POSTPONE_ENABLED", postPoneEnabled);
                row.set("SHUTDOWN_MESSAGE_TITLE", messageTitle);
                row.set("TASK_OS_PLATFORM", Integer.valueOf(taskPlatformID));
                row.set("SKIP_OR_POSTPONE", skipOrPostPone);
                row.set("POSTPONE_COUNT", postPoneCount);
                
                remoteShutdownTaskDO.addRow(row);
                         
                logger.log(Level.FINEST, "userID : {0}", userID);

                //Setting Target Details..
                if(!taskPlatformID.equals("0")){
                    JSONObject targetData = new JSONObject((Map) remotesShutdownParams.get("targetData"));
                    String targetString = targetData.toString();
                    targetString = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetString);
                    
                    isFilterAdded = ToolsWebClientUtil.addTargetDataNew(taskId, targetString,dcUser.getLoginID());
                    if(isFilterAdded){
                        
                        SyMUtil.getPersistence().add(remoteShutdownTaskDO);
                        logger.log(Level.INFO, "Created remote shutdown task {0} for operation {1} successfully by {2}. TaskId - {3} ", new Object[]{taskName, operationName, userName, taskId});
                        saveShutdownTaskHash.put("taskSaved", Boolean.TRUE);
                        SyMUtil.getUserTransaction().commit();
                        remoteShutdownUtil.addRemoteShutdownTaskDetails(taskId, loginID, customerID, Integer.valueOf(taskPlatformID));
                    }
                    else{
                        logger.log(Level.INFO, "Unable to add or update filters for the remote shutdown task.");
                        saveShutdownTaskHash.put("taskSaved", Boolean.FALSE);
                        SyMUtil.getUserTransaction().rollback();
                    }
                }
                else{
                    SyMUtil.getPersistence().add(remoteShutdownTaskDO);
                    SyMUtil.getUserTransaction().commit();
                    logger.log(Level.INFO, "Created remote shutdown task {0} for operation {1} successfully by {2}. TaskId - {3}", new Object[]{taskName, operationName, userName, taskId});
                    saveShutdownTaskHash.put("taskSaved", Boolean.TRUE);
                }
               
            }
            else{
                logger.log(Level.INFO, "Unable to add or update remote shutdown task.");
                saveShutdownTaskHash.put("taskSaved", Boolean.FALSE);
                SyMUtil.getUserTransaction().commit();
            }

            logger.log(Level.INFO, "Commited Transaction Successfully..!!" );
            Object remarksArgs = taskName + "@@@" + userName;
            // The event remark key depends on whether an existing task id came in. For example, a
            // request with taskID "-1" is logged as an add.
            String eventRemarks = newTask ? "dc.rs.rsAction.taskaddSuccess" : "dc.rs.rsAction.taskUpdateSuccess";
            DCEventLogUtil.getInstance().addEvent(1402, userName, null, eventRemarks, remarksArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
            saveShutdownTaskHash.put("isNewTask", newTask);
            saveShutdownTaskHash.put("taskName", taskName);
            saveShutdownTaskHash.put("userName", userName);

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while saving remote shutdown task {0}", exp);
            // Although taskSaved is set to false, the catch always throws, so callers get an
            // exception and never this hash.
            saveShutdownTaskHash.put("taskSaved", Boolean.FALSE);
            try {
                SyMUtil.getUserTransaction().rollback();
                logger.log(Level.INFO, "Successfully Rollback'd the last DB transaction");
            } catch (Exception ex1) {
                logger.log(Level.WARNING, "Exception during Rollback Operation {0}", ex1);
            }
            try {
                // Failure event 1404 uses the task name alone as its remarks, or the initial empty
                // string if the name was never read.
                DCEventLogUtil.getInstance().addEvent(1404, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.rs.rsAction.taskaddFailed", taskName, true, CustomerInfoUtil.getInstance().getCustomerId());
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception during Logging Event Details {0}", ex);
            }
            if(exp instanceof DCAPIException){
                throw (DCAPIException) exp;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        logger.log(Level.INFO, "Exiting RemoteShutdownService : saveTask()");
        return saveShutdownTaskHash;
    }
    
     /*Method for deleting the tasks*/
   public Boolean removeShutdownTask(String userName,Map tasksToRemove,Boolean isAdminRole) throws DCAPIException {
        String taskName = null;
        Boolean removeTaskStatus = Boolean.FALSE;
        logger.log(Level.INFO, "Entering RemoteShutdownService : removeShutdownTask()");
        try {
            // An empty request map returns false without calling the util. Otherwise the taskIDs
            // list, user name and admin flag decide what deleteShutdownTasks removes.
            if (!tasksToRemove.isEmpty()) {
                ArrayList<String> removeTaskIDList = (ArrayList<String>) tasksToRemove.get("taskIDs");
                removeTaskStatus = remoteShutdownUtil.deleteShutdownTasks(removeTaskIDList, userName, isAdminRole);
            }
            logger.log(Level.INFO, "Exiting RemoteShutdownService : removeShutdownTask()");
            return removeTaskStatus;
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while deleting computers from shutdown task {0}", exp);

            try {
                // taskName is never set in this method, so the failure event carries null remarks.
                DCEventLogUtil.getInstance().addEvent(1405, userName, null, "dc.rs.rsAction.taskDelFailed", taskName, true, CustomerInfoUtil.getInstance().getCustomerId());
            } catch (Exception exp1) {
                logger.log(Level.WARNING, "Exception occured on adding Event Log details on task deletion : {0}", exp1);
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }
   
   /*Method for task name available or not*/
   public Boolean validateTaskName(Map remoteshutdownHash) throws DCAPIException{
       Boolean isValidTaskName = false;
       Boolean isTaskNameAvailable;
       try {
           String taskName = (String)remoteshutdownHash.get("taskName");
           String taskId = (String)remoteshutdownHash.get("taskID");
           DCUser dcUser = (DCUser) remoteshutdownHash.get("dcUser");
           // The task id must be numeric. A missing or bad id throws, and the catch returns false
           // instead of raising a DCAPIException. A true result from isTaskNameAvailable makes the
           // name invalid.
           isTaskNameAvailable = remoteShutdownUtil.isTaskNameAvailable(taskName, Long.valueOf(taskId), dcUser.getName());
           isValidTaskName = !isTaskNameAvailable;
       }catch(Exception ee){
           logger.log(Level.WARNING, "Exception occured on validateTaskName details : {0}", ee);
       }
       return isValidTaskName;
    }
   /*Method for stopping the running task */
   public HashMap stopShutdownAction(String userName) throws DCAPIException {
    HashMap shutdownStopHash = new HashMap();
    String oprMsg = "";
    logger.log(Level.INFO, "Entering RemoteShutdownService : stopShutdownAction()");
    try {

        logger.log(Level.INFO, "Request to stop current remote shutdown action");
        // Sets the shared static flag on RemoteResourceUtil. Nothing in this method resets it.
        RemoteResourceUtil.stopShutdownAction = true;
        //Updating the last shutdown task that is running... to set status as completed..
        DataObject dobj = remoteShutdownUtil.getLastShutdownTaskDetails(RemoteShutdownConstants.SCHEDULED_TASK_TYPE);
        if (dobj != null && dobj.containsTable("TaskDetails")) {
            Row row = dobj.getRow("TaskDetails");
            if (row != null) {
                Long taskId = (Long) row.get("TASK_ID");
                ToolsCommonUtil.getInstance().updateTaskToFinished(taskId);
            }
        }

        HashMap successFailMap = remoteShutdownUtil.getResultMsg();
        // With no recorded results, completedMsg is an empty string. Otherwise the counts pick the
        // message: 8 successes and 0 failures gives successMsg, while 8 and 2 gives succfailureMsg
        // with both counts.
        if (!successFailMap.isEmpty()) {
            int sucCount = (Integer) successFailMap.get("successCount");
            int failCount = (Integer) successFailMap.get("failureCount");
            // The operation name comes from the last operation stored on the singleton, which
            // executeShutdownNow sets before running.
            String operationStr_i18n = remoteShutdownUtil.getI18nValue(RemoteShutdownUtil.getInstance().getLastOperation());

            oprMsg = I18N.getMsg("dc.rs.remoteShutAction.successMsg", new Object[]{userName, operationStr_i18n, sucCount});
            if (failCount > 0) {
                oprMsg = I18N.getMsg("dc.rs.remoteShutAction.succfailureMsg", new Object[]{userName, operationStr_i18n, sucCount, failCount});
            }
        }
        shutdownStopHash.put("inProgress", Boolean.FALSE);
        shutdownStopHash.put("completedMsg", oprMsg);

        logger.log(Level.INFO, "Exiting RemoteShutdownService : stopShutdownAction()");
        return shutdownStopHash;
    } catch (Exception exp) {
        logger.log(Level.WARNING, "Exception occured while stopping Shutdown task Progress ", exp);
        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
    }
   }
   
   /*Method for loading shutdown intro page details*/
   public HashMap showShutdownIntro(DCUser dcUser) throws DCAPIException{
       HashMap shutdownIntroMap = new HashMap();
       try{
           ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "RemoteShutdownHomePage");
           logger.log(Level.INFO, "Entered RemoteShutdownService : showShutdownIntro()");
           String nsMessageAlert;

           JSONObject defaultReqAttr = remoteShutdownUtil.setDefaultRequestAttributes();
           // The util JSON is converted through Jackson into a plain Map so the response holds no
           // org.json types.
           shutdownIntroMap.put("defaultAttributes", new ObjectMapper().readValue(defaultReqAttr.toString(), Map.class));
           shutdownIntroMap.put("isToolsLargeCustomer", ToolsCommonUtil.getInstance().isToolsLargeCustomer());

           JSONObject immediateAttr = remoteShutdownUtil.setAttributesForImmediateShutdown(dcUser.getLoginID());
           shutdownIntroMap.put("immediateShutAttributes", new ObjectMapper().readValue(immediateAttr.toString(), Map.class));
           logger.log(Level.INFO, "Request for Immediate Shutdown");
           boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
           boolean nsCompEnabled =  DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();
           nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
           // The notification message is hidden first and then shown again if an alert text
           // exists, or if the component is enabled while the service is not. For example,
           // component enabled, service disabled and no alert still shows it.
           MessageProvider.getInstance().hideMessage("NS_MESSAGE");
           if (nsMessageAlert != null) {
               MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
           }
           else if (nsCompEnabled && !nsEnabled) {
               MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
           }
           // The alert text and port are added only when an alert exists, the same as on the
           // scheduled page.
           if (nsMessageAlert != null) {
               shutdownIntroMap.put("nsMessageAlert", nsMessageAlert);
               shutdownIntroMap.put("nsPortNumber", Integer.toString(DCApiFactoryProvider.getNotificationServiceAPI().getNSPort()));
           }
           logger.log(Level.INFO, "Exiting RemoteShutdownService : showShutdownIntro()");

           return shutdownIntroMap;

       } catch (Exception exp) {
           logger.log(Level.WARNING, "Caught exception while loading shutdown intro page ", exp);
           throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
       }
   }
           
   /*Loading scheulded shutdown tasks grid*/
    public HashMap showScheduledShutdownIntro(DCUser dcUser) throws DCAPIException {
        HashMap scheduleShutIntroMap = new HashMap();
        try {
           logger.log(Level.INFO, "Entered RemoteShutdownService : showShutdownIntro()");
           String nsMessageAlert;

           JSONObject defaultReqAttr = remoteShutdownUtil.setDefaultRequestAttributes();
           scheduleShutIntroMap.put("defaultAttributes", new ObjectMapper().readValue(defaultReqAttr.toString(), Map.class));
           
           Long userLoginID = dcUser.getLoginID();
           scheduleShutIntroMap.put("userLoginID", userLoginID);
           
           String inProgress = remoteShutdownUtil.isTaskInProgress();
           // Boolean.valueOf is true only for "true" ignoring case. Any other string, or null,
           // gives false.
           scheduleShutIntroMap.put("inProgress", Boolean.valueOf(inProgress));
           
           logger.log(Level.INFO, "Request for Scheduled Shutdown - Scheduled Tasks");
           nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
           if (nsMessageAlert != null) {
                scheduleShutIntroMap.put("nsMessageAlert", nsMessageAlert);
                scheduleShutIntroMap.put("nsPortNumber", Integer.toString(DCApiFactoryProvider.getNotificationServiceAPI().getNSPort()));
           }
           // The column trim runs on the ScheduledShutdownTasks view before its status is read, so
           // the flag reflects the trim just done.
           ModifyMCColumnTrimUtils.getInstance().globalViewTrim("ScheduledShutdownTasks");
           scheduleShutIntroMap.put("isColumnsTrimmed",ModifyMCColumnTrimUtils.getInstance().getViewColumnTrimStatus("ScheduledShutdownTasks"));
           logger.log(Level.INFO, "Exiting RemoteShutdownService : showScheduledShutdownIntro() & forwarded to {0}");
           return scheduleShutIntroMap;

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while loading scheduled shutdown page ", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "RemoteShutdownService:getImmediateShutdownSettings : Exception occurred - getImmediateShutdownSettings() ", new String[]{});
        }
    }
    
     /*Mehod for getting target details for single target component*/
     public HashMap getDefaultTargetDetails(Integer taskPlatform, DCUser dcUser) {
        // This method has no catch, so exceptions from the util, or a null dcUser, reach the
        // caller unwrapped.
        HashMap targetHash = RemoteShutdownUtil.getInstance().setTargetDetails(dcUser.getLoginID(), taskPlatform);
        return targetHash;
    }
       
       
       /*Method for checking mac task created before Mac Additional discovery support*/
  public Boolean isTaskCreatedBefoteMacAD(Long taskID) throws DCAPIException{
      Boolean showMacADMessage = Boolean.FALSE;
      try{
          Hashtable shutdownTaskTable  = remoteShutdownUtil.getScheduledTaskDetails(taskID);
          Integer taskPlatformID = (Integer) shutdownTaskTable.get("taskPlatformID");
          // Only platform 2 tasks are checked against their creation time. Every other platform
          // returns false. A null platform id throws on unboxing and ends as a 500.
          if(taskPlatformID == 2){
              Long taskCreatedTime = (Long) shutdownTaskTable.get("creationTime");
              showMacADMessage = ConfigUtil.checkIfTaskCreatedBeforeMacADSupport(taskCreatedTime);
          }
      }
      catch(Exception ex){
          logger.log(Level.WARNING, "Caught exception in isTaskCreatedBefoteMacAD method...",ex);
          throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "RemoteShutdownService:isTaskCreatedBefoteMacAD : Exception occurred - isTaskCreatedBefoteMacAD() ", new String[]{});
      }
      return showMacADMessage;
  }
       
}
