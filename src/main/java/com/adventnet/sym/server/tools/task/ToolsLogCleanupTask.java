package com.adventnet.sym.server.tools.task;

import com.adventnet.sym.server.tools.SystemToolsLogUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsLogCleanupTask implements SchedulerExecutionInterface 
{

    public static final String TASK_NAME = "DCToolsLogCleanupTask";
    private Logger logger = Logger.getLogger(ToolsLogCleanupTask.class.getName());

    /**
     * executeTask - Overridden method which will be used to execute the task.
     * @param taskProps - additional info for executing task other than execution time.
     */
    @Override
    public void executeTask(Properties taskProps) 
    {
        Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "********** ToolsLog Cleanup Task is invoked at {0} **********", startTime);
        try {
            // Cleanup for all customers is delegated to one call. An exception goes to standard
            // error rather than the logger, and no completion is logged.
            SystemToolsLogUtil.deleteLogFilesForAllCustomers();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return "ToolsLogCleanupTask";
    }
}
