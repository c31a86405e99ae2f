/*
 * Builds the visible tab list for the licensed on-premise editions. allTabList is filled once,
 * when the provider is constructed. For each request, getEnabledTabIDs starts from defaultTabs for
 * the license type and adjusts it according to the vulnerability add-on and the user's roles, the
 * OSD module, and getBSPStatus. The stream then keeps the allTabList maps whose tabID is enabled,
 * in allTabList order, and removeMSPurl strips the mspURL entry from each kept map in place.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.server.tabcomponents.core.DCCoreTabProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.galderel.integration.browsersecurityplus.BSPIntegUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCEnterpriseTabProvider extends DCCoreTabProvider {

    /**
     * Declared before allTabList so that it is already assigned when the list's initializer logs a
     * role-check failure.
     */
    private Logger logger = Logger.getLogger(DCEnterpriseTabProvider.class.getName());
    /**
     * This anonymous-subclass initializer runs during construction. The intelligence tab is
     * therefore included according to the user logged in when the provider is created, not when
     * tabs are requested. If the role check throws, the error is logged and the tab is left out.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {{
        add(homeTabMap);
        add(configurationsMap);
        add(patchMgmtMap);
        add(threatsAndPatches);
        add(swDeploymentMap);
        add(inventoryMap);
        add(osdMap);
        add(mdmMap);
        add(toolsMap);
        add(agentMap);
        add(adminMap);
        add(bspMap);
        add(acpMap);
        add(edrMap);
        add(dlpMap);
        add(blmMap);
        add(dcpMap);
        try {
            if (DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer")) {
                add(intelligenceMap);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while adding intelligencetabmap : ", exception);
        }
        add(reportsMap);
        add(supportMap);
    }};


    /**
     * Base IDs for the editions handled together in getEnabledTabIDs. Threats, OSDeployer and
     * BrowserSecurity are absent here and are added only when their conditions hold.
     */
    private final String[] defaultTabs = new String[]{
            "Home", "Configurations", "PatchMgmt",
            "SWDeploy", "Inventory", "MDM", "Tools","acp","dlp","blm","edr","dcp","ei","Reports",
            "Agent", "Admin" ,"Support"};
    /**
     * The whole tab set for a TOOLSADDON license.
     */
    private final String[] toolsAddonTabs = new String[]{"Home", "Tools", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {

        String productType = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productType);

        // contains compares the raw tabID object with String.equals, so a map matches only if its
        // tabID is a String equal to an enabled ID.
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream()
                .filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID)))
                .map(DCEnterpriseTabProvider::removeMSPurl)
                .collect(Collectors.toList());

        return finalTabList;
    }

    /**
     * All six named editions share one path that starts from a fresh copy of defaultTabs.
     * TOOLSADDON returns a fixed list, and any other type throws IllegalStateException.
     */
    private List<String> getEnabledTabIDs(String productType) {
        switch (productType) {
            case "Security":
            case "Enterprise":
            case "Professional":
            case "UEM":
            case "Standard":
            case "Patch":
                List<String> finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));
                // With the vulnerability add-on on, holding any one of the three read roles swaps
                // PatchMgmt for Threats. For example, a user with only CISCompliance_Read gets
                // Threats and loses PatchMgmt. If reading the roles fails, the error is logged and
                // the default list stays.
                if(VMPApplicationAddOnHandler.isVulnerabilityEnabled()){

                    try {
                        List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
                        boolean vmpReadRole = roles.contains("VulnerabilityMgmt_Read");
                        boolean nwDeviceReadRole = roles.contains("NetworkDeviceMgmt_Read");
                        boolean complianceReadRole =roles.contains("CISCompliance_Read");
                        if (vmpReadRole || nwDeviceReadRole || complianceReadRole){
                         finalTabIDList.add("Threats");
                         finalTabIDList.remove("PatchMgmt");
                        }
                    }catch (Exception e){
                        logger.log(Level.SEVERE,"Exception occurred while getting login user id ", e);
                    }
                }
                if (DMModuleHandler.isOSDEnabled()) {
                        finalTabIDList.add("OSDeployer");
                }
                if(getBSPStatus()){
                    finalTabIDList.add("BrowserSecurity");
                }

                return finalTabIDList;

            case "TOOLSADDON":
                // Arrays.asList is fixed-size and backed by toolsAddonTabs, so this result cannot
                // have IDs added or removed.
                return Arrays.asList(toolsAddonTabs);
            default:
                throw new IllegalStateException("Unexpected value: " + productType);
        }
    }

    /**
     * Removes mspURL from the map passed in, not from a copy, so the inherited tab map itself
     * keeps the change.
     */
    private static Map<ServerAPIConstants.TabAttribute, Object> removeMSPurl(Map<ServerAPIConstants.TabAttribute, Object> tabAttributeObjectMap) {
        tabAttributeObjectMap.remove(ServerAPIConstants.TabAttribute.mspURL);
        return tabAttributeObjectMap;
    }

    /**
     * Returns true when the BSP server details report bsp_enable. Otherwise, unless an add-on
     * update is running, it returns true when the BrowserSecurity add-on has status 1 or 2 and the
     * login user holds BSPSettings_Read. Any exception is logged and the value reached so far is
     * returned.
     */
    private boolean getBSPStatus(){
        boolean bspEnabled = false;
        try {
            JSONObject bspServerDetails = BSPIntegUtil.getInstance().getBSPServerDetails();
            // optBoolean yields false when the key is missing, which sends the check on to the
            // add-on list.
            bspEnabled = bspServerDetails.optBoolean("bsp_enable",false);
            if (!bspEnabled && !AddOnHandler.getInstance().getAddOnUpdateRunningStatus()) {
                JSONArray bspaddonJSONArray = AddOnHandler.getInstance().getAddOnsDetails();
                for (int i = 0; i < bspaddonJSONArray.length(); i++) {
                    JSONObject addOnJSON = bspaddonJSONArray.getJSONObject(i);
                    if ("BrowserSecurity".equalsIgnoreCase(addOnJSON.getString("add_on_name"))) {
                        int addOnStatus = addOnJSON.getInt("add_on_status");
                        if (addOnStatus == 1 || addOnStatus == 2) {
                            if (DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "BSPSettings_Read")) {
                                bspEnabled = true;
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception occurred while fetching add-on status ", ex);
        }
        return bspEnabled;
    }
}
