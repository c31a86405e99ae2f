/*
 * Scheduler entry point for the maintenance window. The email schedule sends a reminder mail. The
 * work schedule shuts down the server and starts maintenance when at least one active task's
 * preChecks passes.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MaintenanceWindowTask implements SchedulerExecutionInterface {
	private Logger logger = Logger.getLogger(MaintenanceWindowTask.class.getName());

	@Override
	public void executeTask(Properties props) {
		try {
			// If props has no scheduleName, this line throws and the catch below logs it. Any
			// other schedule name does nothing.
			if (props.getProperty("scheduleName").equalsIgnoreCase("MaintenanceEmailWorkSchedule")) {
				logger.info("Email task has been invoked");
				MaintenanceUtil.sendMaintenanceEmail("desktopcentral.admin.mw.mail.reminder");
			}

			else if (props.getProperty("scheduleName").equalsIgnoreCase("MaintenanceWorkSchedule")) {
				Boolean doMaintenance = false;
				HashMap<Integer, Properties> taskProps = MaintenanceUtil.activeMaintenanceTaskProperties("all");
				// Tasks are read by keys 1 to size, so the map must use consecutive keys starting
				// at 1. A gap yields null, and the catch then ends the run.
				for (int taskNumber = 1; taskNumber <= taskProps.size(); taskNumber++) {

					Properties currentProfileProps = taskProps.get(taskNumber);
					// task classpath
					Class classDefinition = Class.forName(currentProfileProps.getProperty("classPath"));

					// The class named in classPath needs a public no-argument constructor.
					MaintenanceAPI obj = (MaintenanceAPI) classDefinition.newInstance();
					if (obj.preChecks()) {
						doMaintenance = true;
						logger.info("Pre checks are satisfied, Starting thread");
						// One passing task is enough, so preChecks is not run on the remaining
						// tasks.
						break;
					} else {
						logger.info("Exiting as pre checks are not satisfied.");
					}
				}
				if (doMaintenance) {
					logger.info("Scheduled Server Maintenance Initiated.");
					MaintenanceUtil.shutDownServerStartMaintenanceTask();
				} else {
					logger.info("Pre checks failed for all tasks");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to start maintenance task", e);
		}
	}

}
