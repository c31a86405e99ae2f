/*
 * Standalone-server implementation of RDSHandlerInterface: both summary-server update methods only
 * write a FINE log line and send nothing.
 */
package com.me.dc.tools.standalone.remotecontrol.api.v1.core;

import com.me.dc.tools.factory.RDSHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSHandlerImpl implements RDSHandlerInterface {
	
	/**
	 * Shared by both methods; their FINE messages appear only when the RDSLogger level lets FINE
	 * through.
	 */
	private static Logger out = Logger.getLogger("RDSLogger");

	/**
	 * Every argument is ignored; the call has no effect beyond the log line.
	 */
	@Override
	public void updateRdsDisconnectDataToSummaryServer(Long resourceID, Long customerId, String computerName, String domainName, Long userID, String remarks, String remarksArgs,
			int meetingStatus) {
		out.log(Level.FINE, "Standalone Server - No need to updateRdsDisconnectDataToSummaryServer");

	}

	@Override
	public void updateRdsInitiatedDataToSummaryServer(Long resourceId, Long customerId, String computerName, String domainName, String ipAddress, int ignore_rdp, Long userId, int connectionStatus,
			String remarks, String remarksArg, String meetingKey) {
		out.log(Level.FINE, "Standalone Server - No need to updateRdsInitiatedDataToSummaryServer");

	}

}
