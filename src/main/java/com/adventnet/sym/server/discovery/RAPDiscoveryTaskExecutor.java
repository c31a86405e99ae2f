/*
 * Schedules RAPDiscoveryTask and keeps the shared registry of running discovery tasks. The
 * registry is a Hashtable stored in the cache under "taskList" with cache type 2, and it maps a
 * resource type to the task object running it. executeTaskNow refuses to schedule when that type
 * already has an entry, and otherwise hands the task class name, a task info map and the
 * properties to the scheduler. The task itself then calls addToTaskList and removeFromTaskList
 * around its work. The registry methods are static synchronized, so within one JVM they are
 * serialized on this class. Each one reads the Hashtable from the cache, changes it, and writes it
 * back.
 */
package com.adventnet.sym.server.discovery;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPDiscoveryTaskExecutor {

    private static Logger logger = Logger.getLogger("ADLogger");

    /**
     * Schedules RAPDiscoveryTask for asynchronous execution.
     * @param domainProps
     * @throws SyMException
     */
    public static void executeTaskNow(Properties domainProps) throws SyMException {

       /* resourceType
            * 1 - Computers
            * 5 - All Valid Domains
            * 111 - UNKNOWN
        */
        Integer resourceType = null;
        logger.log(Level.INFO, "RAPDiscoveryTaskExecutor: excuteTaskNow() invoked with attributes: " + domainProps);

        try {

            // Props should not be null. But if we missed something, create an empty one
            if (domainProps != null) {
                // The cast requires an Integer value; any other type ends up wrapped as
                // SyMException 1001 by the catch below.
                resourceType = (Integer) domainProps.get("RESOURCE_TYPE");
            } else {
                // The scheduler always receives non-null properties; the task will find no
                // RESOURCE_TYPE in them and default to 111 as well.
                domainProps = new Properties();
            }

            if (resourceType == null) {
                logger.log(Level.WARNING, "RAPDiscoveryTaskExecutor: excuteTaskNow() invoked with RESOURCE_TYPE as null. Setting to UNKNOWN");
                // Unknown requests are still scheduled; the task then registers under 111 but runs
                // no discovery.
                resourceType = 111;
            }
            // A pre-check for the caller: if a type 1 task is registered, a second type 1 request
            // gets SyMException 1012 instead of being queued.
            Object taskObj = getTaskFromList(resourceType);
            if (taskObj != null) {
                logger.log(Level.WARNING, "RAPDiscoveryTaskExecutor is already running with given properties: " + domainProps);
                throw new SyMException(1012, "RAPDiscoveryTaskExecutor is already running", null);
            }

            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", RAPDiscoveryTask.TASK_NAME);
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());

            logger.log(Level.INFO, "Task Info which is passed to Scheduler.executeAsynchronously(): " + taskInfoMap + " and with userProps: " + domainProps);
            String taskClassName = RAPDiscoveryTask.class.getName();
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, domainProps);
        } catch (SyMException se) {
            // Rethrown as is so that code 1012 reaches the caller rather than being wrapped as
            // 1001.
            throw se;
        } catch (Exception ex) {
            // Every other failure, such as a scheduler error or a bad cast, is reported as code
            // 1001 with the cause attached.
            throw new SyMException(1001, ex);
        }

    }

    /**
     * Replaces any existing entry for the same type; Hashtable rejects a null key or value with
     * NullPointerException.
     */
    public static synchronized void addToTaskList(Integer resourceType, Object updateTask) {
        logger.log(Level.INFO, "Adding to RAPDiscoveryTaskExecutor List: ResourceType: " + resourceType + "   TaskObject: " + updateTask);

        // The list is created on first use, when the cache holds nothing under this key.
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", 2);

        if (taskList == null) {
            taskList = new Hashtable();
        }
        taskList.put(resourceType, updateTask);
        // The changed table is written back so that later reads from the cache see it.
        ApiFactoryProvider.getCacheAccessAPI().putCache("taskList", taskList, 2);
    }

    /**
     * Returns the removed task object, or null when no list or no entry exists.
     */
    public static synchronized Object removeFromTaskList(Integer resourceType) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", 2);
        if (taskList == null) {
            return null;
        }
        Object removed = taskList.remove(resourceType);
        ApiFactoryProvider.getCacheAccessAPI().putCache("taskList", taskList, 2);
        logger.log(Level.INFO, "Removing from RAPDiscoveryTaskExecutor List: ResourceType: " + resourceType + "   TaskObject: " + removed);
        return removed;
    }

    public static synchronized Object getTaskFromList(Integer resourceType) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", 2);
        if (taskList == null) {
            return null;
        }
        return taskList.get(resourceType);
    }

    /**
     * True only while an entry for the type is registered; the nested synchronized call re-enters
     * the same class lock.
     */
    public static synchronized boolean isUpdateInProgress(Integer resourceType) {
        Object taskObj = getTaskFromList(resourceType);
        return (taskObj != null);
    }
}
