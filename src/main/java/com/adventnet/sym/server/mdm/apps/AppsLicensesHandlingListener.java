package com.adventnet.sym.server.mdm.apps;

/**
 * Callbacks for removing app licenses; each receives the customer and license details.
 */
public interface AppsLicensesHandlingListener {
	
	/**
	Invoked when license has to be deleted from MDM.
	 */
	public void appLicenseDirectRemoval(AppsLicensesHandlerEvent evt);
	
	/**
	Invoked when a reassigned license has to be removed.
	 */
	public void appReassignedLicenseRemoval(AppsLicensesHandlerEvent evt);
}
