/*
 * Scheduler entry point for alert cleanup: executeTask passes the task properties unchanged to the
 * inherited AlertsCleanupTask, adding no behaviour of its own.
 */
package com.adventnet.sym.server.alerts;

import com.me.devicemanagement.framework.server.alerts.AlertsCleanupTask;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Logger;

public class DCAlertsCleanupTask extends AlertsCleanupTask implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger(DCAlertsCleanupTask.class.getName());

	@Override
	public void executeTask(Properties taskProps) {
		super.executeTask(taskProps);
	}

}
