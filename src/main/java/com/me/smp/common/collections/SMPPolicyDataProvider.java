package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups of where the security policies (table Policy) are deployed. A policy is deployed through
 * a configuration: CFGDataToPolicy ties it to a ConfigData, CfgDataToCollection ties that to a
 * collection, and the collection's target custom groups are reached through FilterToCollection and
 * FilterToCustomGroupRel. With no such rows nothing is found.
 */
public class SMPPolicyDataProvider {

    /**
     * The custom groups that the policy of the given POLICY_TYPE is deployed to, each mapped to the
     * group's GROUP_TYPE. A customerId of -1 takes every customer; any other value only the groups
     * of that customer (Resource.CUSTOMER_ID).
     */
    public HashMap<Long, Integer> getCustomGroupDetailsAssociatedToPolicy(Long policyId, String policyType, Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        if (customerId != null && customerId != -1L) {
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        HashMap<Long, Integer> customGroups = new HashMap<>();
        Iterator iterator = dataObject.getRows("CustomGroup");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            customGroups.put((Long) row.get("RESOURCE_ID"), (Integer) row.get("GROUP_TYPE"));
        }
        return customGroups;
    }

    /**
     * The collections that deploy any of the policies, each mapped to the ids of those policies it
     * deploys. Deleted collections (Collection.IS_DELETED) are left out unless includeDeleted.
     */
    public HashMap<Long, List<Long>> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean includeDeleted) throws Exception {
        HashMap<Long, List<Long>> collections = new HashMap<>();
        if (policyIds == null || policyIds.isEmpty()) {
            return collections;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CFGDataToPolicy", "POLICY_ID"), policyIds.toArray(), QueryConstants.IN);
        if (!includeDeleted) {
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CFGDataToPolicy", "CONFIG_DATA_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CFGDataToPolicy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("CfgDataToCollection");
        while (iterator.hasNext()) {
            Row collnRow = (Row) iterator.next();
            Iterator policyRows = dataObject.getRows("CFGDataToPolicy", new Criteria(Column.getColumn("CFGDataToPolicy", "CONFIG_DATA_ID"), collnRow.get("CONFIG_DATA_ID"), QueryConstants.EQUAL));
            while (policyRows.hasNext()) {
                Long policyId = (Long) ((Row) policyRows.next()).get("POLICY_ID");
                List<Long> ids = collections.computeIfAbsent((Long) collnRow.get("COLLECTION_ID"), k -> new ArrayList<>());
                if (!ids.contains(policyId)) {
                    ids.add(policyId);
                }
            }
        }
        return collections;
    }
}
