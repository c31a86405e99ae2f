/*
 * Counts configuration deployments that target a custom group and wraps the count in a
 * CGUsageModuleDetails entry for the custom-group usage report. The user's roles gate the whole
 * lookup and narrow the query built by ConfigCoreUtil.configCGUsage. The reported count is the
 * number of Collection rows fetched.
 */
package com.me.dc.configuration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to give the configuration usage in custom group
 */
public class CGUsageInConfigUtil implements CGDeployments {

    private static Logger configLogger = Logger.getLogger("ConfigLogger");
    /**
     * A new object is created on each call; the only shared state is the static logger.
     */
    public static CGUsageInConfigUtil getInstance() {
        return new CGUsageInConfigUtil();
    }

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        int configDeploymentCount = 0;
        String CG_REPORT_DISPLAY_NAME = "dc.cg.cg_report_module_count";
        List roles = null;
        try {
            roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            boolean configRead = roles.contains("Configurations_Read");
            boolean configFeatureCommonRead = roles.contains("ConfigFeaturesCommon_Read");
            // Without either configuration read role the method returns null, so the caller gets
            // no module entry at all.
            if(!configRead && !configFeatureCommonRead) return null;
            ConfigCoreUtil configCoreUtil = ConfigCoreUtil.getInstance();
            SelectQuery selectQuery = configCoreUtil.configCGUsage(customGroupID);
            Criteria criteria = selectQuery.getCriteria();
            boolean patchRead = roles.contains("PatchMgmt_Read");
            boolean sdRead = roles.contains("SWDeploy_Read");
            Column collectionColumn = Column.getColumn("Configuration","CONFIG_ID");
            if(!patchRead){
                // Users without the patch read role never see these fixed configuration IDs;
                // ConfigDataUtilImpl excludes the same lists, so the two should change together.
                Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[]{151,401,153,800}, QueryConstants.NOT_IN);
                criteria = criteria.and(excludePatchConfCrit);
            }
            if(!sdRead){
                Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[]{124,451,803}, QueryConstants.NOT_IN);
                criteria = criteria.and(excludeSDConfCrit);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            // Each fetched Collection row counts as one deployment, and an empty result counts as
            // 0.
            configDeploymentCount = (dataObject.isEmpty()) ? 0: dataObject.size("Collection");
        } catch (Exception exp) {
            // After a failure past the role check the count stays 0, but a module entry is still
            // built and returned.
            configLogger.log(Level.WARNING, "CGUsageConfigUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
        }
        CGUsageModuleDetails configModule = new CGUsageModuleDetails();
        String configModuleName = I18N.getMsg("dc.config.common.CONFIGURATIONS", new Object[0]);
        configModule.setUniqueName(configModuleName);
        // Arguments are joined with "@@@" for transformRemarks; for example, a localized name N
        // and a count of 3 give "N@@@3".
        String i18NArgs = configModuleName+"@@@"+configDeploymentCount;
        configModule.setDisplayName(I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, i18NArgs));
        configModule.setCount(configDeploymentCount);
        configModule.setViewName("CGUsageInConfigView");
        List<String> filtersToShow = new ArrayList<>();
        filtersToShow.add("trashStatus");
        filtersToShow.add("category");
        configModule.setFiltersToShow(filtersToShow);
        return configModule;
    }
}
