/*
 * Standalone-server implementation of the live-tools interface: both methods ignore their
 * arguments and only log at FINE level, so live-tool status and close events are not forwarded
 * anywhere.
 */
package com.adventnet.sym.server.tools.standalone.liveconnect;

import com.adventnet.sym.server.tools.factory.LiveConnectInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LiveConnectImpl implements LiveConnectInterface {

	Logger logger = Logger.getLogger("SystemManagerLogger");

	@Override
	public void updateWindowsLiveToolCloseStatusToSummaryServer(long resourceID) {

		logger.log(Level.FINE,"Standalone Server - no need to updateWindowsLiveToolCloseStatusToSummaryServer");

	}

	/**
	 * All six arguments, including the timestamp and connection status, are unused.
	 */
	@Override
	public void updateLiveToolsDataToSummaryServer(Long resourceID, String initiatedBy, Integer connectionStatus, String remarks, Long currentTime,
			Integer initiatedServer) {
		logger.log(Level.FINE,"Standalone Server - no need to updateLiveToolsDataToSummaryServer");

	}

}
