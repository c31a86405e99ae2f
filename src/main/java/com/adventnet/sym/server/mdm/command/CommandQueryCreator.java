package com.adventnet.sym.server.mdm.command;

import java.util.HashMap;

/**
 * Builds the command text (an Apple MDM command plist) that is sent to a device for one queued
 * device command.
 */
public interface CommandQueryCreator {

    String createCmdQuery(DeviceCommand deviceCommand, String strUDID, Long resourceID, HashMap requestMap) throws Exception;
}
