/*
 * Runs a scheduled agent or distribution-server job chosen by operationType, then records how the
 * task ended. Types 11 and 12 go to an AgentDistributor and types 21 and 22 go to a
 * DSInstallManager. Each is built from the same taskProps, so any list added to taskProps
 * beforehand reaches it. After the job runs, a taskStatusProps entry, if present, is written for
 * the task. On any exception a FAILED record is written instead. Scan tasks are the exception in
 * both paths: their TaskDetails row is deleted rather than updated.
 */
package com.adventnet.sym.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentDistributor;
import com.adventnet.sym.server.distributionserver.DSInstallManager;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCGeneralTaskExecutor implements SchedulerExecutionInterface 
{

	private Logger logger = Logger.getLogger(DCGeneralTaskExecutor.class.getName()); //No I18N
	@Override
	public void executeTask(Properties taskProps) 
	{
		Long taskId= (Long)taskProps.get("taskId");
		Integer operationType = (Integer) taskProps.get("operationType");
		List resourceList= (List)taskProps.get("devices");
		try
		{
			if(operationType == 12){	// no i18N
				List compatibleRes = SoMUtil.getInstance().getAgentVersionCompatibleResource(resourceList);
				// Works on a copy so removeAll leaves the caller's devices list intact. For
				// example, devices [a,b,c] with compatible [a] gives notCompatible [b,c].
				List notCompatibleRes=new ArrayList(resourceList);                                                  
				// When the compatible list is null or empty, every device stays in the
				// not-compatible list.
				if((compatibleRes != null) && (compatibleRes.size() >0) ){
					notCompatibleRes.removeAll(compatibleRes);
				}          
				logger.log(Level.INFO,"Compatible Devices for agent uninstallation using NS is Compatible Agents- {0}",new Object[]{compatibleRes});					//No I18N
				logger.log(Level.INFO,"Not Compatible Devices for agent uninstallation using NS is Compatible Agents- {0}",new Object[]{notCompatibleRes}); 		//No I18N
				// Both lists must be in taskProps before the AgentDistributor is constructed from
				// it.
				taskProps.put("compatibleResList", compatibleRes);
				taskProps.put("notCompatibleResList", notCompatibleRes);
			}
			if(operationType == 11 || operationType == 12){
				AgentDistributor agDist=new AgentDistributor(taskProps);
				agDist.distributeAgents();
			}
			else if(operationType == 21 || operationType==22){
				DSInstallManager dsMgr=new DSInstallManager(taskProps);
				dsMgr.startDSInstallation();
			}
			// This is read only after the job has run, and no status is written when it is absent.
			Properties taskStatusProps = (Properties) taskProps.get("taskStatusProps");
			if(taskStatusProps != null){
				if(PatchUtil.getInstance().isScanTask(taskId)){
					Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, QueryConstants.EQUAL);									
					DataAccess.delete("TaskDetails", crit); //NO I18N
				}else{			
					TaskUtil.getInstance().updateTaskDetails(taskId,taskStatusProps);
				}
			}
		}
		catch (Exception ex){
			// Failure record: STATUS FAILED, the current time and the exception message, or the
			// exception text when there is no message.
			Properties taskFailed= new Properties();
			taskFailed.put("STATUS","FAILED"); //NO I18N
			taskFailed.put("COMPLETIONTIME",new Long(System.currentTimeMillis()));
			taskFailed.put("REMARKS",ex.getMessage() != null ? ex.getMessage() : ex.toString());
			try{
				// Failure handling uses the same scan-task split as the success path. Only
				// non-scan tasks get the FAILED record and a mail built from the task's stored
				// properties.
				if(PatchUtil.getInstance().isScanTask(taskId)){
					Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, QueryConstants.EQUAL);									
					DataAccess.delete("TaskDetails", crit); //NO I18N
				}else{
					TaskUtil.getInstance().updateTaskDetails(taskId,taskFailed);
					SyMUtil.getInstance().sendMail(TaskUtil.getInstance().getTaskProperties(taskId));
				}
			}
		    catch(Exception ex2){
		    	// An error while recording the failure is only logged, so the original exception
		    	// is still logged below.
		    	logger.log(Level.INFO,"Caught exception while logging task error details ",ex2);
		    }
		    logger.log(Level.INFO,"Unable to execute the task ",ex);
		}
	}

}
