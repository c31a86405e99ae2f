/*
 * Defines the tab set for a unified endpoint console as eleven tab IDs and eleven EnumMap tab
 * definitions, ordered from Home at "10" to Support at "110". Each definition carries a message
 * key, a reorder flag, an order, one or two URLs and the comma-separated roles tied to the tab.
 * Instance initializers fill every map when the provider is constructed. All maps but one are
 * constant; threatsAndPatches asks the auth API for the current login ID and checks two roles to
 * pick its label. Subclasses choose among the protected maps, and getHomePageUrl reads the home
 * map's URL.
 */
package com.me.dc.server.tabcomponents.core;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UESCoreTabProvider implements TabProvider {


    /**
     * Must stay above threatsAndPatches. Instance fields initialize in textual order, so this
     * logger is already set when that map's initializer reaches its catch block; declared below
     * it, the logger would still be null there.
     */
    private Logger logger = Logger.getLogger(UESCoreTabProvider.class.getName());

    /**
     * Each ID is copied into exactly one map's tabID entry below.
     */
    protected final String homeTab = "Home";
	protected final String patchMgmtTab = "PatchMgmt";
	protected final String threatsAndPatchesTab = "Threats";
	protected final String bspTab = "BrowserSecurity";
	protected final String acpTab = "acp";
	protected final String reportsTab = "Reports";
	protected final String agentTab = "Agent";
	protected final String adminTab = "Admin";
	protected final String supportTab = "Support";
	protected final String dcpTab = "dcp";
	protected final String blmTab = "blm";

	protected final Map<TabAttribute, Object> homeTabMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, homeTab);
        put(TabAttribute.displayName,"dc.tab.home");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"10" );
        put(TabAttribute.toolTip, "");
        // Unlike the patch, threats, browser and BitLocker maps, Home has no mspURL entry, and its
        // roles string is empty.
        put(TabAttribute.url,"/webclient#/uems/home");
        put(TabAttribute.roles, "");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> patchMgmtMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, patchMgmtTab);
        put(TabAttribute.displayName,"dc.common.PATCH_MGMT");
        put(TabAttribute.canBeReordered, true); 
        // This tab shares order "30" and the same url with threatsAndPatches.
        put(TabAttribute.tabOrder,"30" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/patch-mgmt");
         put(TabAttribute.mspURL,"/webclient#/patch-mgmt");
        put(TabAttribute.roles, "PatchMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> threatsAndPatches = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
         // Display name depends on the logged-in user's patch and vulnerability read roles
         try {
            // Runs once per provider instance, at construction, so the label reflects whichever
            // login ID the auth API returns at that moment.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Boolean vmpReadRole = DCCoreUserHandler.isUserInRole(loginId, "VulnerabilityMgmt_Read");
            Boolean patchReadRole = DCCoreUserHandler.isUserInRole(loginId, "PatchMgmt_Read");

            // Both Boolean results are unboxed here, so a null from isUserInRole throws and is
            // caught below. Worked cases: both roles present gives "dc.common.PATCH_VUL_MGMT";
            // vulnerability only gives "vmp.common.THREATS"; patch only or neither puts no
            // displayName, and the map then lacks that key.
            if (patchReadRole && vmpReadRole) {
                put(TabAttribute.displayName, "dc.common.PATCH_VUL_MGMT");
            }
            else if (!patchReadRole && vmpReadRole) {
                put(TabAttribute.displayName, "vmp.common.THREATS");
            }
        }
        catch (Exception e) {
            // A failure here is only logged, and the entries below are still put, so the tab stays
            // defined but without a displayName.
            logger.log(Level.SEVERE,"Exception occurred while getting login user id ",e);
        }
        put(TabAttribute.tabID, threatsAndPatchesTab);
        put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"30" );
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/patch-mgmt");
        put(TabAttribute.mspURL,"/webclient#/uems/patch-mgmt");
        // The tab is gated on the vulnerability read role alone, though the label check above also
        // consults the patch role.
        put(TabAttribute.roles, "VulnerabilityMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> dcpMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, dcpTab);
        put(TabAttribute.displayName,"smp.common.device_control");
        put(TabAttribute.canBeReordered, false); 
        // Device control sits at "40" and, unlike its neighbours at "30" and "50", cannot be
        // reordered.
        put(TabAttribute.tabOrder,"40" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/device-control");
        put(TabAttribute.roles, "DeviceControlMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> acpMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, acpTab);
        put(TabAttribute.displayName,"smp.appctrl.common.app_ctrl");
        put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"50" );
        put(TabAttribute.toolTip, "");
         put(TabAttribute.url,"/webclient#/uems/appcontrol");
        put(TabAttribute.roles, "AppCtrl_Read,AppCtrl_Write,AppCtrl_Admin");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> bspMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
       put(TabAttribute.tabID, bspTab);
       put(TabAttribute.displayName,"desktopcentral.admin.browsersecurityplusserver.browsers");
       put(TabAttribute.canBeReordered, true); 
       put(TabAttribute.tabOrder,"60" );
       put(TabAttribute.toolTip, "");
       put(TabAttribute.url,"/webclient#/uems/browser");
       // The browser tab's mspURL points at a customer-summary page rather than repeating its url.
       put(TabAttribute.mspURL,"/webclient#/uems/browser/customer-summary");
       put(TabAttribute.roles, "Common_Write,BSPCompliance_Read,BSPInventory_Read,BSPConfigurations_Read,BSPAddOnMgmt_Read,BSPSettings_Read,BSPSOM_Read,BSPReports_Read");
       put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> blmMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, blmTab);
        put(TabAttribute.displayName,"dc.common.BitLocker");
       put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"70" );
       put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/bitlocker");
        put(TabAttribute.mspURL,"/webclient#/uems/bitlocker");
        put(TabAttribute.roles, "DataEncryption_Read,DataEncryption_Write,DataEncryption_Admin");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> reportsMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, reportsTab);
        put(TabAttribute.displayName,"dc.common.REPORTS");
        put(TabAttribute.canBeReordered, true); 
        put(TabAttribute.tabOrder,"80" );
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/reports");
        // Reports lists the patch, vulnerability, app-control and device-control read roles plus
        // Report_Read, but none of the browser or BitLocker roles.
        put(TabAttribute.roles, "PatchMgmt_Read,Report_Read,VulnerabilityMgmt_Read,AppCtrl_Read,DeviceControlMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> agentMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, agentTab);
        put(TabAttribute.displayName,"dc.common.Agent");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"90" );
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/agent");
        // Agent opens to readers of several areas, from patch and reports to settings and SOM.
        put(TabAttribute.roles, "PatchMgmt_Read,Report_Read,Settings_Read,CA_Read,SOM_Read,VulnerabilityMgmt_Read");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> adminMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, adminTab);
        put(TabAttribute.displayName,"dc.admin.common.ADMIN");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"100" );
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/admin");
        // Admin mixes Settings_Read with write or admin roles from each product area.
        put(TabAttribute.roles, "Settings_Read,Common_Write,PatchMgmt_Write,Report_Write,SOM_Write,DeviceControlMgmt_Admin,AppCtrl_Admin,DataEncryption_Admin,VulnerabilityMgmt_Write");
        put(TabAttribute.iconURL, "");
    }};
    
    protected final Map<TabAttribute, Object> supportMap = new EnumMap<TabAttribute,Object>(TabAttribute.class){
    {
        put(TabAttribute.tabID, supportTab);
        put(TabAttribute.displayName,"dc.common.SUPPORT");
        put(TabAttribute.canBeReordered, false); 
        put(TabAttribute.tabOrder,"110" );
        put(TabAttribute.toolTip, "");
        put(TabAttribute.url,"/webclient#/uems/support");
        // Support, like Home, has an empty roles string.
        put(TabAttribute.roles, "");
        put(TabAttribute.iconURL, "");
    }};
    
	@Override
	public String getHomePageUrl() {
		// The cast holds because the initializer stores a String under url, so this returns
		// "/webclient#/uems/home" unless the entry is replaced.
		return (String) homeTabMap.get(TabAttribute.url);
	}

}
