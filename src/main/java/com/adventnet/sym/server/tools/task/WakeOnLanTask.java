/*
 * Runs a Wake on LAN job when the scheduler invokes it, in one of two modes chosen from the task
 * properties. If a scheduler class ID resolves to a TaskDetails row, it loads the task's
 * WakeOnConfiguration, rebuilds the target resource list, optionally refreshes stored IP
 * addresses, marks each target READY_TO_BROADCAST in WakeOnTaskResourceRel and passes the
 * resources to RemoteWakeOnLan. Otherwise, when isExecuteNow is "true", it does the same for the
 * supplied resourceIds through WakeOnNowResource and the caller's WakeUpNowSettings. In both
 * modes, when initiateWOL returns false, resources still at status 8 or 9 are set to
 * WAKE_UP_FAILED, and the static isExecuteNowInProgress flag brackets each immediate run.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RemoteWakeOnLan;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.WakeOnLANUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Scheduler entry point. All work happens inside executeTask, which the scheduler calls with the
 * task's Properties.
 */
public class WakeOnLanTask implements SchedulerExecutionInterface {

    /**
     * The logger is looked up by a fixed name, so every instance writes to the same Wake on LAN
     * log.
     */
    private Logger logger = Logger.getLogger("WakeonLanLogger");

    /**
     * The flag is shared by all instances. It is set true when an immediate run starts. It is
     * cleared when initiateWOL returns, in the outer catch block, and by stopTask. Scheduled runs
     * never touch it.
     */
    public static boolean isExecuteNowInProgress = false;

    /**
     * Status values of the resources of Wake on LAN tasks, run either immediately or on schedule.
     */
    public static final int READY_TO_BROADCAST = 8;
    /**
     * The cleanup passes treat 8 and 9 as unfinished states and overwrite them with 10. Rows
     * already in any other state keep their status.
     */
    public static final int BROADCAST_IN_PROGRESS = 9;
    public static final int WAKE_UP_FAILED = 10;

    @Override
    public void executeTask(Properties taskProps) {

        // These defaults matter when a property is absent. With no isExecuteNow and no task
        // details, the method only logs "Task not found". These casts run before the try block, so
        // a value of another type propagates out of executeTask instead of being logged.
        String isExcteNow = "false";
        Long loginId = null;
        Long customerID = null;
        Long taskID = null;
        if (taskProps.get("isExecuteNow") != null) {
            isExcteNow = (String) taskProps.get("isExecuteNow");
        }
        if (taskProps.get("loginId") != null) {
            loginId = (Long)taskProps.get("loginId");
        }
        if (taskProps.get("customerID") != null) {
            customerID = (Long)taskProps.get("customerID");
        }
        logger.log(Level.INFO, "UserObject : {0}", taskProps); //No I18N
        // Both are declared outside the try so the catch block can tell whether an immediate run
        // had begun, and which resources it must mark failed.
        boolean executeNowStarted = false;
        Long[] nowResourceIds = null;
        try {
            Long schedulerClassID = null;
            DataObject taskDetailsDO = null;
            if (taskProps.get("schedulerClassID") != null) {
                // The scheduler class ID arrives as a String. A value that is not numeric throws
                // NumberFormatException, which the outer catch handles.
                schedulerClassID = Long.valueOf((String ) taskProps.get("schedulerClassID"));
            }
            if (schedulerClassID != null) {
                taskDetailsDO = new TaskUtil().getSchTaskDetailsDO(schedulerClassID);
            }
            // The scheduled mode is checked first. If both a task row exists and isExecuteNow is
            // "true", the scheduled path wins.
            if (taskDetailsDO != null && taskDetailsDO.getRow("TaskDetails") != null) {
                logger.log(Level.INFO, "**********************Executing Scheduled wake on lan Task **************************");
                Row wolTaskRow = taskDetailsDO.getFirstRow("TaskDetails");
                taskID = (Long) wolTaskRow.get("TASK_ID");
                String taskName = (String) wolTaskRow.get("TASKNAME");
                int operationType = ((Integer)wolTaskRow.get("TYPE")).intValue();
                String taskOwner = (String) wolTaskRow.get("OWNER");
                // The customer ID stored for the task replaces any customerID passed in the
                // properties.
                customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
                logger.log(Level.INFO, "Executing task with task id : {0}", taskID);  //No I18N
                logger.log(Level.INFO, "Executing task with task Name : {0}", taskName);  //No I18N
                // The owner's login ID is later passed to getTargetListForTask to build the target
                // list.
                Long techID = DMUserHandler.getLoginIdForUser(taskOwner);
                Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
                Criteria cr = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), taskID, QueryConstants.EQUAL); //NO I18N
                // For task TYPE 301, the lookup of existing relation rows is further limited to
                // rows whose WOL_STATUS is 1.
                if (operationType == 301) {
                    cr = cr.and(new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), 1, QueryConstants.EQUAL));
                }

                Criteria c = new Criteria(Column.getColumn("WakeOnConfiguration", "TASK_ID"), taskID, QueryConstants.EQUAL); //NO I18N
                DataObject settingsDO = pers.get("WakeOnConfiguration", c); //NO I18N
                // If the task has no WakeOnConfiguration row, settingRow is null. The unboxing on
                // the following lines then throws, and the outer catch marks the task finished.
                Row settingRow = settingsDO.getRow("WakeOnConfiguration"); //NO I18N
                int waitTime = ((Integer) settingRow.get("TIME_INTERVAL")).intValue();
                int noThreads = ((Integer) settingRow.get("THREAD_COUNT")).intValue();
                int castType = ((Integer) settingRow.get("CAST_TYPE")).intValue();
                int port = ((Integer) settingRow.get("PORT")).intValue();
                int resolveIP = ((Integer) settingRow.get("RESOLVE_IP")).intValue();
                boolean multicastOnly = false;
                Hashtable resolvedIPs = null;
                if (castType == 2) {
                    multicastOnly = true;
                }
                DataObject dataObj = pers.get("WakeOnTaskResourceRel", cr);
                int resourceListSize = dataObj.size("WakeOnTaskResourceRel");
                Long[] resList = null;

                if (resourceListSize > 0) {
                    resList = new Long[resourceListSize];
                }
                int count = 0;

                // This is a second lookup, used when TaskUtil gave no customer for the task.
                if (customerID == null) {
                    customerID = ToolsCommonUtil.getInstance().getCustomerIDForTaskID(taskID);
                }
                JSONObject jsonObject = new JSONObject();
                List targetList = new ArrayList();
                Integer taskPlatformID = WakeOnLANUtil.getInstance().identifyTaskPlatformType(taskID);
                // Old target-based tasks read resource IDs stored per operation type. Newer tasks
                // compute the list from the task's targets, the owner, the customer and the
                // platform type.
                Boolean isOldTargetBasedTask = ToolsWebClientUtil.identifyOldTargetBasedTask(taskID);
                if (isOldTargetBasedTask) {
                    targetList = ToolsWebClientUtil.getWOLResourceIDsForTaskID(taskID, operationType);
                    logger.log(Level.INFO, " Wake On LAN Old Task Resource IDs - {0}", targetList);
                } else {
                    // Without both IDs, targetList stays empty, and the task later takes the "no
                    // computers" path.
                    if ((taskID != null) && (customerID != null)) {
                        try {
                            targetList = ToolsCommonUtil.getInstance().getTargetListForTask(taskID, techID, customerID, taskPlatformID);
                            logger.log(Level.INFO, "Wake On LAN New Task targetList values for the task - {0}", new Object[]{targetList});
                            /* Removes the entries of this task whose resources are no longer in the task's target list. */
                            List<Long> resourceIDList = targetList;
                            Criteria criteria = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), taskID, QueryConstants.EQUAL);
                            // Example: with relation rows for resources 1, 2 and 3 and a target
                            // list of [2, 3], only the row for resource 1 is deleted.
                            criteria = criteria.and(new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.NOT_IN));
                            DataAccess.delete("WakeOnTaskResourceRel", criteria);
                        } catch (Exception ex) {
                            logger.log(Level.WARNING, "Exception in fetching Target Data for the TaskID : " + taskID + " - ", ex);
                        }
                    }
                }
                if (targetList.size() > 0) {
                    resList = new Long[targetList.size()];
                }
                // The target list is copied into a Long array for the IN criteria below. An empty
                // list leaves resList null, which skips IP resolution and the broadcast.
                if (!targetList.isEmpty()) {
                    Iterator iterator = targetList.iterator();
                    while (iterator.hasNext()) {
                        Long resourceID = (Long) iterator.next();
                        resList[count] = resourceID;
                        count++;
                    }
                } else {
                    logger.log(Level.WARNING, "clients for task id : {0} are empty. returning null", taskID);
                    resList = null;
                }
                DataObject addressResource;
                // IPs are refreshed only when RESOLVE_IP is 2, there are targets, and the
                // deployment is not SAS.
                if ((resolveIP == 2) && (resList != null)) {
                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        logger.log(Level.INFO, "Going to resolve ips...........");
                        // The whole WakeOnResource table is loaded once. Each resolved address is
                        // updated in memory, and a single pers.update at the end writes them all.
                        addressResource = pers.get("WakeOnResource", (Criteria) null);
                        Criteria resListCr = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resList, QueryConstants.IN);
                        DataObject systemNamesDO = pers.get("Resource", resListCr);
                        Iterator t = systemNamesDO.getRows("Resource");
                        while (t.hasNext()) {
                            Row res = (Row) t.next();
                            String sysName = (String) res.get("NAME");
                            Long tempResID = (Long) res.get("RESOURCE_ID");
                            String hostAddress = "--";
                            try {
                                // Each resource NAME is resolved through DNS. A failure for one
                                // host is logged, and its stored IP_ADDRESS is left as it was.
                                InetAddress machine = InetAddress.getByName(sysName);
                                hostAddress = machine.getHostAddress();
                                Criteria cri = new Criteria(Column.getColumn("WakeOnResource", "RESOURCE_ID"), tempResID, QueryConstants.EQUAL);
                                Row addresssRow = addressResource.getRow("WakeOnResource", cri);
                                addresssRow.set("IP_ADDRESS", hostAddress);
                                addressResource.updateRow(addresssRow);
                            } catch (DataAccessException | UnknownHostException e) {
                                logger.log(Level.WARNING, "Resolving ip failed for {0}", sysName);
                            }
                        }
                        pers.update(addressResource);
                        logger.log(Level.INFO, "IPs resolved.................");
                    }
                }
                // THREAD_COUNT is only reported here; it is not passed to the broadcast.
                logger.log(Level.INFO, "Settings - waitTime :{0} noThreads :{1} port :{2}", new Object[]{Integer.valueOf(waitTime), Integer.valueOf(noThreads), Integer.valueOf(port)});

                // Each target is upserted through populateWakeOnLANStatus, so it starts the run at
                // READY_TO_BROADCAST with USED_OR_NOT 0 whether or not a row already existed. A
                // DataAccessException from it aborts the run into the outer catch.
                for (int index = 0; index < targetList.size(); index++) {
                    Row row = new Row("WakeOnTaskResourceRel");
                    Long resourceId = (Long) targetList.get(index);
                    row.set("TASK_ID", taskID);
                    row.set("RESOURCE_ID", resourceId);
                    row.set("WOL_STATUS", WakeOnLanTask.READY_TO_BROADCAST);
                    row.set("STATUS_UPDATE_TIME", System.currentTimeMillis());
                    row.set("USED_OR_NOT", 0);
                    populateWakeOnLANStatus(row);
                }

                // wait time is configured in minutes
                long time = waitTime * 60 * 1000;

                // The settings passed to initiateWOL. tableName and WakeUpType tell the broadcast
                // which status table and mode apply, here the scheduled relation table.
                HashMap settingMap = new HashMap();
                settingMap.put("tableName", "WakeOnTaskResourceRel");
                settingMap.put("port", port);
                settingMap.put("waitingTime", time);
                settingMap.put("WakeUpType", "ScheduleWakeUp");
                settingMap.put("customerID", customerID);
                settingMap.put("schedulerClassID", schedulerClassID);

                boolean waitForGroupEvent = false;
                if (resList != null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("WakeOnResource"));
                    // The inner join keeps only resources that have a BranchMemberResourceRel row,
                    // together with their branch office ID. The full resList is still passed
                    // alongside.
                    query.addJoin(new Join("WakeOnResource","BranchMemberResourceRel", new String []{"RESOURCE_ID"},new String []{"RESOURCE_ID"},Join.INNER_JOIN));
                    Criteria resourceCrt = new Criteria(new Column("WakeOnResource", "RESOURCE_ID"), resList, QueryConstants.IN);
                    query.setCriteria(resourceCrt);
                    Column col1 = new Column("WakeOnResource", "*");
                    Column col2 = new Column("BranchMemberResourceRel", "RESOURCE_ID");
                    Column col3 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
                    ArrayList selColList = new ArrayList();
                    selColList.add(col1);
                    selColList.add(col2);
                    selColList.add(col3);
                    query.addSelectColumns(selColList);
                    DataObject wolResourceDo = pers.get(query);
                    // The task is marked RUNNING before the broadcast starts. The RemoteWakeOnLan
                    // instance is keyed by the task ID here, but by the login ID in the immediate
                    // mode.
                    ToolsCommonUtil.getInstance().updateTaskStatus(taskID, "RUNNING");
                    RemoteWakeOnLan remoteWol = new RemoteWakeOnLan(taskID);
                    // A true result means completion is deferred. In that case this method leaves
                    // the resource statuses and the completion time as they are.
                    waitForGroupEvent = remoteWol.initiateWOL(wolResourceDo, resList, settingMap);

                } else {
                    // With no targets, the completion time is stamped at once. Because
                    // waitForGroupEvent stays false, the cleanup below also runs.
                    logger.log(Level.INFO, "No Computers added for wakeup in this task");
                    Row taskTime = taskDetailsDO.getFirstRow("TaskDetails");
                    taskTime.set("COMPLETIONTIME", Long.valueOf(System.currentTimeMillis()));
                    taskDetailsDO.updateRow(taskTime);
                    pers.update(taskDetailsDO);
                }
                // The cleanup fails this task's resources that never left status 8 or 9. Example:
                // rows at 8 and 9 become 10, and a row in any other state is untouched. After that
                // the completion time is recorded.
                if (!waitForGroupEvent) {
                    Criteria inProgressCrit1 = new Criteria(new Column("WakeOnTaskResourceRel", "WOL_STATUS"), WakeOnLanTask.READY_TO_BROADCAST, QueryConstants.EQUAL);
                    Criteria inProgressCrit2 = new Criteria(new Column("WakeOnTaskResourceRel", "WOL_STATUS"), WakeOnLanTask.BROADCAST_IN_PROGRESS, QueryConstants.EQUAL);
                    Criteria inProgressCrit = inProgressCrit1.or(inProgressCrit2);
                    Criteria clearCrit = inProgressCrit.and(new Criteria(new Column("WakeOnTaskResourceRel", "RESOURCE_ID"), resList, QueryConstants.IN)).and(new Criteria(new Column("WakeOnTaskResourceRel", "TASK_ID"), taskID, QueryConstants.EQUAL));
                    DataObject clearDO = pers.get("WakeOnTaskResourceRel", clearCrit);
                    if (clearDO != null && !clearDO.isEmpty()) {
                        clearDO.set("WakeOnTaskResourceRel", "WOL_STATUS", WakeOnLanTask.WAKE_UP_FAILED);
                        clearDO.set("WakeOnTaskResourceRel", "USED_OR_NOT", 0);
                        clearDO.set("WakeOnTaskResourceRel", "STATUS_UPDATE_TIME", System.currentTimeMillis());
                        pers.update(clearDO);
                    }
                    Row taskTime = taskDetailsDO.getFirstRow("TaskDetails");
                    taskTime.set("COMPLETIONTIME", Long.valueOf(System.currentTimeMillis()));
                    taskDetailsDO.updateRow(taskTime);
                    pers.update(taskDetailsDO);
                }

            } else if (isExcteNow.equals("true")) {
                logger.log(Level.INFO, "****************** EXECUTING WAKE UP NOW *******************");
                isExecuteNowInProgress = true;
                executeNowStarted = true;
                Persistence pers = (Persistence) BeanUtil.lookup("Persistence");

                // resourceIds must be supplied as a Long[]. It is also kept in nowResourceIds so
                // the catch block can fail these resources.
                Long[] resourceIds = (Long[]) taskProps.get("resourceIds");
                nowResourceIds = resourceIds;

                // This is the same branch-membership join as the scheduled mode, limited to the
                // requested resources.
                SelectQuery query = new SelectQueryImpl(Table.getTable("WakeOnResource"));
                query.addJoin(new Join("WakeOnResource","BranchMemberResourceRel", new String []{"RESOURCE_ID"},new String []{"RESOURCE_ID"},Join.INNER_JOIN));
                Criteria resourceCrt = new Criteria(new Column("WakeOnResource", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
                query.setCriteria(resourceCrt);
                Column col1 = new Column("WakeOnResource", "*");
                Column col2 = new Column("BranchMemberResourceRel", "RESOURCE_ID");
                Column col3 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
                ArrayList selColList = new ArrayList();
                selColList.add(col1);
                selColList.add(col2);
                selColList.add(col3);
                query.addSelectColumns(selColList);
                DataObject addressResource = pers.get(query);

                // The same criteria is reused in the cleanup, so only the requested resources are
                // ever reset or failed.
                Criteria cr = new Criteria(new Column("WakeOnNowResource", "RESOURCE_ID"), resourceIds, QueryConstants.IN);

                DataObject dataObj = pers.get("WakeOnNowResource", cr);
                // Every requested row is reset to READY_TO_BROADCAST before broadcasting, whatever
                // its previous state.
                dataObj.set("WakeOnNowResource", "WOL_STATUS", WakeOnLanTask.READY_TO_BROADCAST);
                dataObj.set("WakeOnNowResource", "USED_OR_NOT", Integer.valueOf(0));
                dataObj.set("WakeOnNowResource", "STATUS_UPDATE_TIME", Long.valueOf(System.currentTimeMillis()));
                dataObj = pers.update(dataObj);
                Criteria customerCriteria = new Criteria(new Column("WakeUpNowSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                Criteria loginCriteria = new Criteria(new Column("WakeUpNowSettings", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                Criteria criteria = customerCriteria.and(loginCriteria);
                // Immediate-run settings are per customer and login. Only TIME_INTERVAL and PORT
                // are read from them.
                DataObject configDO = SyMUtil.getPersistence().get("WakeUpNowSettings", criteria);

                // These are the defaults used when the user has no WakeUpNowSettings row: 5
                // minutes and port 7. time is recomputed below, giving 300000 ms for the default.
                long time = 180000L;
                int waitTime = 5;
                int noThreads = 3;
                int castType = 2;
                int port = 7;
                int resolveIP = 2;

                boolean multicastOnly = false;
                if (!configDO.isEmpty()) {
                    Row settingRow = configDO.getFirstRow("WakeUpNowSettings"); //NO I18N
                    waitTime = ((Integer) settingRow.get("TIME_INTERVAL")).intValue();
                    port = ((Integer) settingRow.get("PORT")).intValue();
                }

                if (castType == 2) {
                    multicastOnly = true;
                }
                time = waitTime * 60 * 1000;

                HashMap settingMap = new HashMap();
                settingMap.put("tableName", "WakeOnNowResource"); //NO I18N
                settingMap.put("port", port);
                settingMap.put("waitingTime", time);
                settingMap.put("WakeUpType", "WakeUpNow"); //NO I18N
                settingMap.put("customerID", customerID);

                boolean waitForGroupEvent = false;

                // With a null login ID nothing is broadcast. waitForGroupEvent stays false, so the
                // cleanup marks every requested resource as failed.
                if (loginId != null) {
                    RemoteWakeOnLan remoteWol = new RemoteWakeOnLan(loginId);
                    waitForGroupEvent = remoteWol.initiateWOL(addressResource, resourceIds, settingMap);
                } else {
                    logger.log(Level.INFO, "Login Id not Valid and null..");
                }

                // The flag is lowered once initiateWOL returns, before the status cleanup runs.
                isExecuteNowInProgress = false;
                // This mirrors the scheduled cleanup, but on WakeOnNowResource.
                if (!waitForGroupEvent) {
                    Criteria inProgressCrit1 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), new Integer(WakeOnLanTask.READY_TO_BROADCAST), QueryConstants.EQUAL);
                    Criteria inProgressCrit2 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), new Integer(WakeOnLanTask.BROADCAST_IN_PROGRESS), QueryConstants.EQUAL);
                    Criteria inProgressCrit = inProgressCrit1.or(inProgressCrit2);
                    Criteria clearCrit = inProgressCrit.and(cr);

                    DataObject clearDO = pers.get("WakeOnNowResource", clearCrit);
                    if (clearDO != null && !clearDO.isEmpty()) {
                        clearDO.set("WakeOnNowResource", "WOL_STATUS", WakeOnLanTask.WAKE_UP_FAILED);
                        clearDO.set("WakeOnNowResource", "USED_OR_NOT", 0);
                        clearDO.set("WakeOnNowResource", "STATUS_UPDATE_TIME", System.currentTimeMillis());
                        pers.update(clearDO);
                    }
                }
            } else {
                logger.log(Level.INFO, "Task not found..................");
            }
        } catch (Exception e) {
            if (taskID != null) {
                ToolsCommonUtil.getInstance().updateTaskToFinished(taskID);
            }
            if (executeNowStarted) {
                isExecuteNowInProgress = false;
                markNowResourcesFailed(nowResourceIds);
            }
            logger.log(Level.WARNING, "Exception occured while executing Scheduled wake on lan Task !!!", e);
        }
    }

    /**
     * Only clears the immediate-run flag. It does not interrupt a broadcast already under way.
     */
    public void stopTask() throws Exception {
        isExecuteNowInProgress = false;
    }

    /**
     * Sets the given immediate-run resources still at 8 or 9 to WAKE_UP_FAILED. A null array does
     * nothing. Its own errors are logged and swallowed, so the calling catch block always
     * completes.
     */
    private void markNowResourcesFailed(Long[] resourceIds) {
        if (resourceIds == null) {
            return;
        }
        try {
            Criteria inProgressCrit1 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), WakeOnLanTask.READY_TO_BROADCAST, QueryConstants.EQUAL);
            Criteria inProgressCrit2 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), WakeOnLanTask.BROADCAST_IN_PROGRESS, QueryConstants.EQUAL);
            Criteria clearCrit = inProgressCrit1.or(inProgressCrit2).and(new Criteria(new Column("WakeOnNowResource", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
            DataObject clearDO = SyMUtil.getPersistence().get("WakeOnNowResource", clearCrit);
            if (clearDO != null && !clearDO.isEmpty()) {
                clearDO.set("WakeOnNowResource", "WOL_STATUS", WakeOnLanTask.WAKE_UP_FAILED);
                clearDO.set("WakeOnNowResource", "USED_OR_NOT", 0);
                clearDO.set("WakeOnNowResource", "STATUS_UPDATE_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(clearDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating wake up now resource status", ex);
        }
    }

    /**
     * Upserts the task and resource pair in WakeOnTaskResourceRel. If no row matches, the given
     * row is inserted. Otherwise the existing row's status, timestamp and USED_OR_NOT are reset,
     * and its other columns keep their stored values. DataAccessException goes to the caller.
     */
    public void populateWakeOnLANStatus(Row row) throws DataAccessException {
        Criteria resIDCri = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"), (Long) row.get("RESOURCE_ID"), QueryConstants.EQUAL); //NO I18N
        Criteria taskIDCri = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), (Long) row.get("TASK_ID"), QueryConstants.EQUAL); //NO I18N
        Criteria cri = resIDCri.and(taskIDCri);
        DataObject dobj = SyMUtil.getPersistence().get("WakeOnTaskResourceRel", cri);
        logger.log(Level.FINE, "DataObject retrieved : {0}", dobj);
        if (dobj.isEmpty()) {
            dobj.addRow(row);
            synchronized (dobj) {
                SyMUtil.getPersistence().add(dobj);
            }
            logger.log(Level.INFO, "Row added to DB : {0}", row);
        } else {
            Row dbRow = dobj.getRow("WakeOnTaskResourceRel");
            dbRow.set("WOL_STATUS", Integer.valueOf(WakeOnLanTask.READY_TO_BROADCAST));
            dbRow.set("STATUS_UPDATE_TIME", Long.valueOf(System.currentTimeMillis()));
            dbRow.set("USED_OR_NOT", Integer.valueOf(0));
            dobj.updateRow(dbRow);
            synchronized (dobj) {
                SyMUtil.getPersistence().update(dobj);
            }
            logger.log(Level.FINE, "Updated DB with row : {0}", dbRow);
        }
    }
}
