/*
 * Scheduler job that starts the LinuxUtils non-security package listing on each run and logs when
 * the run starts and ends.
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
        logger = Logger.getLogger("PatchManagementLogger");
    }

    @Override
    public void executeTask(final Properties props)
    {
        try {
            logger.log(Level.INFO, "Linux Non Security Package Automation task is inprogress");
            // Any exception is logged without its stack trace, and the completion message is
            // logged even after a failure.
            new LinuxUtils().LinuxNonSecurityPackagesList();
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while execute LinuxNonSecurityPackageAutomationTask");
        }
        logger.log(Level.INFO, "Linux Non Security Package Automation task is completed");
    }

}
