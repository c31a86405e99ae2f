/*
 * Runs a quick-update sync only when conditions allow. The static sync runs first, and the
 * per-customer sync follows only when that step reports success. Exceptions are logged as warnings
 * and the end banner is still written.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 *Executes the QuickUpdates.
 */
public class QuickUpdatesTask implements SchedulerExecutionInterface{


	private Logger logger = Logger.getLogger("PatchManagementLogger");

	@Override
	public void executeTask(Properties properties) {
		logger.log(Level.INFO, "**********************Executing Quick Update Task Started *************************");
		try{
		String syncstatus = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
		boolean isDisabled =ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
		// The run is skipped when AutoUpdateDBScheduler is disabled, or when dbupdate_inprogress
		// holds anything other than null or "false". It is also skipped when
		// QuickUpdatesUtil.allowQuickUpdates returns false.
		if(!isDisabled && (syncstatus==null || (syncstatus!=null && syncstatus.equals("false"))) && QuickUpdatesUtil.allowQuickUpdates() ){
			QuickUpdatesUtil  quickUpdatesUtil = new QuickUpdatesUtil();
			// staticAVSync returns a status code. Only 0 lets the customer sync follow; any other
			// value ends the run after logging it.
			int executionStatus = quickUpdatesUtil.staticAVSync(true);
			logger.log(Level.INFO, "Execution status of quick update task == "+executionStatus);
			if(executionStatus == 0){//task succeeded
				quickUpdatesUtil.customerAVSync();
			}
		}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception in QuickUpdatesTask ",e);
		}
		logger.log(Level.INFO, "**********************Executing Quick Update Task Ended *************************");
	}
}
