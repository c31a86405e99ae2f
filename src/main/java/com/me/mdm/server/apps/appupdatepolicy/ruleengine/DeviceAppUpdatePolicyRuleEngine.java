/*
 * Fills in the base engine's device-specific hooks: the query that links packages to devices
 * through the catalog and the device's recent profiles, and the criteria, result column and
 * not-deleted filter, all taken from RecentProfileForResource.
 */
package com.me.mdm.server.apps.appupdatepolicy.ruleengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.BaseConflictResolveStrategy;

import java.util.Collection;

/**
 * Device resources. Packages reach a device through the device's app catalog and its recent
 * profiles, both joined on RESOURCE_ID.
 */
public class DeviceAppUpdatePolicyRuleEngine extends BaseAppUpdatePolicyRuleEngine {

    DeviceAppUpdatePolicyRuleEngine() {
        super();
    }

    DeviceAppUpdatePolicyRuleEngine(BaseConflictResolveStrategy baseConflictResolveStrategy) {
        super(baseConflictResolveStrategy);
    }

    @Override
    protected SelectQuery getPolicyAssociationToResourceBaseQuery() {
        SelectQuery policyAssociationQuery = getBaseAppQuery();

        // Inner join: only packages whose app group is in some device's catalog are kept.
        policyAssociationQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppCatalogToResource",
                new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // Joined on RESOURCE_ID alone, so each catalog entry is paired with every recent profile
        // of the same device.
        policyAssociationQuery.addJoin(new Join("MdAppCatalogToResource", "RecentProfileForResource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Left join, so profiles with no auto-update configuration stay in the result with empty
        // configuration columns.
        policyAssociationQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
                new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));

        return policyAssociationQuery;
    }

    @Override
    protected Criteria getResourceCriteria(Collection<Long> resourceIds) {
        return new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
    }

    @Override
    protected Column getResourceColumn() {
        Column column = new Column("RecentProfileForResource", "RESOURCE_ID");
        // The column comes back under the alias ResourceId.
        column.setColumnAlias("ResourceId");
        return column;
    }

    @Override
    protected Criteria getNotMarkedForDeleteCriteria() {
        return new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL);
    }
}
