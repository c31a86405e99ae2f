/*
 * Scheduled task that has InvAlertsHandler generate license warning alerts, but only when at least
 * one computer is managed. Exceptions from the count or the alert step are logged and not passed
 * back to the scheduler.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Logger;

public class InvLicenseAlertScheduler implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger("InventoryLog");
	private Logger log = Logger.getLogger("InvSummaryLog");

	private String sourceClass = "InvScanTaskScheduler";

	/**
	 * taskProps is not read; whether alerts run depends only on the managed computer count.
	 */
	@Override
	public void executeTask(Properties taskProps) {
		String sourceMethod = "executeTask";
		SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory License Alert ********************");
		try {
			// check if any computers present
			if(InvDBUtil.getManagedComputerCount() == 0) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "No Managed Computers, Skipping License Alert Scheduler Execution..");
				return;
			}
			new InvAlertsHandler().generateLicenseWarningAlert();
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured during the License Alert Scheduler..", e);
		}
	}
}
