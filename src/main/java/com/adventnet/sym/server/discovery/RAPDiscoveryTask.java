/*
 * Runs an Active Directory discovery job chosen by the RESOURCE_TYPE task property, and allows
 * only one running job per resource type. executeTask reads the type, registers this task with
 * RAPDiscoveryTaskExecutor under that type, calls ADAccessProvider, and then deregisters the task
 * in a finally block. If a task is still registered for the same type, a second call logs a
 * warning and returns without doing any work.
 */
package com.adventnet.sym.server.discovery;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Logger;

public class RAPDiscoveryTask implements SchedulerExecutionInterface, Serializable {

    private Logger logger = Logger.getLogger("ADLogger");
    private String sourceClass = RAPDiscoveryTask.class.getSimpleName();
    private Integer resourceType = null;
    public static final String TASK_NAME = "RAPDiscoveryTask";

    @Override
    public void executeTask(Properties taskProps) {
        final String sourceMethod = "executeTask";
        Long startTime = System.currentTimeMillis();
        SyMLogger.info(logger, sourceClass, sourceMethod, "RAPDiscoveryTask  is invoked at " + startTime);
        SyMLogger.info(logger, sourceClass, sourceMethod, "User Object from RAPDiscoveryTask: " + taskProps);

        // If the property set is missing or empty, resourceType is left unchanged. If
        // RESOURCE_TYPE holds something other than an Integer, the cast fails here, before any
        // registration.
        if (taskProps != null && !taskProps.isEmpty()) {
            if (taskProps.get("RESOURCE_TYPE") != null) {
                resourceType = (Integer) taskProps.get("RESOURCE_TYPE");
            }
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "TaskInfo - attributes value at RAPDiscoveryTask " + taskProps);

        // 111 - unknown resource type
        if (resourceType == null) {
            resourceType = 111;
        }

        // The lookup and the registration happen under one lock on the executor class. Two callers
        // running this block therefore cannot both find no task for a type and both start.
        synchronized (RAPDiscoveryTaskExecutor.class) {
            Object taskObj = RAPDiscoveryTaskExecutor.getTaskFromList(resourceType);
            if (taskObj != null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "RAPDiscoveryTask is already running. Details: " + taskObj);
                return;
            }
            RAPDiscoveryTaskExecutor.addToTaskList(resourceType, (Object) this);
        }
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Executing RAPDiscoveryTask");
            // 5 - all valid domains, 1 - computers
            if (resourceType.intValue() == 5) {
                ADAccessProvider.getInstance().getValidDomains();
            } else if (resourceType.intValue() == 1) {
                ADAccessProvider.getInstance().discoverComputersAndPopulate(taskProps);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while executing RAPDiscoveryTask.", ex);
        } finally {
            Long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "RAPDiscoveryTask is completed at " + endTime);
            // This runs even when discovery throws, so a failed run does not block later runs of
            // the same type.
            RAPDiscoveryTaskExecutor.removeFromTaskList(resourceType);
        }

        SyMLogger.info(logger, sourceClass, sourceMethod, "Completed execution of RAPDiscoveryTask.");
    }

    /**
     * It only logs the call and does not interrupt an executeTask that is already running.
     */
    public void stopTask() throws Exception {
        final String sourceMethod = "stopTask";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Invoked stopTask() of  RAPDiscoveryTask.");
        // TODO Need to properly stop the Discovery Thread.
    }

    @Override
    public String toString() {
        return "RAPDiscoveryTask: " + resourceType;
    }
}
