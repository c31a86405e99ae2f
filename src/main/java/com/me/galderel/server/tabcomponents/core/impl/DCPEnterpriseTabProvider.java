/*
 * Chooses which inherited tab maps to expose for the licensed product type.
 * getProductSpecificTabComponents reads the type from LicenseProvider and asks getEnabledTabIDs
 * for the allowed tab IDs. It then keeps each allTabList map whose tabID is in that list, so the
 * result follows allTabList order, not defaultTabs order.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.me.dc.server.tabcomponents.core.DCPCoreTabProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DCPEnterpriseTabProvider extends DCPCoreTabProvider {

    /**
     * Candidate tabs, filled by an instance initializer in an anonymous subclass. Each map must
     * carry a tabID entry, or the filter's toString call throws NullPointerException.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(dashboardMap);
            add(policyMap);
            add(insightMap);
            add(reportMap);
            add(settingsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    private final String[] defaultTabs = {"Dashboard", "Policy", "Insight", "Reports", "Settings", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {
        String productCategory = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        List<String> finalTabIDList;
        // Only Enterprise and Professional are accepted. Any other type throws
        // IllegalStateException, and a null type throws NullPointerException from the String
        // switch.
        switch (productCategory) {
            case "Enterprise", "Professional":
            {
                finalTabIDList = Arrays.stream(defaultTabs).collect(Collectors.toList());
                break;
            }
            default: throw new IllegalStateException("Unexpected value: " + productCategory);
        }
        return finalTabIDList;
    }

}
