/*
 * Builds the command that removes one profile a user installed. The payload identifier of the
 * profile to remove is found from the command UUID.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.me.mdm.server.profiles.ios.ConfigProfileRemoveHandler;

import java.util.HashMap;

public class IOSRemoveUserProfileQueryGenerator implements CommandQueryCreator{

	@Override
	public String createCmdQuery(DeviceCommand deviceCmd, String strUDID,	Long resourceID, HashMap requestMap) {
		// The same command UUID is used twice: once as the UUID of the removal command, and once
		// to look up which payload identifier to remove.
		IOSCommandPayload plCmd = PayloadHandler.createRemoveUserInstalledProfileCommand(deviceCmd.commandUUID,
                new ConfigProfileRemoveHandler().getPayloadIdentifierFromCommandUUID(deviceCmd.commandUUID));

		return plCmd.toString();
	}

}
