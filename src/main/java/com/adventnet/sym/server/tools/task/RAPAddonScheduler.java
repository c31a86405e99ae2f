/*
 * Scheduled task that turns on the RAP add-on promotion by setting the RAPAddonPromotion parameter
 * to "true" and then writing a security one-line log entry. If the update fails, that entry is
 * skipped and the exception is logged as SEVERE; nothing retries it.
 */
package com.adventnet.sym.server.tools.task;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPAddonScheduler implements SchedulerExecutionInterface {
    private static Logger logger = Logger.getLogger("RAPAddonLogger");

    @Override
    public void executeTask(Properties taskProps) {
        try {
            SyMUtil.updateSyMParameter("RAPAddonPromotion", "true");
            SecurityOneLineLogger.log("Tools_Management", "RAP Addon", "RAP Addon promotion banner scheduler has run successfully", Level.INFO);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"SYMException while updating rapAddonPromotion value - ",e);
        }
    }
  
}
