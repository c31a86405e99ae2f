/*
 * Scheduled task that refreshes the feedback summary for one package and records the outcome. In
 * order, it writes the settings with status 2, recomputes the summary count, and passes 3 to the
 * sync status check. It then logs an event that names the app and the user from the task
 * properties. If any of these steps throws, it rewrites the settings with status 4 and the
 * exception message.
 */
package com.me.mdm.server.apps.config.feedback.task;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.apps.config.feedback.AppFeedbackUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppFeedbackSummaryUpdateTask implements SchedulerExecutionInterface {
	
	private static Logger logger =  Logger.getLogger("MDMAppMgmtLogger");

	@Override
	public void executeTask(Properties taskDetails) {
		logger.log(Level.INFO, "Inside AppFeedbackSummaryUpdateTask : {0}", taskDetails);
		// Read before the try so the catch block can still use them when it writes the failure
		// status.
		Long packageId = (Long) taskDetails.get("PACKAGE_ID");
		Long customerId = (Long) taskDetails.get("CUSTOMER_ID");
		try {
			AppFeedbackUtil.addOrUpdateAppFeedbackSettingsInDO(packageId, customerId, Boolean.TRUE, 2, null);
			AppFeedbackUtil.updateAppFeedbackSummaryCountForPackage(packageId, customerId);
			AppFeedbackUtil.checkAndUpdateSyncStatus(packageId, customerId, 3);
			List packageIds = new ArrayList();
			packageIds.add(packageId);
			// The map is keyed by package ID; if it holds no name for this package, null is passed
			// as the app name.
			Map<Long, String> appNames = AppsUtil.getInstance().getAppsNameFromPackageIds(packageIds);
			String userName = (String) taskDetails.get("userName");
			MDMEventLogHandler.getInstance().MDMEventLogEntry(72519, null, userName, "mdm.actionlog.appfeedback.sync", appNames.get(packageId), customerId);
			logger.log(Level.INFO, "AppFeedbackSummaryUpdateTask Succeeded for packageId: {0}", packageId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in AppFeedbackSummaryUpdateTask()", ex);
			// Runs outside any try block, so an exception thrown here propagates to the caller of
			// executeTask.
			AppFeedbackUtil.addOrUpdateAppFeedbackSettingsInDO(packageId, customerId, Boolean.TRUE, 4, ex.getMessage());
		}
	}

}
