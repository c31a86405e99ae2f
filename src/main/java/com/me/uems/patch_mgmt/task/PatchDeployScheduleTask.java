/*
 * Runs a scheduled patch deployment on the scheduler's thread, but only when one of the three
 * product checks passes. It turns the scheduler class ID from the task properties into its linked
 * TaskDetails row. From that row and the task's own properties it builds a fresh property set:
 * task ID, operation type, owner, schedule name and an isScheduled flag. It then hands that set to
 * PatchTaskExecutor and waits for executeNow to return. Any exception is logged and swallowed, so
 * the scheduler call itself always returns normally and the finish banner is always written.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDeployScheduleTask implements SchedulerExecutionInterface
{
    /**
     * Each logger writes to a separate named log, so one run leaves traces in both the general and
     * the automatic-deployment logs.
     */
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    private Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    
    /**
     * 
     * @param taskProps
     * This is the implemented task method for the scheduled task by patch
     */
    @Override
    public void executeTask(Properties taskProps) {
        logger.log(Level.INFO, "**********************Executing PatchDeployScheduleTask **************************");
        apdlogger.log(Level.INFO, "**********************Executing PatchDeployScheduleTask **************************");
        DeviceMgmtTaskUtil taskUtil = null;
        DataObject taskDetailsDO = null;
        Row taskDetailsRow = null;
        Long taskID = null;
        int operationType = 0;
        PatchTaskExecutor taskExecutor = null;
        Properties properties = null;
        Long taskid = 0L;
        String userName = null;
        try {
            if(CustomerInfoUtil.isDC()  || CustomerInfoUtil.isPMPProduct() || CustomerInfoUtil.isVMPProduct()){
                taskUtil = DeviceMgmtTaskUtil.getInstance();
                properties = new Properties();
                // The scheduler supplies this ID as a String; a missing key or non-numeric text
                // makes Long.valueOf throw, which lands in the catch block below.
                Long schedulerClassID =Long.valueOf((String)taskProps.get("schedulerClassID"));
                taskDetailsDO = taskUtil.getSchTaskDetailsDO(schedulerClassID);
                // A schedule with no TaskDetails row has nothing to deploy, so it takes the else
                // branch instead of calling the executor.
                if(taskDetailsDO.getRow("TaskDetails") != null){
                    taskDetailsRow = taskDetailsDO.getFirstRow("TaskDetails");
                    taskID =(Long) taskDetailsRow.get("TASK_ID");
                    // TYPE is cast to Integer and then unboxed into an int, so a null column value
                    // would throw a NullPointerException here.
                    operationType =(Integer) taskDetailsRow.get("TYPE");
                    logger.log(Level.INFO, "operation type "+operationType);
                    Properties taskprop = taskUtil.getTaskProperties(taskID);
                    userName = (String) taskprop.get("OWNER");
                    // Tasks whose properties carry no OWNER run under the fixed system user name,
                    // so the userName entry below is never null.
                    if (userName ==null){
                        userName = "DC-SYSTEM-USER";
                    }
                    String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
                    logger.log(Level.INFO, "Patch DB Sync Scheduler has been started successfully : " + DeviceMgmtTaskUtil.getInstance().getTaskName(operationType) + " for task : " + taskName);
                    // These five keys are the whole input PatchTaskExecutor receives; the
                    // schedule's own task properties are not passed through.
                    properties.put("isScheduled", Boolean.TRUE);
                    properties.put("taskId",taskID);
                    properties.put("operationType",operationType);
                    properties.put("userName", userName);
                    // TASKNAME is read from the same first TaskDetails row that supplied TASK_ID
                    // and TYPE above.
                    properties.put("scheduleName",(String)taskDetailsDO.getFirstRow("TaskDetails").get("TASKNAME"));
                    apdlogger.log(Level.INFO,"PatchTaskExecutor is called from patchdeployschedule task with props ::"+properties);
                    actionLogger.log(Level.INFO,"Scheduler is started for Operation type : "+operationType+" for task id ::"+taskID);
                    taskExecutor = new PatchTaskExecutor(properties);
                    // executeNow runs on this scheduler thread, so the "Out of PatchTaskExecutor"
                    // line is logged only after the deployment call returns.
                    taskExecutor.executeNow();
                    apdlogger.log(Level.INFO, "Out of PatchTaskExecutor");                
                }else{
                    logger.log(Level.INFO, "Scheduler is not started for Operation type : " + DeviceMgmtTaskUtil.getInstance().getTaskName(operationType) + " due to task details not associated with scheduler");
                    taskUtil.updateTaskDetails(taskid,properties);
                }
            }
        }catch(Exception e) {
            properties.put("REMARKS", "FAILED" + e.getMessage());
            // Failures are logged at INFO level and not rethrown.
            logger.log(Level.INFO,"Exception occured while executing ScheduledTask !!!"+ e);
            apdlogger.log(Level.INFO,"Exception occured while executing executing PatchDeployScheduleTask !!!"+e);
            e.printStackTrace();
        }
        logger.log(Level.INFO, "**********************Finished Executing PatchDeployScheduleTask **************************");
        apdlogger.log(Level.INFO, "**********************Finished Executing PatchDeployScheduleTask **************************");
    }
}
