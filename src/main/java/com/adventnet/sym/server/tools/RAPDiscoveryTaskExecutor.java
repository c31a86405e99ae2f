/*
 * Static helpers around RAPDiscoveryTask. executeTaskNow submits that task to the scheduler right
 * away, unless the shared task list already holds an entry for the requested resource type. The
 * task list is a Hashtable keyed by resource type and stored in the cache under "taskList". Each
 * list method reads it, changes it if needed, writes it back and is synchronized on the class.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPDiscoveryTaskExecutor 
{
    /**
     * Passed with every cache call on "taskList".
     */
    private static final int THREAD_POOL = 2;
    private static String sourceClass = RAPDiscoveryTaskExecutor.class.getSimpleName();
    private static Logger logger = Logger.getLogger("ADLogger");

    /**
     * This method invokes the task directly and not based on schedule
     * 
     */
    public static void executeTaskNow(Properties domainProps) throws SyMException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "executeTaskNow"); //No I18N
        Integer resourceType = null;
        logger.log(Level.INFO, "{0}Invoked with attributes: {1}", new Object[] {sourceMethod,domainProps});
        try {
            // Null properties become an empty Properties, so the scheduler always gets a non-null
            // object.
            if (domainProps != null) {
                resourceType = (Integer) domainProps.get("RESOURCE_TYPE"); //No I18N
            }
            else {
                domainProps = new Properties();
            }
            if (resourceType == null) {
                logger.log(Level.WARNING, "{0}RESOURCE_TYPE is null. Setting to UNKNOWN", sourceMethod);
                // The default of 111 is used only for the check below and is not written into
                // domainProps; the task applies the same default when it runs.
                resourceType = 111;
            }
            Object taskObj = RAPDiscoveryTaskExecutor.getTaskFromList(resourceType);
            if (taskObj != null) {
                logger.log(Level.WARNING, "RAPDiscoveryTaskExecutor is already running with given properties: {0}", domainProps);
                // Error code 1012 tells the caller that a task of this type is registered.
                throw new SyMException(1012, "RAPDiscoveryTaskExecutor is already running", null);
            }

            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", RAPDiscoveryTask.TASK_NAME); // No I18N
            taskInfoMap.put("schedulerTime", System.currentTimeMillis()); // No I18N

            logger.log(Level.INFO,"Task Info which is passed to Scheduler.executeAsynchronously(): {0} and with userProps: {1}",new Object[]{taskInfoMap, domainProps});
            String taskClassName = RAPDiscoveryTask.class.getName();
            // Runs RAPDiscoveryTask by class name on "asynchThreadPool"; the task adds itself to
            // the list only once it starts.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, domainProps, "asynchThreadPool"); //No I18N

        }
        catch (SyMException ex) {
            // SyMException is passed through unchanged so the 1012 code reaches the caller;
            // anything else is wrapped with code 1001.
            throw ex;
        }
        catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }
    
    public synchronized static Object getTaskFromList(Integer resourceType) {
        // Returns null when the cache has no list yet, e.g. before any task has registered.
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", THREAD_POOL);
        if (taskList == null) {
            return null;
        }
        return taskList.get(resourceType);
    }
    public synchronized static void addToTaskList(Integer resourceType, final Object updateTask) {
        logger.log(Level.INFO, "Adding to RAPDiscoveryTaskExecutor List: ResourceType: {0}   TaskObject: {1}",new Object[]{resourceType, updateTask});
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", THREAD_POOL);
        // The table is created on first use and written back below, so the cache holds the new
        // entry. Hashtable rejects a null key or value, so a null resourceType or task throws.
        if(taskList == null) {
            taskList = new Hashtable();
        }
        taskList.put(resourceType, updateTask);
        ApiFactoryProvider.getCacheAccessAPI().putCache("taskList",taskList, THREAD_POOL);
    }
    public synchronized static Object removeFromTaskList(Integer resourceType) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("taskList", THREAD_POOL);
        if (taskList == null) {
            return null;
        }
        // Returns the removed task, or null when no entry existed; the table is written back
        // either way.
        Object removed = taskList.remove(resourceType);
        ApiFactoryProvider.getCacheAccessAPI().putCache("taskList",taskList, THREAD_POOL);
        logger.log(Level.INFO, "Removing from RAPDiscoveryTaskExecutor List: ResourceType: {0}   TaskObject: {1}",new Object[]{resourceType,removed});
        return removed;
    }
    /**
     * True only while an entry for the type is present in the cached list.
     */
    public synchronized static boolean isUpdateInProgress(Integer resourceType) {
        Object taskObj = getTaskFromList(resourceType);
        return (taskObj != null);
    }
}
