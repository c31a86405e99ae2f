/*
 * Builds a ScheduleOSUpdate command payload for a patch-management command. The command UUID is
 * mapped to a patch ID, and that ID selects a row from the PatchMgmtScheduleOsUpdate table. The
 * row's product key, version and install action fill a one-entry Updates array. If no row matches,
 * the payload carries only the CommandUUID and has no Updates.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.uem.mac.os.MacPatchOsScheduler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchMgmtScheduleOsUpdateQueryGenerator implements CommandQueryCreator {
	private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

	@Override
	public String createCmdQuery(DeviceCommand deviceCommand, String strUDID, Long resourceID, HashMap requestMap) throws Exception {
		IOSCommandPayload iosCmdPayload = PayloadHandler.createCommandPayload("ScheduleOSUpdate");
		// Set before the try so the UUID is present even when no matching row is found.
		iosCmdPayload.getPayloadDict().put("CommandUUID", deviceCommand.commandUUID);
		// Any failure below is logged and rethrown, so no payload is returned.
		try {
			String patchId = MacPatchOsScheduler.getMdmPatchIdFromPatchMgmtCommandUuid(deviceCommand.commandUUID);
			// Long.valueOf throws NumberFormatException for a non-numeric patch ID, and the catch
			// below logs and rethrows it.
			Criteria patchIdCriteria = new Criteria(new Column("PatchMgmtScheduleOsUpdate", "PATCH_ID"), Long.valueOf(patchId), QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("PatchMgmtScheduleOsUpdate", patchIdCriteria);
			if (!dataObject.isEmpty()) {
				// Only the first matching row is used, so a second row for the same patch ID is
				// ignored.
				Row row = dataObject.getFirstRow("PatchMgmtScheduleOsUpdate");
				String productKey = (String) row.get("PRODUCT_KEY");
				String productVersion = (String) row.get("PRODUCT_VERSION");
				// The Object is unboxed as an Integer, so a null column value throws here.
				int installAction = (int) row.get("INSTALL_ACTION");

				NSDictionary updateDict = new NSDictionary();
				updateDict.put("ProductKey", productKey);
				updateDict.put("ProductVersion", productVersion);
				updateDict.put("InstallAction", getInstallAction(installAction));
				updateDict.put("Priority", "High");

				NSArray updatesArray = new NSArray(1);
				updatesArray.setValue(0, updateDict);
				iosCmdPayload.getCommandDict().put("Updates", updatesArray);
			}
		} catch (Exception exp) {
			// The message supplier is evaluated only if SEVERE is loggable.
			LOGGER.log(Level.SEVERE, exp, () -> "Exception while generating Patch Mgmt Command query: " + deviceCommand.commandUUID);
			throw exp;
		}
		return iosCmdPayload.toString();
	}

	/**
	 * Maps the stored action code to the command's InstallAction string, for example 3 to
	 * "InstallASAP"; any code outside 2 to 6 gives "Default".
	 */
	private String getInstallAction(int installAction) {
		String str;
		switch (installAction) {
			case 2:
				str = "DownloadOnly";
				break;

			case 3:
				str = "InstallASAP";
				break;

			case 4:
				str = "NotifyOnly";
				break;

			case 5:
				str = "InstallLater";
				break;

			case 6:
				str = "InstallForceRestart";
				break;

			default:
				str = "Default";
				break;
		}
		return str;
	}

}
