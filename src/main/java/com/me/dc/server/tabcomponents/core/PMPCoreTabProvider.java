/*
 * Describes sixteen navigation tabs for a patch-management console, each as an EnumMap from
 * TabAttribute to a value built per instance, and returns the home tab's URL as the home page.
 * Eleven maps cover the core tabs, from home through tools. The last five describe third-party
 * threat tabs that share one URL, one role and one order value, and differ only in tabID and
 * displayName. Subclasses reach every map and identifier through protected fields, and
 * getHomePageUrl, the only method, reads back from homeTabMap.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract, so a concrete subclass is needed to use these maps; any TabProvider methods beyond
 * getHomePageUrl are left to it.
 */
public abstract class PMPCoreTabProvider implements TabProvider {

	/**
	 * Logger.getLogger returns the same logger for the same name, so every instance writing
	 * through this field logs under PMPCoreTabProvider's name unless a subclass reassigns the
	 * non-final field.
	 */
	protected Logger logger = Logger.getLogger(PMPCoreTabProvider.class.getName());

	/**
	 * Identifiers are constant-valued finals declared ahead of the maps, so each tabID entry
	 * receives its string. Three of them do not match their field names: patchesTab holds
	 * PatchMgmt_Patch, systemsTab holds PatchMgmt_Computer and deploymentTab holds PatchMgmt.
	 */
	protected final String homeTab = "Home";
	protected final String threatsTab = "Threats";
	protected final String patchesTab = "PatchMgmt_Patch";
	protected final String systemsTab = "PatchMgmt_Computer";
	protected final String deploymentTab = "PatchMgmt";
	protected final String reportsTab = "Reports";
	protected final String complianceTab = "Compliance";
	protected final String agentTab = "Agent";
	protected final String adminTab = "Admin";
	protected final String supportTab = "Support";
	protected final String toolsTab = "Tools";
	/**
	 * These five third-party threat identifiers contain spaces and, in two cases, parentheses,
	 * unlike the single-token identifiers above.
	 */
	protected final String tenableIoThreatsTab = "Tenable VM Threats";
	protected final String tenableScThreatsTab = "Tenable SC Threats";
	protected final String crowdStrikeThreatsTab = "Spotlight Threats";
	protected final String insightVMOPThreatsTab = "InsightVM (On-Prem)";
	protected final String insightVMCloudThreatsTab = "InsightVM (Cloud)";

	/**
	 * Double-brace initialization: each map is an anonymous EnumMap subclass whose initializer
	 * block runs the puts during construction and keeps a reference to the enclosing provider.
	 * Iteration follows TabAttribute's declaration order, not the put order. Unlike
	 * DCPCoreTabProvider, every map here sets canBeReordered to true.
	 */
	protected final Map<ServerAPIConstants.TabAttribute, Object> homeTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, homeTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.tab.home");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		// Home has the lowest order, 10, and, like support, an empty roles string.
		put(ServerAPIConstants.TabAttribute.tabOrder, "10");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		// getHomePageUrl returns this URL.
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/patches-dashboard");
		put(ServerAPIConstants.TabAttribute.roles, "");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> threatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, threatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "vmp.common.THREATS");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		// Orders step by ten from 10 to 100, with two values fitted between. Tools at 65 falls
		// between reports (60) and compliance (70). All five third-party threat tabs share 55,
		// which falls between deployment (50) and reports (60).
		put(ServerAPIConstants.TabAttribute.tabOrder, "20");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/vulnerabilities");
		// Threats, patches, systems and deployment each list the single role PatchMgmt_Read, as do
		// the five third-party threat tabs.
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};


	protected final Map<ServerAPIConstants.TabAttribute, Object> patchesMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, patchesTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.pmp.common.MANAGE_PATCHES");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "30");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/patches");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> systemsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, systemsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "desktopcentral.patch.showAffectedSystems.Systems");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "40");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/systems");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> deploymentMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, deploymentTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.DEPLOYMENT");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "50");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/deployment");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> reportsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, reportsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.REPORTS");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "60");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/reports");
		// Reports lists six comma-separated roles, the longest list here, covering configuration,
		// inventory, patch and report names.
		put(ServerAPIConstants.TabAttribute.roles, "Configurations_Read,ConfigFeaturesCommon_Read,PatchMgmt_Read,Inventory_Read,Report_Read,MDM_Report_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> complianceMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, complianceTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.patch.COMPLIANCE");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "70");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/compliance");
		// Compliance is the only tab that lists VulnerabilityMgmt_Read.
		put(ServerAPIConstants.TabAttribute.roles, "VulnerabilityMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> agentMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, agentTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.Agent");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "80");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/agent");
		// For the same Agent tab and URL, DCPCoreTabProvider lists Settings_Read, CA_Read and
		// SOM_Read instead of these two roles.
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read,SOM_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> adminMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, adminTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.admin.common.ADMIN");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "90");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/admin");
		// Admin mixes read and write roles: Settings_Read and PatchMgmt_Read alongside
		// Report_Write and SOM_Write.
		put(ServerAPIConstants.TabAttribute.roles, "Settings_Read,PatchMgmt_Read,Report_Write,SOM_Write");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> supportMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, supportTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.SUPPORT");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "100");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/support");
		put(ServerAPIConstants.TabAttribute.roles, "");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> toolsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, toolsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.TOOLS");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "65");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/tools");
		// The tools roles are two comma-separated groups, each made of three names joined by &&.
		// The groups differ only in their first name, Tools_Admin versus Tools_Common_Admin, and
		// both end with Tool_RDS_Admin and Settings_Write.
		put(ServerAPIConstants.TabAttribute.roles, "Tools_Admin&&Tool_RDS_Admin&&Settings_Write,Tools_Common_Admin&&Tool_RDS_Admin&&Settings_Write");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	/**
	 * This map and the four after it are built the same way: the same third-party-threats URL,
	 * role PatchMgmt_Read and order 55. Only tabID and displayName tell them apart.
	 */
	protected final Map<ServerAPIConstants.TabAttribute, Object> tenableIoThreatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, tenableIoThreatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "pmp.tpthreats.tenable");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "55");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/third-party-threats");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> tenableScThreatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, tenableScThreatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "pmp.tpthreats.tenablesc");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "55");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/third-party-threats");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> crowdStrikeThreatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, crowdStrikeThreatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "pmp.tpthreats.crowdstrike");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "55");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/third-party-threats");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> insightVMOPThreatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, insightVMOPThreatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "pmp.tpthreats.insightvmop");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "55");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/third-party-threats");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> insightVMCloudThreatsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, insightVMCloudThreatsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "pmp.tpthreats.insightvmcloud");
		put(ServerAPIConstants.TabAttribute.canBeReordered, true);
		put(ServerAPIConstants.TabAttribute.tabOrder, "55");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/third-party-threats");
		put(ServerAPIConstants.TabAttribute.roles, "PatchMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	/**
	 * Returns homeTabMap's url, /webclient#/uems/patch-mgmt/patches-dashboard. The cast holds
	 * because the entry is put as a String. homeTabMap is protected and mutable, so a subclass
	 * that overwrites the url changes the home page, and a non-String value would throw
	 * ClassCastException.
	 */
	@Override
	public String getHomePageUrl() {
		return (String) homeTabMap.get(ServerAPIConstants.TabAttribute.url);
	}
}
