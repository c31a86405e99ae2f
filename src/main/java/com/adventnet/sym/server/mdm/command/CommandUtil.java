package com.adventnet.sym.server.mdm.command;

/**
 * Command look-ups shared by the command handlers.
 */
public class CommandUtil {

    /** The COMMAND_ID of the command with this UUID (MdCommands), or null when there is none. */
    public static Long getCommandIDFromCommandUUID(String commandUUID) {
        return DeviceCommandRepository.getInstance().getCommandID(commandUUID);
    }
}
