/*
 * Records a hardware-tool action in the event log. It looks up the computer's details by resource
 * ID, then adds an event with a fixed success remark key.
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

	public void addActionLogEntry(Long resID, String usrName, Long cusID,boolean isSuccess, int statusCode) {
		try {
			String remarks;
			HashMap resMap = LiveConnectUtil.getInstance().getComputerDetails(resID);
			String compName = (String) resMap.get("computerName");
			remarks = HW_SUCCESS_INIT;
			// The remark arguments are packed into one string with "@@@" between them, so computer
			// PC1 and user admin give "PC1@@@admin".
			String remarkArgs = compName + "@@@" + usrName;
			DCEventLogUtil.getInstance().addEvent(1306, usrName, resMap, remarks, remarkArgs, true, cusID);
		} catch (Exception ex) {
			// Any failure, such as an error in the lookup, is only logged, so the caller gets no
			// signal that the entry was not written.
			logger.log(Level.SEVERE, "Exception while HardwareHandler: addActionLogEntry - ", ex);
		}
	}
}
