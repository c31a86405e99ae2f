/*
 * Reacts to RDS user refresh group events: on timeout it records FAILED with user list "--" for
 * the resource, so a poll in RDSUserRefreshHandler.startRefreshAgentUserList stops waiting, while
 * completion is only logged.
 */
package com.adventnet.sym.server.tools.rds;

import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUserRefreshListener implements GroupEventListener{

	Logger logger = Logger.getLogger(RDSConnectionListener.class.getName());	
	@Override
	public void onActionCompleted(GroupEventProperties groupEventProperties) {
	}

	@Override
	public void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList) {
	}

	@Override
	public void onGroupEventCompleted(GroupEventProperties groupEventProperties) {
		logger.log(Level.INFO, "RDS user refresh status update completed");
	}

	@Override
	public void onGroupEventTimeOut(GroupEventProperties groupEventProperties) {
		logger.log(Level.INFO, "RDS user refresh group event timed out");
		Properties props = groupEventProperties.getProperties();
		// The event's resourceID property must hold a number; a missing or non-numeric value
		// throws NumberFormatException.
		Long resourceID = Long.valueOf(props.getProperty("resourceID"));
		RDSUserRefreshHandler.getInstance().addOrUpdateUserRefreshDetailsCache(resourceID,RDSUserRefreshHandler.REFRESH_USERLIST_FAILED,"--");
		
	}

}
