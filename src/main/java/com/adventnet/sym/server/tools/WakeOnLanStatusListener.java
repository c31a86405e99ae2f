/*
 * Finalises a Wake-on-LAN run when a group event completes or times out. Both callbacks pass the
 * event's properties to updateWOLStatus. It loads the run's status rows and marks those whose
 * resources are now live with 7 and the rest still at 9 with 10. It then closes the task and
 * either moves the schedule on to the next time zone or removes it. Last, it sets rows still at 8
 * or 9 in the wake-on-task or wake-now table to 10.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Registered as a group-event listener; only completion and timeout lead to database work, while
 * the per-action callbacks are empty.
 */
public class WakeOnLanStatusListener implements GroupEventListener {

    private static Logger logger = Logger.getLogger("WakeonLanLogger");

    @Override
    public void onGroupEventCompleted(GroupEventProperties groupEventProperties) {
        try {
            updateWOLStatus(groupEventProperties.getProperties());
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "WakeOnLanStatusListener -> Exception in onGroupEventCompleted : ", exp);
        }
    }

    @Override
    public void onActionCompleted(GroupEventProperties groupEventProperties) {
    }

    @Override
    public void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList) {
    }

    @Override
    public void onGroupEventTimeOut(GroupEventProperties groupEventProperties) {
        try {
            updateWOLStatus(groupEventProperties.getProperties());
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "WakeOnLanStatusListener -> Exception in onGroupEventTimeOut : ", exp);
        }
    }

    /**
     * Parses a list printed in bracket form: "[101, 102]" becomes ["101","102"], and "[]" or ""
     * gives an empty ArrayList. The result of Arrays.asList is fixed-size, so callers only stream
     * over it.
     */
    private List<String> stringToList(String value) {
        value = value.replace("[", "").replace("]", "").replace(" ", "");
        return !value.isEmpty() ? Arrays.asList(value.split(",")) : new ArrayList<>();
    }

    /**
     * The property parsing below sits outside the try block. A missing or malformed value such as
     * "null" throws before the try starts, so none of the finally work runs and the caller logs
     * the exception.
     */
    private void updateWOLStatus(Properties customProperties) {
        String sourceClass = "WakeOnLanStatusListener : ";
        String sourceMethod = "updateWOLStatus";
        logger.log(Level.INFO, "{0}{1} NS query waitingTime completed...", new Object[]{sourceClass, sourceMethod});
        Long taskId = Long.parseLong(String.valueOf(customProperties.get("taskID")));
        String tableName = String.valueOf(customProperties.get("tableName"));
        List<String> resIdListString = stringToList(String.valueOf(customProperties.get("resourceIDs")));
        // The IDs are boxed into a Long[] because the IN criteria below take an array of values.
        Long[] resIdList = resIdListString.stream().map(Long::parseLong).toArray(Long[]::new);
        String wakeUpType = String.valueOf(customProperties.get("WakeUpType"));
        // inProgress starts from the caller's count and is decremented once per row updated below;
        // the finally block re-checks status 9 rows only while it stays above zero.
        int inProgress = Integer.parseInt(String.valueOf(customProperties.get("inProgressCount")));
        int totComputers = Integer.parseInt(String.valueOf(customProperties.get("totalCount")));
        List<String> successListString = stringToList(String.valueOf(customProperties.get("successList")));
        // The list is collected into a growable ArrayList because it is handed to
        // increaseSuccessCount for each woken resource. Its final size is the success figure in
        // the summary log.
        ArrayList<Long> successList = successListString.stream().map(Long::new).collect(Collectors.toCollection(ArrayList::new));
        long collectionId = Long.parseLong(String.valueOf(customProperties.get("collectionID")));
        // The literal "--" is the marker checked in the finally block that decides between
        // rescheduling for another time zone and removing the schedule.
        String offSetTime = String.valueOf(customProperties.get("offsetTime"));
        Persistence persistence = null;
        DataObject statusObj = null;
        // Kept as a raw object and parsed only in the finally block, and only when present, so a
        // missing scheduler class ID skips the completion-time update.
        Object schedulerClassId = customProperties.get("schedulerClassID");
        try {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            Criteria resourceCrit = null;
            // Scheduled runs also filter on TASK_ID, so rows that other tasks hold for the same
            // resources are not touched; immediate wake-ups match on resource ID alone.
            if (wakeUpType.equalsIgnoreCase("ScheduleWakeUp")) {
                Criteria scheduleResourceCrit = new Criteria(new Column(tableName, "TASK_ID"), taskId, QueryConstants.EQUAL);
                resourceCrit = scheduleResourceCrit.and(new Criteria(new Column(tableName, "RESOURCE_ID"),resIdList, QueryConstants.IN));
            } else {
                resourceCrit = new Criteria(new Column(tableName, "RESOURCE_ID"),resIdList, QueryConstants.IN);
            }
            // All later passes read and change this one in-memory DataObject, which is written
            // back with a single persistence.update after both passes.
            statusObj = persistence.get(tableName, resourceCrit);

            //inprogress status criteria
            Criteria inProgressCrit = new Criteria(new Column(tableName, "WOL_STATUS"), new Integer(9), QueryConstants.EQUAL);
            List<Long> resourceWithAgents = new ArrayList<>();
            List<Long> unknownResources = new ArrayList<>();
            List<Long> failedResourceIDList = new ArrayList<>();

            // Of the two lists passed in, only resourceWithAgents is read afterwards, as the
            // candidate set for the live check.
            RemoteWakeOnLan.categorizeResourceBasedOnLiveStatus(resIdList, resourceWithAgents, unknownResources);
            //Do sync live status and get the latest status
            DCApiFactoryProvider.getNotificationServiceAPI().syncLiveStatus();
            ArrayList<Long> liveResourceList = DCApiFactoryProvider.getNotificationServiceAPI().getLiveResourceList();
            // A null result skips the success pass entirely, so every row still at status 9 falls
            // through to the failure pass below.
            ArrayList runningResList = RemoteWakeOnLan.getExistingRunningList(liveResourceList, resourceWithAgents);
            //Update the status of resource after broadcasting
            if (runningResList !=null) {
                logger.log(Level.FINE, "{0}{1}Update the status of resource after broadcasting", new Object[]{sourceClass, sourceMethod});
                // A row counts as a success only if it is both in the running list and still at
                // status 9, so rows already settled keep their status.
                Criteria runningCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), runningResList.toArray(), QueryConstants.IN);
                Criteria successCrit = runningCrit.and(inProgressCrit);
                Iterator it = statusObj.getRows(tableName, successCrit);
                while (it.hasNext()) {
                    Row updRow = (Row) it.next();
                    Long currentTime = System.currentTimeMillis();
                    updRow.set("WOL_STATUS", new Integer(7));
                    updRow.set("USED_OR_NOT", new Integer(0));
                    updRow.set("STATUS_UPDATE_TIME", currentTime);
                    statusObj.updateRow(updRow);
                    Long resourceId = (Long) updRow.get("RESOURCE_ID");
                    // The same action status 5 is recorded for success and failure alike, so the
                    // tools-action record shows the action ended, not its outcome.
                    ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5, currentTime);
                    RemoteWakeOnLan.increaseSuccessCount(successList, Long.valueOf(updRow.get("RESOURCE_ID").toString()));
                    inProgress--;
                }
                logger.log(Level.INFO, "{0}{1}Wake up success status updated successfully... Success ResourceID List - {2}", new Object[]{sourceClass, sourceMethod, Arrays.asList(runningResList)});
            }
            logger.log(Level.FINE, "{0}{1}Update the failure status", new Object[]{sourceClass, sourceMethod});
            // Runs after the success pass so that only rows still holding 9 are set to 10.
            // Example: five rows at 9 with three running gives three at 7 and two at 10, bringing
            // inProgress down by five.
            Iterator it = statusObj.getRows(tableName, inProgressCrit);
            while (it.hasNext()) {
                Row updRow = (Row) it.next();
                Long currentTime = System.currentTimeMillis();
                updRow.set("WOL_STATUS", new Integer(10));
                updRow.set("USED_OR_NOT", new Integer(0));
                updRow.set("STATUS_UPDATE_TIME", currentTime);
                statusObj.updateRow(updRow);
                Long resourceId = (Long) updRow.get("RESOURCE_ID");
                failedResourceIDList.add(resourceId);
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5, currentTime);
                inProgress--;
            }
            logger.log(Level.INFO, "{0}{1}failure status updated successfully - Failed ResourceID List {2}", new Object[]{sourceClass, sourceMethod, Arrays.asList(failedResourceIDList)});
            // Commits both passes together; an exception before this line leaves the database rows
            // unchanged, and the finally block retries the failure marking.
            persistence.update(statusObj);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "{0}Exception in InitiateWol : {1}", new Object[]{sourceClass, exp});
        }
        finally {
            // Failure is derived as total minus success. For example, totalCount 10 with six IDs
            // in successList logs Success 6 and Failure 4.
            int successCount = successList.size();
            logger.log(Level.INFO, "{0}{1}WakeOnLan process completed TotalComputers : {2} Success : {3} Failure : {4}", new Object[]{sourceClass, sourceMethod, totComputers, successCount, (totComputers - successCount)});
            // The task is closed before the leftover cleanup, so it is marked finished even when
            // the try block failed.
            ToolsCommonUtil.getInstance().updateTaskToFinished(taskId);
            try {
                // Reached with a positive count when the try block stopped early or when the
                // caller's count exceeded the rows found. Any row still at 9 in the loaded
                // DataObject is then set to 10 and saved.
                if (inProgress > 0) {
                    Criteria finalCrit = new Criteria(new Column(tableName, "WOL_STATUS"), new Integer(9), QueryConstants.EQUAL);
                    logger.log(Level.INFO, "{0}{1}Updating the failure status....", new Object[]{sourceClass, sourceMethod});
                    // Both are null if the Persistence lookup or the first query failed, and then
                    // there are no loaded rows to finish.
                    if (statusObj != null && persistence != null) {
                        Iterator it = statusObj.getRows(tableName, finalCrit);
                        while (it.hasNext()) {
                            Row updRow = (Row) it.next();
                            Long currentTime = System.currentTimeMillis();
                            updRow.set("WOL_STATUS", new Integer(10));
                            updRow.set("USED_OR_NOT", new Integer(0));
                            updRow.set("STATUS_UPDATE_TIME", currentTime);
                            statusObj.updateRow(updRow);
                            Long resourceId = (Long) updRow.get("RESOURCE_ID");
                            ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5, currentTime);
                            inProgress--;
                        }
                        logger.log(Level.INFO, "{0}{1}failure status updated successfully", new Object[]{sourceClass, sourceMethod});
                        persistence.update(statusObj);
                    }
                }
            } catch (Exception e1) {
                // Logged at INFO and swallowed, so schedule handling and the table cleanup below
                // still run.
                logger.log(Level.INFO, "Exception while waiting in finally block : {0}", e1);
            }
            // A collection ID of 0 leaves the schedule alone. Otherwise the schedule is either
            // moved on to the computers not yet woken or removed for this task.
            if (collectionId != 0) {
                if (!offSetTime.equals("--")) {
                    logger.log(Level.INFO, "{0}{1} Checking next timezone computers", new Object[]{sourceClass, sourceMethod});
                    // Computers of this task not yet scheduled, presumably those in a later time
                    // zone; a non-empty result moves the schedule on, so the task schedule is
                    // kept.
                    ArrayList nextTimezoneResList = WakeOnLanDataUpdator.getInstance().getWOLNotScheduledComputers(taskId);
                    if (!nextTimezoneResList.isEmpty() && !nextTimezoneResList.isEmpty()) {
                        logger.log(Level.INFO, "{0}{1} Following are next timezone computers count => {2}", new Object[]{sourceClass, sourceMethod, nextTimezoneResList});
                        WakeOnLanDataUpdator.getInstance().reConfigureScheduleForNextTZ(nextTimezoneResList, collectionId, taskId);
                    } else {
                        SchedulerInfo.getInstance().removeScheduleOnlyForTask(taskId);
                        logger.log(Level.INFO, "{0}{1}WOL task is completed, task id => {2}, so we removed this Schedule of the task", new Object[]{sourceClass, sourceMethod, taskId});
                    }
                } else {
                    SchedulerInfo.getInstance().removeScheduleOnlyForTask(taskId);
                    logger.log(Level.INFO, "{0}{1}WOL task is completed, task id => {2}, so we removed this Schedule  of the task", new Object[]{sourceClass, sourceMethod, taskId});
                }
            }
            // Runs separately from the first cleanup so that a failure there does not block
            // setting rows at 8 or 9 to 10.
            try {
                if (wakeUpType.equalsIgnoreCase("ScheduleWakeUp")) {
                    Criteria inProgressCrit1 = new Criteria(new Column("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer(8), QueryConstants.EQUAL);
                    Criteria inProgressCrit2 = new Criteria(new Column("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer(9), QueryConstants.EQUAL);
                    Criteria inProgressCrit = inProgressCrit1.or(inProgressCrit2);
                    // Scoped to this task's resources so that other tasks sharing the relation
                    // table keep their in-flight rows.
                    Criteria cr = new Criteria(new Column("WakeOnTaskResourceRel", "RESOURCE_ID"), resIdList, QueryConstants.IN).and(new Criteria(new Column("WakeOnTaskResourceRel", "TASK_ID"), taskId, QueryConstants.EQUAL));
                    Criteria clearCrit = inProgressCrit.and(cr);
                    if (persistence != null) {
                        DataObject clearDO = persistence.get("WakeOnTaskResourceRel", clearCrit);
                        if (clearDO != null && !clearDO.isEmpty()) {
                            // Every matched row takes status 10 with USED_OR_NOT 0 and a fresh
                            // timestamp, matching the failure marking above.
                            clearDO.set("WakeOnTaskResourceRel", "WOL_STATUS", 10);
                            clearDO.set("WakeOnTaskResourceRel", "USED_OR_NOT", 0);
                            clearDO.set("WakeOnTaskResourceRel", "STATUS_UPDATE_TIME", System.currentTimeMillis());
                            persistence.update(clearDO);
                        }
                        DataObject taskDetailsDO = null;
                        if(schedulerClassId != null){
                            // The scheduler class ID is parsed from its string form here, so a
                            // non-numeric value throws and is logged by the catch below.
                            taskDetailsDO = new TaskUtil().getSchTaskDetailsDO(Long.parseLong(schedulerClassId.toString()));
                        }
                        if (taskDetailsDO != null && taskDetailsDO.getRow("TaskDetails") != null) {
                            Row taskTime = taskDetailsDO.getFirstRow("TaskDetails");
                            // Stamps the current time as COMPLETIONTIME on the first TaskDetails
                            // row of the scheduled task.
                            taskTime.set("COMPLETIONTIME", Long.valueOf(System.currentTimeMillis()));
                            taskDetailsDO.updateRow(taskTime);
                            persistence.update(taskDetailsDO);
                        }
                    }
                } else {
                    // Immediate wake-ups keep their rows in WakeOnNowResource and are matched on
                    // resource ID alone.
                    Criteria cr = new Criteria(new Column("WakeOnNowResource", "RESOURCE_ID"), resIdList, QueryConstants.IN);
                    Criteria inProgressCrit1 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), new Integer(8), QueryConstants.EQUAL);
                    Criteria inProgressCrit2 = new Criteria(new Column("WakeOnNowResource", "WOL_STATUS"), new Integer(9), QueryConstants.EQUAL);
                    Criteria inProgressCrit = inProgressCrit1.or(inProgressCrit2);
                    Criteria clearCrit = inProgressCrit.and(cr);
                    DataObject clearDO = persistence.get("WakeOnNowResource", clearCrit);
                    if (clearDO != null && !clearDO.isEmpty()) {
                        if (persistence != null) {
                            clearDO.set("WakeOnNowResource", "WOL_STATUS", 10);
                            clearDO.set("WakeOnNowResource", "USED_OR_NOT", 0);
                            clearDO.set("WakeOnNowResource", "STATUS_UPDATE_TIME", System.currentTimeMillis());
                            persistence.update(clearDO);
                        }
                    }

                }
            } catch (Exception e1) {
                logger.log(Level.INFO, "Exception while updating WAKEONTASKRESOURCEREL in finally block : {0}", e1);
            }
        }
    }
}
