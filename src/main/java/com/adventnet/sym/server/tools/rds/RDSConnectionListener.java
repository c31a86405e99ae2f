package com.adventnet.sym.server.tools.rds;

import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.dc.tools.remotecontrol.api.v1.core.RDSHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards the outcome of an RDS group event to RDSHandler. Callbacks for single actions and
 * cleanups do nothing.
 */
public class RDSConnectionListener implements GroupEventListener {

	Logger logger = Logger.getLogger((RDSConnectionListener.class).getName());

	/**
	 * Invoked when the group event completes; passes the connection
	 * properties on for a status update.
	 * 
	 * @param status
	 *            instance of GroupEventProperties
	 */
	@Override
	public void onGroupEventCompleted(GroupEventProperties status) {
		logger.log(Level.INFO,"Connection status update completed");
		RDSHandler.getInstance().updateConnectionStatus(status.getProperties());
	}

	/**
	 * Invoked when the group event times out; marks the connection
	 * properties as timed out before the status update.
	 * 
	 * @param status
	 *            instance of GroupEventProperties
	 */
	@Override
	public void onGroupEventTimeOut(GroupEventProperties status) {
		logger.log(Level.INFO,"RDS connection group event timed out");
		Properties connProps = status.getProperties();
		// The flag is added to the properties that are passed on, so RDSHandler can tell a timeout
		// from a normal completion. Its value is the string "true".
		connProps.put("eventTimeOut", "true");
		RDSHandler.getInstance().updateConnectionStatus(connProps);
	}

	/**
	 * Results of individual actions are ignored; only the group outcome is forwarded.
	 */
	@Override
	public void onActionCompleted(GroupEventProperties properties) {

	}

	@Override
	public void onActionCleaned(List<GroupEventProperties> properties) {

	}
}
