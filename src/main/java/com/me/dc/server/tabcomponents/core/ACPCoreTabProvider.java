/*
 * Describes a fixed set of navigation tabs, one EnumMap per tab keyed by TabAttribute. Each map
 * holds a tab ID, a display-name string, whether the tab can be reordered, its order as a string,
 * a tooltip, a web client route, a comma-separated role string and an icon URL. The maps are
 * protected instance fields for subclasses to use. getHomePageUrl is the only interface method
 * implemented here, and it reads the route from the Home map.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;

public abstract class ACPCoreTabProvider implements TabProvider {

    /**
     * These final strings have literal initializers, so they are constants and are already set
     * when the map initializers below read them as tabID values. Changing one changes the ID
     * reported by its matching map.
     */
    protected final String homeTab = "Home";
    protected final String appGroupTab = "ApplicationGroups";
    protected final String policyDeployTab = "PolicyDeploy";
    protected final String privMgmtTab = "Privilege";
    protected final String systemsTab = "Systems";
    protected final String reportsTab = "Reports";
    protected final String agentTab = "Agent";
    protected final String adminTab = "Admin";
    protected final String supportTab = "Support";
    protected final String settingsTab = "Settings";

    /**
     * Each map is an anonymous EnumMap subclass filled by an instance initializer, so every
     * provider instance gets its own mutable copy. Entries iterate in TabAttribute declaration
     * order, not in the order of the put calls.
     */
    protected final Map<ServerAPIConstants.TabAttribute, Object> homeTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, homeTab);
            put(ServerAPIConstants.TabAttribute.displayName, "dc.tab.home");
            // Only Home, Admin and Support are marked not reorderable; every other tab is TRUE.
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.FALSE);
            // tabOrder is stored as a string and rises by ten per tab, matching the field order:
            // Home "10", App Groups "20", Policy Deploy "30", Privilege "40", Systems "50",
            // Settings "60", Reports "70", Agent "80", Admin "90", Support "100".
            put(ServerAPIConstants.TabAttribute.tabOrder, "10");
            // Tooltip and icon URL are empty strings rather than null on every tab.
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            // Hash route under /webclient; getHomePageUrl returns exactly this value.
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/dashboard");
            // All roles for a tab are held in one comma-separated string. Home, App Groups, Policy
            // Deploy, Privilege, Systems and Reports all list the same three AppCtrl roles.
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> appgroupTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, appGroupTab);
            put(ServerAPIConstants.TabAttribute.displayName, "smp.appctrl.common.app_groups");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "20");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            // The routes for this tab and the next three sit under /uems/appcontrol, as Home's
            // does.
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/manage");
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> policyDeployTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, policyDeployTab);
            put(ServerAPIConstants.TabAttribute.displayName, "smp.appctrl.common.policy_deployment");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "30");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/deployment");
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> privMgmtTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, privMgmtTab);
            put(ServerAPIConstants.TabAttribute.displayName, "smp.appctrl.common.privilege_management");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "40");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/privilege");
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> systemsTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, systemsTab);
            put(ServerAPIConstants.TabAttribute.displayName, "smp.appctrl.common.systems_view");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "50");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/systemsview");
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> settingsTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, settingsTab);
            put(ServerAPIConstants.TabAttribute.displayName, "dc.common.SETTINGS");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "60");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            // This route opens a specific settings page rather than a settings root.
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/appcontrol/settings/alertsettings");
            // Settings lists only AppCtrl_Admin, narrower than the three-role string on the
            // application tabs.
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> reportsTabMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, reportsTab);
            put(ServerAPIConstants.TabAttribute.displayName, "smp.appctrl.common.reports");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "70");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            // From Reports onward the routes sit directly under /uems instead of /uems/appcontrol.
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/reports");
            put(ServerAPIConstants.TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> agentMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, agentTab);
            put(ServerAPIConstants.TabAttribute.displayName, "dc.common.Agent");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.TRUE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "80");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/agent");
            // Agent is the only tab whose role string names SOM_Read.
            put(ServerAPIConstants.TabAttribute.roles, "SOM_Read");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };
    protected final Map<ServerAPIConstants.TabAttribute, Object> adminMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, adminTab);
            put(ServerAPIConstants.TabAttribute.displayName, "dc.admin.common.ADMIN");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.FALSE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "90");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/admin");
            // Admin's role string combines Settings_Read with AppCtrl_Admin.
            put(ServerAPIConstants.TabAttribute.roles, "Settings_Read,AppCtrl_Admin");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    protected final Map<ServerAPIConstants.TabAttribute, Object> supportMap = new EnumMap<ServerAPIConstants.TabAttribute, Object>(ServerAPIConstants.TabAttribute.class) {
        {
            put(ServerAPIConstants.TabAttribute.tabID, supportTab);
            put(ServerAPIConstants.TabAttribute.displayName, "dc.common.SUPPORT");
            put(ServerAPIConstants.TabAttribute.canBeReordered, Boolean.FALSE);
            put(ServerAPIConstants.TabAttribute.tabOrder, "100");
            put(ServerAPIConstants.TabAttribute.toolTip, "");
            put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/support");
            // Support carries an empty role string instead of a role list.
            put(ServerAPIConstants.TabAttribute.roles, "");
            put(ServerAPIConstants.TabAttribute.iconURL, "");
        }
    };

    @Override
    public String getHomePageUrl() {
        // The cast holds because only a String is put under url. A subclass that replaced that
        // entry with another type would cause a ClassCastException here.
        return (String) homeTabMap.get(ServerAPIConstants.TabAttribute.url);
    }
}
