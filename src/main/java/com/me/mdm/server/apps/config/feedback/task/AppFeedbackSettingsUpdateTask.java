/*
 * Scheduled task that turns on feedback settings for one package, but only when the package's
 * identifier is in the OEM app list. It reads the package, customer and identifier from the task
 * properties. It then writes the settings with status 0 and no message. Any exception is logged
 * and not rethrown.
 */
package com.me.mdm.server.apps.config.feedback.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.apps.config.AppConfigPolicyDBHandler;
import com.me.mdm.server.apps.config.feedback.AppFeedbackUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppFeedbackSettingsUpdateTask implements SchedulerExecutionInterface {
	
	private static Logger logger =  Logger.getLogger("MDMAppMgmtLogger");

	@Override
	public void executeTask(Properties taskDetails) {
        try {
        	logger.log(Level.INFO, "Inside AppFeedbackSettingsUpdateTask : {0}", taskDetails);
			// These casts expect the scheduler to have stored a Long, a Long and a String; any
			// other type throws ClassCastException, which the catch below logs.
			Long packageId = (Long) taskDetails.get("PACKAGE_ID");
			Long customerId = (Long) taskDetails.get("CUSTOMER_ID");
			String identifier = (String) taskDetails.get("IDENTIFIER");
			List oemApps = new AppConfigPolicyDBHandler().getOEMApps(Boolean.TRUE, Boolean.TRUE);
			// If the identifier is not in the list, the task ends without writing anything.
			if (oemApps.contains(identifier)) {
				AppFeedbackUtil.addOrUpdateAppFeedbackSettingsInDO(packageId, customerId, Boolean.TRUE, 0, null);
				logger.log(Level.INFO, "AppFeedbackSettings updated for package {0}", packageId);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in AppFeedbackSettingsUpdateTask()", ex);
		}
	}

}
