/*
 * Runs one scheduled remote power operation against a set of managed computers. executeTask finds
 * the task id, either straight from the properties or through the scheduler task details, and asks
 * RemoteShutdownUtil whether the schedule is still valid. If it is, getShutdownTaskDetails builds
 * a Hashtable of operation settings and target resource ids, and initiateRemoteShutdown sends the
 * command to each target. For each target it writes a status row through populateShutdownStatus.
 * An expired schedule instead marks the targets expired through RemoteShutdownUtil. When a task id
 * is found and no exception escapes, the task ends marked finished through ToolsCommonUtil.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler callback whose only field is the logger, so every call works from its own properties
 * and database reads.
 */
public class ScheduledRemoteShutdownTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("RemoteShutdownLogger");

    @Override
    public void executeTask(Properties taskProps) {
        logger.log(Level.INFO, "*************SCHEDULED REMOTE SHUTDOWN TASK STARTED****************");
        // These are declared outside the try so the catch block can log the failure event with
        // whatever was resolved before the exception; remarksArgs stays null until the operation
        // details load.
        String taskName = null;
        Integer operation = null;
        Object remarksArgs = null;
        String userName = null;
        try {
            Long taskID = null;
            // The task can be identified in two ways: properties that carry taskID, owner and
            // taskName directly, or a schedulerClassID that is looked up in the scheduler task
            // details.
            if (taskProps.get("taskID") != null) {
                taskID = (Long) taskProps.get("taskID");
                userName = (String) taskProps.get("owner");
                taskName = (String) taskProps.get("taskName");
            } else {
                TaskUtil taskUtil = TaskUtil.getInstance();
                // schedulerClassID must be a numeric string; a missing or non-numeric value makes
                // Long.valueOf throw NumberFormatException, which the outer catch turns into a
                // failure event.
                Long schedulerClassID = Long.valueOf((String)taskProps.get("schedulerClassID")).longValue();
                DataObject taskDetailsDO = taskUtil.getSchTaskDetailsDO(schedulerClassID);
                logger.log(Level.FINE, "task details DO :{0}", taskDetailsDO);
                if (taskDetailsDO != null) {
                    Row taskDetailsRow = taskDetailsDO.getRow("TaskDetails");
                    if (taskDetailsRow != null) {
                        taskID = (Long) taskDetailsRow.get("TASK_ID");
                        userName = (String) taskDetailsRow.get("OWNER");
                        taskName = (String) taskDetailsRow.get("TASKNAME");
                    }
                }
            }
            // taskID is still null here when the lookup returned no DataObject or no TaskDetails
            // row.
            if (taskID != null) {
                // The Boolean is unboxed by the if, so a null result would throw and land in the
                // outer catch.
                Boolean isValidTimeToExecute = RemoteShutdownUtil.getInstance().isValidTimeToExecuteShutdownTask(taskID);
                if (isValidTimeToExecute) {
                    Hashtable shutdownHash = getShutdownTaskDetails(taskID, userName);
                    if (shutdownHash != null) {
                        operation = (Integer) shutdownHash.get("operation");
                        String operationName = RemoteShutdownUtil.getInstance().getOperationInStr(operation);
                        // Event arguments are joined with "@@@" in the order operation name then
                        // task name, e.g. "<operationName>@@@<taskName>".
                        remarksArgs = operationName + "@@@" + taskName;
                        initiateRemoteShutdown(shutdownHash);
                    } else {
                        // No RemoteShutdownTaskDetails row exists, so nothing is sent and the task
                        // is closed. The success event below is still logged, with remarksArgs
                        // left null.
                        ToolsCommonUtil.getInstance().updateTaskToFinished(taskID);
                    }
                    DCEventLogUtil.getInstance().addEvent(1400, userName, null, "dc.rs.rsAction.operExecSuccess", remarksArgs, true);
                } else {
                    logger.log(Level.WARNING, "Schedule time is expired");
                    // Details are still loaded on expiry to learn the operation and client list.
                    // The list is null when no targets were found, because the hash then has no
                    // clients key.
                    Hashtable shutdownHash = getShutdownTaskDetails(taskID, userName);
                    if (shutdownHash != null) {
                        List clientList = (List) shutdownHash.get("clients");
                        operation = (Integer) shutdownHash.get("operation");
                        RemoteShutdownUtil.getInstance().updateShutdownTaskExpired(taskID, clientList, operation);
                    }
                    ToolsCommonUtil.getInstance().updateTaskToFinished(taskID);
                }
            } else {
                logger.log(Level.WARNING, "Seheduled Remote Shutdown Task has been failed to execute since the task details do is empty or null");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while executing sheduled shutdown task.", ex);
            try {
                // The event log call has its own try so a failure while logging cannot escape
                // executeTask.
                DCEventLogUtil.getInstance().addEvent(1401, userName, null, "dc.rs.rsAction.operExecFailed", remarksArgs, true);
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Exception while adding Event log details : {0}", exp);
            }
        }
        logger.log(Level.INFO, "*************SCHEDULED REMOTE SHUTDOWN TASK COMPLETED****************");
    }

    /**
     * Expects the hash from getShutdownTaskDetails and must run only after the schedule check. It
     * clears the old per-resource rows, runs the operation on each client in list order and
     * records each result, then marks the task finished.
     */
    private void initiateRemoteShutdown(Hashtable shutdownHash) throws Exception {
        List clients = (List) shutdownHash.get("clients");
        // An absent clients key means the target lookup came back empty, so the task is closed
        // without contacting any computer.
        if (clients == null) {
            ToolsCommonUtil.getInstance().updateTaskToFinished((Long) shutdownHash.get("taskID"));
            return;
        }
        Integer operation = (Integer) shutdownHash.get("operation");
        Integer mode = (Integer) shutdownHash.get("shutdownMode");
        Integer timeOut = (Integer) shutdownHash.get("shutdownTimeout");
        String message = (String) shutdownHash.get("shutdownMessage");
        String messageTitle = (String) shutdownHash.get("shutdownMessageTitle");
        Long taskID = (Long) shutdownHash.get("taskID");
        Integer skipOrPostPone = (Integer) shutdownHash.get("skipOrPostPone");
        Integer postPoneCount = (Integer) shutdownHash.get("postPoneCount");
        DataObject requestDO = (DataObject) shutdownHash.get("requestDO");
        List<Long> resourceIDList = clients;
        // Clears earlier RmtShtdwnTaskToResourceRel rows selected by this task id and the client
        // id list before the loop writes fresh status rows.
        Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), resourceIDList.toArray(), 9));
        DataAccess.delete("RmtShtdwnTaskToResourceRel", criteria);
        logger.log(Level.INFO, "Going to Initiate the shutdown");
        //initiate the shutdown and update the status
        for (int index = 0; index < clients.size(); index++) {
            Row row = new Row("RmtShtdwnTaskToResourceRel");
            Long resourceId = (Long) clients.get(index);
            row.set("TASK_ID", taskID);
            row.set("RESOURCE_ID", resourceId);
            // Each client gets its own copy of the settings because the hibernate/standby branch
            // adds COMMAND_INDEX to it. getWMICommand reads this hash to build the command text.
            Hashtable shutdownDetailHash = new Hashtable();
            shutdownDetailHash.put("operation", operation);
            shutdownDetailHash.put("shutdownMode", mode);
            shutdownDetailHash.put("shutdownTimeout", timeOut);
            shutdownDetailHash.put("shutdownMessage", message);
            shutdownDetailHash.put("shutdownMessageTitle", messageTitle);
            shutdownDetailHash.put("skipOrPostPone", skipOrPostPone);
            shutdownDetailHash.put("postPoneCount", postPoneCount);
            // Starts true and is overwritten by whichever branch runs, so only a call that returns
            // false or throws records a failure.
            boolean executed = true;
            try {
                if(DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled()){
                    // With the notification service enabled, the whole task details DataObject is
                    // sent and the operation code is not inspected here.
                    executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceId, "REMOTE_SHUTDOWN", requestDO);
                } else{
                    if (operation.intValue() != 4 && operation.intValue() != 5) { //execute some other operation

                        String command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                        executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                    } else { //it is hibernate or standby operation
                        logger.log(Level.INFO, "Operation is hibernate or standby.  Operation Code : {0}", operation);
                        // COMMAND_INDEX 1 and then 2 make getWMICommand produce two separate
                        // commands, sent one after the other to the same resource.
                        shutdownDetailHash.put("COMMAND_INDEX", new Integer(1));
                        String command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                        logger.log(Level.INFO, "Going for 1st WMI call");
                        executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                        logger.log(Level.INFO, "1st WMI call has been executed with return value : {0}", executed);
                        //the second WMI call runs only if the first one succeeded
                        if (executed) {
                            shutdownDetailHash.put("COMMAND_INDEX", new Integer(2));
                            command = RemoteShutdownUtil.getInstance().getWMICommand(shutdownDetailHash);
                            logger.log(Level.INFO, "Going for 2nd WMI call");
                            executed = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeCommand(resourceId, "REMOTE_SHUTDOWN", command);
                            logger.log(Level.INFO, "2nd WMI call has been executed with return value : {0}", executed);
                        }
                    }
                } 
                // A false result from any branch, including a failed first call of the two-step
                // path, stores the failure status and remark.
                if (executed) {
                    row.set("STATUS", new Integer(2));
                    row.set("REMARKS", "Operation initiated successfully");
                } else {
                    row.set("STATUS", new Integer(3));
                    row.set("REMARKS", "Failed to initiate operation.");
                }
            } catch (Exception ex) {
                // An exception for one client is recorded in its row and the loop moves on. The
                // remark is the exception message, or "--" when the message is null. One specific
                // message is prefixed with a localized not-supported text.
                logger.log(Level.INFO, "Exception occured while Executing WMI for client {0}.\nException : {1}", new Object[]{resourceId, ex});
                String exMsg = ex.getMessage();
                String strResponse = "--";
                if (exMsg != null) {
                    strResponse = exMsg;
                    if (exMsg.contains("storage control block address is invalid")) {
                        strResponse = I18N.getMsg("dc.rs.scheduleTask.rs_not_support_windows2000", new Object[0]) + exMsg;
                    }
                }
                row.set("STATUS", new Integer(3));
                row.set("REMARKS", strResponse);
            }
            // These are set whatever the outcome. ACTION_INITIATED_ON is a real timestamp here, so
            // the -1 test in populateShutdownStatus always lets it through. The two
            // currentTimeMillis calls can differ by a millisecond.
            row.set("LAST_OPERATION", operation);
            row.set("STATUS_UPDATE_TIME", System.currentTimeMillis());
            row.set("ACTION_INITIATED_ON", System.currentTimeMillis());
            try {
                // A persistence error for one computer is logged and the remaining clients are
                // still processed.
                populateShutdownStatus(row);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error in populating shutdown status for computer : " + resourceId + " Exception occured is : \n", ex);
            }
        }
        // Reached after every client has been tried, regardless of how many failed.
        ToolsCommonUtil.getInstance().updateTaskToFinished(taskID);
    }

    /**
     * Upserts one RmtShtdwnTaskToResourceRel row keyed by RESOURCE_ID and TASK_ID. It inserts the
     * given row when no match exists, otherwise it copies status fields onto the stored row. The
     * given row must carry a non-null LAST_OPERATION and ACTION_INITIATED_ON, since both are
     * unboxed in the update branch.
     */
    public void populateShutdownStatus(Row row) throws DataAccessException {
        Column resIDCol = Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID");
        Column taskIDCol = Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID");
        Criteria resIDCri = new Criteria(resIDCol, (Long) row.get("RESOURCE_ID"), 0);
        Criteria taskIDCri = new Criteria(taskIDCol, (Long) row.get("TASK_ID"), 0);
        Criteria cri = resIDCri.and(taskIDCri);
        DataObject dobj = SyMUtil.getPersistence().get("RmtShtdwnTaskToResourceRel", cri);
        logger.log(Level.FINE, "DataObject retrieved : {0}", dobj);
        if (dobj.isEmpty()) {
            // No stored row exists, so the caller's row is inserted with all the columns it
            // carries.
            dobj.addRow(row);
            synchronized (dobj) {
                SyMUtil.getPersistence().add(dobj);
            }
            logger.log(Level.INFO, "Row added to DB : {0}", row);
        } else {
            Row dbRow = dobj.getRow("RmtShtdwnTaskToResourceRel");
            Integer lastOperation = (Integer) row.get("LAST_OPERATION");
            // LAST_OPERATION 0 leaves the stored operation unchanged, and ACTION_INITIATED_ON -1
            // keeps the stored time. STATUS, STATUS_UPDATE_TIME and REMARKS are always
            // overwritten.
            if (lastOperation != 0) {
                dbRow.set("LAST_OPERATION", row.get("LAST_OPERATION"));
            }
            dbRow.set("STATUS", row.get("STATUS"));
            dbRow.set("STATUS_UPDATE_TIME", row.get("STATUS_UPDATE_TIME"));
            Long lastInitOn = (Long) row.get("ACTION_INITIATED_ON");
            if (lastInitOn != -1) {
                dbRow.set("ACTION_INITIATED_ON", row.get("ACTION_INITIATED_ON"));
            }
            dbRow.set("REMARKS", row.get("REMARKS"));
            dobj.updateRow(dbRow);
            synchronized (dobj) {
                SyMUtil.getPersistence().update(dobj);
            }
            logger.log(Level.FINE, "Updated DB with row : {0}", dbRow);
        }
    }

    /**
     * Returns null only when the task has no RemoteShutdownTaskDetails row. Otherwise it returns
     * the settings hash, with a clients key only when at least one target resource id was found.
     * DataAccessException and cast failures go to the caller.
     */
    private Hashtable getShutdownTaskDetails(Long taskID, String taskOwner) throws DataAccessException {
        Hashtable shutdownHash = new Hashtable<>();
        Criteria criteria = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "TASK_ID"), taskID, 0);
        DataObject taskdetailDO = SyMUtil.getPersistence().get("RemoteShutdownTaskDetails", criteria);
        logger.log(Level.FINE, "shutdown taskdetailDO : {0}", taskdetailDO);
        // The login id of the task owner is used only by the new-style target lookup below.
        Long techID = DMUserHandler.getLoginIdForUser(taskOwner);
        if (taskdetailDO.containsTable("RemoteShutdownTaskDetails")) {
            Row taskdetailRow = taskdetailDO.getFirstRow("RemoteShutdownTaskDetails");
            // Casting these column values to int unboxes them, so a null in any of these columns
            // throws NullPointerException to the caller.
            int operation = (int) taskdetailRow.get("OPERATION");
            int mode = (int) taskdetailRow.get("SHUTDOWN_MODE");
            int timeOut = (int) taskdetailRow.get("SHUTDOWN_TIMEOUT");
            String message = (String) taskdetailRow.get("SHUTDOWN_MESSAGE");
            Boolean skipEnabled = (Boolean) taskdetailRow.get("SKIP_ENABLED");
            Boolean postPonseEnabled = (Boolean) taskdetailRow.get("POSTPONE_ENABLED");
            String messageTitle = (String) taskdetailRow.get("SHUTDOWN_MESSAGE_TITLE");
            Integer taskPlatform = (Integer) taskdetailRow.get("TASK_OS_PLATFORM");
            int skipOrPostPone = (int) taskdetailRow.get("SKIP_OR_POSTPONE");
            int postPoneCount = (int) taskdetailRow.get("POSTPONE_COUNT");

            shutdownHash.put("taskID", taskID);
            shutdownHash.put("operation", operation);
            shutdownHash.put("shutdownMode", mode);
            shutdownHash.put("shutdownTimeout", timeOut);
            shutdownHash.put("shutdownMessage", message);
            shutdownHash.put("skipEnabled", skipEnabled);
            shutdownHash.put("postPoneEnabled", postPonseEnabled);
            shutdownHash.put("shutdownMessageTitle", messageTitle);
            shutdownHash.put("skipOrPostPone", skipOrPostPone);
            shutdownHash.put("postPoneCount", postPoneCount);
            // The full details DataObject travels with the hash so the notification-service path
            // can send it unchanged.
            shutdownHash.put("requestDO", taskdetailDO);
            Long customerID = ToolsCommonUtil.getInstance().getCustomerIDForTaskID(taskID);
            List targetList = new ArrayList();
            Integer taskPlarformID = RemoteShutdownUtil.getInstance().identifyTaskPlatformType(taskID);
            Boolean isOldTargetBasedTask = ToolsWebClientUtil.identifyOldTargetBasedTask(taskID);
            // Old target-based tasks with platform id 0 read their resource ids directly. Other
            // tasks need both a task id and a customer id, or targetList stays empty. The
            // short-circuit means taskPlarformID is only unboxed for old tasks. The new-style
            // lookup is given the row's TASK_OS_PLATFORM, not the value from
            // identifyTaskPlatformType.
            if(isOldTargetBasedTask && taskPlarformID.intValue() == 0){
                targetList = ToolsWebClientUtil.getShutdownResourceIDsForTaskID(taskID);
                logger.log(Level.INFO," Old Task Resource IDs - {0}",targetList);
            } else if(taskID != null && customerID != null){
                // A failure in the new-style lookup is logged and swallowed, leaving an empty
                // target list rather than aborting the task.
                try{
                    targetList = ToolsCommonUtil.getInstance().getTargetListForTask(taskID,techID,customerID,taskPlatform);
                    logger.log(Level.INFO," New Task targetList values for the task - {0}",targetList);
                }catch(Exception ex){
                    logger.log(Level.WARNING,"Exception in fetching Target Data for the TaskID : "+taskID+" - ",ex);
                }
            }
            // Every element is cast to Long while copying, so a non-Long entry throws
            // ClassCastException. With an empty list the hash is still returned, only without
            // clients: initiateRemoteShutdown then just finishes the task, and the expired path
            // passes a null list.
            if (!targetList.isEmpty()) {
                List clientsList = new ArrayList();
                Iterator iterator1 = targetList.iterator();
                while (iterator1.hasNext()) {
                    Long resourceID = (Long) iterator1.next();
                    clientsList.add(resourceID);
                }
                shutdownHash.put("clients", clientsList);
            } else {
                logger.log(Level.WARNING, "clients for task id : {0} are empty. returning null", taskID);
            }
        } else {
            logger.log(Level.WARNING, "task details for task id : {0} is empty. returning null", taskID);
            return null;
        }
        return shutdownHash;
    }

}
