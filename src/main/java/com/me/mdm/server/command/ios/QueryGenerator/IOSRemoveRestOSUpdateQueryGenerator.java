/*
 * Builds the command text that removes an iOS OS update restriction for the collection found from
 * the command's UUID, and returns null when no payload is created.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.HashMap;

public class IOSRemoveRestOSUpdateQueryGenerator implements CommandQueryCreator {

	public String createCmdQuery(DeviceCommand deviceCommand, String strUDID,Long resourceID, HashMap requestMap) {

		String commandUUID = deviceCommand.commandUUID;
		String collectionID = MDMUtil.getInstance().getCollectionIdFromCommandUUID(commandUUID);

		PayloadHandler payloadHandler = new PayloadHandler();
		// Long.parseLong throws NumberFormatException when the collection ID is null or not
		// numeric, so such a command fails here.
		IOSCommandPayload cmdPayload = PayloadHandler.createRemoveOSUpdateRestrictionCommand(Long.parseLong(collectionID));

		return cmdPayload == null ? null : cmdPayload.toString();
	}

}
