/*
 * A scheduled task that sets the log level back to NORMAL and clears the stored
 * DISABLE_DEBUG_TASK_TIME and DISABLE_DEBUG_TASK_HOURS parameters. A null properties argument
 * marks a startup run, which always resets. A scheduled run resets only when its schedulerTime
 * matches the stored time, so an older schedule replaced by a newer one does nothing. Any
 * exception is logged and swallowed.
 */
package com.me.devicemanagement.onpremise.server.admin;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogLevelDisableTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger(LogLevelDisableTask.class.getName());

    @Override
    public void executeTask(Properties prop) {
        try {
            String logLevelDisableTime = SyMUtil.getSyMParameter("DISABLE_DEBUG_TASK_TIME");
            // reset log level after server startup , even if it runs as part of scheduler or not
            if (prop == null) {
                logger.log(Level.INFO, "Log level reset during server startup");
                resetLogLevel();
            } else if (logLevelDisableTime != null && !logLevelDisableTime.isEmpty()) {
                // compare schedule time with the parameter time, if its same reset the log level
                if (prop.getProperty("schedulerTime", "").equals(logLevelDisableTime)) {
                    logger.log(Level.INFO, "Log level reset during scheduled task");
                    resetLogLevel();
                } else {
                    // The stored value is parsed as epoch milliseconds only for this log line;
                    // non-numeric text throws and lands in the catch below.
                    logger.log(Level.INFO, "Already another task is set to run at {0}, hence skipping", new Date(Long.parseLong(logLevelDisableTime)));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while enabling debug mode", ex);
        }
    }

    private void resetLogLevel() throws Exception{
        // reset Log level
        logger.log(Level.INFO, "Resetting Log Level to Normal");
        // Runs before the parameters are deleted, so if it throws, they remain and a later run can
        // try again.
        SyMUtil.changeLogLevel("NORMAL");
        logger.log(Level.INFO, "Log Level has been reset to Normal");
        // delete db entry
        SyMUtil.deleteSyMParameter("DISABLE_DEBUG_TASK_TIME");   
        SyMUtil.deleteSyMParameter("DISABLE_DEBUG_TASK_HOURS");   
      
    }

}
