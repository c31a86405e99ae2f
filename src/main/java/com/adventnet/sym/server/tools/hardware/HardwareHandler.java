/*
 * Records a hardware tool action in the event log for one computer. It looks up the computer's
 * details by resource ID, puts the computer name into the remark arguments, and logs a success or
 * a failure event. Any exception is logged at SEVERE and not thrown, so a failed lookup or log
 * write never reaches the caller.
 */
package com.adventnet.sym.server.tools.hardware;

import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HardwareHandler {

	Logger logger = Logger.getLogger("SystemManagerLogger");
	private static final String HW_SUCCESS_INIT = "dc.windowslivetools.LC_SUCCESS_MSG";
	private static final String HW_FAILURE = "dc.windowslivetools.LC_FAIL_MSG";

	public void addActionLogEntry(Long resID, String usrName, Long cusID,boolean isSuccess, int statusCode) {
		try {
			String remarks;
			HashMap resMap = LiveConnectUtil.getInstance().getComputerDetails(resID);
			String compName = (String) resMap.get("computerName");
			// A failed action takes the failure message and event, as the live connect entries do
			remarks = isSuccess ? HW_SUCCESS_INIT : HW_FAILURE;
			// The computer name and the user name are joined with "@@@" into the one argument
			// string that goes with the remark key.
			String remarkArgs = compName + "@@@" + usrName;
			DCEventLogUtil.getInstance().addEvent(isSuccess ? 1306 : 1307, usrName, resMap, remarks, remarkArgs, true, cusID);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while HardwareHandler: addActionLogEntry - ", ex);
		}
	}
}
