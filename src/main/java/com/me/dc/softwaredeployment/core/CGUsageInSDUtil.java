/*
 * Builds the custom-group usage entry for software deployment: a parent CGUsageModuleDetails whose
 * count totals the group's software configurations and, outside the professional edition, its
 * self-service portal packages, with one sub-module per part. Each part runs its own query. If
 * that query fails, the part logs the error and keeps a count of 0. A sub-module's display name
 * carries its count only when that count is above zero, while the parent always shows its count in
 * the name.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGUsageInSDUtil implements CGDeployments {
    private static Logger configLogger = Logger.getLogger("ConfigLogger");

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        List<CGUsageModuleDetails> cgUsageModuleDetailsList = new ArrayList<>();

        int configSWDeploymentCountTotal = 0;
        int configSWDeploymentCount = 0;
        int SWSSPDeploymentCount = 0;

        // One i18n key serves every "name plus count" label. Its arguments reach
        // I18NUtil.transformRemarks as a single string, with the name and count joined by "@@@".
        String CG_REPORT_DISPLAY_NAME_ = "dc.cg.cg_report_module_count";

        try {
            List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            boolean sdRead = roles.contains("SWDeploy_Read");
            // Bails out before any query runs. An exception while reading the roles lands in the
            // catch below instead, so the method then goes on with a configuration count of 0.
            if (!sdRead) {
                return null;
            }
            final ConfigCoreUtil configCoreUtil = ConfigCoreUtil.getInstance();
            // Starts from the usage query the configuration module builds for this group, keeping
            // its existing criteria and narrowing them with an AND.
            final SelectQuery selectQuery = configCoreUtil.configCGUsage(customGroupID);
            Criteria criteria = selectQuery.getCriteria();
            final Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
            // Limits the result to configurations with these three CONFIG_ID values.
            final Criteria configCatCriteria = new Criteria(collectionColumn, new int[]{803, 451, 124}, 8);
            criteria = criteria.and(configCatCriteria);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(selectQuery);
            // Counts the Collection rows in the result. An empty DataObject short-circuits to 0.
            configSWDeploymentCount = dataObject.isEmpty() ? 0 : dataObject.size("Collection");
        } catch (final Exception exp) {
            configLogger.log(Level.WARNING, "CGUsageConfigUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
        }

        CGUsageModuleDetails configModule = new CGUsageModuleDetails();
        String configModuleName = I18N.getMsg("dc.sd.software_configurations", new Object[0]);
        // Example: 3 matching collections give the label built from "<name>@@@3", while a count of
        // 0 shows the bare module name.
        if (configSWDeploymentCount > 0) {
            String i18NArgs = configModuleName + "@@@" + configSWDeploymentCount;
            configModule.setDisplayName(I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME_, i18NArgs));
        } else {
            configModule.setDisplayName(configModuleName);
        }
        // The plain localized name is the unique name, so it does not change with the count.
        configModule.setUniqueName(configModuleName);
        configModule.setCount(configSWDeploymentCount);
        configModule.setViewName("CGUsageInConfigView");
        // The sub-module opens CGUsageInConfigView with SW_TAB set to true and shows only the
        // trashStatus filter.
        Hashtable<String, String> configFilterParams = new Hashtable<>();
        configFilterParams.put("SW_TAB", "true");
        configModule.setFilterParams(configFilterParams);
        List<String> filtersToShow = new ArrayList<>();
        filtersToShow.add("trashStatus");
        configModule.setFiltersToShow(filtersToShow);

        cgUsageModuleDetailsList.add(configModule);

        final boolean profEdition = LicenseProvider.getInstance().isProfessionalEdition();

        // The professional edition skips the self-service portal part entirely, so neither its
        // query nor its sub-module appears and SWSSPDeploymentCount stays 0 in the total.
        if (!profEdition) {
            try {
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
                // Walks from package collections through their filters to the custom-group link,
                // then through the configuration data to the published SWPackage, and on to the
                // collection's customer and user mappings.
                selectQuery.addJoin(new Join("SWPackageCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
                selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
                selectQuery.addJoin(new Join("CfgDataToCollection", "SWPublishPkgConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 1));
                selectQuery.addJoin(new Join("SWPublishPkgConfig", "SWPackage", new String[]{"PUBLISH_PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1));
                selectQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                selectQuery.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                selectQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Both conditions must hold: the collection belongs to the current customer, and
                // its filter is linked to the requested custom group.
                Criteria customerCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, 0);
                Criteria criteria = customerCriteria;
                Criteria cgCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
                criteria = criteria.and(cgCriteria);

                selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                selectQuery.setCriteria(criteria);
                // Only PACKAGE_ID is selected and DISTINCT is applied, so a package reached
                // through several rows counts once; the size of the SWPackage table in the result
                // becomes the count.
                selectQuery.setDistinct(true);
                DataObject dataObject = DataAccess.get(selectQuery);
                SWSSPDeploymentCount = dataObject.isEmpty() ? 0 : dataObject.size("SWPackage");
            } catch (final Exception exp) {
                configLogger.log(Level.WARNING, "CGUsageConfigUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
            }

            CGUsageModuleDetails sspModule = new CGUsageModuleDetails();
            String sspModuleName = I18N.getMsg("dc.common.selfServicePortal", new Object[0]);
            if (SWSSPDeploymentCount > 0) {
                String i18NArgs = sspModuleName + "@@@" + SWSSPDeploymentCount;
                sspModule.setDisplayName(I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME_, i18NArgs));
            } else {
                sspModule.setDisplayName(sspModuleName);
            }
            sspModule.setUniqueName(sspModuleName);
            sspModule.setCount(SWSSPDeploymentCount);
            sspModule.setViewName("CGPublishedPackagesView");
            cgUsageModuleDetailsList.add(sspModule);
        }


        // Example: 3 configurations and 2 portal packages give a total of 5. In the professional
        // edition the total equals the configuration count alone.
        configSWDeploymentCountTotal = configSWDeploymentCount + SWSSPDeploymentCount;

        CGUsageModuleDetails configSWDeploymentModule = new CGUsageModuleDetails();
        String configSWDeploymentModuleName = I18N.getMsg("dc.common.SOFTWARE_DEPLOYMENT", new Object[0]);
        String i18NArgs = configSWDeploymentModuleName + "@@@" + configSWDeploymentCountTotal;
        configSWDeploymentModule.setUniqueName(configSWDeploymentModuleName);
        // Unlike the sub-modules, the parent always uses the count-bearing label, even for a total
        // of 0.
        configSWDeploymentModule.setDisplayName(I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME_, i18NArgs));
        configSWDeploymentModule.setCount(configSWDeploymentCountTotal);
        // Sub-modules keep their insertion order: configurations first, then the portal entry when
        // it is present.
        configSWDeploymentModule.setSubModules(cgUsageModuleDetailsList);

        return configSWDeploymentModule;
    }
}
