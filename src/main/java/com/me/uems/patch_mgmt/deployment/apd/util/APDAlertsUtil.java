/*
 * Turns on or off the failure and report notification tasks tied to an APD task, and reads its
 * push-notification recipients, all keyed by TASK_ID in AlertSettingsForAPD. getTaskNotifyDo loads
 * that settings row. resumeAlertForAPDTask and suspendAlertForAPDTask read the two notify task IDs
 * from it. For each one present, they set its scheduler state and then record the task status with
 * the current time. getAPDPushNotifyUsers resolves the row's push notification ID to a user
 * string. suspendAlertForAPDTask is an instance method, while the other three are static.
 */
package com.me.uems.patch_mgmt.deployment.apd.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APDAlertsUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Despite the throws clause, every exception is logged at INFO and swallowed, so callers
     * cannot tell whether resumption happened; with no settings row nothing changes.
     */
    public static void resumeAlertForAPDTask(Long taskID) throws Exception {
        try {
            DataObject dobj = getTaskNotifyDo(taskID);
            if(!dobj.isEmpty()){
                // Either notify task ID may be null and each is handled on its own; the failure
                // task goes first, so an exception there skips the report task.
                Long failureNotifyTaskId= (Long)dobj.getRow("AlertSettingsForAPD").get("FAILURE_NOTIFY_TASK_ID");
                if(failureNotifyTaskId!=null){
                    Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(failureNotifyTaskId);
                    // The scheduler is enabled before the task is marked RUNNING; if
                    // updateTaskDetails then fails, the scheduler stays enabled while the stored
                    // status is unchanged.
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), schedulerClassID);
                    Properties taskProp = new Properties();
                    taskProp.put("STATUS", "RUNNING");
                    // modifiedTime is the update moment in epoch milliseconds.
                    final Long time = new Long(System.currentTimeMillis());
                    taskProp.put("modifiedTime", time);
                    DeviceMgmtTaskUtil.getInstance().updateTaskDetails(failureNotifyTaskId, taskProp);
                }
                Long reportNotifyTaskId = (Long)dobj.getRow("AlertSettingsForAPD").get("REPORT_NOTIFY_TASK_ID");
                if(reportNotifyTaskId!=null){
                    Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(reportNotifyTaskId);
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), schedulerClassID);
                    Properties taskProp = new Properties();
                    taskProp.put("STATUS", "RUNNING");
                    final Long time = new Long(System.currentTimeMillis());
                    taskProp.put("modifiedTime", time);
                    DeviceMgmtTaskUtil.getInstance().updateTaskDetails(reportNotifyTaskId, taskProp);
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ",e);
        }
    }
    
    /**
     * Returns an empty string when no settings row exists, the row has no push notification ID, or
     * any lookup throws; the exception is logged at WARNING without its stack trace.
     */
    public static String getAPDPushNotifyUsers(Long taskId){
        String pushNotifyUsers = "";
        Object pushNotificationId;
        try {
            Criteria criteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, QueryConstants.EQUAL);
            DataObject alertDo = SyMUtil.getPersistence().get("AlertSettingsForAPD", criteria);
            if(!alertDo.isEmpty()){
                Row row = alertDo.getRow("AlertSettingsForAPD");
                pushNotificationId = row.get("PUSH_NOTIFICATION_ID");
                if(pushNotificationId != null){
                    pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getAPDPushNotifyUsers ");
        }
        return pushNotifyUsers;
    }
    
    /**
     * Selects all columns of AlertSettingsForAPD rows whose TASK_ID equals taskId; the result may
     * be empty, which both alert methods check before reading a row, and persistence errors
     * propagate to the caller.
     */
    public static DataObject getTaskNotifyDo(final Long taskId) throws Exception{
        DataObject alertDo=null;
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("AlertSettingsForAPD"));
        final Column apdAlertColumns =Column.getColumn("AlertSettingsForAPD", "*");
        sq.addSelectColumn(apdAlertColumns);
        final Column alertCriteriaColumn =Column.getColumn("AlertSettingsForAPD", "TASK_ID");
        final Criteria criteria = new Criteria(alertCriteriaColumn, taskId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        alertDo = SyMUtil.getPersistence().get(sq);
        return alertDo;

    }
    /**
     * Mirrors resumeAlertForAPDTask: for each non-null notify task it disables the scheduler
     * first, then marks the task SUSPENDED with the current time; exceptions are logged at INFO
     * and swallowed.
     */
    public void suspendAlertForAPDTask(Long taskID) throws Exception {
        try {
            DataObject dobj =getTaskNotifyDo(taskID);
            if(!dobj.isEmpty()){
                Long failureNotifyTaskId = (Long)dobj.getRow("AlertSettingsForAPD").get("FAILURE_NOTIFY_TASK_ID");
                if(failureNotifyTaskId!=null){
                    Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(failureNotifyTaskId);
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerClassID);
                    Properties taskProp = new Properties();
                    taskProp.put("STATUS", "SUSPENDED");
                    final Long time = new Long(System.currentTimeMillis());
                    taskProp.put("modifiedTime", time);
                    DeviceMgmtTaskUtil.getInstance().updateTaskDetails(failureNotifyTaskId, taskProp);
                }
                Long reportNotifyTaskId=(Long)dobj.getRow("AlertSettingsForAPD").get("REPORT_NOTIFY_TASK_ID");
                if(reportNotifyTaskId!=null){
                    Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(reportNotifyTaskId);
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerClassID);
                    Properties taskProp = new Properties();
                    taskProp.put("STATUS", "SUSPENDED");
                    final Long time = new Long(System.currentTimeMillis());
                    taskProp.put("modifiedTime", time);
                    DeviceMgmtTaskUtil.getInstance().updateTaskDetails(reportNotifyTaskId, taskProp);
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ",e);
        }
    }
}
