/*
 * Builds the tab list for the MSP edition. getEnabledTabIDs starts from defaultTabs for the
 * license type and uses getAddonStatus to add or remove tabs per add-on. getAddonStatus combines
 * the AddOns table, AddOnHandler's add-on list and a read role from getRole. Enabled maps are kept
 * in allTabList order, and updateURLforMSP rewrites each map's url in place from its mspURL.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.server.tabcomponents.core.DCCoreTabProvider;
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

public class DCMSPTabProvider extends DCCoreTabProvider {

    Logger logger = Logger.getLogger(DCMSPTabProvider.class.getName());
    /**
     * Candidate tab maps in display order. Unlike the enterprise provider, this list has no
     * user-dependent entry, so it is the same for every user.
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
        add(bspMap);
        add(acpMap);
        add(blmMap);
        add(toolsMap);
        add(reportsMap);
        add(agentMap);
        add(adminMap);
        add(supportMap);
        add(edrMap);
    }};

    /**
     * acp and blm are listed but removed unless their add-ons pass getAddonStatus. Threats,
     * BrowserSecurity and OSDeployer are added only conditionally.
     */
    private final String[] defaultTabs = new String[]{
            "Home", "Configurations", "PatchMgmt",
            "SWDeploy", "Inventory", "MDM", "Tools","blm", "Reports",
            "Agent", "Admin", "acp", "Support","edr"
    };

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {

        String productType = LicenseProvider.getInstance().getProductType();        
        List<String> finalTabIDList = getEnabledTabIDs(productType, defaultTabs);

        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream()
                .filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID)))
                .map(DCMSPTabProvider::updateURLforMSP)
                .collect(Collectors.toList());

        return finalTabList;
    }

    /**
     * Copies the given array, so the caller's array is never changed. Each call makes four
     * getAddonStatus checks. For example, if only Vulnerability passes, the result is the defaults
     * without PatchMgmt, acp and blm, plus Threats.
     */
    public List<String> getEnabledTabIDs(String productType, String[] defaultTabs) {
        switch (productType) {

            case "Professional":
            case "UEM":
            case "Enterprise":
                List<String> finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));

                if(getAddonStatus("Vulnerability")){
                    finalTabIDList.add("Threats");
                    finalTabIDList.remove("PatchMgmt");
                }

                if(getAddonStatus("BrowserSecurity")){
                    finalTabIDList.add("BrowserSecurity");
                }

                if(!getAddonStatus("ApplicationControl")){
                    finalTabIDList.remove("acp");
                }

                if(!getAddonStatus("BitLocker")){
                    finalTabIDList.remove("blm");
                }

                if (DMModuleHandler.isOSDEnabled()) {
                    finalTabIDList.add("OSDeployer");

                }

                return finalTabIDList;

            default:
                throw new IllegalStateException("Unexpected value: " + productType);
        }
    }

    /**
     * When mspURL is present, url becomes mspURL unless mspURL's text is blank, in which case the
     * existing url stays. mspURL is then removed from the same map. For example, url "/a" with
     * mspURL " " keeps "/a". A null mspURL value throws NullPointerException from toString.
     */
    public static Map<ServerAPIConstants.TabAttribute, Object> updateURLforMSP(Map<ServerAPIConstants.TabAttribute, Object> tabAttributeObjectMap) {
        if (tabAttributeObjectMap.containsKey(ServerAPIConstants.TabAttribute.mspURL)) {
            Object url = tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.mspURL).toString().trim().isEmpty()
                    ? tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.url)
                    : tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.mspURL);
            tabAttributeObjectMap.put(ServerAPIConstants.TabAttribute.url, url);
            tabAttributeObjectMap.remove(ServerAPIConstants.TabAttribute.mspURL);
        }
        return tabAttributeObjectMap;
    }


    /**
     * Returns false while an add-on update is running. Otherwise, for the add-on entry named
     * module (case-insensitive), a non-zero add_on_status counts only if it is 1 or 2. A zero
     * status falls back to the status read from the AddOns row found by the Security criteria.
     * Either path also requires the role from getRole. addonEnabled is never reassigned, so
     * !addonEnabled returns true. Exceptions are logged and give false.
     */
    boolean getAddonStatus(String module) { //No I18N

        boolean addonEnabled = false;
        try {
            // Defaults to 0, so when the AddOns query returns no row the fallback branch can never
            // pass.
            Integer securityStatus = 0;
            Criteria criteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", 0, false); // No I18N

            DataObject dataObject = DataAccess.get("AddOns", criteria); // No I18N

            if (dataObject != null && !dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("AddOns"); // No I18N
                securityStatus = (Integer) r.get("ADDON_STATUS"); // No I18N
            }

            if (!AddOnHandler.getInstance().getAddOnUpdateRunningStatus()) {
                JSONArray addOnsDetails = AddOnHandler.getInstance().getAddOnsDetails();
                for (int i = 0; i < addOnsDetails.length(); i++) {

                    JSONObject addOnJSON = addOnsDetails.getJSONObject(i);
                    if (addOnJSON.getString("add_on_name").equalsIgnoreCase(module)) {
                        String role = getRole(module);

                        int addOnStatus = addOnJSON.optInt("add_on_status", 0);

                        // A failed role check does not return, so the loop goes on to later
                        // entries with the same name.
                        if (addOnStatus != 0)
                        {
                            if (addOnStatus == 1 || addOnStatus == 2) {
                                if (DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), role)) {
                                    return !addonEnabled;
                                }
                            }
                        }

                        else if (securityStatus.intValue() == 1 || securityStatus.intValue() == 2)
                        {
                            if (DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), role)) {
                                return !addonEnabled;
                            }
                        }
                    }
                }

            }
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception occurred while fetching add-on status ", ex); // No I18N
        }
        return addonEnabled;
    }

    /**
     * Maps four module names, case-insensitively, to their read roles. Any other name, or null,
     * yields null.
     */
    public String getRole(String module) {
        String role = null;
        if (module != null) {
            if (module.equalsIgnoreCase("BrowserSecurity")) {
                role = "BSPSettings_Read";
            } else if (module.equalsIgnoreCase("BitLocker")) {
                role = "DataEncryption_Read";
            } else if (module.equalsIgnoreCase("Vulnerability")) {
                role = "VulnerabilityMgmt_Read";
            } else if (module.equalsIgnoreCase("ApplicationControl")) {
                role = "AppCtrl_Read";
            }
        }
        return role;
    }

}
