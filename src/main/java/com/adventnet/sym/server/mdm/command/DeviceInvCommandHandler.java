package com.adventnet.sym.server.mdm.command;

import com.me.mdm.server.command.CommandStatusHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The command history of commands the server initiates on devices (CommandHistory).
 */
public class DeviceInvCommandHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** CommandHistory.COMMAND_STATUS of a command sent and not yet answered. */
    private static final int COMMAND_INITIATED = 1;

    private static DeviceInvCommandHandler handler = null;

    public static synchronized DeviceInvCommandHandler getInstance() {
        if (handler == null) {
            handler = new DeviceInvCommandHandler();
        }
        return handler;
    }

    /**
     * Records the command as initiated by the user for the device: the device's entry of the command
     * that is still initiated is kept, otherwise a new entry is added.
     */
    public void addOrUpdateCommandInitiatedCommandHistory(Long resourceID, Long commandID, Long userId, String commandName) {
        if (commandID == null) {
            LOGGER.log(Level.WARNING, "No command {0} to record for device {1}", new Object[]{commandName, resourceID});
            return;
        }
        JSONObject status = CommandStatusHandler.getRecentCommandInfo(resourceID, commandID);
        if (status.optInt("COMMAND_STATUS", -1) != COMMAND_INITIATED) {
            status = new JSONObject();
            status.put("COMMAND_ID", commandID);
            status.put("RESOURCE_ID", resourceID);
            status.put("ADDED_BY", userId == null ? JSONObject.NULL : userId);
        }
        status.put("COMMAND_STATUS", COMMAND_INITIATED);
        CommandStatusHandler.populateCommandStatus(status);
        LOGGER.log(Level.INFO, "{0} initiated for device {1} by user {2}", new Object[]{commandName, resourceID, userId});
    }
}
