/*
 * Defines the fixed navigation tabs of the web client as a base class for tab providers. Each tab
 * is one EnumMap from TabAttribute to its value: the tab id, a display-name key, a reorder flag,
 * an order, a tooltip, a client URL, the required roles and an icon. The maps are built once per
 * instance as its fields are initialised. Subclasses read or adjust these protected maps, and
 * getHomePageUrl answers with the URL stored in the home tab's map.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract, and it implements only getHomePageUrl, so any other abstract TabProvider method must
 * come from a subclass.
 */
public abstract class VMPCoreTabProvider implements TabProvider
{
    private Logger logger = Logger.getLogger(VMPCoreTabProvider.class.getName());
    
    //Tab attributes required in DC-VMP
    protected final String homeTab = "Home";
    /**
     * Each id here becomes the tabID entry of one map below. As final fields with literal
     * initialisers they are constant variables, so the map initialisers see their values whatever
     * the field order.
     */
    protected final String threatsTab = "Threats";
    protected final String patchesTab = "PatchMgmt_Patch";
    protected final String networkDeviceTab = "NetworkDeviceMgmt";
    protected final String systemsTab = "PatchMgmt_Computer";
    protected final String deploymentTab = "PatchMgmt";
    protected final String reportsTab = "Reports";
    protected final String complianceTab = "Compliance";
    protected final String agentTab = "Agent";
    protected final String adminTab = "Admin";
    protected final String supportTab = "Support";
    
    /**
     * Built with an anonymous EnumMap subclass whose instance initialiser runs the puts when this
     * field is initialised. Iteration follows TabAttribute's declaration order, not the put order.
     * The final modifier fixes only the reference, so a subclass can still put over any entry, and
     * for this map that changes what getHomePageUrl returns.
     */
    protected final Map<TabAttribute, Object> homeTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, homeTab);
            put(TabAttribute.displayName, "dc.tab.home");
            put(TabAttribute.canBeReordered, true);
            // The order is kept as a String, and across the maps the values range from "10" for
            // Home to "100" for Support.
            put(TabAttribute.tabOrder, "10");
            // The toolTip and iconURL entries are empty strings in every map here.
            put(TabAttribute.toolTip, "");
            // The url is a client-side route after the "#" of /webclient, and this value is
            // exactly what getHomePageUrl returns.
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt");
            // Roles is a single String; here and in supportMap it is empty, while every other map
            // names one or more roles.
            put(TabAttribute.roles, "");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> threatsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, threatsTab);
            put(TabAttribute.displayName, "vmp.common.THREATS");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "20");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/vulnerabilities");
            put(TabAttribute.roles, "VulnerabilityMgmt_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> patchesMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, patchesTab);
            put(TabAttribute.displayName, "dc.pmp.common.MANAGE_PATCHES");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "30");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/patches");
            put(TabAttribute.roles, "PatchMgmt_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> networkDeviceMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, networkDeviceTab);
            put(TabAttribute.displayName, "vmp.networkdevice.MANAGE_NETWORK_DEVICE");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "30");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/network-devices");
            put(TabAttribute.roles, "NetworkDeviceMgmt_Read");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> systemsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, systemsTab);
            put(TabAttribute.displayName, "desktopcentral.patch.showAffectedSystems.Systems");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "40");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/systems");
            // Several roles go into one String, separated by commas with no spaces; this tab lists
            // two.
            put(TabAttribute.roles, "PatchMgmt_Read,VulnerabilityMgmt_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> deploymentMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, deploymentTab);
            put(TabAttribute.displayName, "dc.common.DEPLOYMENT");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "50");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/deployment");
            put(TabAttribute.roles, "PatchMgmt_Read,VulnerabilityMgmt_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> reportsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, reportsTab);
            put(TabAttribute.displayName, "dc.common.REPORTS");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "60");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/reports");
            // Reports names the most roles of any tab here, eight in all.
            put(TabAttribute.roles, "Configurations_Read,ConfigFeaturesCommon_Read,PatchMgmt_Read,Inventory_Read,Report_Read,MDM_Report_Read,VulnerabilityMgmt_Read,CISCompliance_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> complianceMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, complianceTab);
            put(TabAttribute.displayName, "dc.patch.COMPLIANCE");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "70");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/patch-mgmt/compliance");
            put(TabAttribute.roles, "CISCompliance_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> agentMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, agentTab);
            put(TabAttribute.displayName, "dc.common.Agent");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "80");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/agent");
            put(TabAttribute.roles, "PatchMgmt_Read,SOM_Read,VulnerabilityMgmt_Read,CISCompliance_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> adminMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, adminTab);
            put(TabAttribute.displayName, "dc.admin.common.ADMIN");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "90");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/admin");
            // Admin mixes access levels: two read roles alongside three write roles.
            put(TabAttribute.roles, "Settings_Read,PatchMgmt_Read,Report_Write,SOM_Write,VulnerabilityMgmt_Write");
            put(TabAttribute.iconURL, "");
        }
    };
    
    protected final Map<TabAttribute, Object> supportMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, supportTab);
            put(TabAttribute.displayName, "dc.common.SUPPORT");
            put(TabAttribute.canBeReordered, true);
            put(TabAttribute.tabOrder, "100");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/support");
            put(TabAttribute.roles, "");
            put(TabAttribute.iconURL, "");
        }
    };
    
    @Override
    public String getHomePageUrl()
    {
        // Casts the url entry back to String. The cast holds for the value put in homeTabMap, but
        // a subclass that stores another type there would get a ClassCastException, and a removed
        // entry gives null.
        return (String) homeTabMap.get(TabAttribute.url);
    }
}
