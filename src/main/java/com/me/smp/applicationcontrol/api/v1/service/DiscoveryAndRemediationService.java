/*
 * Collects the custom groups that a customer's discovery and remediation policies reach. It walks
 * from the DiscoveryAndRemediation row through its Policy, configuration data, collection and
 * filter to FilterToCustomGroupRel in one select query, then reduces the returned rows to a list
 * of group IDs. No state is kept between calls.
 */
package com.me.smp.applicationcontrol.api.v1.service;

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
import java.util.Iterator;
import java.util.List;

/**
 * Application control's discovery and remediation (remove admin) policies: a DiscoveryAndRemediation
 * row on a Policy of the customer, deployed like every policy through its configuration's collection
 * to custom groups (CFGDataToPolicy, CfgDataToCollection, FilterToCollection, FilterToCustomGroupRel).
 */
public class DiscoveryAndRemediationService {

    /** The custom groups the customer's discovery and remediation policies are deployed to, each once. */
    public List<Long> getAssociatedDiscoveryAndRemediationCGIds(Long customerID) throws Exception {
        // Every join is inner, so a policy missing any link in the chain (no configuration data,
        // collection, filter or group) adds no group; only policies actually deployed to a custom
        // group count.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DiscoveryAndRemediation"));
        selectQuery.addJoin(new Join("DiscoveryAndRemediation", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        // The customer is matched on Policy.CUSTOMER_ID.
        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Long> cgIDs = new ArrayList<>();
        // The rows are read back from FilterToCustomGroupRel, the table whose columns the query
        // selects.
        Iterator rows = dataObject.getRows("FilterToCustomGroupRel");
        while (rows.hasNext()) {
            Long cgID = (Long) ((Row) rows.next()).get("GROUP_RESOURCE_ID");
            // One group can arrive in several rows, through several filters or policies. For
            // example, two policies deployed to group 5 give two rows with 5, and the list holds 5
            // once, in first-seen order.
            if (!cgIDs.contains(cgID)) {
                cgIDs.add(cgID);
            }
        }
        // When no policy matches, the list is empty rather than null.
        return cgIDs;
    }
}
