/*
 * Builds and runs one grouped query that, for the given packages and resources, gathers the app
 * update policies that reach each resource through its most recent profile, then passes the rows
 * to a conflict-resolve strategy. Subclasses supply four hooks: the join path from package to
 * resource, the resource filter, the resource output column and the not-deleted filter.
 * resolvePolicyConflicts calls those hooks and adds the policy joins, filters, aggregates and
 * grouping itself. getInstance picks the subclass from an integer resource type.
 */
package com.me.mdm.server.apps.appupdatepolicy.ruleengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.BaseConflictResolveStrategy;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.DefaultStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseAppUpdatePolicyRuleEngine {

    /**
     * Holds the strategy output of the latest resolvePolicyConflicts call; each call replaces it
     * before returning it.
     */
    private HashMap<String, HashMap<Long, List<Long>>> conflictsResolvedResultMap = new HashMap<>();

    private Logger mdmConfigLogger = Logger.getLogger("MDMAppUpdateMgmtLogger");
    /**
     * Turns the grouped rows into the result map; the no-argument constructor sets
     * DefaultStrategy, the other stores whatever it is given.
     */
    protected BaseConflictResolveStrategy baseConflictResolveStrategy = null;

    /*
     * Conflict Resolve by default
     */
    BaseAppUpdatePolicyRuleEngine() {
        baseConflictResolveStrategy = new DefaultStrategy();
    }

    BaseAppUpdatePolicyRuleEngine(BaseConflictResolveStrategy baseConflictResolveStrategy) {
        this.baseConflictResolveStrategy = baseConflictResolveStrategy;
    }

    /**
     * 120, 101 and 2 give the device, group and user engines with the default strategy; any other
     * value returns null, so callers must check before calling methods on the result.
     */
    public static BaseAppUpdatePolicyRuleEngine getInstance(int resourceType){

        switch(resourceType)
        {
        case 120:
            return new DeviceAppUpdatePolicyRuleEngine();
        case 101:
            return new GroupAppUpdatePolicyRuleEngine();
        case 2:
            return new UserAppUpdatePolicyRuleEngine();
        default:
            return null;
        }
    }

    /**
     * Same mapping as the one-argument getInstance, but the caller's strategy is used for
     * resolving conflicts.
     */
    public static BaseAppUpdatePolicyRuleEngine getInstance(int resourceType, BaseConflictResolveStrategy baseConflictResolveStrategy){

        switch(resourceType)
        {
        case 120:
            return new DeviceAppUpdatePolicyRuleEngine(baseConflictResolveStrategy);
        case 101:
            return new GroupAppUpdatePolicyRuleEngine(baseConflictResolveStrategy);
        case 2:
            return new UserAppUpdatePolicyRuleEngine(baseConflictResolveStrategy);
        default:
            return null;
        }
    }

    /**
     * Resolving conflicts to find the final policy which will be applicable in case the same packages are associated to more than one policy
     * @param packageIds
     * @param resourcesIds
     * @return conflictsResolvedResultMap
     * @throws Exception
     */

    public HashMap<String, HashMap<Long, List<Long>>> resolvePolicyConflicts(Collection<Long> packageIds, Collection<Long> resourcesIds) throws Exception {

        // The subclass query already links packages to resources and left-joins
        // AutoAppUpdateConfigToCollection; the two joins below hang the policy rows off that
        // table.
        SelectQuery selectQuery = getPolicyAssociationToResourceBaseQuery();

        Criteria policyToPackageCriteria = new Criteria(Column.getColumn("AutoAppUpdateConfigToCollection", "APP_UPDATE_CONF_ID"),
                Column.getColumn("AutoAppUpdatePackageList", "APP_UPDATE_CONF_ID"), QueryConstants.EQUAL);

        Criteria associatedPackageCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"),
                Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), QueryConstants.EQUAL);

        Criteria policyIncludeCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageList", "EXCLUSION_TYPE"),
                AppUpdatePolicyConstants.ExclusionType.INCLUDE, QueryConstants.EQUAL);

        // This is a LEFT join and the package match and INCLUDE check sit in its ON condition, not
        // in WHERE, so a resource and package pair with no including policy still gives a row,
        // with null policy columns, instead of being dropped.
        selectQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList",
                policyToPackageCriteria.and(associatedPackageCriteria).and(policyIncludeCriteria), Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AutoAppUpdatePackageList", "AutoAppUpdateConfigDetails",
                new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.LEFT_JOIN));

        Criteria resourceCriteria = getResourceCriteria(resourcesIds);
        // Both collections become IN lists, so neither may be null; only rows for the requested
        // resources and packages are kept.
        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(resourceCriteria.and(packageCriteria).and(getNotMarkedForDeleteCriteria()));

        // One row per resource and package with the aggregated policy values
        Column resourceIdColumn = getResourceColumn();
        Column appIdColumn = new Column("MdPackage","PACKAGE_ID");

        // Grouping by resource and package folds every matching policy into one row: two policies
        // with distribution types 2 and 3 give DistributionType 2, the smallest. SQL MIN and MAX
        // skip nulls, and they yield null when no policy matched.
        Column distributionType = new Column("AutoAppUpdateConfigDetails","DISTRIBUTION_TYPE").minimum();
        distributionType.setColumnAlias("DistributionType");
        distributionType.setDataType("INTEGER");

        // Policy type and package type keep the largest value in the group, so policy types 1 and
        // 2 on one package give PolicyType 2.
        Column policyType = new Column("AutoAppUpdateConfigDetails","POLICY_TYPE").maximum();
        policyType.setColumnAlias("PolicyType");
        policyType.setDataType("INTEGER");

        Column packageType = new Column("MdPackageToAppGroup","PACKAGE_TYPE").maximum();
        packageType.setColumnAlias("PackageType");
        packageType.setDataType("INTEGER");

        selectQuery.addSelectColumn(resourceIdColumn);
        selectQuery.addSelectColumn(appIdColumn);
        selectQuery.addSelectColumn(distributionType);
        selectQuery.addSelectColumn(policyType);
        selectQuery.addSelectColumn(packageType);

        List<Column> groupByColumnList = new ArrayList<>();
        groupByColumnList.add(resourceIdColumn);
        groupByColumnList.add(appIdColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumnList);
        selectQuery.setGroupByClause(groupByClause);

        // The aliases set above are the column names the result rows carry into the strategy.
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        conflictsResolvedResultMap = baseConflictResolveStrategy.resolveConflicts(dmDataSetWrapper);
        mdmConfigLogger.log(Level.INFO, "Final results after conflict resolving for appIds {0} and resourceIds {1} are {2}", 
            new Object[]{packageIds, resourcesIds, conflictsResolvedResultMap});
        return conflictsResolvedResultMap;
    }

    protected abstract SelectQuery getPolicyAssociationToResourceBaseQuery();

    protected abstract Criteria getResourceCriteria(Collection<Long> resourceIds);

    protected abstract Column getResourceColumn();

    protected abstract Criteria getNotMarkedForDeleteCriteria();

    /**
     * Shared starting point for every subclass: the inner join drops packages with no
     * MdPackageToAppGroup row, and subclasses continue joining from MdPackageToAppGroup.
     */
    protected SelectQuery getBaseAppQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdPackage"));
        selectQuery.addJoin(new Join("MdPackage", "MdPackageToAppGroup",
                new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }
}
