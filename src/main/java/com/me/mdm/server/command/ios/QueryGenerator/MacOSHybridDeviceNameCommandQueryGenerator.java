/*
 * Makes one macOS Settings command that sets both the host name and the device name to the
 * device's stored name. It builds two separate Settings commands and takes the first setting entry
 * from each. These are put into a new Settings command, which is given a fixed UUID, logged and
 * returned as a string.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacOSHybridDeviceNameCommandQueryGenerator implements CommandQueryCreator {
	
	private static final Logger logger = Logger.getLogger("MDMLogger");
	@Override
	public String createCmdQuery(DeviceCommand deviceCommand, String strUDID,Long resourceID, HashMap requestMap) throws Exception {
		// The name is read from the ManagedDeviceExtn row whose MANAGED_DEVICE_ID equals the
		// resource ID. Both settings built below get this same value.
		String deviceName = (String) DBUtil.getValueFromDB("ManagedDeviceExtn", "MANAGED_DEVICE_ID", resourceID, "NAME");
		IOSCommandPayload hostNameCommand = PayloadHandler.createHostNameCommand(deviceName);
		IOSCommandPayload deviceNameCommand = PayloadHandler.createDeviceNameCommand(deviceName);
		IOSCommandPayload hybridDeviceNameCommand = PayloadHandler.createCommandPayload("Settings");
		// Only index 0 of each Settings array is copied. This relies on each single-purpose
		// builder putting exactly one entry in its array. The merged array holds two entries, host
		// name first and device name second.
		Object commandObj = new NSArray(new NSObject[] {
				((NSArray) hostNameCommand.getCommandDict().get("Settings")).objectAtIndex(0),
				((NSArray) deviceNameCommand.getCommandDict().get("Settings")).objectAtIndex(0)
				});
	
		// The new array replaces the Settings value of the empty command, so that one command
		// carries both entries.
		hybridDeviceNameCommand.getCommandDict().put("Settings", commandObj);
	
		// The UUID is a fixed label, not the UUID of the incoming device command.
		hybridDeviceNameCommand.setCommandUUID("HybridMacOSDeviceName");
		logger.log(Level.INFO, "{0} Command has been created successfully", "HybridMacOSDeviceName");
		logger.log(Level.FINE, "{0} Command Payload Data : {1}", new Object[] { "HybridMacOSDeviceName", hybridDeviceNameCommand.toString() });
		return hybridDeviceNameCommand.toString();
	}
	
}
