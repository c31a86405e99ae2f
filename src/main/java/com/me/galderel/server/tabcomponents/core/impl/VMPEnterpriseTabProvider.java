/*
 * Derives the visible tabs from the licensed product type and edition flags.
 * getProductSpecificTabComponents gets the allowed IDs from getEnabledTabIDs and keeps each
 * allTabList map whose tabID is in that list, preserving allTabList order. updateTabAttrValue can
 * edit matching maps in place.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.me.dc.server.tabcomponents.core.VMPCoreTabProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VMPEnterpriseTabProvider extends VMPCoreTabProvider {

    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(homeTabMap);
            add(threatsMap);
            add(patchesMap);
            add(networkDeviceMap);
            add(systemsMap);
            add(deploymentMap);
            add(complianceMap);
            add(reportsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    private final String[] defaultTabs = {"Home", "Threats", "PatchMgmt_Patch", "NetworkDeviceMgmt", "PatchMgmt_Computer", "PatchMgmt", "Compliance", "Reports", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {
        String productCategory = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);


        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        List<String> finalTabIDList;
        switch (productCategory) {
            case "Enterprise", "Professional", "Patch":
            {
                // A mutable copy, since IDs are removed below; removing an ID from an
                // Arrays.asList view would throw UnsupportedOperationException.
                finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));
                // A Professional edition with vulnerability enabled loses both the patch and
                // compliance tabs.
                if(LicenseProvider.getInstance().isProfessionalEdition() && EMSServiceUtil.isVulnerabilityEnabled()) {
                    finalTabIDList.remove("PatchMgmt_Patch");
                    finalTabIDList.remove("Compliance");
                }
                // License type F, matched case-insensitively, also drops Compliance. A second
                // remove of an already absent ID just returns false. A null license type would
                // throw NullPointerException here.
                if(LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F")){
                    finalTabIDList.remove("Compliance");
                }
                break;
            }
            default: throw new IllegalStateException("Unexpected value: " + productCategory);
        }
        return finalTabIDList;
    }

    /**
     * Sets attrValue under tabAttribute on every map whose tabID equals tabID. The maps are the
     * shared allTabList objects, so the change persists across calls.
     */
    private void updateTabAttrValue(List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList, String tabID, ServerAPIConstants.TabAttribute tabAttribute, Object attrValue) {
        for (Map<ServerAPIConstants.TabAttribute, Object> tabObject : finalTabList) {
            if (tabObject.get(ServerAPIConstants.TabAttribute.tabID).equals(tabID)) {
                tabObject.put(tabAttribute, attrValue);
            }
        }
    }

}
