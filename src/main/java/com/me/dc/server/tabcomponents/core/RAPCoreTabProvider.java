/*
 * Supplies the fixed tab definitions for a tools-centred console as six protected maps. Each map
 * is an EnumMap keyed by TabAttribute and holds an ID, a display-name message key, a reorder flag,
 * an order, a URL, comma-separated role names, and empty tooltip and icon values. Subclasses use
 * these maps as they need, and getHomePageUrl reads the URL back out of the home map.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;

public abstract class RAPCoreTabProvider implements TabProvider {

	/**
	 * Tab IDs; each map below copies one of these into its tabID entry, so changing a value here
	 * changes the ID that map carries.
	 */
	protected final String homeTab = "Home";
	protected final String toolsTab = "Tools";
	protected final String reportsTab = "Reports";
	protected final String agentTab = "Agent";
	protected final String adminTab = "Admin";
	protected final String supportTab = "Support";

	/**
	 * Double-brace initialization: an anonymous EnumMap subclass whose instance initializer fills
	 * the entries when the provider is constructed, so each provider instance holds its own maps.
	 * Home cannot be reordered, and its URL opens a page under the tools path.
	 */
	protected final Map<TabAttribute, Object> homeTabMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, homeTab);
        put(TabAttribute.displayName,"dc.tab.home");
        put(TabAttribute.canBeReordered, false); 
        // Orders are stored as strings, from "10" for Home through "90", "100", "110" and "120" to
        // "130" for Support.
        put(TabAttribute.tabOrder,"10" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/tools/rap-home");
        put(TabAttribute.roles, "Tools_Read,Tools_Common_Read,Tool_RDS_Read");
        put(TabAttribute.iconURL, "");
    }};
	
	protected final Map<TabAttribute, Object> toolsMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, toolsTab);
        put(TabAttribute.displayName,"dc.common.TOOLS");
        // Tools and Reports are the only tabs in this class marked reorderable.
        put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"90" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/tools");
        put(TabAttribute.roles, "Tools_Read,Tools_Common_Read,Tool_RDS_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> reportsMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, reportsTab);
        put(TabAttribute.displayName,"dc.common.REPORTS");
        put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"100" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/reports");
        put(TabAttribute.roles, "Tools_Read,Tools_Common_Read,Tool_RDS_Read");
        put(TabAttribute.iconURL, "");
    }};
	
    protected final Map<TabAttribute, Object> agentMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, agentTab);
        put(TabAttribute.displayName,"dc.common.Agent");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"110" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/agent");
        // Agent is gated by a single role rather than the three tool read roles that Home, Tools
        // and Reports share.
        put(TabAttribute.roles, "SOM_Read");
        put(TabAttribute.iconURL, "");
    }};
	
    protected final Map<TabAttribute, Object> adminMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, adminTab);
        put(TabAttribute.displayName,"dc.admin.common.ADMIN");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"120" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/admin");
        // Admin lists write- and admin-level roles, where the tabs above list read roles.
        put(TabAttribute.roles, "Tools_Write,Tools_Common_Write,Tool_RDS_Admin,Settings_Write");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> supportMap = new EnumMap<TabAttribute,Object>(TabAttribute.class)
    {{
        put(TabAttribute.tabID, supportTab);
        put(TabAttribute.displayName,"dc.common.SUPPORT");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"130" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/support");
        // Support lists no roles at all, only an empty string.
        put(TabAttribute.roles, "");
        put(TabAttribute.iconURL, "");
    }};

	@Override
	public String getHomePageUrl() {
		// The cast holds because the initializer stores a String under url, so this returns
		// "/webclient#/uems/tools/rap-home" unless the entry is replaced.
		return (String) homeTabMap.get(TabAttribute.url);
	}
	
}
