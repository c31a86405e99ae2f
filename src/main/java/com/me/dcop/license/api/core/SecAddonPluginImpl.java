/*
 * Supplies the security add-on's part of license handling: the current add-on license details, a
 * device shortfall check for a product change, and a downgrade warning when a new license drops
 * endpoint security. The shortfall check gets its purchased count from getSecurityComputersCount,
 * which reads the license components in productDiffMap through the private property readers below.
 * Each reader treats a component's property list as alternating key and value entries.
 */
package com.me.dcop.license.api.core;

import com.adventnet.i18n.I18N;
import com.adventnet.tools.prevalent.Component;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.license.DCLicenseImpl;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecAddonPluginImpl implements LicensePluginsInterface {
	private static java.util.logging.Logger logger=java.util.logging.Logger.getLogger("SecurityAddonLogger");
	@Override
	public List<Map<String, Object>> getLicenseDetails() {
		// Returns an empty list unless the product is DC or VMP; otherwise it returns a single map
		// whose "secAddon" entry holds the handler's license details.
		List<Map<String, Object>> secDetailsList = new ArrayList();
		Map<String, Object> secLicenseWrapper = new HashMap();
		if (CustomerInfoUtil.isDC() || CustomerInfoUtil.isVMPProduct()) {
			SecurityAddonHandler secAddonHandler = new SecurityAddonHandler();
			secLicenseWrapper.put("secAddon", secAddonHandler.getSecLicenseDetails());
			secDetailsList.add(secLicenseWrapper);
		}
		return secDetailsList;
	}

	@Override
	public List<Map<String, Map<String, Object>>> getShortfallDetails(final Map<String, Object> productDiffMap) {
		final List<Map<String, Map<String, Object>>> shortfallDetailList=new ArrayList();
		final Map<String, Map<String, Object>> shortfallDetail=new HashMap();
		final Map<String, Object> shortfallCountDetail=new HashMap();
		try{
			List<String>applicableProducts = new ArrayList();
			applicableProducts.add("DCEE");
			applicableProducts.add("DCMSP");
			HashMap productToMap = (HashMap) productDiffMap.get("to");
			String productName = (String) productToMap.get("productName");
			// Only a change to DCEE or DCMSP is checked; any other target product gets an empty
			// list.
			if (!applicableProducts.contains(productName)) {
				return shortfallDetailList;
			}
			String key = "endpointSecurityDevices";
			int licensedCount = getSecurityComputersCount(productDiffMap);
			// A negative count means no usable count was found in the components, so no shortfall
			// is reported.
			if (licensedCount < 0) { 
				return shortfallDetailList;
			} 
			// A free-edition migration replaces the licensed count with a fixed 25, but the
			// negative check above still runs first.
			if (productDiffMap.containsKey("type") && productDiffMap.get("type").toString().equalsIgnoreCase("freeMigration")) {
				licensedCount = 25;
				key = "endpointSecurityDevices";
			}
			SecurityAddonHandler addOnsHandler = new SecurityAddonHandler();
			// Managed devices are the add-on computers plus the managed servers.
			int managedCount = addOnsHandler.getAddOnInstalledComputersCount() + addOnsHandler.getManagedServersCount();
			shortfallCountDetail.put("managed", managedCount);
			shortfallCountDetail.put("purchased", licensedCount);
			// The shortfall key is set only when managed exceeds purchased, e.g. 30 managed and 25
			// purchased gives 5; an equal or lower count leaves the key absent.
			if (managedCount > licensedCount) {
				shortfallCountDetail.put("shortfall", managedCount - licensedCount);
			}
			shortfallDetail.put(key, shortfallCountDetail);
			shortfallDetailList.add(shortfallDetail);
		}catch(Exception e){
			logger.log(java.util.logging.Level.INFO,"Exception in getting addon trial period difference",e);
		}
		return shortfallDetailList;
	}

	@Override
	public List<Map<String, Object>> getModuleAddonDowngradeDetails(NewLicenseDetails newLicenseDetails) throws DCAPIException {
		try {
			int installedBuildNumber = ApiFactoryProvider.getUtilAccessAPI().getInitialInstalledBuild();
			// The non-MSP warning applies only when the initial installed build is below
			// 112231401.
			boolean isLessThan2314 = (installedBuildNumber < 112231401);
			List secEndPointAddonDowngradeDetails = new ArrayList<>();
			if (!CustomerInfoUtil.getInstance().isMSP()) {
				// Non-MSP: warn when any of these six features is enabled now but the new license
				// lacks endpoint security.
				boolean isSecEndpointAvail = EMSServiceUtil.isSecurityEnabled() || EMSServiceUtil.isBrowserSecurityEnabled() || EMSServiceUtil.isApplicationControlEnabled() || EMSServiceUtil.isDeviceControlEnabled() || EMSServiceUtil.isBitLockerEnabled() || EMSServiceUtil.isVulnerabilityEnabled();
				if (isSecEndpointAvail && !newLicenseDetails.isSecEndpointAvail() && isLessThan2314) {
					setSecAddOnDowngradeInfo(secEndPointAddonDowngradeDetails);
				}
			} else {
				// MSP: the build check is not applied, and the BSP add-on status counts as false
				// when "addonStatus" is absent.
				boolean isBspAddOnEnabled = (boolean) IntegrationFactoryProvider.getIntegrationServiceImpl().checkBSPAddonStatus().getOrDefault("addonStatus", false);
				if(isBspAddOnEnabled && !newLicenseDetails.isSecEndpointAvail()){
					setSecAddOnDowngradeInfo(secEndPointAddonDowngradeDetails);
				}
			}
			return secEndPointAddonDowngradeDetails;
		} catch (Exception exception) {
			// Any failure in the checks above is reported as an internal error.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while finding the Module AddOn Downgrade Details", new String[0]);
		}
	}


	/**
	 * Appends one entry to the caller's list in place, with localized type and impact texts and
	 * purchased set to false.
	 */
	private void setSecAddOnDowngradeInfo(List secEndPointAddonDowngradeDetails){
		Map secEndPointAddOnInfo = new HashMap();
		secEndPointAddOnInfo.put("type", I18N.getMsg("dc.license.endPointSec_downgrade_name", new Object[0]));
		secEndPointAddOnInfo.put("purchased", false);
		secEndPointAddOnInfo.put("impact", I18N.getMsg("dc.license.endPointSec_downgrade_impact", new Object[0]));
		secEndPointAddonDowngradeDetails.add(secEndPointAddOnInfo);
	}

	/**
	 * Returns -1 when the map is null or has no "components". SOM sets the fallback count from
	 * NumberOfComputers and EndpointManagement sets it from NumberOfEndpoint, while security and
	 * the six listed modules set the security count; a later match overwrites an earlier one. A
	 * security count of 0 falls back, e.g. security 0 with SOM 100 returns 100; with no security
	 * match, -1 is returned.
	 */
	public int getSecurityComputersCount(Map<String, Object> productDiffMap) {
		int systemCount  = -1 ,dcSystemCount = -1;
		if (productDiffMap != null && productDiffMap.containsKey("components")) {
			DCLicenseImpl dcLicenseImpl = new DCLicenseImpl();			
			List<Component> components = (ArrayList<Component>) productDiffMap.get("components");
			for(Component component:components) {
				if(component.getName().equalsIgnoreCase("SOM")) {
					dcSystemCount = getSOMCompCountFromComponent(component);
				}
				if(component.getName().equalsIgnoreCase("security")) {
					systemCount = getSecurityEndPointsCount(component);
				} else if (component.getName().equalsIgnoreCase("ApplicationControl") || 
						component.getName().equalsIgnoreCase("BrowserSecurity") ||
						component.getName().equalsIgnoreCase("BitLocker") ||
						component.getName().equalsIgnoreCase("DeviceControl") || 
						component.getName().equalsIgnoreCase("Vulnerability") || 
						component.getName().equalsIgnoreCase("EndpointDLP")) {
					systemCount = getSecurityEndPointsCount(component);
				}
				if(component.getName().equalsIgnoreCase("EndpointManagement")) {
					dcSystemCount = getUEMCompCountFromComponent(component);
				}
			}
			if(systemCount == 0) {
				systemCount = dcSystemCount;
			}
		}
		return systemCount;
	}

	/**
	 * If either the workstation or the server key is present, the two are summed, a missing one
	 * counting as 0 (e.g. 40 and 10 give 50); otherwise security-computer-count is used, or 0 if
	 * absent.
	 */
	private int getSecurityEndPointsCount(Component component) {
		ArrayList props = component.getProperties();
		int totalEndpointCount = 0 ;
		if(props.contains("NumberOfWorkstationMachines") || props.contains("NumberOfServerMachines")) {
			totalEndpointCount = getSecurityNumberOfCompFromComponent(props) + getSecurityNumberOfServerFromComponent(props);
		} else {
			totalEndpointCount = getSecurityCompCountFromComponent(props);
		}
		return totalEndpointCount;
	}

	/**
	 * Each reader scans the keys case-insensitively and parses the entry right after the first
	 * match.
	 */
	private int getSecurityCompCountFromComponent(ArrayList props) {
		for (int i = 0; i < props.size(); i++) {
			String key = (String) props.get(i);
			if ((key).equalsIgnoreCase("security-computer-count")) {
				return Integer.parseInt(props.get(i+1).toString());
			}
		}
		return 0;
	}
	
	private int getSecurityNumberOfCompFromComponent(ArrayList props) {
		// The contains check matches the key exactly, so a key differing only in case returns 0
		// without scanning.
		if(props.contains("NumberOfWorkstationMachines")) {
			for (int i = 0; i < props.size(); i++) {
				String key = (String) props.get(i);
				if ((key).equalsIgnoreCase("NumberOfWorkstationMachines")) {
					return Integer.parseInt(props.get(i+1).toString());
				}
			}
		}
		return 0;
	}
	
	private int getSecurityNumberOfServerFromComponent(ArrayList props) {
		if(props.contains("NumberOfServerMachines")) {
			for (int i = 0; i < props.size(); i++) {
				String key = (String) props.get(i);
				if ((key).equalsIgnoreCase("NumberOfServerMachines")) {
					return Integer.parseInt(props.get(i+1).toString());
				}
			}
		}
		return 0;
	}

	private int getSOMCompCountFromComponent(Component component) {
		ArrayList props = component.getProperties();
		for (int i = 0; i < props.size(); i++) {
			String key = (String) props.get(i);
			if ((key).equalsIgnoreCase("NumberOfComputers")) {
				return Integer.parseInt(props.get(i+1).toString());
			}
		}
		// -1 marks the key as missing, so a fallback from a zero security count still ends
		// negative and no shortfall is reported.
		return -1;
	}

	private int getUEMCompCountFromComponent(Component component) {
		ArrayList props = component.getProperties();
		for (int i = 0; i < props.size(); i++) {
			String key = (String) props.get(i);
			if ((key).equalsIgnoreCase("NumberOfEndpoint")) {
				return Integer.parseInt(props.get(i+1).toString());
			}
		}
		return -1;
	}
}
