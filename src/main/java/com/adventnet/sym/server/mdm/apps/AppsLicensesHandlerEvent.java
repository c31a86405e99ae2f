/*
 * Carries a customer id and its license properties to AppsLicensesHandlingListener callbacks; the
 * constructor stores the given Properties reference in place of the default empty one.
 */
package com.adventnet.sym.server.mdm.apps;

import java.util.Properties;

public class AppsLicensesHandlerEvent {

	private Long customerID=null;
	private Properties licenseDetails = new Properties();
	
	public AppsLicensesHandlerEvent(Long customerID, Properties licenseDetails)
	{
		this.customerID=customerID;
		this.licenseDetails=licenseDetails;	
	}
	
	public Properties getLicenseDetails()
	{
		return this.licenseDetails;
	}
	
	public Long getCustomerID()
	{
		return this.customerID;
	}
}
