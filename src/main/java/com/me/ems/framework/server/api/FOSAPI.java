package com.me.ems.framework.server.api;

import java.util.Hashtable;
import java.util.Map;

public interface FOSAPI {

	public boolean isEnabled() throws Exception;
	
	public void initialize() throws Exception;
	
	public String getServerIP() throws Exception;
	
	/**
	 * You can return additionalDetails in key-value pairs for the FOS page
	 * @return
	 */
	default Map getAdditionalDetailsForFOSPage() throws Exception {
		// A null return means there are no additional details to show.
		return null;
	}
	
	/**
	 * You can override this method in case you need to perform some extra steps / check extra pre-requisites to be satisfied
	 * Return null if no errors found
	 * @return
	 * @throws Exception
	 */
	default Map getAdditionalPreRequisites() throws Exception {
		// The default null means that no errors were found.
		return null;
	}
	
	/**
	 * If the FOS prerequiisites/preconditions are satisfied or not
	 * @return true or false
	 * @throws Exception
	 */
	default boolean checkAdditionalPreRequisites() throws Exception {
		// By default the prerequisites count as satisfied.
		return true;
	}
	
	default Map getAdditionalReachabilityDetails() {
		return null;
	}
	
	default Hashtable getAdditionalHealthDetails(String currentIP,String otherIP) throws Exception {
		return null;
	}
	
	default void updateAdditionalHealthDetails(String ipAddr) throws Exception {
	}
	
	/**
	 * The default returns an empty builder, never null, so callers can append to it directly.
	 */
	default StringBuilder getFOSErrorMsg(String errorCode, String ipAddress) {
		StringBuilder errorMsg = new StringBuilder();
		return errorMsg;
	}
}
