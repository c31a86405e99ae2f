/*
 * Keeps the custom groups an enrollment template group assigns its devices to, as rows of
 * EnrollmentTemplateToGroupRel. Before a caller stores groups with setGroupsForTemplate,
 * validateGroupCustomerRelation can check that every requested ID is a custom group of the
 * customer. setGroupsForTemplate replaces the whole set: it deletes first, then inserts, so an
 * empty or null array clears the rule. getGroupsForTemplate reads the set back as plain IDs.
 */
package com.me.mdm.core.enrollment.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The group rule of an enrollment template: the custom groups its devices join when they enroll
 * (EnrollmentTemplateToGroupRel).
 */
public class GroupAssignmentHandler {

    /** Each group must be one of the customer's custom groups; COM0008 with the others. */
    public void validateGroupCustomerRelation(Long[] groupIds, Long customerId) throws Exception {
        // A null or empty list passes without any query.
        if (groupIds == null || groupIds.length == 0) {
            return;
        }
        // Duplicates collapse here, so each bad ID is reported once, in the order given: [5,9,5]
        // becomes {5,9}.
        Set<Long> wanted = new LinkedHashSet<Long>(Arrays.asList(groupIds));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        // The inner join keeps only resources that also have a CustomGroup row, so an ID of
        // another resource kind counts as missing.
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), wanted.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        // Each ID found for this customer is struck off; whatever stays was not found. Example:
        // the customer owns custom group 5 only, so {5,9} leaves {9}.
        for (Iterator iterator = dataObject.getRows("Resource"); iterator.hasNext(); ) {
            wanted.remove(Long.valueOf(String.valueOf(((Row) iterator.next()).get("RESOURCE_ID"))));
        }
        if (!wanted.isEmpty()) {
            // The message lists the leftover IDs, such as "[9]".
            throw new APIHTTPException("COM0008", new ArrayList<Long>(wanted).toString());
        }
    }

    /** Makes the groups the group rule of the template group. */
    public void setGroupsForTemplate(Long templateGroupId, Long[] groupIds) throws Exception {
        // The delete always runs, even when no groups follow, so the old set never mixes with the
        // new one.
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplateToGroupRel", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        if (groupIds == null || groupIds.length == 0) {
            return;
        }
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        // Duplicate IDs are dropped, so [4,4,8] stores two rows, 4 and 8.
        for (Long groupId : new LinkedHashSet<Long>(Arrays.asList(groupIds))) {
            Row row = new Row("EnrollmentTemplateToGroupRel");
            row.set("TEMPLATE_GROUP_ID", templateGroupId);
            row.set("GROUP_RESOURCE_ID", groupId);
            dataObject.addRow(row);
        }
        MDMUtil.getPersistence().add(dataObject);
    }

    /** The custom groups of the template group's group rule. */
    public List<Long> getGroupsForTemplate(Long templateGroupId) throws Exception {
        // A template group with no stored groups yields an empty list, never null.
        List<Long> groups = new ArrayList<Long>();
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateToGroupRel",
                new Criteria(Column.getColumn("EnrollmentTemplateToGroupRel", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        for (Iterator iterator = dataObject.getRows("EnrollmentTemplateToGroupRel"); iterator.hasNext(); ) {
            groups.add(Long.valueOf(String.valueOf(((Row) iterator.next()).get("GROUP_RESOURCE_ID"))));
        }
        return groups;
    }
}
