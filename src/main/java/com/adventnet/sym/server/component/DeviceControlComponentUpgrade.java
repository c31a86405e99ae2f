/*
 * Manages the Device Control add-on as a Windows and Mac pair within the agent's component set. A
 * single comma-joined version string and checksum string carry both platforms in Windows,Mac
 * order. upgrade splits them into two agent entries, each with its own fixed zip path and tag, and
 * writes both before one metadata refresh. getCustomerComponentDetails reverses this by joining
 * the two agent entries, with a fallback to stored details. getLatestComponentDetails reports the
 * current versions and checksums in the same joined form. All three methods swallow exceptions
 * after logging and return their default.
 */
package com.adventnet.sym.server.component;

import com.adventnet.sym.server.util.MEAgentComponentUpgradeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class DeviceControlComponentUpgrade implements ComponentVersionsAPI {
	/**
	 * The two zip paths pair with the two tags below; the WINDOWS (0) and MAC (1) constants index
	 * the Windows and Mac parts of every comma-joined value.
	 */
	public static final String dcpWindowsZipName=File.separator + "agent" + File.separator + "DeviceControl.zip"; 
	public static final String dcpMacZipName=File.separator + "agent" + File.separator + "DeviceControl_Mac.zip"; 
	public static final String tagName="dcm-win";
	public static final String tagNameMac="dcm-mac";
	public static final String COMPONENT = "Device Control Agent";
	public static final Integer WINDOWS = 0;
	public static final Integer MAC = 1;
	
	@Override
	public Boolean upgrade(HashMap<String, String> componentDetails) {
		Boolean isUpgradeSuccess = Boolean.FALSE;
		try{
			logger.log(Level.INFO, "Component-Details to Upgrade: {0}",new Object[]{componentDetails.toString()});
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			HashMap<String,String> ComponentDetailsMap = new HashMap<String, String>();
			// Runs on the caller's map before the split, so the split works on whatever form this
			// call leaves the version and checksum in.
			meAgentComponentUpgradeUtil.removeOsHandling(componentDetails);
			// version and checksum hold the Windows and Mac values separated by a comma
			ComponentDetailsMap.put("componentVersion",componentDetails.get("componentVersion").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentPublishUrl", dcpWindowsZipName);
			ComponentDetailsMap.put("componentTag", tagName);
			ComponentDetailsMap.put("COMPONENT_NAME", "DeviceControl");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMap);
			
			HashMap<String,String> ComponentDetailsMapMac = new HashMap<String, String>();
			// Example: version "7.1,7.4" yields Windows "7.1" and Mac "7.4". A string without a
			// comma makes index MAC fail after the Windows entry is already stored and before the
			// metadata refresh; the exception is caught and FALSE is returned.
			ComponentDetailsMapMac.put("componentVersion",componentDetails.get("componentVersion").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentPublishUrl", dcpMacZipName);
			ComponentDetailsMapMac.put("componentTag", tagNameMac);
			ComponentDetailsMapMac.put("COMPONENT_NAME", "DeviceControl");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMapMac);
			// Done once, only after both platform entries are in place; any earlier exception
			// skips it.
			meAgentComponentUpgradeUtil.updateMetaDataFile();
			logger.log(Level.INFO, "Device Control components regeneration completed");	
			isUpgradeSuccess=Boolean.TRUE;
		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while updating the DCP-Components", exception);
		}
		return isUpgradeSuccess;
	}

	@Override
	public HashMap<String, String> getCustomerComponentDetails() {
		HashMap<String, String> customerComponentDetails = new HashMap<String, String>(); 
		HashMap<String, String> componentDetailsMac = new HashMap<String, String>(); 
		HashMap<String, String> componentDetailsWin = new HashMap<String, String>(); 
		try{
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			componentDetailsWin.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("DeviceControl", tagName));
			componentDetailsMac.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("DeviceControl", tagNameMac));
			// Rebuilds the "win,mac" string that upgrade expects; for example, Windows 2.0 and Mac
			// 2.1 give "2.0,2.1".
			customerComponentDetails.put("componentVersion",componentDetailsWin.get("componentVersion")+","+componentDetailsMac.get("componentVersion"));
			customerComponentDetails.put("componentChecksum", componentDetailsWin.get("componentChecksum")+","+componentDetailsMac.get("componentChecksum"));
			// Because two keys were just put, the first test cannot be true here; the fallback is
			// taken when the Mac lookup came back empty. It then overwrites version and checksum
			// with the stored details and passes them through removeOsHandling.
			if(customerComponentDetails.isEmpty() || customerComponentDetails==null || componentDetailsMac.isEmpty() || componentDetailsMac==null ){
				customerComponentDetails.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getComponentDetails(COMPONENT));
				meAgentComponentUpgradeUtil.removeOsHandling(customerComponentDetails);
			}
			// Put after any fallback, so the fixed Windows,Mac paths and tags always end up in the
			// returned map unless an exception occurs first.
			customerComponentDetails.put("componentPublishUrl",dcpWindowsZipName+","+dcpMacZipName);
			customerComponentDetails.put("componentTag", tagName+","+tagNameMac);
			customerComponentDetails.put("COMPONENT_NAME", "DeviceControl");
		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while getting the customers DCP Component Details");
		}
		return customerComponentDetails;
	}

	@Override
	public HashMap<String, String> getLatestComponentDetails() {
		HashMap<String, String> latestComponentDetails = new HashMap<String, String>();
		try{
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			// Suffixes mark the platform; for example, 4.0 and 4.2 give "4.0.W,4.2.M".
			String dcpComponentVersion=meAgentComponentUpgradeUtil.fetchComponentVersionInfo("DeviceControl",tagName)+".W"
					+","+ meAgentComponentUpgradeUtil.fetchComponentVersionInfo("DeviceControl",tagNameMac)+".M";
			latestComponentDetails.put("componentVersion",dcpComponentVersion);			
			latestComponentDetails.put("componentChecksumMD5", "--");
			// These file names are the last segments of the two zip paths above; their SHA
			// checksums are joined in Windows,Mac order.
			latestComponentDetails.put("componentChecksumSHA256",
					DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("DeviceControl.zip", "SHA")+","+
					DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("DeviceControl_Mac.zip", "SHA"));			
			latestComponentDetails.put("componentCdnUrl", DCApiFactoryProvider.getDCUtilAccessAPI().getLatestCDNURL());
			latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));

		}catch(Exception exception){
			// Returns whatever entries were put before the failure, possibly none.
			logger.log(Level.SEVERE, "Exception while getting the latest DCP Component Details");
		}
		return latestComponentDetails;
	}

}
