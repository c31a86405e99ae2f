package com.adventnet.sym.server.mdm.command;

import com.me.mdm.server.command.CommandStatusHandler;

import org.json.JSONObject;

/**
 * Lookups on the commands sent to devices.
 */
public class CommandQueryGenerator {

    /** The user who initiated the device's latest command of this name (CommandHistory.ADDED_BY); null when unknown. */
    public static Long getCommandInitiatedUserId(String commandName, Long resourceID) {
        Long commandID = DeviceCommandRepository.getInstance().getCommandID(commandName);
        if (commandID == null) {
            return null;
        }
        JSONObject commandInfo = CommandStatusHandler.getRecentCommandInfo(resourceID, commandID);
        return commandInfo.has("ADDED_BY") && !commandInfo.isNull("ADDED_BY") ? commandInfo.getLong("ADDED_BY") : null;
    }
}
