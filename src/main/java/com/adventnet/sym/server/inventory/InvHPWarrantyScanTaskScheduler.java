/*
 * Runs as a scheduled task that drives a warranty lookup in two phases. It reads the scheduler
 * class ID from the task properties, loads that task's details, and copies the linked customer ID
 * and the login ID of the linked user into static fields of InvHPWarrantyScanUtil. With the
 * server's proxy settings it then either checks the status of a job already submitted, scheduling
 * result processing once that job has finished, or submits a new scan. Any exception removes the
 * stored HP_JOB_ID parameter and disables the result-processing scheduler.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

public class InvHPWarrantyScanTaskScheduler implements SchedulerExecutionInterface
{
  private Logger logger = Logger.getLogger("InventoryLog");
  private String sourceClass = "InvHPWarrantyScanTaskScheduler";
  
	@Override
	public void executeTask(Properties taskProps)
	{
    String sourceMethod = "executeTask";
    SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory Warranty Scan Scheduled Task Starts********************");
    
    DeviceMgmtTaskUtil taskUtil = DeviceMgmtTaskUtil.getInstance();
    // Start time in whole seconds since the epoch; it is used only in the log line below.
    Long startTime = new Long(System.currentTimeMillis() / 1000);
    SyMLogger.info(logger, sourceClass, sourceMethod, "executeTask() invoked at "+startTime);
    try
    {
      // A missing or non-numeric schedulerClassID makes Long.valueOf throw NumberFormatException,
      // which lands in the catch block below and triggers its cleanup.
      Long schedulerClassID = Long.valueOf((String)taskProps.get("schedulerClassID")).longValue();
      DataObject taskDetailsDO = taskUtil.getSchTaskDetailsDO(schedulerClassID);
       // The customer and user relations are optional; when a table or row is absent, the matching
       // static field keeps whatever value it held before this run.
       if(taskDetailsDO.containsTable("TaskToCustomerRel")){
        Row taskToCustRelRow = taskDetailsDO.getRow("TaskToCustomerRel");
        if(taskToCustRelRow!=null)
        {
          InvHPWarrantyScanUtil.getInstance();
          InvHPWarrantyScanUtil.customerID = (Long) taskToCustRelRow.get("CUSTOMER_ID");
        }
      }
      if(taskDetailsDO.containsTable("TaskToUserRel"))
      {
        Row row = taskDetailsDO.getRow("TaskToUserRel");
        if(row!=null){
          InvHPWarrantyScanUtil.getInstance();
          InvHPWarrantyScanUtil.technicianID = DMUserHandler.getLoginIdForUserId((Long) row.get("USER_ID"));
        }
      }
      // Proxy settings are read once and passed to both the status check and the new-job
      // submission.
      Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
      if(InvHPWarrantyScanUtil.getInstance().isPreviousJobPending())
      {
        SyMLogger.info(logger, sourceClass, sourceMethod, "Previous job is pending to check status. So going to check status of that one.");
        // Result processing is scheduled only on a true result; on false this run does nothing
        // more.
        if(InvHPWarrantyScanUtil.getInstance().getStatusOfPreviousJob(proxyProps))
        {
          SyMLogger.info(logger, sourceClass, sourceMethod, "Previous job is completed. so going to schedule the result processing scheduler so that it will starts its execution in next 5 minutes.");
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(new Date(System.currentTimeMillis()));
          
          //with 5 min trigger interval.
          calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 5);
          // The calendar gives the first run five minutes from now, and "minutes" with 5 are
          // passed as the repeat unit and interval.
          InvHPWarrantyScanUtil.getInstance().scheduleHPWarrantyResultProcessingTask(calendar, "minutes", 5);
        }
      }
      else
      {
        SyMLogger.info(logger, sourceClass, sourceMethod, "No job is submitted till now. Going to create a new warranty job");
        // An empty Hashtable is passed as the first argument, with the same proxy settings used
        // for the status check.
        InvHPWarrantyScanUtil.getInstance().executeWarrantyScan(new Hashtable(), proxyProps);
      }
      
      SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory Warranty Scan Scheduled Task Ends********************");
      SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Warranty Scan Task Scheduled.");
    }
    catch (Exception ex)
    {
      //delete the parameter in case of any exception.
      InvDBUtil.deleteInvParameter("HP_JOB_ID");
      // The error is logged after the job parameter is deleted, and the result-processing
      // scheduler is disabled last.
      SyMLogger.error(logger, sourceClass, sourceMethod,
              "Caught exception  while executing task: InvHPWarrantyScanTaskScheduler", ex);
      InvHPWarrantyScanUtil.getInstance().disableResultProcessingScheduler();
    }
    SyMLogger.info(logger, sourceClass, sourceMethod, "Completed execution of task InvHPWarrantyScanTaskScheduler.");
	}
}
