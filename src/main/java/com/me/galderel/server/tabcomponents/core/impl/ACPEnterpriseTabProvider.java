/*
 * Chooses which console tabs to show for the licensed product type. All candidate tab maps
 * inherited from ACPCoreTabProvider are collected into allTabList. For each request, the license
 * product type selects a list of enabled tab IDs, and allTabList is filtered down to the maps
 * whose tabID is in that list, keeping allTabList's order.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.me.dc.server.tabcomponents.core.ACPCoreTabProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ACPEnterpriseTabProvider extends ACPCoreTabProvider {

    /**
     * The order here is the order tabs are returned in. Each element is a reference to an
     * inherited tab map, not a copy.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {{
        add(homeTabMap);
        add(appgroupTabMap);
        add(policyDeployTabMap);
        add(privMgmtTabMap);
        add(systemsTabMap);
        add(settingsTabMap);
        add(reportsTabMap);
        add(agentMap);
        add(adminMap);
        add(supportMap);
    }};

    /**
     * Tab IDs enabled for Enterprise and Professional. A map above appears only if its tabID value
     * matches one of these strings exactly.
     */
    private final String[] defaultTabs = new String[]{
            "Home", "ApplicationGroups", "PolicyDeploy",
            "Privilege", "Systems", "Settings", "Reports", "Agent",
            "Admin", "Support"
    };

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {

        String productCategory = LicenseProvider.getInstance().getProductType();      
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);

        // The tabID is compared through toString(), so any map without a tabID entry throws
        // NullPointerException here.
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream()
                .filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString()))
                .collect(Collectors.toList());

        return finalTabList;
    }

    /**
     * Accepts only Enterprise and Professional and returns a new mutable copy of defaultTabs each
     * time. Any other type throws IllegalStateException, and a null type throws
     * NullPointerException from the String switch.
     */
    private List<String> getEnabledTabIDs(String productCategory) {
        switch (productCategory) {
            case "Enterprise":
            case "Professional":
                return new ArrayList<>(Arrays.asList(defaultTabs));
            default:
                throw new IllegalStateException("Unexpected value: " + productCategory);
        }
    }

}
