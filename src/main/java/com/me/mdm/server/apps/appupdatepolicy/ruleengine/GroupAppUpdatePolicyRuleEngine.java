/*
 * Group variant of the rule engine: it reaches groups by joining a package's app group to
 * MdAppCatalogToGroup and then to RecentProfileForGroup, whose collection leads to the policy
 * tables. The filter, the output column and the deletion check all read RecentProfileForGroup, so
 * GROUP_ID is both what callers pass in and the key of each result row.
 */
package com.me.mdm.server.apps.appupdatepolicy.ruleengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.BaseConflictResolveStrategy;

import java.util.Collection;

public class GroupAppUpdatePolicyRuleEngine extends BaseAppUpdatePolicyRuleEngine{

    GroupAppUpdatePolicyRuleEngine() {
        super();
    }

    GroupAppUpdatePolicyRuleEngine(BaseConflictResolveStrategy baseConflictResolveStrategy) {
        super(baseConflictResolveStrategy);
    }


    @Override
    public SelectQuery getPolicyAssociationToResourceBaseQuery() {
        SelectQuery policyAssociationQuery   = getBaseAppQuery();

        // Inner join: packages whose app group is in no group catalog are left out entirely.
        policyAssociationQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppCatalogToGroup",
                new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // The catalog stores the group in RESOURCE_ID, which is matched against GROUP_ID of the
        // group's recent profile.
        policyAssociationQuery.addJoin(new Join("MdAppCatalogToGroup", "RecentProfileForGroup",
                new String[]{"RESOURCE_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        // Left join, so a group whose recent profile has no policy link still yields a row with
        // null policy columns.
        policyAssociationQuery.addJoin(new Join("RecentProfileForGroup", "AutoAppUpdateConfigToCollection",
                new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));

        return policyAssociationQuery;
    }

    @Override
    public Criteria getResourceCriteria(Collection<Long> resourceIds){
        return new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), resourceIds.toArray(), QueryConstants.IN);
    }

    @Override
    public Column getResourceColumn() {
        Column column = new Column("RecentProfileForGroup","GROUP_ID");
        // The alias ResourceId matches the one used by the user engine, so the result rows name
        // the resource column the same way for either engine.
        column.setColumnAlias("ResourceId");
        return column;
    }

    @Override
    protected Criteria getNotMarkedForDeleteCriteria() {
        // Profiles marked for delete are removed in WHERE, so their groups give no rows at all.
        return new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL);
    }
}
