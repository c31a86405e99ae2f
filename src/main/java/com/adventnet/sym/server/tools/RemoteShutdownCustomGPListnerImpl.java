/*
 * Keeps remote shutdown tasks in line with the custom groups they were created from, reacting to
 * custom-group events. For deletions and modifications, it asks RemoteShutdownUtil for the task
 * IDs tied to the group and returns early when there are none. It changes only the tasks whose
 * setting says custom group changes should be reflected. Exceptions are logged at SEVERE and not
 * rethrown.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Impl class for Custom Group Listener for remote shutdown task.
 */
public class RemoteShutdownCustomGPListnerImpl implements CustomGroupListener {

    private static Logger logger = Logger.getLogger("RemoteShutdownLogger");

    /**
     * This method is not implemented. <br>
     * So just return;
     */
    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
    }

    /**
     * This method removes the computers of this custom group from every
     * shutdown task created with it, if the task reflects custom group changes.
     */
    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
        try {
            // A null list and an empty list both mean no task uses the group, and both end the
            // method.
            List taskIDList = RemoteShutdownUtil.getInstance().getListOfTaskIDs(cgEvent.customGroupID);
            if (taskIDList == null || taskIDList.isEmpty()) {
                logger.log(Level.INFO, " No Shutdown task has been created with this group id : {0}.  So Method returning...", new Object[]{cgEvent.customGroupID});
                return;
            }
            Iterator iterator = taskIDList.iterator();
            while (iterator.hasNext()) {
                // The list is raw, so each element is cast to Long; a non-Long element throws
                // ClassCastException, the catch logs it, and processing of all later tasks ends.
                Long taskID = (Long) iterator.next();
                boolean reflectChanges = RemoteShutdownUtil.getInstance().isCustomGroupChangesToBeReflected(taskID);
                if (reflectChanges) {
                    // Tasks that do not reflect group changes are skipped silently here, whereas
                    // customGroupModified logs each skipped task.
                    RemoteShutdownUtil.getInstance().deleteComputersFromTask(taskID, cgEvent.customGroupID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while executing the event customGroupDeleted(" + cgEvent.customGroupID + ") for remote shutdown", ex);
        }
    }

    /**
     * This method synchronizes the custom group modification.
     * <br> For every shutdown task that reflects custom group changes, the
     * computers added to or removed from the custom group are added to or
     * removed from the task.
     */
    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
        logger.log(Level.INFO, "Entering customGroupModified method for Custom Group Id - {0}", new Object[]{cgEvent.customGroupID});
        try {
            List taskIDList = RemoteShutdownUtil.getInstance().getListOfTaskIDs(cgEvent.customGroupID);
            if (taskIDList == null || taskIDList.isEmpty()) {
                logger.log(Level.INFO, "No Shutdown task has been created with this group id : {0}.  So Method returning...", new Object[]{cgEvent.customGroupID});
                return;
            }
            Iterator iterator = taskIDList.iterator();
            while (iterator.hasNext()) {
                Long taskID = (Long) iterator.next();
                boolean reflectChanges = RemoteShutdownUtil.getInstance().isCustomGroupChangesToBeReflected(taskID);
                if (!reflectChanges) {
                    logger.log(Level.INFO, "Custom Group changes need not be reflected in this task : {0}", new Object[]{taskID});
                    continue;
                }
                // Both lists are computed from the group and the task before either change is
                // applied, so the additions made just below cannot affect which computers are
                // chosen for removal.
                List computersToAdd = RemoteShutdownUtil.getInstance().getComputersToBeAddedToTask(cgEvent.customGroupID, taskID);
                logger.log(Level.INFO, "List of computers to be added to the TaskID - {0} is {1}", new Object[]{taskID, computersToAdd.toString()});
                List computersToRemove = RemoteShutdownUtil.getInstance().getComputersToBeRemovedFromTask(cgEvent.customGroupID, taskID);
                logger.log(Level.INFO, "List of computers to be removed to the TaskID - {0} is {1}", new Object[]{taskID, computersToRemove.toString()});
                // Additions carry the group ID and removals only the task ID. An exception for one
                // task stops the loop, so later tasks in the list keep their old computers.
                RemoteShutdownUtil.getInstance().addComputersToTask(taskID, cgEvent.customGroupID, computersToAdd);
                RemoteShutdownUtil.getInstance().removeComputersFromTask(taskID, computersToRemove);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while executing the event customGroupModified(" + cgEvent.customGroupID + ") for remote shutdown", ex);
        }
    }

}
