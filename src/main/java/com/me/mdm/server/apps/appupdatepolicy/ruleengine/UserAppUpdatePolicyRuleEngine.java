/*
 * User variant of the rule engine: it reaches users by joining a package's app group to
 * MdAppCatalogToUser and then to RecentProfileForMDMResource, whose collection leads to the policy
 * tables. The filter, the output column and the deletion check all read
 * RecentProfileForMDMResource, so its RESOURCE_ID is both the caller's input and the key of each
 * result row.
 */
package com.me.mdm.server.apps.appupdatepolicy.ruleengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.BaseConflictResolveStrategy;

import java.util.Collection;

public class UserAppUpdatePolicyRuleEngine extends BaseAppUpdatePolicyRuleEngine {

    UserAppUpdatePolicyRuleEngine() {
        super();
    }

    UserAppUpdatePolicyRuleEngine(BaseConflictResolveStrategy baseConflictResolveStrategy) {
        super(baseConflictResolveStrategy);
    }

    @Override
    protected SelectQuery getPolicyAssociationToResourceBaseQuery() {

        SelectQuery policyAssociationQuery = getBaseAppQuery();

        // Inner join: packages whose app group is in no user catalog are left out entirely.
        policyAssociationQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppCatalogToUser",
                new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // Both tables name the user RESOURCE_ID, so the catalog entry is matched to that
        // resource's recent profile.
        policyAssociationQuery.addJoin(new Join("MdAppCatalogToUser", "RecentProfileForMDMResource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Left join, so a user whose recent profile has no policy link still yields a row with
        // null policy columns.
        policyAssociationQuery.addJoin(new Join("RecentProfileForMDMResource","AutoAppUpdateConfigToCollection" ,
                new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));

        return policyAssociationQuery;
    }

    @Override
    protected Criteria getResourceCriteria(Collection<Long> resourceIds){
        return new Criteria(Column.getColumn("RecentProfileForMDMResource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
    }

    @Override
    protected Column getResourceColumn() {
        Column column = new Column("RecentProfileForMDMResource","RESOURCE_ID");
        // The alias ResourceId matches the one used by the group engine, so the result rows name
        // the resource column the same way for either engine.
        column.setColumnAlias("ResourceId");
        return column;
    }

    @Override
    protected Criteria getNotMarkedForDeleteCriteria() {
        // Recent profiles marked for delete are dropped in WHERE, so those users produce no rows.
        return new Criteria(Column.getColumn("RecentProfileForMDMResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL);
    }
    
}
