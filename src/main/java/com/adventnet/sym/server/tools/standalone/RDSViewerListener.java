/*
 * Standalone-server implementation of the viewer listener: both callbacks ignore every argument
 * and only write a FINE log line, so viewer connect and disconnect data goes nowhere else.
 */
package com.adventnet.sym.server.tools.standalone;

import com.adventnet.sym.server.tools.factory.RDSViewerListenerInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSViewerListener implements RDSViewerListenerInterface{

	private static final Logger RDS_LOGGER = Logger.getLogger("RDSLogger");

	/**
	 * Declares throws Exception, but the body cannot throw anything beyond what logging does.
	 */
	@Override
	public void updateViewerConnectDataToSummaryServer(Long viewerID, String userName, String ipAddress, Long resourceID, Object name,
			Object domain_netbios_name, String connectionIds, Long customerId, Integer initiatedServer) throws Exception{

		RDS_LOGGER.log(Level.FINE,"Standalone Server - no need to updateViewerConnectDataToSummaryServer");

	}
	/**
	 * Ignores the viewer map and all other arguments, returning right after logging.
	 */
	@Override
	public void updateViewerDisconnectDataToSummaryServer(Long resourceID, Object name, Object domain_netbiosname, String userName, Long viewerID, String viewerType, String meetingKey, String ipAddress, HashMap viewerMap) {

		RDS_LOGGER.log(Level.FINE,"Standalone Server - no need to updateViewerDisconnectDataToSummaryServer");
	}
}
