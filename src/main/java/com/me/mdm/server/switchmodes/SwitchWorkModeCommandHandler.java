/*
 * Turns a collection command task into a queued device command. Only when the task's command name
 * is "CurrentWorkModeDetails", ignoring case, does it add that command for the task's devices and
 * notify them. Any other name, or a null or empty one, does nothing.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchWorkModeCommandHandler {

    private Logger logger = Logger.getLogger("InventoryLog");

    public void initCommandTask(CollectionCommandTaskData commandTaskData) {
        List deviceList = commandTaskData.getResourceList();
        Long customerId = commandTaskData.getCustomerId();
        String commandName = commandTaskData.getCommandName();
        try {
            // The null and empty checks run first, so equalsIgnoreCase is never called on a null
            // name.
            if (commandName != null && !commandName.isEmpty() && commandName.equalsIgnoreCase("CurrentWorkModeDetails")) {
                DeviceCommandRepository.getInstance().addCurrentWorkModeDetails(deviceList);
                // The notification goes to the same device list, after the command has been added.
                NotificationHandler.getInstance().SendNotification(deviceList, 1);
                logger.log(Level.INFO, "Added {0} command to deviceList - {1} for customer - {2}", new Object[]{commandName, deviceList, customerId});
            }
        } catch (Exception ex) {
            // Failures are logged at SEVERE with the stack trace and not rethrown, so the task caller never sees them.
            logger.log(Level.SEVERE, "Exception while adding " + commandName + " command to deviceList - " + deviceList + " for customer - " + customerId, ex);
        }
    }
}
