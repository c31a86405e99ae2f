/*
 * Reports and upgrades the Application Control add-on for Windows and Mac, keeping each platform's
 * values as entry 0 and entry 1 of comma-joined strings. upgrade splits incoming version and
 * checksum strings at those indexes. It registers each platform's package with
 * MEAgentComponentUpgradeUtil under its own zip path and tag, then rewrites the metadata file once
 * after both. The detail methods join the two platforms' values in the same Windows-then-Mac
 * order.
 */
package com.adventnet.sym.server.component;

import com.adventnet.sym.server.util.MEAgentComponentUpgradeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

/**
* Provides the details required for the product to upgrade the Application Control components
* for Windows and Mac, and upgrades those components.
*/
public class AppControlComponentUpgrade implements ComponentVersionsAPI {
  public static final String acpZipName = File.separator + "agent" + File.separator + "acp_component.zip";
  public static final String acpMacZipName = File.separator + "agent" + File.separator + "acp_mac_component.zip";
  public static final String tagName = "acp";
  public static final String tagNameMac = "acp-mac";
  public static final String COMPONENT = "AppCtrl Agent";
  
  /**
   * Indexes into the comma-split strings: entry 0 is Windows and entry 1 is Mac.
   */
  public static final Integer WINDOWS = 0 ; 
  public static final Integer MAC = 1 ; 

  @Override
	public Boolean upgrade(HashMap<String, String> componentDetails) {
		Boolean isUpgradeSuccess = false;
		try {
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			logger.log(Level.INFO, "Component-Details to Upgrade: {0}",componentDetails.toString());
			HashMap<String, String> ComponentDetailsMap = new HashMap<String, String>(); 
			// removeOsHandling runs on the incoming map before any value is split.
			meAgentComponentUpgradeUtil.removeOsHandling(componentDetails); 
			// After that step, a version value of "v1,v2" gives "v1" here and "v2" to the Mac map.
			// A value with only one entry makes the Mac lookup throw, and upgrade returns false.
			ComponentDetailsMap.put("componentVersion", componentDetails.get("componentVersion").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[WINDOWS]);
			ComponentDetailsMap.put("componentPublishUrl", acpZipName);
			ComponentDetailsMap.put("componentTag", tagName);
			ComponentDetailsMap.put("COMPONENT_NAME", "ApplicationControl");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMap);
			HashMap<String, String> ComponentDetailsMapMac = new HashMap<String, String>(); 
			ComponentDetailsMapMac.put("componentVersion", componentDetails.get("componentVersion").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentChecksum", componentDetails.get("componentChecksum").split(",")[MAC]);
			ComponentDetailsMapMac.put("componentPublishUrl", acpMacZipName);
			ComponentDetailsMapMac.put("componentTag", tagNameMac);
			ComponentDetailsMapMac.put("COMPONENT_NAME", "ApplicationControl");
			meAgentComponentUpgradeUtil.addOrUpdateSecurityAddonComponentToMEAgent(ComponentDetailsMapMac);
			// The metadata file is rewritten only after both packages are registered, so it covers
			// Windows and Mac together.
			meAgentComponentUpgradeUtil.updateMetaDataFile();
			logger.log(Level.INFO, "AppCtrl components regeneration completed");
			isUpgradeSuccess = true;
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while updating the ACP-Components",exception);
		}
		return isUpgradeSuccess;
	}

	@Override
	public HashMap<String, String> getCustomerComponentDetails() {
		HashMap<String, String> customerComponentDetails = new HashMap<>();
		HashMap<String, String> componentDetailsMac = new HashMap<>();
		HashMap<String, String> componentDetailsWin = new HashMap<>();
		try {
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();
			componentDetailsWin.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("ApplicationControl", "acp"));
			componentDetailsMac.putAll(meAgentComponentUpgradeUtil.getSecurityAddonComponentDetails("ApplicationControl", "acp-mac"));
			// A platform with no stored version yields the text "null" in its slot of the joined
			// string.
			customerComponentDetails.put("componentVersion", componentDetailsWin.get("componentVersion") + "," + componentDetailsMac.get("componentVersion"));
			customerComponentDetails.put("componentChecksum", componentDetailsWin.get("componentChecksum") + "," + componentDetailsMac.get("componentChecksum"));
			// An empty Mac lookup switches to the central component details for COMPONENT. These
			// are merged in with putAll, so matching keys replace the joined values, and then
			// adjusted by removeOsHandling.
			if(customerComponentDetails.isEmpty() || customerComponentDetails == null || 
					componentDetailsMac.isEmpty() || componentDetailsMac == null) {
				customerComponentDetails.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getComponentDetails(COMPONENT));
				meAgentComponentUpgradeUtil.removeOsHandling(customerComponentDetails);
			}
			// Publish paths, tags and name are set on both branches, in Windows-then-Mac order.
			customerComponentDetails.put("componentPublishUrl", acpZipName +","+ acpMacZipName);
			customerComponentDetails.put("componentTag",tagName +","+ tagNameMac);
			customerComponentDetails.put("COMPONENT_NAME", "ApplicationControl");
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while getting the customers ACP Component Details");
		}
		return customerComponentDetails;

	}

	@Override
	public HashMap<String, String> getLatestComponentDetails() {
			HashMap<String, String> latestComponentDetails = new HashMap<>();
		try {
			MEAgentComponentUpgradeUtil meAgentComponentUpgradeUtil = new MEAgentComponentUpgradeUtil();	
			// Each version gets a platform suffix, ".W" for Windows and ".M" for Mac, giving for
			// example "x.W,y.M".
			String acpComponentVersion = meAgentComponentUpgradeUtil.fetchComponentVersionInfo("ApplicationControl", "acp") + ".W," + meAgentComponentUpgradeUtil.fetchComponentVersionInfo("ApplicationControl", "acp-mac") + ".M";
			latestComponentDetails.put("componentVersion", acpComponentVersion);
			// No MD5 value is reported for these packages.
			latestComponentDetails.put("componentChecksumMD5", "--");
			// SHA checksums of the two zip files, Windows first, in the same order as the
			// versions.
			latestComponentDetails.put("componentChecksumSHA256", DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("acp_component.zip", "SHA")+","+DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("acp_mac_component.zip", "SHA"));
			latestComponentDetails.put("componentCdnUrl",DCApiFactoryProvider.getDCUtilAccessAPI().getLatestCDNURL());
			latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
		}catch(Exception exception) {
			logger.log(Level.SEVERE,"Exception while getting the latest ACP Component Details");
		}
		return latestComponentDetails;
	}

}
