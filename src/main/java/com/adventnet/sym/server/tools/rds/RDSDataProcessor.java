/*
 * Processes queued RDS data. Items whose queueDataType is 100 carry a list of resources, which is
 * passed to RDSUtil.updateSoMCompToOnGMeetings; any other type is logged as unidentified and
 * dropped.
 */
package com.adventnet.sym.server.tools.rds;

import com.adventnet.sym.server.tools.RDSUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSDataProcessor extends DCQueueDataProcessor {
	
	private static Logger logger = Logger.getLogger("RDSLogger");
	
	@Override
	public void processData(DCQueueData qData) {
		
		String sourceMethod = "RDSDataProcessor::processData";
		try {
			// 100: SOM RDS queue data carrying computers to add
			if (qData.queueDataType == 100) {
				logger.log(Level.INFO,"{0} Started to process SOM RDS Queue add computer data", sourceMethod);
				// The payload is cast to ArrayList, so any other type throws ClassCastException,
				// which the catch below logs.
				List resourceList = (ArrayList) qData.queueData;
				RDSUtil.getInstance().updateSoMCompToOnGMeetings(resourceList);
			} else {
				logger.log(Level.SEVERE,"{0} Unidentified data type to process SOM RDS data", sourceMethod);
			}

		} catch (Exception e) {
			// Errors are logged and not rethrown, so processData returns normally even when the
			// update fails.
			logger.log(Level.SEVERE, "{0} -> Exception on processing RDS Queue data to RCONGOINGMEETINGS table - {1}", new Object[]{sourceMethod, e});
		}
	}
}
