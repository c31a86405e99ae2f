/*
 * Hands the resource ID, the command UUID and the device UDID to the lock screen builder. Its
 * string result is returned as it is.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;

import java.util.HashMap;

public class LockScreenQueryGenerator implements CommandQueryCreator {
	public String createCmdQuery(DeviceCommand deviceCmd, String strUDID,Long resourceID, HashMap requestMap)
	{
		return PayloadHandler.createLockScreenCommand(resourceID, deviceCmd.commandUUID, strUDID);
	}
}
