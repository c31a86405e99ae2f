/*
 * Reports the installed and the latest versions and checksums of the Windows, Mac and Linux
 * agents, the DS master agent and its Nginx builds as comma-joined strings, and applies an upgrade
 * from such strings. Both detail methods read three component maps from
 * NativeComponentsUpgradeUtil, passing false for the installed side and true for the latest side.
 * Each builds its strings in the same field order, so installed and latest values line up position
 * by position. upgrade turns those strings back into maps, updates the agent and DS components,
 * refreshes agent binary checksums and then regenerates agents for every customer.
 */
package com.adventnet.sym.server.component;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.util.NativeComponentsUpgradeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Provides the details required for the product to upgrade the Agent, DS and Nginx components,
 * and upgrades those components.
 */
public class AgentDSNginxComponentsUpgrade implements ComponentVersionsAPI {
	public final String COMMA = ",";
	/**
	 * Name passed to the central component lookup when local details are incomplete.
	 */
	public static final String COMPONENT = "Agent DS Nginx CustomNginx";
	

	@Override
	public Boolean upgrade(HashMap<String, String> componentDetails) {
		// Stays false unless every step, including regeneration for all customers, finishes
		// without an exception.
		Boolean isUpgradeSuccess = false;
		try {
			logger.log(Level.INFO, "Component-Details to Upgrade: {0}",componentDetails.toString());
			String componentCDNURL = componentDetails.get("componentCdnUrl");
			// Each comma-joined detail string is turned into a map so the update calls below can
			// look up values per component.
			HashMap<String, String> componentVersionsMap =NativeComponentsUpgradeUtil.getInstance().getAgentDSComponentAsMap(componentDetails.get("componentVersion"),"componentVersion");
			HashMap<String, String> componentChecksumMap =NativeComponentsUpgradeUtil.getInstance().getAgentDSComponentAsMap(componentDetails.get("componentChecksum"),"componentChecksum");
			HashMap<String, String> componentChecksumMD5Map =NativeComponentsUpgradeUtil.getInstance().getAgentDSComponentAsMap(componentDetails.get("componentChecksumMD5"),"componentChecksumMD5");
			NativeComponentsUpgradeUtil.getInstance().updateAgentComponent(componentVersionsMap, componentChecksumMap,componentChecksumMD5Map, componentCDNURL);
			NativeComponentsUpgradeUtil.getInstance().updateDSComponent(componentVersionsMap, componentChecksumMap);
			// Binary checksums are refreshed after the agent and DS components are updated, and
			// agents are regenerated only after that, so rebuilt agents see the new values.
			NativeComponentsUpgradeUtil.getInstance().updateChecksumValuesForAgentBinaries(componentVersionsMap, componentCDNURL);
			
			//To regenerate all customer's Agents
			Long [] customerIdList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			for(int i =0;i<customerIdList.length;i++){
				// An exception for one customer ends the loop, leaves later customers
				// unregenerated and makes the method return false.
				new AgentUtil().regenerateAgents(customerIdList[i]);
			}
			isUpgradeSuccess = true;
						
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while updating the Agent-Components",exception);
		}
		return isUpgradeSuccess;
	}

	@Override
	public HashMap<String, String> getCustomerComponentDetails() {
		HashMap<String, String> customerComponentDetails = new HashMap<String, String>();
		try {
			HashMap<String, String> agentComponentDetails =NativeComponentsUpgradeUtil.getInstance().getAgentComponentDetails(false);
			HashMap<String, String> dsComponentDetails =NativeComponentsUpgradeUtil.getInstance().getDSComponentDetails(false);
			HashMap<String, String> nginxComponentDetails = NativeComponentsUpgradeUtil.getInstance().getNginxComponentDetails(false);
			// All three maps must be non-empty; otherwise the values come from the central
			// component details for COMPONENT instead.
			if(!agentComponentDetails.isEmpty()&&!dsComponentDetails.isEmpty()&&!nginxComponentDetails.isEmpty()){
				// Six parts: Windows, Mac and Linux agent, master agent, Nginx and custom Nginx.
				String componentVersion = agentComponentDetails.get("agentVersion")
						+COMMA+agentComponentDetails.get("macAgentVersion")+COMMA+agentComponentDetails.get("linuxAgentVersion")
						+COMMA+dsComponentDetails.get("masterAgentVersion")
						+COMMA+nginxComponentDetails.get("dsNginxVersion")+COMMA+nginxComponentDetails.get("dsNginxCustomVersion");
				// Five parts with no Linux agent entry, so positions here do not match the version
				// string one to one.
				String componentChecksum = agentComponentDetails.get("agentChecksum")
						+COMMA+agentComponentDetails.get("macAgentChecksum")
						+COMMA+dsComponentDetails.get("masterAgentChecksum")
						+COMMA+nginxComponentDetails.get("dsNginxChecksum")+COMMA+nginxComponentDetails.get("dsNginxCustomChecksum");
				// Only the Windows and Mac agents contribute an MD5 value.
				String componentChecksumMD5 = agentComponentDetails.get("agentChecksumMD5")
										+COMMA+agentComponentDetails.get("macAgentChecksumMD5");
				customerComponentDetails.put("componentVersion", componentVersion);
				customerComponentDetails.put("componentChecksumMD5", componentChecksumMD5);
				customerComponentDetails.put("componentChecksumSHA256", componentChecksum);
				customerComponentDetails.put("componentCdnUrl", SoMUtil.getSoMParameter("COMPONENT_CDN_URL"));
			}else{
					customerComponentDetails.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getComponentDetails(COMPONENT));
			}

		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while getting the customers Agent-Components",exception);
		}
		return customerComponentDetails;
	}

	@Override
	public HashMap<String, String> getLatestComponentDetails() {
		HashMap<String, String> latestComponentDetails = new HashMap<String, String>();
		try {
			HashMap<String, String> agentComponentDetails =NativeComponentsUpgradeUtil.getInstance().getAgentComponentDetails(true);
			HashMap<String, String> dsComponentDetails =NativeComponentsUpgradeUtil.getInstance().getDSComponentDetails(true);
			HashMap<String, String> nginxComponentDetails = NativeComponentsUpgradeUtil.getInstance().getNginxComponentDetails(true);			
			// If any map is empty, the result stays empty apart from a log line.
			if(!agentComponentDetails.isEmpty()&&!dsComponentDetails.isEmpty()&&!nginxComponentDetails.isEmpty()){
				String componentVersion = agentComponentDetails.get("agentVersion")
						+COMMA+agentComponentDetails.get("macAgentVersion")+COMMA+agentComponentDetails.get("linuxAgentVersion")
						+COMMA+dsComponentDetails.get("masterAgentVersion")
						+COMMA+nginxComponentDetails.get("dsNginxVersion")+COMMA+nginxComponentDetails.get("dsNginxCustomVersion");
				String componentChecksum = agentComponentDetails.get("agentChecksum")
						+COMMA+agentComponentDetails.get("macAgentChecksum")
						+COMMA+dsComponentDetails.get("masterAgentChecksum")
						+COMMA+nginxComponentDetails.get("dsNginxChecksum")+COMMA+nginxComponentDetails.get("dsNginxCustomChecksum");
				String componentChecksumMD5 = agentComponentDetails.get("agentChecksumMD5")
										+COMMA+agentComponentDetails.get("macAgentChecksumMD5");
				latestComponentDetails.put("componentVersion", componentVersion);
				latestComponentDetails.put("componentChecksumMD5", componentChecksumMD5);
				latestComponentDetails.put("componentChecksumSHA256", componentChecksum);
				// Unlike the installed side, the CDN URL comes from the latest-source lookup, and
				// the product build number is added.
				latestComponentDetails.put("componentCdnUrl", DCApiFactoryProvider.getDCUtilAccessAPI().getLatestCDNURL());
				latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));				
			}else{
				logger.log(Level.INFO, "Unable to get Latest Version");
			}

		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while getting the latest Agent-Components",exception);
		}
		return latestComponentDetails;
	}
	


}
