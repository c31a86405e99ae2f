/*
 * Defines eight fixed navigation tabs for a device-control console, each an EnumMap from
 * TabAttribute to a value, and returns the dashboard tab's URL as the home page. The maps are
 * built once per instance and reach subclasses through protected fields. getHomePageUrl is the
 * only method here, and it reads back from dashboardMap, so the dashboard entry and the home page
 * always stay linked.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * Abstract, so only a concrete subclass can be created; any TabProvider methods beyond
 * getHomePageUrl are left to that subclass.
 */
public abstract class DCPCoreTabProvider implements TabProvider {

	/**
	 * Identifiers are constant-valued finals declared ahead of the maps, so each tabID entry
	 * receives its string. Reports, Agent, Admin and Support use the same identifiers as
	 * PMPCoreTabProvider.
	 */
	protected final String dashboardTab = "Dashboard";
	protected final String policyTab = "Policy";
	protected final String insightTab = "Insight";
	protected final String reportTab = "Reports";
	protected final String agentTab = "Agent";
	protected final String adminTab = "Admin";
	protected final String supportTab = "Support";
	protected final String settingsTab = "Settings";

	/**
	 * Double-brace initialization: each map is an anonymous EnumMap subclass whose initializer
	 * block runs the puts during construction and keeps a reference to the enclosing provider.
	 * Iteration follows TabAttribute's declaration order, not the put order. All eight maps set
	 * the same eight keys, and canBeReordered is false in each.
	 */
	protected final Map<ServerAPIConstants.TabAttribute, Object> dashboardMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, dashboardTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.tab.dashboard");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		// tabOrder is stored as a string and steps by ten from 20 here to 90 for support, in the
		// same order the fields are declared.
		put(ServerAPIConstants.TabAttribute.tabOrder, "20");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/device-control/dashboard");
		put(ServerAPIConstants.TabAttribute.roles, "DeviceControlMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> policyMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, policyTab);
		put(ServerAPIConstants.TabAttribute.displayName, "smp.common.policies");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "30");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/device-control/manage");
		put(ServerAPIConstants.TabAttribute.roles, "DeviceControlMgmt_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> insightMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, insightTab);
		put(ServerAPIConstants.TabAttribute.displayName, "smp.common.insights");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "40");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/device-control/insights");
		// roles is a comma-separated list: insight and reports each name two roles, while
		// dashboard and policy name one.
		put(ServerAPIConstants.TabAttribute.roles, "DeviceControlMgmt_Read,Report_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> reportMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, reportTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.REPORTS");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "50");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		// Reports, agent, admin and support point at /webclient#/uems paths outside
		// device-control, the same URLs PMPCoreTabProvider uses.
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/reports");
		put(ServerAPIConstants.TabAttribute.roles, "DeviceControlMgmt_Read,Report_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> settingsMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, settingsTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.SETTINGS");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "60");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/device-control/settings");
		// Settings, like support, has an empty roles string instead of a role name.
		put(ServerAPIConstants.TabAttribute.roles, "");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> agentMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, agentTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.Agent");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "70");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/agent");
		put(ServerAPIConstants.TabAttribute.roles, "Settings_Read,CA_Read,SOM_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> adminMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, adminTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.admin.common.ADMIN");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "80");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/admin");
		put(ServerAPIConstants.TabAttribute.roles, "DeviceControlMgmt_Admin,Settings_Read");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	protected final Map<ServerAPIConstants.TabAttribute, Object> supportMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {{
		put(ServerAPIConstants.TabAttribute.tabID, supportTab);
		put(ServerAPIConstants.TabAttribute.displayName, "dc.common.SUPPORT");
		put(ServerAPIConstants.TabAttribute.canBeReordered, false);
		put(ServerAPIConstants.TabAttribute.tabOrder, "90");
		put(ServerAPIConstants.TabAttribute.toolTip, "");
		put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/support");
		put(ServerAPIConstants.TabAttribute.roles, "");
		put(ServerAPIConstants.TabAttribute.iconURL, "");
	}};

	/**
	 * Returns dashboardMap's url, /webclient#/uems/device-control/dashboard. The cast holds
	 * because that entry is put as a String. The map is protected and mutable, so a subclass that
	 * overwrites the url changes the home page, and a non-String value would throw
	 * ClassCastException.
	 */
	@Override
	public String getHomePageUrl() {
		return (String) dashboardMap.get(ServerAPIConstants.TabAttribute.url);
	}
}
