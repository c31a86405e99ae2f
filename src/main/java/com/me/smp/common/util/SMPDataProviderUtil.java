/*
 * Builds, without running it, a query that follows each configuration's data through its
 * collection and filters to the custom groups it targets, for callers to count.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

/**
 * Queries shared by the security modules' data providers.
 */
public class SMPDataProviderUtil {

    /**
     * Query of the ConfigData rows of the given CONFIG_ID whose collection (not deleted) targets at
     * least one dynamic custom group (GROUP_CATEGORY 2). Callers count its distinct CONFIG_DATA_ID.
     */
    public SelectQuery getDynamicCGAssociatedCount(int configId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigData"));
        selectQuery.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        // FilterToCollection is joined from CfgDataToCollection; the inner join to Collection
        // already makes both COLLECTION_ID values equal.
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        // All joins are inner, so ConfigData with no collection, no filter or no custom group
        // never appears.
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(configId), QueryConstants.EQUAL);
        // Deleted collections are left out, so data reachable only through them is not counted.
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // Each ConfigData row is repeated once per matching group: data deployed to three dynamic
        // groups returns three rows, hence the distinct count.
        selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
        return selectQuery;
    }
}
