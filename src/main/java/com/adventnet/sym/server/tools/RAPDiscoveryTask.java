/*
 * Runs an Active Directory discovery for one resource type, taken from RESOURCE_TYPE in the task
 * properties, or 111 when there is none. A per-type registry in RAPDiscoveryTaskExecutor holds the
 * running task for each type. This task checks and fills that registry while locked on the
 * executor class, so a second task for the same type returns at once. Type 5 fetches valid
 * domains, type 1 discovers computers using the task properties, and any other type does no
 * discovery work.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPDiscoveryTask implements SchedulerExecutionInterface {
    // Scheduler tasks
    public static final String TASK_NAME = "RAPDiscoveryTask";

    private Logger logger = Logger.getLogger("ADLogger");
    private String sourceClass = RAPDiscoveryTask.class.getSimpleName();

    /**
     * This is an instance field that is only assigned when RESOURCE_TYPE is present or the field
     * is still null. A later call on the same object without RESOURCE_TYPE therefore reuses the
     * previous type.
     */
    private Integer resourceType = null;

    @Override
    public void executeTask(Properties taskProps) {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "executeTask");
        Long startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "{0}Task invoked at {1}", new Object[] {sourceMethod, startTime});
        logger.log(Level.INFO, "{0}Task properties : {1}", new Object[] {sourceMethod, taskProps});
        if (taskProps != null && !taskProps.isEmpty() && taskProps.get("RESOURCE_TYPE") != null) {
            resourceType = (Integer) taskProps.get("RESOURCE_TYPE");
        }
        if (resourceType == null) {
            // unknown resource type
            resourceType = 111;
        }

        // Check and add share one lock, so two tasks for one type cannot both find the slot empty.
        synchronized (RAPDiscoveryTaskExecutor.class) {
            Object taskObj = RAPDiscoveryTaskExecutor.getTaskFromList(resourceType);
            if (taskObj != null) {
                // The registered object is a task instance, so toString makes this line read as
                // "RAPDiscoveryTask: <type>".
                logger.log(Level.WARNING, "{0}Task is already running. Details : {1}", new Object[] {sourceMethod,taskObj});
                // Returns before the try block, so the finally block never removes the entry owned
                // by the running task.
                return;
            }

            RAPDiscoveryTaskExecutor.addToTaskList(resourceType, this);
        }
        
        try {
            logger.log(Level.INFO, "{0}Executing task", sourceMethod);
            if (resourceType.intValue() == 5) {
                ADAccessProvider.getInstance().getValidDomains();
            }
            else if (resourceType.intValue() == 1) {
                ADAccessProvider.getInstance().discoverComputersAndPopulate(taskProps);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing RAPDiscoveryTask", ex);
        }
        finally {
            Long endTime = System.currentTimeMillis();
            logger.log (Level.INFO, "{0}Task completed at {1}", new Object[] {sourceMethod, endTime});
            // Removal sits in finally so the slot is freed even after an exception. Exceptions are
            // logged, not rethrown.
            RAPDiscoveryTaskExecutor.removeFromTaskList(resourceType);
        }

    }
    public void stopTask() throws Exception {
        String sourceMethod = "stopTask"; //NO I18N
        logger.log(Level.INFO, "{0}Stop task invoked", sourceMethod);
    }
    public String toString() {
        return "RAPDiscoveryTask: "+resourceType;
    }
}
