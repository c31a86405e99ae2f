/*
 * Runs a scheduled remote power operation, chosen by an integer operation code, against a list of
 * client resources and records a result for each one. executeTask reads the task properties, skips
 * the work when no clients are given, and passes the same properties to initiateRemoteShutdown.
 * That method builds one shared request, sends it to each resource either over NIO or as WMI
 * command strings, and stores a ResourceShutdownStatus row through populateShutdownStatus. After
 * the loop it clears the static stop flag in RemoteResourceUtil, marks the task finished and
 * writes a summary event through addEventLogEntry. An exception that escapes the loop skips the
 * remaining resources, and executeTask logs it as a failed-execution event.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler entry point: executeTask is the only method the scheduler interface requires, and the
 * other public methods are helpers it reaches.
 */
public class RemoteShutdownTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("RemoteShutdownLogger");

    /**
     * Failures are never rethrown to the scheduler: any exception is logged, event 1401 is
     * recorded with the owner as user, and the method returns normally.
     */
    public void executeTask(Properties taskProps) {
        Long startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "RemoteShutdownTask : executeTask() is invoked at {0}", startTime);

        logger.log(Level.INFO, "Executing RemoteShutdownTask");
        String tskName = (String) taskProps.get("taskName");
        Integer operation = (Integer) taskProps.get("operation");
        String userName = (String)taskProps.get("owner");
        String operationName = RemoteShutdownUtil.getInstance().getOperationInStr(operation);
        // Built before the try so the catch block can use it; "@@@" separates the arguments of an
        // event-log remark, here the operation name and then the task name.
        Object remarksArgs = operationName+"@@@"+tskName;
        try {
            List clients = (List) (taskProps.get("clients"));
            // A null or empty list only logs a warning, so the task is not marked finished and no
            // summary event is written, because those steps live in initiateRemoteShutdown.
            if (clients == null || clients.size() <= 0) {
                logger.log(Level.WARNING, "No clients are sent to perform shutdown task");
            } else {
                // Properties extends Hashtable, so the whole task property set is passed on and
                // read again by key.
                initiateRemoteShutdown(taskProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while executing RemoteShutdownTask.", ex);
            try{
                DCEventLogUtil.getInstance().addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            }
            catch(Exception exp){
                logger.log(Level.WARNING,"Caught Excetpion on Even logging details : {0}",exp);
            }
            return;
        }
        logger.log(Level.INFO, "Finished Executing RemoteShutdownTask : executeTask()");
    }

    /**
     * Reads the shutdown parameters from the task properties, runs the operation once per client
     * in list order, counts successes and failures for the summary, and throws when a status row
     * cannot be stored.
     */
    private void initiateRemoteShutdown(Hashtable shutdownHash) throws Exception {

        List clients = (List) shutdownHash.get("clients");
        Integer operation = (Integer) shutdownHash.get("operation");
        Integer mode = (Integer) shutdownHash.get("shutdownMode");
        Integer timeOut = (Integer) shutdownHash.get("shutdownTimeout");
        String message = (String) shutdownHash.get("shutdownMessage");
        String messageTitle = (String) shutdownHash.get("shutdownMessageTitle");
        Boolean skipEnabled = (Boolean) shutdownHash.get("skipEnabled");
        String tskName = (String) shutdownHash.get("taskName");
        Boolean postponeEnabled = (Boolean) shutdownHash.get("postPoneEnabled");
        Integer skipOrPostPone = (Integer) shutdownHash.get("skipOrPostPone");
        Integer postPoneCount = (Integer) shutdownHash.get("postPoneCount");
        HashMap<String,String> usersMap = new HashMap<String,String>();
        
        // Only for operation 9 the selected users are indexed by resource ID; a userName value may
        // list several names joined by commas, e.g. resourceID "101" mapped to "alice,bob".
        if(operation == 9 ){
            ArrayList<HashMap<String,String>> selectedUsers = (ArrayList)shutdownHash.get("selectedUsers");
            for(HashMap<String,String> selectedUserDetails : selectedUsers){
                usersMap.put(selectedUserDetails.get("resourceID"), selectedUserDetails.get("userName"));
            }
        }
        // Looked up by task name here but used only once the loop ends, to mark the task finished.
        Long taskID = TaskUtil.getInstance().gettaskID(tskName);

        int successCount = 0, failureCount = 0;

        // Template request holding one RemoteShutdownTaskDetails row with all the shutdown
        // parameters; it is cloned for each resource at the start of the try, so AgentContact rows
        // merged for one resource never reach the next.
        DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
        Row remshutrow = new Row("RemoteShutdownTaskDetails");
        remshutrow.set("TASK_ID", new Integer(0));
        remshutrow.set("OPERATION", operation);
        remshutrow.set("SHUTDOWN_MODE", mode);
        remshutrow.set("SHUTDOWN_TIMEOUT", timeOut);
        remshutrow.set("SHUTDOWN_MESSAGE", message);
        remshutrow.set("SHUTDOWN_MESSAGE_TITLE", messageTitle);
        remshutrow.set("SKIP_ENABLED", skipEnabled);
        remshutrow.set("POSTPONE_ENABLED", postponeEnabled);
        remshutrow.set("SKIP_OR_POSTPONE", skipOrPostPone);
        remshutrow.set("POSTPONE_COUNT", postPoneCount);
        requestDO.addRow(remshutrow);

        // Taken once, so every status row of this run carries the same update and initiation time.
        Long currentTime = System.currentTimeMillis();

        logger.log(Level.INFO, "Going to Initiate the shutdown operation {0} ", operation);
        // index advances only after the resource's status is stored; a storage failure throws out
        // of the loop instead of moving on.
        for (int index = 0; index < clients.size();) {
            // Static flag checked before each resource, so a cancel set from outside stops the run
            // between two resources; it is reset to false after the loop.
            if (RemoteResourceUtil.stopShutdownAction) {
                logger.log(Level.INFO, "Stop Shutdown is true." + "  Exiting from loop!!");
                break;
            }
            Row row = new Row("ResourceShutdownStatus");
            // Any element type works whose toString parses as a long.
            Long resourceId = Long.parseLong(clients.get(index).toString());
            row.set("RESOURCE_ID", resourceId);
            // In demo mode no command is sent: each resource is counted as a success after a
            // 3-second pause, and LAST_OPERATION stays unset, so an existing row keeps its stored
            // value.
            if(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()){
                Thread.sleep(3000); // Demo purpose
                // In this file status 2 marks an operation that was initiated and status 3 one
                // that failed.
                row.set("STATUS", new Integer(2));
                successCount++;
                row.set("STATUS_UPDATE_TIME", currentTime);
                row.set("LAST_ACTION_INITIATED_ON", currentTime);
                row.set("REMARKS", "dc.tools.remoteShutdown.Operation_initiated");
            }
            else {
                // Parameters that getWMICommand reads to build the command string on the non-NIO
                // path.
                Hashtable shutdownDetailHash = new Hashtable();
                shutdownDetailHash.put("operation", operation);
                shutdownDetailHash.put("shutdownMode", mode);
                shutdownDetailHash.put("shutdownTimeout", timeOut);
                shutdownDetailHash.put("shutdownMessage", message);
                shutdownDetailHash.put("shutdownMessageTitle", messageTitle);

                boolean executed = true;
                int selectedUsersCount = 0;
                String userNames = null;
                try {
                    DataObject tempDO = (DataObject) requestDO.clone();
                    if (operation == 9) {
                        userNames = usersMap.get(resourceId.toString());
                        // The number of comma-separated names chooses the remark variant below:
                        // "alice,bob" gives 2 and the two-users remark with both names.
                        selectedUsersCount = userNames.split(",").length;
                        DataObject agentContactDO = SyMUtil.getPersistence().constructDataObject();
                        Row agentContactRow = new Row("AgentContact");
                        agentContactRow.set("RESOURCE_ID", resourceId);
                        agentContactRow.set("LOGGED_ON_USERS", usersMap.get(resourceId.toString()));
                        agentContactDO.addRow(agentContactRow);
                        tempDO.merge(agentContactDO);
                    }
                    // The NIO path sends the whole cloned request with action "REMOTE_SHUTDOWN"
                    // and builds no WMI command.
                    if (AgentRequestHandler.getInstance().isNIOEnabled()) {
                        executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceId, "REMOTE_SHUTDOWN", tempDO);
                    } else {
                        // Hibernate and standby need two commands, built with COMMAND_INDEX 1 and
                        // then 2; the second runs only if the first returned true, so executed
                        // reflects the last command that was run.
                        if (operation == 4 || operation == 5) {//hibernate or standby
                            logger.log(Level.INFO, "Operation is hibernate or standby.  Operation Code : {0}", operation);
                            shutdownDetailHash.put("COMMAND_INDEX", new Integer(1));
                            String command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                            logger.log(Level.INFO, "Going for 1st WMI call");
                            executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                            logger.log(Level.INFO, "1st WMI call has been executed with return value : {0}", executed);
                            if (executed) {     // if the exec failed for the above command no need to execute the other.
                                shutdownDetailHash.put("COMMAND_INDEX", new Integer(2));
                                command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                                logger.log(Level.INFO, "Going for 2nd WMI call");
                                executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                                logger.log(Level.INFO, "2nd WMI call has been executed with return value : {0}", executed);
                            }
                        } else {
                            // Every other operation sends one command built without a
                            // COMMAND_INDEX entry.
                            String command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                            executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                        }
                    }
                    if (executed) {
                        row.set("STATUS", new Integer(2));
                        if (operation == 9) {
                            // One or two users are named in the remark; for three or more only the
                            // count is passed, e.g. "...logoff_initiated_more_users@@@3".
                            switch (selectedUsersCount) {
                                case 1:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_initiated_one_user@@@" + userNames);
                                    break;
                                case 2:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_initiated_two_users@@@" + userNames);
                                    break;
                                default:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_initiated_more_users@@@" + selectedUsersCount);
                                    break;
                            }
                        } else {
                            row.set("REMARKS", "dc.tools.remoteShutdown.Operation_initiated");
                        }
                        successCount++;
                    } else {
                        // Same choice of remark variants as the success branch, with the failed
                        // keys.
                        row.set("STATUS", new Integer(3));
                        if (operation == 9) {
                            switch (selectedUsersCount) {
                                case 1:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_failed_one_user@@@" + userNames);
                                    break;
                                case 2:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_failed_two_users@@@" + userNames);
                                    break;
                                default:
                                    row.set("REMARKS", "dc.tools.remoteshutdown.logoff_failed_more_users@@@" + selectedUsersCount);
                                    break;
                            }
                        } else {
                            row.set("REMARKS", "dc.tools.remoteShutdown.Operation_initiation_failed");
                        }
                        failureCount++;
                    }
                } catch (Exception ex) {
                    // An exception for one resource counts as a failure for that resource only,
                    // and the loop goes on with the next one.
                    logger.log(Level.INFO, "Exception occured while Executing WMI for client {0}.\n" + "Exception : {1}", new Object[]{resourceId, ex});
                    String exMsg = ex.getMessage();
                    // The raw exception message becomes the remark rather than a message key, and
                    // "--" is stored when the message is null.
                    String strResponse = "--";
                    if (exMsg != null) {
                        strResponse = exMsg;
                        // This particular error text is given an explanatory prefix saying the
                        // operation is not supported on that Windows version.
                        if (exMsg.contains("storage control block address is invalid")) {
                            strResponse = "Remote shutdown is not supported in windows 2000.  " + exMsg;
                        }
                    }
                    row.set("STATUS", new Integer(3));
                    row.set("REMARKS", strResponse);
                    failureCount++;
                }
                // Only the non-demo path records which operation was last run.
                row.set("LAST_OPERATION", operation);
                row.set("STATUS_UPDATE_TIME", currentTime);
                row.set("LAST_ACTION_INITIATED_ON", currentTime);
            }
            // If storing the status fails, the run aborts: the error is rethrown with its message
            // only, the remaining clients are skipped, the task is not marked finished and no
            // summary event is written.
            try {
                populateShutdownStatus(row);
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 4, currentTime);
                index++;
            }
            catch (Exception ex) {
                logger.log(Level.WARNING, "Error in populating shutdown status for computer : " + resourceId + " Exception occured is : \n", ex);
                throw new Exception(ex.getMessage());
            }
        }
        // Reset on normal completion and after a cancel alike, so the next run does not stop at
        // its first resource.
        RemoteResourceUtil.stopShutdownAction = false;
        ToolsCommonUtil.getInstance().updateTaskToFinished(taskID);
        // Owner and customer ID are read from the task properties only here, for the summary
        // event.
        addEventLogEntry(operation, successCount, failureCount, (String)shutdownHash.get("owner"), (Long)shutdownHash.get("customerID"));
    }

    /**
     * Upserts the status row keyed by RESOURCE_ID. A new resource gets the given row as is; for an
     * existing row STATUS, STATUS_UPDATE_TIME and REMARKS are always overwritten, LAST_OPERATION
     * only when non-null and non-zero, and LAST_ACTION_INITIATED_ON only when it is not -1, so a
     * caller can pass those values to keep what is stored.
     */
    public void populateShutdownStatus(Row row) throws SyMException, DataAccessException, Exception {

        Column col = Column.getColumn("ResourceShutdownStatus", "RESOURCE_ID");
        Criteria cri = new Criteria(col, (Long) row.get("RESOURCE_ID"), QueryConstants.EQUAL);
        DataObject dobj = SyMUtil.getPersistence().get("ResourceShutdownStatus", cri);
        logger.log(Level.FINE, "DataObject retrieved : {0}", dobj);
        if (dobj.isEmpty()) {
            dobj.addRow(row);
            synchronized (dobj) {
                SyMUtil.getPersistence().add(dobj);
            }
            logger.log(Level.INFO, "Row added to DB : {0}", row);
        } else {
            // The criteria match on the resource ID, and the first matching row is the one
            // updated.
            Row dbRow = dobj.getRow("ResourceShutdownStatus");

            Integer lastOperation = (Integer) row.get("LAST_OPERATION");
            if (lastOperation != null && lastOperation != 0) {
                dbRow.set("LAST_OPERATION", row.get("LAST_OPERATION"));
            }
            dbRow.set("STATUS", row.get("STATUS"));
            dbRow.set("STATUS_UPDATE_TIME", row.get("STATUS_UPDATE_TIME"));
            Long lastActionInitOn = (Long) row.get("LAST_ACTION_INITIATED_ON");
            if (lastActionInitOn != -1) {
                dbRow.set("LAST_ACTION_INITIATED_ON", row.get("LAST_ACTION_INITIATED_ON"));
            }
            dbRow.set("REMARKS", row.get("REMARKS"));
            dobj.updateRow(dbRow);
            synchronized (dobj) {
                SyMUtil.getPersistence().update(dobj);
            }
            logger.log(Level.FINE, "Updated DB with row : {0}", dbRow);
        }
    }
    
    public void addEventLogEntry(int operation, int successCount, int failureCount, String userName, Long customerId){
        // The summary uses the i18n text of the operation name, while the failure event in
        // executeTask passes the name returned by getOperationInStr unchanged.
        String operationString = RemoteShutdownUtil.getInstance().getI18nValue(RemoteShutdownUtil.getInstance().getOperationInStr(operation));
        Object remarksArgs = userName+"@@@"+operationString+"@@@"+successCount;
        String msg="dc.rs.remoteShutAction.successMsg";
        if(failureCount > 0){
            msg="dc.rs.remoteShutAction.succfailureMsg";
            remarksArgs = userName+"@@@"+operationString+"@@@"+successCount+"@@@"+failureCount;
        } 
        DCEventLogUtil.getInstance().addEvent(1400, userName, null, msg, remarksArgs, true, customerId);
    }
}
