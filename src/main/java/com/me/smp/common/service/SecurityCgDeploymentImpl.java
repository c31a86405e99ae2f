package com.me.smp.common.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the security add-ons use a custom group: a group the add-ons manage (a SecurityManagedEntity
 * row, as SecurityAddonHandler keeps them) counts once. Null when the add-ons do not use the group or
 * it can't be read.
 */
public class SecurityCgDeploymentImpl implements CGDeployments {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long cgId) {
        try {
            int count = DBUtil.getRecordCount("SecurityManagedEntity", "RESOURCE_ID", new Criteria(Column.getColumn("SecurityManagedEntity", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
            if (count == 0) {
                return null;
            }
            CGUsageModuleDetails securityModule = new CGUsageModuleDetails();
            String moduleName = I18NUtil.transformRemarks("smp.common.security_addons", null);
            securityModule.setUniqueName(moduleName);
            securityModule.setCount(count);
            securityModule.setDisplayName(I18NUtil.transformRemarks("dc.cg.cg_report_module_count", moduleName + "@@@" + count));
            return securityModule;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the security add-ons' use of custom group " + cgId, ex);
            return null;
        }
    }
}
