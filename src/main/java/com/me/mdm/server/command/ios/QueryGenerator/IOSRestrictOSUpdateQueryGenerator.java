/*
 * Makes the OS update restriction query from a profile stored on disk, not from a payload built in
 * memory. The file path is the customer data root joined with the command's relative file path.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.HashMap;

public class IOSRestrictOSUpdateQueryGenerator implements CommandQueryCreator {

	public String createCmdQuery(DeviceCommand deviceCommand, String strUDID,Long resourceID, HashMap requestMap) {
		String absolutePackagePath=MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath();

		// The command file path is relative. It must not start with a separator, or the joined
		// path would hold a doubled separator.
		String profilePath =absolutePackagePath+ File.separator+deviceCommand.commandFilePath;

		// The file's content is returned unchanged as the command query.
		String profilePayload = PayloadHandler.readProfileFromFile(profilePath);

		return  profilePayload;
	}

}
