/*
 * Runs patch-management tasks on the scheduler. executeAsync creates a TaskDetails row, stores its
 * id under "taskId" in the properties and queues this class on the "asynchThreadPool" pool.
 * executeTask takes an existing task id or creates one, maps the task to customers, turns
 * "operationType" into an Integer, then runs PatchTaskExecutor. While it runs, the
 * DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS DB parameter is set around the run when requested.
 * Afterwards the TaskDetails row is either deleted for scan tasks or updated with the final
 * status. On any exception the row is deleted for scan tasks, or marked FAILED with a mail sent
 * for other tasks.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchGeneralTaskExecutor implements SchedulerExecutionInterface
{
	private Logger logger = Logger.getLogger(PatchGeneralTaskExecutor.class.getName());
	/**
	 * Patch DB parameter key. It is set to TRUE before PatchTaskExecutor runs and back to FALSE
	 * afterwards, on both the normal and the failure path.
	 */
	static final String DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS = "DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS";

	public PatchGeneralTaskExecutor() {
		logger.log(Level.INFO, "PatchGeneralTaskExecutor constructor called");
	}
    
	/**
	 * Returns null when createTaskDetailsDO yields an empty DataObject. In that case no "taskId"
	 * is put into props before queuing.
	 */
	public Long executeAsync(Properties props) throws Exception {
		Long taskId = null;
		DataObject taskDetailsDO = DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(props);    			
		if(!taskDetailsDO.isEmpty()) {
			taskId = (Long) taskDetailsDO.getFirstValue("TaskDetails", "TASK_ID");    
		}
		if(taskId != null) {
			props.put("taskId", taskId);
		}
		// The executor is named by its class string, so the queued job gets the same props, now
		// carrying "taskId".
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor", new HashMap(), props, "asynchThreadPool");                  
		
		return taskId;    
	}	
    /**
     *
     * @param taskProp
     * This is the implemented task method for the scheduled task by patch
     */
	@Override
	public void executeTask(Properties taskProp)
	{		
	    logger.log(Level.INFO,"executeNow method called for PatchGeneralTaskExecutor");    
		DataObject taskDetailsDO;
		long taskIDTemp = -1L;
		// props and taskProp are the same object, so every put below is also seen by
		// PatchTaskExecutor and by the later taskProp reads.
		Properties props = taskProp;
		
		try {
		    
		    if(props.get("isFromScheduler") == null) {
		        // A caller-supplied flag is kept. Otherwise the presence of "taskId" marks the run
		        // as coming from the scheduler (that is, via executeAsync).
		        props.put("isFromScheduler", (props.get("taskId") != null) ? true:false);
		    }
		    
		    if(props.get("taskId")!=null)
		    {
		    	// Reuse the row created by executeAsync instead of creating a second one.
		    	taskIDTemp = (Long)props.get("taskId");
		    }
		    else
		    {
			    ArrayList patchesArrayFinal = (ArrayList) props.get("patches");
			    if((patchesArrayFinal!=null) && (patchesArrayFinal.size() >0) )
			    {
			    	int counter = patchesArrayFinal.size();
				    // The patch count, e.g. 3 patches gives COUNTER 3. It is left unset for a null
				    // or empty list.
				    props.put("COUNTER", new Integer(counter));
			    }
			    
	    		taskDetailsDO = DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(props);
	    		if(!taskDetailsDO.isEmpty()) {
	    			// If no row is created, taskIDTemp stays -1 and that value is stored as
	    			// "taskId".
	    			taskIDTemp = (Long) taskDetailsDO.getFirstValue("TaskDetails", "TASK_ID");
	    		}
		    }	

	    	props.put("taskId",taskIDTemp);  	
	    	
	    	// map the task to the customers of the target devices, or to the current customer
	    	ArrayList custIds = new ArrayList();
                 if(props.get("devices")!=null) {
                	 ArrayList resIds = (ArrayList)props.get("devices");
	                 // Customers are resolved from the target device resource ids.
	                 custIds = CustomerInfoUtil.getInstance().getCustIDsForResList(resIds);
                 }
                 // Falls back to the current customer when no devices are given or none resolve.
                 if(custIds.isEmpty()) {
                	 Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                	 if(custId!=null) {
                		 custIds.add(custId);
                	 }
                 }
                 
                 // The task-to-customer mapping is skipped only when no customer id could be found
                 // at all.
                 if(!custIds.isEmpty()) {
                	props.put("custIds", custIds);
	         	    DeviceMgmtTaskUtil.getInstance().createTaskToCustDO(props);
                 }
    	
	    	Object opType = props.get("operationType");
	    	String tempString = "";
	    	
	    	if(opType != null && opType instanceof String)
	    	{
	    		tempString = (String)props.get("operationType");
	    	}
	    	else if(opType != null && opType instanceof Integer) 
	    	{
	    		tempString = ((Integer)props.get("operationType")).toString();
	    	}
	    	else 
	    	{
	    		logger.log(Level.INFO,"Unable to execute the task. OperationType is null");
	    	}
	    	
	    	// Both "5" and 5 become Integer 5. A null or other type leaves tempString empty, and
	    	// parseInt then throws NumberFormatException, which lands in the catch block.
	    	props.put("operationType",Integer.parseInt(tempString));
            
                String downloadMissingApprovedPatch = props.getProperty("downloadMissingApprovedPatch");
                if(Boolean.parseBoolean(downloadMissingApprovedPatch))
                {
                	PatchUtil.getInstance().setPatchDBParam(DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS, Boolean.TRUE.toString());
                	logger.log(Level.INFO," DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS : TRUE");
                } 

                PatchTaskExecutor pte = new PatchTaskExecutor(taskProp);
                // Runs synchronously, so the flag reset and status update below happen only after
                // the patch work returns.
                pte.executeNow();
                
				if(Boolean.parseBoolean(downloadMissingApprovedPatch))
				{
					PatchUtil.getInstance().setPatchDBParam(DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS, Boolean.FALSE.toString());
					logger.log(Level.INFO," DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS : FALSE");
				}                    
				
                        // updating the patch task status after finishing execution of the task.
                        Properties taskStatusProps = (Properties)taskProp.get("taskStatusProps");
                        // The final status is written only when the caller supplied
                        // "taskStatusProps".
                        if(taskStatusProps!=null) {
	                        // Scan task rows are removed rather than kept with a final status.
	                        if(PatchUtil.getInstance().isScanTask(taskIDTemp)){
        						Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), Long.valueOf(taskIDTemp), QueryConstants.EQUAL);
        						DataAccess.delete("TaskDetails", crit);
        					}
        					else{
        						DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskIDTemp, taskStatusProps);
        					}
                        }
	    }       
		catch (Exception ex) 
		{
	    	// Failure details follow the same split: scan task rows are deleted, and other tasks
	    	// are marked FAILED with the exception message, or the exception text when there is
	    	// no message.
	    	Properties taskFailed = new Properties();
	    	taskFailed.put("STATUS", "FAILED");
	    	taskFailed.put("COMPLETIONTIME", new Long(System.currentTimeMillis()));
	    	taskFailed.put("REMARKS", ex.getMessage() != null ? ex.getMessage() : ex.toString());
	    	   
	    	try 
	    	{
					if(Boolean.parseBoolean(taskProp.getProperty("downloadMissingApprovedPatch"))) {
						PatchUtil.getInstance().setPatchDBParam(DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS, Boolean.FALSE.toString());
						logger.log(Level.INFO," DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS : FALSE");
					}
					// taskIDTemp is still -1 here if the failure happened before a task id was
					// obtained.
					if(PatchUtil.getInstance().isScanTask(taskIDTemp)){
						Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), Long.valueOf(taskIDTemp), QueryConstants.EQUAL);
						DataAccess.delete("TaskDetails", crit);
					}
					else{
						DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskIDTemp, taskFailed);
						SyMUtil.getInstance().sendMail(DeviceMgmtTaskUtil.getInstance().getTaskProperties(taskIDTemp));
					}
	    	}
	    	catch (Exception ex2) 
	    	{
		    	// Failures while recording the error are only logged, so executeTask itself never
		    	// throws.
		    	logger.log(Level.INFO,"Caught exception while logging task error details ", ex2);
	    	}
	    		    	
	    	logger.log(Level.INFO,"Unable to execute the task ", ex);
	    }
		
		logger.log(Level.INFO,"executeNow task is finished for PatchGeneralTaskExecutor");
	}
}
