/*
 * Collects seven announcement tracking parameters from the tracker store into a Properties object,
 * logs them and returns them. Each call to getTrackerProperties begins with an empty object, so
 * its result holds only that call's values.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class MEDCTrackerAnnouncementImpl implements MEDCTracker {

	private Properties trackerProperties = new Properties();
	private Logger logger = Logger.getLogger("METrackLog");
	private String sourceClass = "MEDCTrackerAnnouncementImpl";
	
	@Override
	public Properties getTrackerProperties() {
		SyMLogger.info(logger, sourceClass, "getProperties", "Announcement implementation starts...");
		
		// A fresh object is assigned instead of clearing the old one, so a Properties returned by
		// an earlier call keeps its contents.
		if (!trackerProperties.isEmpty()) {
			trackerProperties = new Properties();
		}
		
		// Each call adds one named tracker parameter to trackerProperties, passing null as the
		// last argument.
		METrackerUtil.getMETrackParam(trackerProperties, "Total_Announcement_Count", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_Schedule_Details", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_RO_Details", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_Domain_Details", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_CG_Details", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_User_Details", null);
		METrackerUtil.getMETrackParam(trackerProperties, "Announcement_Computer_Details", null);

		SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + getAnnouncementTrackerProperties());
		SyMLogger.info(logger, sourceClass, "getProperties", "Announcement implementation ends...");
		return getAnnouncementTrackerProperties();
	}
	
	private Properties getAnnouncementTrackerProperties() {
		return trackerProperties;
	}

}
