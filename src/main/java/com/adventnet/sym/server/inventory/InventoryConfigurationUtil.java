package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled inventory scans (operation 97, task inventory_scheduled_scan) and file scans (operation 9000, task
 * inventory_scheduled_file_scan) of each technician, found by their schedule names (InvUtil.getScheduleNameForInvTechnician).
 */
public class InventoryConfigurationUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static InventoryConfigurationUtil instance = null;

    public static synchronized InventoryConfigurationUtil getInstance() {
        if (instance == null) {
            instance = new InventoryConfigurationUtil();
        }
        return instance;
    }

    /** The task of the technician's scheduled scan of that kind for the customer; null when none is scheduled. */
    public Long getTaskIDForTechnician(String taskName, Long technicianID, Long customerID) {
        int operationType = "inventory_scheduled_file_scan".equals(taskName) ? 9000 : 97;
        String scheduleName = InvUtil.getScheduleNameForInvTechnician(operationType, customerID, technicianID);
        return ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(scheduleName) ? ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(scheduleName) : null;
    }

    /** As above, for the default customer. */
    public Long getTaskIDForTechnician(String taskName, Long technicianID) {
        return getTaskIDForTechnician(taskName, technicianID, CustomerInfoUtil.getInstance().getDefaultCustomer());
    }

    /** Removes the task's schedule; with deleteTask its scan runs no more at all. */
    public void removeScheduleDetails(Long taskID, boolean deleteTask) {
        try {
            String scheduleName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(taskID);
            if (scheduleName == null) {
                return;
            }
            if (deleteTask) {
                ApiFactoryProvider.getSchedulerAPI().removeScheduler(scheduleName);
            } else {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, scheduleName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing the schedule of task " + taskID, ex);
        }
    }
}
