/*
 * Handles the end of a log-upload group event by passing the event's properties to
 * SupportFileCreation.onUpload, both on normal completion and on timeout, while the per-action and
 * cleanup callbacks do nothing.
 */
package com.adventnet.sym.server.groupevent;

import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.devicemanagement.framework.webclient.support.SupportFileCreation;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentLogUploadListner implements GroupEventListener {

    Logger logger = Logger.getLogger(AgentLogUploadListner.class.getName());
    SupportFileCreation supportObj = SupportFileCreation.getInstance();
    @Override
    public void onActionCompleted(GroupEventProperties groupEventProperties) {
    }

    @Override
    public void onGroupEventCompleted(GroupEventProperties groupEventProperties) {
    	logger.log(Level.INFO, "Log upload group event completed");
       	
		// The count comparison only decides whether to log full success; onUpload runs whether or
		// not every initiated upload arrived.
		if (supportObj.getWanAgentLogInitiatedCount() == supportObj.getWanAgentLogUplodedCount()) {
			logger.log(Level.INFO, "ALL Computers Log uploades sucessfully");
		}
		
		SupportFileCreation.getInstance().onUpload(groupEventProperties.getProperties());
    }

    @Override
    public void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList) {
        
    }

    @Override
    public void onGroupEventTimeOut(GroupEventProperties groupEventProperties) {
    	logger.log(Level.INFO, "Log upload group event timed out");
    	SupportFileCreation.getInstance().onUpload(groupEventProperties.getProperties());
    }
    
}
