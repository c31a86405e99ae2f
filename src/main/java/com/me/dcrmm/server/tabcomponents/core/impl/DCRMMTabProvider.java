/*
 * Builds the RMM console's tab list. It asks the parent which tab IDs are enabled for the current
 * product type, starting from this class's default IDs. It then keeps the inherited tab maps whose
 * tabID is in that list and passes each kept tab through the parent's MSP URL helper.
 */
package com.me.dcrmm.server.tabcomponents.core.impl;

import com.me.galderel.server.tabcomponents.core.impl.DCMSPTabProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DCRMMTabProvider extends DCMSPTabProvider{
    /**
     * The order here fixes the order of the returned tabs. The tab maps are read from inherited
     * fields while this instance initializer runs.
     */
    List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {
        {
            add(homeTabMap);
            add(configurationsMap);
            add(patchMgmtMap);
            add(threatsAndPatches);
            add(swDeploymentMap);
            add(inventoryMap);
            add(osdMap);
            add(mdmMap);
            add(bspMap);
            add(toolsMap);
            add(reportsMap);
            add(agentMap);
            add(adminMap);
            add(supportMap);
        }
    };

    @Override
    public List<Map<ServerAPIConstants.TabAttribute,Object>> getProductSpecificTabComponents() {
        String productType = LicenseProvider.getInstance().getProductType();

        List<String> finalTabIDList = super.getEnabledTabIDs(productType, defaultTabs);

        // With enabled IDs ["Tools","Home"], the result is the home tab and then the tools tab,
        // because the filter walks allTabList in its own order, not in the order of the ID list.
        List<Map<ServerAPIConstants.TabAttribute,Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains((String) tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID)))
                .map(DCMSPTabProvider::updateURLforMSP).collect(Collectors.toList());
        return finalTabList;
    }

    protected final String[] defaultTabs = {"Home","Configurations","PatchMgmt","SWDeploy", "Inventory", "MDM","Tools","Reports", "Agent"};
}
