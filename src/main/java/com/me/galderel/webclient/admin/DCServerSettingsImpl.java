/*
 * Extends the base consent handling so that, after the superclass records a consent change, the
 * matching local feature is switched: automatic log upload, usage tracking, or sharing malware
 * detections. Each group name is compared case-insensitively, and the three constants differ, so
 * at most one branch runs per call. It also answers whether emergency fixes are auto-approved by
 * asking the silent update helper.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.admin.DCServerSettingsAPI;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.edr.core.metrack.MEDCMalwareTrackerEdrImpl;

import java.util.logging.Level;

public class DCServerSettingsImpl extends DCServerSettingsAPI {

    private static final String AUTOMATIC_LOG_UPLOAD_CONSENT_GROUP = "LogUpload";
    private static final String ME_TRACKING_CONSENT_GROUP = "CollectUsage";
	private static final String SHARE_DETECTION_WITH_COMMUNITY_CONSENT_GROUP = "EDRMalwareTracking";
    
    @Override
    public void changeServerSettings(String consentGroup, boolean consentStatus) {
    	try{
    		// The superclass runs first; if it throws, none of the local settings change and the
    		// error is only logged below.
    		super.changeServerSettings(consentGroup, consentStatus);
    		
    		if(consentGroup.equalsIgnoreCase(AUTOMATIC_LOG_UPLOAD_CONSENT_GROUP)){
    			setAutomaticUpload(consentStatus);
    			logger.log(Level.INFO, "Automatic DB lock log upload with ConsentGroup "+consentGroup+" status changed:"+consentStatus);
    		}
    		if(consentGroup.equalsIgnoreCase(ME_TRACKING_CONSENT_GROUP)) {
    			this.setMETrackSettings(consentStatus);
    			logger.log(Level.INFO, "ME Tracking with ConsentGroup "+consentGroup+" status changed:"+consentStatus);
    		}

			if(consentGroup.equalsIgnoreCase(SHARE_DETECTION_WITH_COMMUNITY_CONSENT_GROUP)){
				MEDCMalwareTrackerEdrImpl.getInstance().setMalwareTrackSettings(consentStatus);
				logger.log(Level.INFO, "Detection Collector with ConsentGroup {0} status changed:{1}", new Object[] {consentGroup, consentStatus});
			}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Error occured saving the Consent(Server) Setting, ConsentGroup="+consentGroup+", Acceptance status="+consentStatus);
    	}
    }
    
    private void setAutomaticUpload(boolean isDblocksUpload){
    	try{
    		// A null criteria fetches the whole DbLockSettings table, and getRow takes its first
    		// row, so the table is expected to hold a single settings row.
    		DataObject dbLockSettingsDo=SyMUtil.getPersistence().get("DbLockSettings", (Criteria) null);
    		Row settingsRow=dbLockSettingsDo.getRow("DbLockSettings");
    		settingsRow.set("IS_AUTOMATIC", isDblocksUpload);
    		dbLockSettingsDo.updateRow(settingsRow);
    		SyMUtil.getPersistence().update(dbLockSettingsDo);
    	}
    	catch(DataAccessException ex){
    		logger.log(Level.SEVERE,"Exception while updating dblock settings table..",ex);
    	}
    }
    
    private void setMETrackSettings(boolean isTrackingEnabled) {
    	// The tracker is switched on or off first, then the matching string "true" or "false" is
    	// stored as the ME_TRACK_SETTINGS parameter.
    	String setting = "true";
    	if(!isTrackingEnabled) {
    		setting = "false";
    		METrackerHandler.disableTracking();
    	} else {
    		METrackerHandler.enableTracking();
    	}
    	SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", setting);
    }

	@Override
	public boolean isEmergencyFixAutoApproved() {
		// Returns the helper's flag unchanged; the Boolean.valueOf wrapping does not alter the
		// result.
		boolean emergencyFixAprrovedValue = SilentUpdateHelper.getInstance().isEmergencyFixApproveEnabled();
		if (Boolean.valueOf(emergencyFixAprrovedValue)) {
			return true;
		}
		return false;
	}
    
}
