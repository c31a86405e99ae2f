/*
 * Reports how a custom group is used by the inventory module, so it can be shown alongside other
 * modules' usage. getCGUsageInModuleDetails returns a filled usage object only when three checks
 * pass: the logged-in technician holds the Inventory_Read role, the group's type and category suit
 * inventory, and the edition is not professional. Otherwise, or on any caught exception, it
 * returns null.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class InvCGDeployments implements CGDeployments {

    static final Logger logger = Logger.getLogger("InventoryLog");
    static final String SOURCE_CLASS = InvCGDeployments.class.getName();

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {

        try {

            CGUsageModuleDetails inventoryModule = new CGUsageModuleDetails();

            // Technician and customer come from the current login context, so the result depends
            // on who is calling, not only on the group ID.
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Boolean hasInventoryAccess = DMUserHandler.isUserInRole(technicianID, "Inventory_Read");
            Boolean isProfEdition= LicenseProvider.getInstance().isProfessionalEdition();
            Boolean isCGApplicableForInventory = InvUtil.checkCGTypeAndCategoryForInventory(customGroupID);

            if (hasInventoryAccess && isCGApplicableForInventory && !isProfEdition) {

                InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
                // The app count comes from the group's policy apps for this customer and
                // technician and appears in the display name; with 5 apps the name ends in " (5)".
                Integer appCount = BlockExecUtil.getPolicyAppsCount(customGroupID, customerID, technicianID);
                Boolean isCGExcluded = InvProhibitedSWReqUtil.isExclusionConfigured(customGroupID, customerID, technicianID);
                Boolean isScopedAlertConfigured = invScopedAlertsUtil.isScopedAlertConfigured(customGroupID, customerID);

                String moduleName = I18N.getMsg("dc.inventory.module_name");
                inventoryModule.setUniqueName(moduleName);
                inventoryModule.setDisplayName(moduleName + " (" + appCount + ")");
                inventoryModule.setCount(appCount);
                inventoryModule.setViewName("AppDetailsView");

                Map<String, String> filterParams = new HashMap<String, String>();
                filterParams.put("toolID", "2203");
                inventoryModule.setFilterParams(filterParams);

                // The info message reflects which of exclusion and scoped alert are configured;
                // when neither is, no common info is set.
                if ((isCGExcluded && isScopedAlertConfigured)) {
                    inventoryModule.setCommonInfo(I18N.getMsg("dc.inv.cg.prohibit_and_alert"));
                } else if (isCGExcluded && !isScopedAlertConfigured) {
                    inventoryModule.setCommonInfo(I18N.getMsg("dc.inv.prohibit.cg_excluded"));
                } else if (!isCGExcluded && isScopedAlertConfigured) {
                    inventoryModule.setCommonInfo(I18N.getMsg("dc.inv.alert.cg_configured"));
                }
                 return inventoryModule;
            }else {
            	SyMLogger.info(logger, SOURCE_CLASS, "getCGUsageInModuleDetails","Technician has no access to Inventory Module hence skipping CGUsage details");
            	}
        } catch (Exception e) {
            // Errors are logged and fall through to the null return, the same result a caller gets
            // when access is lacking.
            SyMLogger.error(logger, SOURCE_CLASS, "getCGUsageInModuleDetails", "Exception occurred while getting CGUSage Details for Inventory module", e);
        }
        return null;
    }
}
