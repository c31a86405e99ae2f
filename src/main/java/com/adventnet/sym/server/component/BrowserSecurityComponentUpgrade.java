/*
 * Keeps the Browser Security add-on's Windows and Mac packages in step as a pair inside the
 * agent's component set. Version and checksum travel as one comma-joined string in Windows,Mac
 * order. upgrade splits that string into two entries, each with its own fixed archive path and
 * tag, and writes both before refreshing the metadata file once. getCustomerComponentDetails joins
 * the two per-OS agent entries back into that form and falls back to stored details when needed.
 * getLatestComponentDetails builds the matching joined version and checksum strings. Every method
 * catches all exceptions and returns its default.
 */
package com.adventnet.sym.server.component;

import com.adventnet.sym.server.util.MEAgentComponentUpgradeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class BrowserSecurityComponentUpgrade implements ComponentVersionsAPI {
	/**
	 * Each per-OS value in the comma-joined strings is read by index: WINDOWS (0) for the first
	 * part and MAC (1) for the second.
	 */
	public static final String bspWindowsZipName=File.separator + "agent" + File.separator + "bsp_component.7z"; 
	public static final String bspMacZipName=File.separator + "agent" + File.separator + "bspMac_Component.zip"; 
	public static final String tagName="bsp-native";
	public static final String tagNameMac="bsp-mac";
	private static final String BSP_AGENT_ZIP_NAME = "bsp_component.7z";
	private static final String BSP_MAC_AGENT_ZIP_NAME = "bspMac_Component.zip";
	public static final String COMPONENT = "Browser Security Plus Agent";
	public static final Integer WINDOWS = 0;
	public static final Integer MAC = 1;

	@Override
	public Boolean upgrade(HashMap<String, String> componentDetails) {
		Boolean isUpgradeSuccess=Boolean.FALSE;
		try{
			logger.log(Level.INFO, "Component-Details to Upgrade: {0}",new Object[]{componentDetails.toString()});
			HashMap<String,String> ComponentDetailsMap = new HashMap<String, String>();
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			// Called on the incoming map before any split, so the split sees whatever form this
			// call leaves the version and checksum in.
			meAgentComponentUpgradeUtil.removeOsHandling(componentDetails);
			// version and checksum hold the Windows and Mac values separated by a comma
			ComponentDetailsMap.put("componentVersion",componentDetails.get("componentVersion").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentPublishUrl", bspWindowsZipName);
			ComponentDetailsMap.put("componentTag", tagName);
			ComponentDetailsMap.put("COMPONENT_NAME", "BrowserSecurity");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMap);

			HashMap<String,String> ComponentDetailsMapMac = new HashMap<String, String>();
			// Example: "1.0.5,2.0.1" gives Windows "1.0.5" and Mac "2.0.1". If a string has no
			// comma, index MAC is out of range; the exception is caught after the Windows entry is
			// already written and before the metadata refresh, and FALSE is returned.
			ComponentDetailsMapMac.put("componentVersion", componentDetails.get("componentVersion").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentPublishUrl", bspMacZipName);
			ComponentDetailsMapMac.put("componentTag", tagNameMac);
			ComponentDetailsMapMac.put("COMPONENT_NAME", "BrowserSecurity");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMapMac);

			// Refreshed once, only after both the Windows and Mac entries are written.
			meAgentComponentUpgradeUtil.updateMetaDataFile();
			logger.log(Level.INFO, "Browser Security components regeneration completed");	
			isUpgradeSuccess=Boolean.TRUE;
		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while updating the BSP-Components", exception);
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
			componentDetailsWin.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("BrowserSecurity", tagName));
			componentDetailsMac.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("BrowserSecurity", tagNameMac));
			// Rejoins the two lookups into the "win,mac" form that upgrade splits; for example,
			// 3.1 and 3.2 become "3.1,3.2".
			customerComponentDetails.put("componentVersion",componentDetailsWin.get("componentVersion")+","+componentDetailsMac.get("componentVersion"));
			customerComponentDetails.put("componentChecksum", componentDetailsWin.get("componentChecksum")+","+componentDetailsMac.get("componentChecksum"));
			// customerComponentDetails already holds two keys at this point, so the stored-details
			// fallback runs when the Mac lookup returned nothing. Its values overwrite the joined
			// version and checksum, and then pass through removeOsHandling.
			if(customerComponentDetails.isEmpty() || customerComponentDetails==null || componentDetailsMac.isEmpty() || componentDetailsMac==null){
				customerComponentDetails.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getComponentDetails(COMPONENT));
				meAgentComponentUpgradeUtil.removeOsHandling(customerComponentDetails);
			}
			// The fixed paths and tags are also comma-joined in Windows,Mac order and are put
			// last, so they override any fallback values.
			customerComponentDetails.put("componentPublishUrl",bspWindowsZipName+","+bspMacZipName);
			customerComponentDetails.put("componentTag", tagName+","+tagNameMac);
			customerComponentDetails.put("COMPONENT_NAME", "BrowserSecurity");
		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while getting the customers BSP Component Details");
		}
		return customerComponentDetails;
	}

	@Override
	public HashMap<String, String> getLatestComponentDetails() {
		HashMap<String, String> latestComponentDetails = new HashMap<String, String>();
		try{
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			// Each OS version gets a suffix; for example, 5.2 and 5.3 become "5.2.W,5.3.M", in the
			// same Windows,Mac order as the other joined fields.
			String bspComponentVersion=meAgentComponentUpgradeUtil.fetchComponentVersionInfo("BrowserSecurity",tagName)+".W"+","+
					meAgentComponentUpgradeUtil.fetchComponentVersionInfo("BrowserSecurity",tagNameMac)+".M";
			latestComponentDetails.put("componentVersion",bspComponentVersion);			
			latestComponentDetails.put("componentChecksumMD5", "--");
			// The SHA checksums of the two archive files are joined in the same Windows,Mac order;
			// MD5 above is only the placeholder "--".
			latestComponentDetails.put("componentChecksumSHA256",
					DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(BSP_AGENT_ZIP_NAME, "SHA")+","+
					DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(BSP_MAC_AGENT_ZIP_NAME, "SHA"));			
			latestComponentDetails.put("componentCdnUrl", DCApiFactoryProvider.getDCUtilAccessAPI().getLatestCDNURL());
			latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));

		}catch(Exception exception){
			// On failure the method returns the entries put before the exception, possibly none.
			logger.log(Level.SEVERE, "Exception while getting the latest BSP Component Details");
		}
		return latestComponentDetails;
	}
}
