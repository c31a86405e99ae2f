/*
 * Answers two questions about a list of custom group IDs for one customer: whether any of them is
 * the customer's all computers group, and which resources are members. Both methods return early
 * without a query for a null or empty list. Both scope by customer through a join to Resource, and
 * neither keeps state.
 */
package com.me.smp.applicationcontrol.core.util;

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
 * The custom groups that application control's discovery and remediation policies are deployed to.
 */
public class DiscoveryAndRemediationDBUtil {

    /** The GROUP_CATEGORY of the group that holds all of a customer's computers. */
    private static final int ALL_COMPUTERS_GROUP_CATEGORY = 10;

    /** True when one of the groups is the customer's all computers group. */
    public boolean isAllComputerCustomGroupSelected(List<Long> cgIDs, Long customerID) throws Exception {
        // A null or empty list means no group was chosen, so the answer is false without a query.
        if (cgIDs == null || cgIDs.isEmpty()) {
            return false;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        // Resource supplies CUSTOMER_ID, so a group of category 10 that belongs to another
        // customer does not count.
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgIDs.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), ALL_COMPUTERS_GROUP_CATEGORY, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        // Any matching row is enough. For example, with cgIDs [7, 9] where 9 is this customer's
        // group of category 10, one row comes back and the result is true.
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return !dataObject.isEmpty();
    }

    /** The customer's computers that are members of the groups, each once. */
    public List<Long> getCustomGroupMemberIds(List<Long> cgIDs, Long customerID) throws Exception {
        List<Long> memberIDs = new ArrayList<>();
        // The fresh empty list is returned as is, so callers get an empty list, never null.
        if (cgIDs == null || cgIDs.isEmpty()) {
            return memberIDs;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        // The join is on the member's Resource row, so the customer filter applies to each member
        // and not to the group. Members recorded under another customer are dropped.
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIDs.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Long memberID = (Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID");
            // A member of several listed groups comes back once per group. For example, groups 3
            // and 4 both holding 11 give two rows and the list [11].
            if (!memberIDs.contains(memberID)) {
                memberIDs.add(memberID);
            }
        }
        return memberIDs;
    }
}
