/*
 * Records the BitLocker add-on in the agent's component set and reports the installed and latest
 * BitLocker component details. upgrade copies only the caller's version and checksum into a new
 * map, adds a fixed publish path, tag and name, and hands it to MEAgentComponentUpgradeUtil before
 * refreshing the metadata file. getCustomerComponentDetails reads the agent's BitLocker entry and
 * falls back to stored details from DCApiFactoryProvider. getLatestComponentDetails gathers the
 * version, SHA checksum, CDN URL and build number. Each method catches every exception, logs it
 * and returns its default value.
 */
package com.adventnet.sym.server.component;

import com.adventnet.sym.server.util.MEAgentComponentUpgradeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class BitlockerComponentUpgrade implements ComponentVersionsAPI {

	public static final String BLM_AGENT_ZIP_NAME = "BitLockerMgmt.zip";
	public static final String blmZipName=File.separator + "agent" + File.separator + "BitLockerMgmt.zip"; 
	public static final String tagName="blm";
	public static final String COMPONENT = "Bitlocker Agent";
	@Override
	public Boolean upgrade(HashMap<String, String> componentDetails) {
		// Stays FALSE unless both the entry update and the metadata refresh finish; any exception
		// skips the assignment to TRUE and is only logged.
		Boolean isUpgradeSuccess = Boolean.FALSE;
		try{
			logger.log(Level.INFO, "Component-Details to Upgrade: {0}",new Object[]{componentDetails.toString()});
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			HashMap<String, String> ComponentDetailsMap=new HashMap<String, String>();
			ComponentDetailsMap.put("componentVersion", componentDetails.get("componentVersion"));
			ComponentDetailsMap.put("componentChecksum", componentDetails.get("componentChecksum"));
			// Only version and checksum come from the caller; the publish path, tag and component
			// name are fixed here, so any URL or tag in the caller's map is ignored.
			ComponentDetailsMap.put("componentPublishUrl", blmZipName);
			ComponentDetailsMap.put("componentTag", tagName);
			ComponentDetailsMap.put("COMPONENT_NAME", "BitLocker");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMap);
			// Called after the entry update, so if that update throws, the metadata file is not
			// refreshed.
			meAgentComponentUpgradeUtil.updateMetaDataFile();
			isUpgradeSuccess = Boolean.TRUE;
			logger.log(Level.INFO, "Bitlocker components regeneration completed");	

		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while updating the BLM-Components", exception);
		}
		return isUpgradeSuccess;	
	}

	@Override
	public HashMap<String, String> getCustomerComponentDetails() {
		HashMap<String, String> customerComponentDetails = new HashMap<String, String>();
		try{  
			customerComponentDetails.putAll(new MEAgentComponentUpgradeUtil().getSecurityAddonComponentDetails("BitLocker", tagName));
			// fall back to the stored component details when the agent holds none
			if(customerComponentDetails.isEmpty() || customerComponentDetails==null){
				customerComponentDetails.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getComponentDetails(COMPONENT));
			}
			// These puts come after any fallback copy, so the fixed values replace whatever the
			// agent or stored details held for these three keys.
			customerComponentDetails.put("componentPublishUrl",blmZipName);
			customerComponentDetails.put("componentTag", tagName);
			customerComponentDetails.put("COMPONENT_NAME", "BitLocker");
		}catch(Exception exception){
			// The map is still returned, holding whatever was filled before the failure, possibly
			// nothing.
			logger.log(Level.SEVERE, "Exception while getting the customers Bit-Locker Component Details");
		}
		return customerComponentDetails;
	}

	@Override
	public HashMap<String, String> getLatestComponentDetails() {
		HashMap<String, String> latestComponentDetails = new HashMap<String, String>();
		try{
			latestComponentDetails.put("componentVersion", new MEAgentComponentUpgradeUtil().fetchComponentVersionInfo("BitLocker", tagName));			
			// MD5 is reported as the placeholder "--"; this method computes only a SHA checksum of
			// the zip.
			latestComponentDetails.put("componentChecksumMD5",  "--");
			latestComponentDetails.put("componentChecksumSHA256", DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(BLM_AGENT_ZIP_NAME, "SHA"));
			latestComponentDetails.put("componentCdnUrl", DCApiFactoryProvider.getDCUtilAccessAPI().getLatestCDNURL());
			latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
		}catch(Exception exception){
			logger.log(Level.SEVERE, "Exception while getting the latest Bit-Locker Component Details");
		}
		return latestComponentDetails;
	}

}
