/*
 * Declares a logging contract for profile events: creation, modification, deletion, and
 * association or dissociation with users, groups, devices and resources. Each method takes its
 * details as a JSONObject and may throw. A static factory returns a new concrete handler chosen by
 * numeric profile type.
 */
package com.me.mdm.server.profiles;

import com.me.mdm.server.compliance.ComplianceEventLogHandler;
import com.me.mdm.server.compliance.DeviceAlertsEventLogHandler;
import com.me.mdm.server.compliance.PolicyEnforcementEventLogHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class BaseProfileEventLogHandler {
	
	/**
	 * Each instance holds this logger, and every subclass writes to the same named logger.
	 */
	public Logger logger = Logger.getLogger("MDMConfigLogger");
	
    public abstract void logProfileToUserGroupAssociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileToDeviceGroupAssociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileForDeviceAssociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileToMDMResourceAssociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileToMDMResourceDissociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileToUserGroupDissociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileToDeviceGroupDissociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileForDeviceDissociation(JSONObject properties) throws Exception;
    
    public abstract void logProfileCreation(JSONObject properties) throws Exception;
    
    public abstract void logProfileModification(JSONObject properties) throws Exception;
    
    public abstract void logProfileDeletion(JSONObject properties) throws Exception;
    
    /**
     * Builds a new handler on each call, and only types 5, 13 and 14 have one.
     */
    public static BaseProfileEventLogHandler getEventHandlerForProfile(int profileType){
    	
        switch(profileType){
        	case 5:
        		return new ComplianceEventLogHandler();
        	
        	case 13:
        		return new DeviceAlertsEventLogHandler();
        		
        	case 14:
        		return new PolicyEnforcementEventLogHandler();
        		
       		// Any other type, such as 1, yields null, so callers must check the result before
       		// logging.
       		default:
       			return null;		
        }
	
    	
    }
    
}
