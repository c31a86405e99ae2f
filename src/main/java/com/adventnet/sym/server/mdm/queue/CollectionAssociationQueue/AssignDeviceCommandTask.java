/*
 * Run by the scheduler with the task properties: the command is added once, its result is handed
 * on to assign it to the listed devices, and any failure is logged rather than thrown.
 */
package com.adventnet.sym.server.mdm.queue.CollectionAssociationQueue;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the command named "commandName" to the command repository and assigns it to each device of
 * "deviceList" (resource ids), as queued through AssociationQueueHandler.
 */
public class AssignDeviceCommandTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public void executeTask(Properties taskProps) {
        // These casts run before the try, so a value of another type throws ClassCastException out
        // of the task, while a missing key just gives null.
        String commandName = (String) taskProps.get("commandName");
        List deviceList = (List) taskProps.get("deviceList");
        try {
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            repository.assignCommandToDevices(repository.addCommand(commandName), deviceList);
            LOGGER.log(Level.INFO, "Command {0} assigned to devices {1}", new Object[] { commandName, deviceList });
        } catch (Exception e) {
            // A command that was already added stays added when its assignment fails, since
            // nothing here removes it.
            LOGGER.log(Level.SEVERE, "Exception while assigning command " + commandName + " to devices", e);
        }
    }
}
