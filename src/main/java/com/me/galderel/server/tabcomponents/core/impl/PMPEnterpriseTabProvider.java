/*
 * Builds this provider's tab list from the licensed product type plus add-on and integration
 * flags. getProductSpecificTabComponents gets the allowed IDs from getEnabledTabIDs and filters
 * allTabList by each map's tabID. When vulnerability is enabled, it then rewrites the Home tab URL
 * in place. getHomePageUrl uses the same vulnerability check to pick the landing page and
 * otherwise falls back to the parent's URL.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.server.tabcomponents.core.PMPCoreTabProvider;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PMPEnterpriseTabProvider extends PMPCoreTabProvider {

    /**
     * Candidate tabs in result order. A map listed here appears only if getEnabledTabIDs emits its
     * tabID.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(homeTabMap);
            add(threatsMap);
            add(patchesMap);
            add(systemsMap);
            add(deploymentMap);
            add(complianceMap);
            add(tenableIoThreatsMap);
            add(tenableScThreatsMap);
            add(crowdStrikeThreatsMap);
            add(insightVMOPThreatsMap);
            add(insightVMCloudThreatsMap);
            add(reportsMap);
            add(toolsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    private final String[] defaultTabs = {"Home", "PatchMgmt_Patch", "PatchMgmt_Computer", "PatchMgmt", "Reports", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {
        String productCategory = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);
        // The filtered list holds the same map objects as allTabList, so later edits to it change
        // the shared maps, not copies.
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        if(EMSServiceUtil.isVulnerabilityEnabled()) {
            handleVulnerabilityAddonCase(finalTabList);
        }
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        List<String> finalTabIDList;
        switch (productCategory) {
            case "Enterprise", "Professional", "Patch":
            {
                // Copied into an ArrayList because Arrays.asList is fixed-size and the steps below
                // append IDs.
                finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));
                if (EMSServiceUtil.isVulnerabilityEnabled()) {
                    finalTabIDList.add("Threats");
                }
                if(VulnIntegrationUtil.isVulnIntegrationEnabled()){
                    // The stored integration parameter must be a decimal integer: a null or
                    // non-numeric value makes parseInt throw NumberFormatException, which escapes
                    // this method. An ID outside 1 to 5 matches no case and adds no tab; for
                    // example, 3 adds Spotlight Threats.
                    Integer integratedProductId = Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"));
                    switch (integratedProductId){
                        case 1:
                            finalTabIDList.add("Tenable VM Threats");
                            break;
                        case 2:
                            finalTabIDList.add("Tenable SC Threats");
                            break;
                        case 3:
                            finalTabIDList.add("Spotlight Threats");
                            break;
                        case 4:
                            finalTabIDList.add("InsightVM (On-Prem)");
                            break;
                        case 5:
                            finalTabIDList.add("InsightVM (Cloud)");
                            break;
                    }
                }
                // Tools is added only when the add-on status is exactly 1.
                if(RAPAddonUtil.getInstance().getAddonStatus() == 1) {
                    finalTabIDList.add("Tools");
                }
                break;
            }
            // Product types other than Enterprise, Professional and Patch are rejected with
            // IllegalStateException.
            default: throw new IllegalStateException("Unexpected value: " + productCategory);
        }
        return finalTabIDList;
    }

    /**
     * Replaces the url attribute of each Home map in place. Because these maps are shared with
     * allTabList, the new URL remains on the map for later calls. A map without a tabID entry
     * makes the equals call throw NullPointerException.
     */
    private void handleVulnerabilityAddonCase(List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList) {
        for (Map<ServerAPIConstants.TabAttribute, Object> tabObject : finalTabList) {
            if (tabObject.get(ServerAPIConstants.TabAttribute.tabID).equals("Home")) {
                tabObject.put(ServerAPIConstants.TabAttribute.url, "/webclient#/uems/patch-mgmt/patches-dashboard");
            }
        }
    }

    @Override
    public String getHomePageUrl() {
        if (EMSServiceUtil.isVulnerabilityEnabled()) {
            return "/webclient#/patch-mgmt/dashboard/vulnerabilities-dashboard";
        }
        return super.getHomePageUrl();
    }
}
