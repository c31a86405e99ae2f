/*
 * License decisions for this product, layered on the on-premise LicenseImpl. It decides whether
 * free-edition setup is still pending, whether a license expiry message applies, and whether the
 * AMS, endpoint, patch or AWS conditions hold. It also performs the move to free edition by
 * updating the registered computers and mobile devices and deleting other technician accounts.
 * Most answers come from LicenseProvider, DCLicenseHandler, FreeEditionHandler and SyM parameters.
 * The "free_edition_computer_defined" parameter is read both by isFreeEditionForwardRequired and
 * by setFreeEditionConfiguredStatus, which turns it into an org cache flag.
 */
package com.me.galderel.server.license;

import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.license.LicenseImpl;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCGeneralLicenseImpl extends LicenseImpl implements LicenseAPI {

	/**
	 * Looked up by name, so every class using "LicenseLogger" writes to the same log.
	 */
	private Logger logger = Logger.getLogger("LicenseLogger");
	
	@Override
	public boolean isFreeEditionForwardRequired(){
		if(SyMUtil.getSyMParameter("free_edition_computer_defined") == null || SyMUtil.getSyMParameter("free_edition_computer_defined").equals("false")){
			logger.log(Level.INFO, "Free edition migration isn't yet done... ");
			return true;
		}
		return false;
	}


	@Override
	public boolean isLicenseExpiryMsgRequired() {

		String licenseType = DCLicenseHandler.getInstance().getLicenseType();
		int defaultFreeMobileDevicecount = FreeEditionHandler.getInstance().getFreeEditionMobileDevices();
		int defaultFreeComputercount = FreeEditionHandler.getInstance().getFreeEditionComputers();
		int defaultFreeServerCount = FreeEditionHandler.getInstance().getFreeEditionServers();

		// A trial license ("T") always needs the message; the device counts below are not checked.
		if(licenseType != null && licenseType.equals("T")){
			return true;
		}

		boolean mobileDeviceResult = false;
		// mobileDeviceResult ends up true only when the licensed mobile count fits the free
		// allowance. "unlimited" (any case) leaves it false. Any other non-numeric text makes
		// parseInt throw, and that exception is not caught here.
		String noOfdevices = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
		if(noOfdevices.equalsIgnoreCase("unlimited")){
			mobileDeviceResult = false;
		}else{
			int numberOfMobileDevices = Integer.parseInt(noOfdevices);
			if(numberOfMobileDevices <= defaultFreeMobileDevicecount){
				mobileDeviceResult = true;
			}
		}

		// Example: with a free allowance of 25 computers, a license for 25 computers and mobiles
		// within the free limit gives no message; 26 computers gives one.
		int noOfComputer = Integer.parseInt(DCLicenseHandler.getInstance().getNoOfComutersManaged());
		// A fresh DCLicenseHandler instance is used only for this check, while the counts come
		// from the singleton.
		if((new DCLicenseHandler()).isServerPropertyPresent()) {
			int noOfServers = Integer.parseInt(DCLicenseHandler.getInstance().getNoOfServersLicense());
			// Once a server count is licensed, the message is needed if computers or servers
			// exceed the free limits, or if mobiles are unlimited or over the free limit.
			return noOfComputer > defaultFreeComputercount 
					|| noOfServers > defaultFreeServerCount
					|| mobileDeviceResult == false;
		} else {
			// Without a server property, the message is skipped only when both computers and
			// mobiles fit the free allowance.
			if(noOfComputer <= defaultFreeComputercount && mobileDeviceResult){
				return false;
			}
		}
		return true;

	}

	@Override
	public void setFreeEditionConfiguredStatus() {
		try {
			String licenseType = LicenseProvider.getInstance().getLicenseType();
			CacheAccess.getBooleanImpl().OrgCache.key("FREE_LICENSE_NOT_CONFIGURED").set(false, 15*24*60*60);

			if(licenseType.equals("F")){
				logger.log(Level.INFO, "Set free edition status in cache");
				String isFreeEditionDefined = SyMUtil.getSyMParameter("free_edition_computer_defined");
				// This check is case-insensitive, so "FALSE" also marks free edition as not
				// configured.
				if(isFreeEditionDefined == null || isFreeEditionDefined.equalsIgnoreCase("false")){
					CacheAccess.getBooleanImpl().OrgCache.key("FREE_LICENSE_NOT_CONFIGURED").set(true, 15*24*60*60);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setFreeEditionConfiguredStatus ", e);
		}
	}

	@Override
	public boolean isClearedDetailsForFreeEdition(HttpServletRequest request){

		String computerNames = request.getParameter("selectedDesktops");
		String mobileDeviceIds = request.getParameter("mobileDeviceIds");
		return isClearedDetailsForFreeEdition(computerNames,mobileDeviceIds);

	}

	@Override
	public boolean isClearedDetailsForFreeEdition(Map licenseDetails){

		// The casts assume String values; any other type throws ClassCastException, which this
		// method does not catch.
		String computerNames = (String) licenseDetails.get("selectedDesktops");
		String mobileDeviceIds = (String) licenseDetails.get("mobileDeviceIds");

		return isClearedDetailsForFreeEdition(computerNames,mobileDeviceIds);

	}

	/**
	 * Steps run in this order: update the free-edition computers, rebuild the mobile ID string
	 * from both inputs, update MDM, then delete the other technicians. Listeners fire only if at
	 * least one update reported a change. Any exception is logged and yields false, and steps
	 * already done are not undone.
	 */
	private boolean isClearedDetailsForFreeEdition(String computerNames,String mobileDeviceIds){

		LicenseEvent licenseEvent = new LicenseEvent(); 
		try{
			FreeEditionHandler freeEditionHandler = new FreeEditionHandler();
			boolean computerUpdated = freeEditionHandler.updateFreeEditionComputerDetails(computerNames);

			// The caller's mobile ID string is replaced by the one returned for these computer
			// names, and that result is what MDM receives.
			mobileDeviceIds = freeEditionHandler.getMDMComputerAppendedMobileUserIDString(mobileDeviceIds, computerNames);

			boolean mobileUpdated = MDMUtil.getInstance().updateFreeEditionDetails(mobileDeviceIds);

			Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(currentlyLoggedInUserLoginId);
			logger.log(Level.INFO, "Additional Technicians Deleted(Except currently logged in user) successfully");

			if(!computerUpdated && !mobileUpdated){
				return false;
			}

			logger.log(Level.INFO, "Invoking License Listener on Moving to Free Edition, while Registering Computers/Devices");
			LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
			return true;
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception in isClearedDetailsForFreeEdition ", e);
		}
		return false;
	}
	
	public boolean isAMSLicense() {
		return (LicenseProvider.getInstance().getModuleProperties("AMS") !=null);
	}
	
	public boolean isAWSSetup(){
        // Both conditions must match, ignoring case; a null hardware type or a null user name
        // yields false.
        String systemHWType = SyMUtil.getServerParameter("SYSTEM_HW_TYPE");
        String licenseUserName  = LicenseProvider.getInstance().getUserName();
        return (systemHWType != null && systemHWType.equalsIgnoreCase("amazon_virtual") && licenseUserName != null && licenseUserName.equalsIgnoreCase("ManageEngine AWS"));
    }
	public boolean isOldPatchEdition() {
		return LicenseProvider.getInstance().getProductCategoryString().equalsIgnoreCase("Patch");
	}
	
	@Override
	public Boolean isEndpointServiceEnabled() {
		String licenseType = LicenseProvider.getInstance().getLicenseType();
		// Free ("F") and trial ("T") licenses never report the endpoint service as enabled.
		if(licenseType.equalsIgnoreCase("F") || licenseType.equalsIgnoreCase("T")){
			return false;
		}
		Boolean isEndpointEnabled = false;
		String version = LicenseProvider.getInstance().getEMSLicenseVersion();
		// For versions other than "11", the "EndpointService" module is tried first, then
		// "EnpointService". Boolean.valueOf makes only "true", in any case, enable it.
		if(!version.equalsIgnoreCase("11")){
			Properties endpointProp = LicenseProvider.getInstance().getModuleProperties("EndpointService");
			if(null==endpointProp || null == endpointProp.getProperty("EndpointEnabled")){
				endpointProp = LicenseProvider.getInstance().getModuleProperties("EnpointService");
			}
			if(null==endpointProp || null == endpointProp.getProperty("EndpointEnabled")){
				return false;
			}
			
			isEndpointEnabled = Boolean.valueOf(endpointProp.getProperty("EndpointEnabled"));
		}else{
			// For version "11", the mere presence of the EndpointManagement module enables it; no
			// property is read.
			Properties endpointProp = LicenseProvider.getInstance().getModuleProperties("EndpointManagement");
			if (endpointProp != null) 
			{
				isEndpointEnabled = true;
			}
		}
		return isEndpointEnabled;
	}	
}
