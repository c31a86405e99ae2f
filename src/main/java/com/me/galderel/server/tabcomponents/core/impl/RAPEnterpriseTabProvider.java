/*
 * Returns this provider's tab maps. getProductSpecificTabComponents reads the licensed product
 * type, and getEnabledTabIDs turns it into the fixed defaultTabs IDs. allTabList is then filtered
 * by each map's tabID, keeping allTabList order.
 */
package com.me.galderel.server.tabcomponents.core.impl;

import com.me.dc.server.tabcomponents.core.RAPCoreTabProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RAPEnterpriseTabProvider extends RAPCoreTabProvider {

    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(homeTabMap);
            add(toolsMap);
            add(reportsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    private final String[] defaultTabs = {"Home", "Tools", "Reports", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() {
        String productCategory = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);


        // A map whose tabID is absent from the enabled list is dropped, and a map lacking a tabID
        // entry makes toString throw NullPointerException.
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        List<String> finalTabIDList;
        switch (productCategory) {
            // Five product types, including both Tools editions, get the same full default list.
            // Any other type throws IllegalStateException.
            case "Enterprise", "Professional", "Patch", "Tools_Professional", "Tools_Standard":
            {
                finalTabIDList = new ArrayList<>(Arrays.asList(defaultTabs));
                break;
            }
            default: throw new IllegalStateException("Unexpected value: " + productCategory);
        }
        return finalTabIDList;
    }

}
