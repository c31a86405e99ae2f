/*
 * Looks up custom groups through queries built by groupQuery, which joins Resource to CustomGroup
 * so that only resources that are groups match. checkIfExist adds name, domain and customer
 * conditions and only tests whether any row came back. getGroupNamesWithResourceID adds the member
 * table and folds its rows into one comma-joined string of group names per member device.
 */
package com.me.mdm.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups of MDM custom groups (a Resource named as the group, with its CustomGroup row).
 */
public class MDMCustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static SelectQuery groupQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // An inner join, so a Resource without a CustomGroup row is left out of every result.
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        // Selecting a column of each table puts both Resource and CustomGroup rows into the
        // returned DataObject.
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        query.setCriteria(criteria);
        return query;
    }

    /** Whether the customer has a group of that name (any case) in that domain. */
    public static boolean checkIfExist(String groupName, String domainName, Long customerId) {
        // The false argument makes the name match ignore case, while the domain and the customer
        // must match exactly.
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        try {
            return !DataAccess.get(groupQuery(criteria)).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while looking up group " + groupName, ex);
            // A failed lookup is rethrown unchecked rather than answered as false, so a caller
            // cannot take an error for an absent group.
            throw new RuntimeException("Unable to look up group " + groupName, ex);
        }
    }

    /**
     * For each device of the customer that is in a group, the names of its groups joined with ",".
     */
    public static Map<Long, String> getGroupNamesWithResourceID(Long customerId) throws Exception {
        SelectQuery query = groupQuery(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // A second inner join, so groups without members add no rows, and a device in no group
        // gets no key in the map.
        query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        DataObject dataObject = DataAccess.get(query);
        Map<Long, String> groupNames = new HashMap<Long, String>();
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Row member = (Row) rows.next();
            // The group's Resource row is found in the DataObject already fetched, with no new
            // query, and a member row without a match is skipped.
            Row group = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), member.get("GROUP_RESOURCE_ID"), QueryConstants.EQUAL));
            if (group == null) {
                continue;
            }
            Long memberId = (Long) member.get("MEMBER_RESOURCE_ID");
            String name = (String) group.get("NAME");
            // Names pile up in row order: device 10 met first in group Sales and then in group
            // Field ends with "Sales,Field".
            groupNames.put(memberId, groupNames.containsKey(memberId) ? groupNames.get(memberId) + "," + name : name);
        }
        return groupNames;
    }
}
