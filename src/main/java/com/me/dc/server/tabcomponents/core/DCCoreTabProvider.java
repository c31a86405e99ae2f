/*
 * Builds the fixed set of console navigation tab descriptors, each an EnumMap keyed by
 * TabAttribute holding a tab id, a localization key for the display name, a sort order, a reorder
 * flag, console URLs and a comma-separated list of role names. The string fields supply tab ids,
 * module names and role names for these maps and for subclasses. The maps are filled by instance
 * initializers that run in textual order when a provider is constructed. The threats map is the
 * only one that reads the current user's roles, so its label is fixed by whoever is logged in at
 * construction time. getHomePageUrl reads the home map's URL.
 */
package com.me.dc.server.tabcomponents.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract, so only subclasses are instantiated; they inherit the protected names and maps, and
 * getHomePageUrl is the only TabProvider method implemented here.
 */
public abstract class DCCoreTabProvider implements TabProvider {

    /**
     * Written to only by the role lookup in the threats map when that lookup fails.
     */
    private static final Logger logger = Logger.getLogger(DCCoreTabProvider.class.getName());
    /**
     * bsp and bspTab hold the same text; bspMap takes its tab id from bsp.
     */
    protected final String bsp = "BrowserSecurity";
    protected final String bspEnable = "bsp_enable";
    protected final String homeTab = "Home";
    protected final String configurationsTab = "Configurations";
    protected final String patchMgmtTab = "PatchMgmt";
    protected final String threatsAndPatchesTab = "Threats";
    protected final String vulnerability = "Vulnerability";
    protected final String vmpEnable = "vmp_enable";
    protected final String swDeploymentTab = "SWDeploy";
    protected final String inventoryTab = "Inventory";
    protected final String osdTab = "OSDeployer";
    protected final String mdmTab = "MDM";
    protected final String bspTab = "BrowserSecurity";
    protected final String acpTab = "acp";
    protected final String toolsTab = "Tools";
    protected final String reportsTab = "Reports";
    protected final String agentTab = "Agent";
    protected final String adminTab = "Admin";
    protected final String supportTab = "Support";
    protected final String dcpTab = "dcp";
    protected final String blmTab = "blm";
    protected final String bitLocker = "BitLocker";
    protected final String blmEnable = "blm_enable";
    protected final String edrTab = "edr";
    protected final String intelligenceTab="ei";
    protected final String dlpTab="dlp";
    protected final String applicationControl = "ApplicationControl";
    /**
     * Read-role names for individual modules; vmpRole is the same string the threats map tests
     * for.
     */
    protected final String acpRole = "AppCtrl_Read";
    protected final String blmRole = "DataEncryption_Read";
    protected final String bspRole = "BSPSettings_Read";
    protected final String vmpRole = "VulnerabilityMgmt_Read";

    /**
     * Each map is an anonymous EnumMap subclass filled by an instance initializer, so every
     * provider instance gets its own mutable copy, and iteration follows TabAttribute declaration
     * order, not the order of the put calls.
     */
    protected final Map<TabAttribute, Object> homeTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, homeTab);
        put(TabAttribute.displayName, "dc.tab.home");
        put(TabAttribute.canBeReordered, false);
        // Sort orders are stored as strings and mostly spaced by ten, which leaves gaps such as
        // 105 and 115 for tabs added later in the file.
        put(TabAttribute.tabOrder, "10");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/home");
        // An empty roles string here and in supportMap gives the tab no role names to match,
        // unlike every other tab.
        put(TabAttribute.roles, "");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * Maps without an mspURL entry, like this one, simply have no value for that key.
     */
    protected final Map<TabAttribute, Object> configurationsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, configurationsTab);
        put(TabAttribute.displayName, "dc.config.common.CONFIGURATIONS");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "20");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/configuration");
        // Role names are joined by commas with no spaces, and the same format is used in every
        // map.
        put(TabAttribute.roles, "Configurations_Read,ConfigFeaturesCommon_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> patchMgmtMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, patchMgmtTab);
        put(TabAttribute.displayName, "dc.common.PATCH_MGMT");
        put(TabAttribute.canBeReordered, true);
        // Shares order "30" with threatsAndPatches, so the two cannot be told apart by tabOrder
        // alone.
        put(TabAttribute.tabOrder, "30");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/patch-mgmt");
        // Here the mspURL equals the url.
        put(TabAttribute.mspURL , "/webclient#/uems/patch-mgmt");
        put(TabAttribute.roles, "PatchMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    /**
     * The display name is set only for two role combinations. For example, roles [PatchMgmt_Read,
     * CISCompliance_Read] give "dc.common.PATCH_VUL_MGMT", roles [NetworkDeviceMgmt_Read] give
     * "vmp.common.THREATS", and [PatchMgmt_Read] alone matches neither branch, so the map has no
     * displayName key at all.
     */
    protected final Map<TabAttribute, Object> threatsAndPatches = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        // The display name depends on which patch / vulnerability roles the logged-in user holds
        try {
            List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            boolean vmpReadRole = roles.contains("VulnerabilityMgmt_Read");
            boolean patchReadRole = roles.contains("PatchMgmt_Read");
            // NetworkDeviceMgmt_Read only counts in the second branch; with PatchMgmt_Read also
            // held, a network-device role does not select the combined label.
            boolean nwDeviceReadRole = roles.contains("NetworkDeviceMgmt_Read");
            boolean complianceReadRole = roles.contains("CISCompliance_Read");
            if (patchReadRole && (vmpReadRole || complianceReadRole)){
                put(TabAttribute.displayName, "dc.common.PATCH_VUL_MGMT");
            } else if (patchReadRole == false && (vmpReadRole || nwDeviceReadRole || complianceReadRole)){
                put(TabAttribute.displayName, "vmp.common.THREATS");
            }

        }catch (Exception e) {
            // Any failure of the lookup, including a null roles list, is caught here; the map then
            // has no displayName, but the puts below still run because they sit outside the try.
            logger.log(Level.SEVERE, "Exception occurred while getting login user id "  , e);
        }
        // These entries are set whatever the role lookup returned, so the tab id, URLs and roles
        // are always present.
        put(TabAttribute.tabID, threatsAndPatchesTab);
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "30");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/patch-mgmt");
        // Unlike patchMgmtMap, the MSP URL points to a sub-page while url stays on the
        // patch-management root.
        put(TabAttribute.mspURL, "/webclient#/uems/patch-mgmt/patch-summary-page");
        // PatchMgmt_Read, which the label logic checks, is not in this list.
        put(TabAttribute.roles, "VulnerabilityMgmt_Read,NetworkDeviceMgmt_Read,CISCompliance_Read");
        put(TabAttribute.iconURL, "");
    }};


    protected final Map<TabAttribute, Object> swDeploymentMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, swDeploymentTab);
        put(TabAttribute.displayName, "dc.common.SOFTWARE_DEPLOYMENT");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "40");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/software-deployment");
        put(TabAttribute.roles, "SWDeploy_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> inventoryMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, inventoryTab);
        put(TabAttribute.displayName, "dc.common.INVENTORY");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "50");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/inventory");
        put(TabAttribute.mspURL, "/webclient#/uems/inventory/customer-summary");
        put(TabAttribute.roles, "Inventory_Read");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * OS deployment is listed under two read roles, one for imaging and one for deployment.
     */
    protected final Map<TabAttribute, Object> osdMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, osdTab);
        put(TabAttribute.displayName, "osd.common.OS_DEPLOYMENT");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "60");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/osd/home");
        put(TabAttribute.mspURL, "/webclient#/uems/osd/customer-summary");
        put(TabAttribute.roles, "OSD_Imaging_Read,OSD_Deployment_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> mdmMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, mdmTab);
        put(TabAttribute.displayName, "dc.mdm.mobile_device_mgmt");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "70");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/mdm");
        put(TabAttribute.mspURL, "/webclient#/uems/mdm/customerSummary");
        // Ten separate MDM read roles are listed, one for each MDM area.
        put(TabAttribute.roles, "MDM_Inventory_Read,MDM_AppMgmt_Read,MDM_Configurations_Read,MDM_Settings_Read,MDM_Enrollment_Read,MDM_ContentMgmt_Read,MDM_RemoteControl_Read,MDM_OSUpdateMgmt_Read,MDM_Announcement_Read,MDM_GroupMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * Device control is one of the tabs that cannot be reordered, although the tabs on either side
     * of it can.
     */
    protected final Map<TabAttribute, Object> dcpMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, dcpTab);
        put(TabAttribute.displayName, "smp.common.device_control");
        put(TabAttribute.canBeReordered, false);
        put(TabAttribute.tabOrder, "80");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/device-control");
        put(TabAttribute.roles, "DeviceControlMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * acpMap, bspMap and dlpMap all use order "90".
     */
    protected final Map<TabAttribute, Object> acpMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, acpTab);
        put(TabAttribute.displayName, "smp.appctrl.common.app_ctrl");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "90");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/appcontrol");
        put(TabAttribute.mspURL, "/webclient#/uems/appcontrol");
        put(TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * Common_Write is listed here alongside the browser-security read roles.
     */
    protected final Map<TabAttribute, Object> bspMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, bsp);
        put(TabAttribute.displayName, "desktopcentral.admin.browsersecurityplusserver.browsers");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "90");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/browser");
        put(TabAttribute.mspURL, "/webclient#/uems/browser/customer-summary");
        put(TabAttribute.roles, "Common_Write,BSPCompliance_Read,BSPInventory_Read,BSPConfigurations_Read,BSPAddOnMgmt_Read,BSPSettings_Read,BSPSOM_Read,BSPReports_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> blmMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, blmTab);
        put(TabAttribute.displayName, "dc.common.BitLocker");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "100");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/bitlocker");
        put(TabAttribute.mspURL, "/webclient#/uems/bitlocker/customer-summary");
        put(TabAttribute.roles, "DataEncryption_Read,DataEncryption_Write,DataEncryption_Admin");
        put(TabAttribute.iconURL, "");
    }};
    /**
     * Order "105" places this tab between blmMap at 100 and toolsMap at 110; there is no mspURL.
     */
    protected final Map<TabAttribute, Object> edrMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, edrTab);
        put(TabAttribute.displayName, "dc.common.EDR");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "105");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/edr");
        put(TabAttribute.roles, "EDR_Admin,EDR_Write,EDR_Read");
        put(TabAttribute.iconURL, "");
    }};
    protected final Map<TabAttribute, Object> toolsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, toolsTab);
        put(TabAttribute.displayName, "dc.common.TOOLS");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "110");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/tools");
        put(TabAttribute.roles, "Tools_Read,Tools_Common_Read,Tool_RDS_Read,Tools_PM_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> reportsMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, reportsTab);
        put(TabAttribute.displayName, "dc.common.REPORTS");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "120");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/reports");
        // The role list gathers the read roles of many modules, from configurations and patching
        // to DLP and compliance, under one reports tab.
        put(TabAttribute.roles, "Configurations_Read,ConfigFeaturesCommon_Read,PatchMgmt_Read,Inventory_Read,Report_Read,MDM_Report_Read,DeviceControlMgmt_Read,DataEncryption_Read,AppCtrl_Read,VulnerabilityMgmt_Read,DLP_Read,CISCompliance_Read");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> agentMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, agentTab);
        put(TabAttribute.displayName, "dc.common.Agent");
        put(TabAttribute.canBeReordered, false);
        put(TabAttribute.tabOrder, "130");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/agent");
        // The list mixes read roles from many modules with Settings_Read, CA_Read and SOM_Read.
        put(TabAttribute.roles, "Inventory_Read,PatchMgmt_Read,Configurations_Read,ConfigFeaturesCommon_Read,SWDeploy_Read,Tools_Read,Tools_Common_Read,Tool_RDS_Read,Report_Read,Settings_Read,CA_Read,SOM_Read,VulnerabilityMgmt_Read");
        put(TabAttribute.iconURL, "");
        // agentMap is the only map that sets isAlwaysVisible.
        put(TabAttribute.isAlwaysVisible, Boolean.TRUE);
    }};

    protected final Map<TabAttribute, Object> adminMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, adminTab);
        put(TabAttribute.displayName, "dc.admin.common.ADMIN");
        // Agent, Admin and Support all set canBeReordered to false and take the last three orders,
        // 130 to 150.
        put(TabAttribute.canBeReordered, false);
        put(TabAttribute.tabOrder, "140");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/admin");
        // Apart from Settings_Read, the roles here are write or admin roles, unlike the read roles
        // used by most other tabs.
        put(TabAttribute.roles, "Settings_Read,Common_Write,CA_Write,Inventory_Write,PatchMgmt_Write,SWDeploy_Write,Configurations_Write,ConfigFeaturesCommon_Write,Tool_RDS_Write,Report_Write,SOM_Write,Tools_Write,Tools_Common_Write,DeviceControlMgmt_Admin,AppCtrl_Admin,DLP_Admin,DataEncryption_Admin,VulnerabilityMgmt_Write");
        put(TabAttribute.iconURL, "");
    }};

    protected final Map<TabAttribute, Object> supportMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, supportTab);
        put(TabAttribute.displayName, "dc.common.SUPPORT");
        put(TabAttribute.canBeReordered, false);
        put(TabAttribute.tabOrder, "150");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/support");
        put(TabAttribute.roles, "");
        put(TabAttribute.iconURL, "");
    }};

    /**
     * Reads the url entry of this instance's homeTabMap and casts it to String, so a subclass that
     * replaces that entry changes what this returns.
     */
    @Override
    public String getHomePageUrl() {
        return (String) homeTabMap.get(TabAttribute.url);
    }

    /**
     * Declared after getHomePageUrl, but field initializers still run in textual order during
     * construction, so this map is filled before any method can be called on the instance; order
     * "115" falls between tools at 110 and reports at 120.
     */
    protected final Map<TabAttribute, Object> intelligenceMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, intelligenceTab);
        put(TabAttribute.displayName, "dc.common.endpoint.intelligence");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "115");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/intelligence");
        put(TabAttribute.roles, "EndpointIntelligence_Read,EndpointIntelligence_Write,EndpointIntelligence_Admin");
        put(TabAttribute.iconURL, "");
    }};
    /**
     * Shares order "90" with acpMap and bspMap, and like them it can be reordered.
     */
    protected final Map<TabAttribute, Object> dlpMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {{
        put(TabAttribute.tabID, dlpTab);
        put(TabAttribute.displayName, "smp.dlp.common.datalossprevention");
        put(TabAttribute.canBeReordered, true);
        put(TabAttribute.tabOrder, "90");
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url, "/webclient#/uems/dataleak-prevention");
        put(TabAttribute.roles, "DLP_Read,DLP_Write,DLP_Admin");
        put(TabAttribute.iconURL, "");
    }};
}
