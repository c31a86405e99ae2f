/*
 * Listens for user add and delete events and keeps mobile app data in step: an add stores login
 * details for the new login ID and refreshes the mobile app cache, while a delete only refreshes
 * that cache. Exceptions are logged as warnings and never rethrown.
 */
package com.adventnet.sym.server.mobileapp;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.mobapp.MobileAppUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MobileAppUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(MobileAppUserListenerImpl.class.getName());

	public MobileAppUserListenerImpl() {
		logger.log(Level.INFO, "Registering MobileAppUserListenerImpl..");
	}
	
	@Override
	public void userAdded(UserEvent userEvent) {
		Long loginID= userEvent.loginID;
		try{
	    	boolean initialValueForApp = false;
			String userAgent = "NONE";
	    	// The new login starts with the app flag false and the user agent "NONE"; the cache
	    	// refresh below runs only if this write does not throw.
	    	MobileAppUtil.getInstance().updateMobileAppLoginDetails(loginID, initialValueForApp, userAgent);
	    	MobileAppUtil.getInstance().updateMobileAppCache();
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception Occurred : ",e);
		}
	}
	
	@Override
	public void userDeleted(UserEvent userEvent) {
		try{
			MobileAppUtil.getInstance().updateMobileAppCache();
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception Occurred while deleting user  : ",e);
		}
	}
}
