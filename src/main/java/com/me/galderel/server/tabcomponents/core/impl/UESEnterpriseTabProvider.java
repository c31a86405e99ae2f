/*
 * Builds the tab list for this product by filtering a fixed catalogue of tab maps down to the tab
 * IDs enabled for the licensed product type. getProductSpecificTabComponents reads the product
 * type, asks getEnabledTabIDs for the allowed IDs, and keeps each catalogue entry whose tabID is
 * among them. Only Enterprise, Professional and Patch are accepted, and any other type fails.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.server.tabcomponents.core.UESCoreTabProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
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

public class UESEnterpriseTabProvider extends UESCoreTabProvider {

    private Logger logger = Logger.getLogger(UESEnterpriseTabProvider.class.getName());

    /**
     * Catalogue order is the order of the returned tabs, since the filter keeps stream order. Each
     * map must hold a tabID, or the filter throws a NullPointerException.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(homeTabMap);
            add(patchMgmtMap);
            add(threatsAndPatches);
            add(bspMap);
            add(acpMap);
            add(blmMap);
            add(dcpMap);
            add(reportsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    /**
     * A new list is copied from this array on each call, so the removal below never changes the
     * array. An ID with no matching map in the catalogue is simply dropped by the filter.
     */
    private final String[] defaultTabs = {"Home", "PatchMgmt", "acp", "BrowserSecurity", "blm", "dcp", "Reports", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {
        String productType = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productType);

        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        List<String> finalTabIDList;
        // A null product type makes the string switch throw a NullPointerException before the
        // default case is reached.
        switch (productCategory) {
            case "Enterprise", "Professional", "Patch":
            {
                finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));
                // "PatchMgmt" is a default and "Threats" is not, so a user with the read role
                // below sees Threats in place of PatchMgmt. The filter only uses contains, so no
                // tab is listed twice.
                if (VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                    try {
                        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                        Boolean vmpReadRole = DCCoreUserHandler.isUserInRole(loginId, "VulnerabilityMgmt_Read");
                        if (vmpReadRole) {
                            finalTabIDList.add("Threats");
                            finalTabIDList.remove("PatchMgmt");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while getting login user id ", e);
                    }
                }
                break;
            }
            // Any other product type is rejected rather than falling back to the default tabs.
            default: throw new IllegalStateException("Unexpected value: " + productCategory);
        }
        return finalTabIDList;
    }

}
