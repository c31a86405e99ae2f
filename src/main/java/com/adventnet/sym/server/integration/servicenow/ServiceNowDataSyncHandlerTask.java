/*
 * Scheduled task that runs one of two exclusive ServiceNow syncs. With the service-graph flag on,
 * it pushes software last-usage data, but only when software usage and SAM are both enabled.
 * Otherwise, if the integration flag equals 1, it pulls data through ServiceNowDataSyncHandler and
 * logs how long that took.
 */
package com.adventnet.sym.server.integration.servicenow;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceNowDataSyncHandlerTask implements com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface{

	String sourceClass = "ServiceNowDataSyncHandlerTask";
	Logger logger = Logger.getLogger("ServiceNowSyncLogger");
	
	@Override
	public void executeTask(Properties props) {
		String sourceMethod = "executeTask";
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		// Service graph takes precedence: while it is enabled the pull sync never runs, even when
		// the usage push is skipped.
		if(serviceNowUtil.getIsServiceGraphEnabled()){
			if(serviceNowUtil.isSoftwareUsageEnabled() && ServiceNowUtil.getInstance().isSAMEnabled()){
				// Start and end are logged as raw epoch milliseconds, not as a duration.
				Long startTime = new Long(System.currentTimeMillis());
				logger.log(Level.INFO, "********** Software Usage to ServiceNow Task is invoked at " + startTime + " **********");
				ServiceNowInvDataHandler.getInstance().softwareLastUsage();
				Long Endtime = new Long(System.currentTimeMillis());
				logger.log(Level.INFO, "********** Software Usage to ServiceNow Task is ended at " + Endtime + " **********");
			}
		}
		else if (serviceNowUtil.getIsServiceNowEnabled()==1)
		{
		SyMLogger.info(logger, sourceClass, sourceMethod, "ServiceNow data sync started");
		Long currentTime= System.currentTimeMillis();
		ServiceNowDataSyncHandler.getInstance().syncDataFromServiceNow();
		// Integer division truncates, so a 2500 ms sync logs as 2 seconds.
		SyMLogger.info(logger, sourceClass, sourceMethod, "Total time taken for completing servicenow data sync was " + (System.currentTimeMillis()-currentTime)/1000 + " Seconds");
		SyMLogger.info(logger, sourceClass, sourceMethod, "ServiceNow data sync completed");
		}
	}
}
