/*
 * Scheduler task that logs a start message, calls LinuxUtils.LinuxNonSecurityPackagesList for
 * Linux patch automation, and catches any exception as a logged warning, so executeTask never
 * throws to the scheduler.
 */
package com.me.galderel.server.task;

import com.me.dcop.patch.util.LinuxUtils;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxNonSecurityPackageAutomationTask implements SchedulerExecutionInterface {

    private Logger logger;

    public LinuxNonSecurityPackageAutomationTask()
    {
        // Every instance looks up the same named "PatchManagementLogger" logger.
        logger = Logger.getLogger("PatchManagementLogger");
    }

    @Override
    public void executeTask(final Properties props)
    {
        try {
            logger.log(Level.INFO, "Linux Non Security Package Automation task is inprogress");
            // Failures are logged with the exception and stack trace. The completion message is
            // logged only when the call succeeded.
            new LinuxUtils().LinuxNonSecurityPackagesList();
            logger.log(Level.INFO, "Linux Non Security Package Automation task is completed");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while execute LinuxNonSecurityPackageAutomationTask", ex);
        }
    }

}
