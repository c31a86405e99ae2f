/*
 * Standalone-server implementation of the remote desktop interface, whose meeting-status update
 * only logs at FINE and sends nothing to a summary server.
 */
package com.adventnet.sym.webclient.tools.standalone;

import com.adventnet.sym.webclient.tools.factory.RemoteDesktopInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteDesktopImpl implements RemoteDesktopInterface {

	Logger logger = Logger.getLogger("RDSLogger");

	
	@Override
	public void updateMeetingStatusToSummaryServer(Long resourceID,
			int meetingStatus, Integer shadowUserStatus) {
		logger.log(Level.FINE, "Standalone Server - no need to updateMeetingStatusToSummaryServer");
	}

}
