/*
 * Scheduler task that runs the minimum system requirement check with alerting on (the argument
 * true), unless the feature is disabled.
 */
package com.me.galderel.server.task;

import com.me.galderel.server.serverrequirements.manager.SystemRequirementsManager;
import com.me.galderel.server.serverrequirements.utils.ServerRequirementsHelper;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemReqValidationTask implements SchedulerExecutionInterface {
    Logger logger = Logger.getLogger("SysStatusLogger");
    public SystemReqValidationTask() {

    }

    @Override
    public void executeTask(Properties props) {
        try {
            // When the feature is off, the task only logs a message and returns without running
            // any check.
            if (!ServerRequirementsHelper.isFeatureEnabled()) {
                logger.log(Level.INFO, "Running SystemReqValidationTask -this feature is disabled. terminating the scheduler.", false);
                return;
            }
            logger.log(Level.INFO, "Running SystemReqValidationTask - To check and alert on Minimum System Requirement");
            // The true argument asks the check to raise alerts; any exception it throws goes to
            // the catch below.
            SystemRequirementsManager.checkAndAlertMinimumSystemRequirement(true);
        } catch (Exception exe) {
            // Logged at SEVERE with the exception. Nothing is rethrown, so the scheduler never
            // sees the failure.
            logger.log(Level.SEVERE, "Exception raised in system requirement checker", exe);
        }

    }
}
