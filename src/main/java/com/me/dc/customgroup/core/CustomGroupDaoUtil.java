/*
 * Reads and syncs custom groups as stored: CustomGroup rows joined to their Resource rows.
 * isCGExist and getCGCreatedUsers are read-only lookups limited to one customer through
 * Resource.CUSTOMER_ID. updateDynamicCustomGroupQuery rewrites the CustomGroupMemberRel rows of
 * every criteria group from the query that DynamicCustomGroupUtil.getDCGQuery builds, one group at
 * a time.
 */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.server.factory.DCLiteFilterValueApi;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Custom groups as they are stored: CustomGroup rows over their Resource rows.
 */
public class CustomGroupDaoUtil {

    /** True when the custom group exists and belongs to the customer; false for a null id. */
    public static boolean isCGExist(Long customGroupID, Long customerID) throws DataAccessException {
        if (customGroupID == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        // The inner join to Resource carries CUSTOMER_ID, so a group of another customer reads as
        // absent.
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }

    /**
     * The technicians that created the customer's custom groups (CustomGroupExtn.CREATED_BY), each
     * as a filter value of user id and user name, in user name order. loginID is the technician
     * asking, whose own groups count like any other.
     */
    public static List<DCLiteFilterValueApi> getCGCreatedUsers(Long loginID, Long customerID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
        query.addJoin(new Join("CustomGroupExtn", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), null, QueryConstants.NOT_EQUAL)));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("CustomGroupExtn");
        // Keyed by user name ignoring case, so each name appears once and in name order. A
        // technician who created three groups gives one entry, and two ids whose names differ only
        // in case keep the id read last.
        TreeMap<String, Long> users = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
        while (rows.hasNext()) {
            Long userID = (Long) ((Row) rows.next()).get("CREATED_BY");
            String userName = DMUserHandler.getUserNameFromUserID(userID);
            // A user whose name cannot be found is listed under its id as text, so id 42 sorts as
            // "42".
            users.put(userName == null ? String.valueOf(userID) : userName, userID);
        }
        List<DCLiteFilterValueApi> values = new ArrayList<DCLiteFilterValueApi>();
        for (Map.Entry<String, Long> user : users.entrySet()) {
            values.add(new DCLiteFilterValue<Long, String>(user.getValue(), user.getKey()));
        }
        return values;
    }
    /**
     * Brings every criteria custom group (GROUP_CATEGORY 2) in line with the query its criteria
     * form now (DynamicCustomGroupUtil.getDCGQuery): its members (CustomGroupMemberRel) become the
     * computers that query returns. A group whose criteria form no query keeps its members. Failures
     * of one group are logged and the others still go on.
     */
    public static void updateDynamicCustomGroupQuery() {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("CustomGroupLogger");
        try {
            // Only GROUP_CATEGORY 2 groups are rewritten; static groups of category 1 are not
            // touched.
            Iterator groups = SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 2, QueryConstants.EQUAL)).getRows("CustomGroup");
            while (groups.hasNext()) {
                Long groupID = (Long) ((Row) groups.next()).get("RESOURCE_ID");
                try {
                    // Each group has its own try, so one group whose criteria fail is logged and
                    // the loop goes on to the next.
                    SelectQuery membersQuery = DynamicCustomGroupUtil.getDCGQuery(groupID);
                    if (membersQuery == null) {
                        logger.log(java.util.logging.Level.INFO, "Dynamic custom group {0} has no criteria that form a query; members kept", groupID);
                        continue;
                    }
                    // The set drops ids that the query returns more than once, keeping query
                    // order, so each computer gets one member row.
                    java.util.Set<Object> members = new java.util.LinkedHashSet<Object>(com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(
                            SyMUtil.getPersistence().get(membersQuery).getRows("Resource"), "RESOURCE_ID"));
                    Criteria groupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL);
                    // The old members are removed before the new rows are added, so computers no
                    // longer matched leave the group.
                    com.adventnet.persistence.DataAccess.delete("CustomGroupMemberRel", groupCriteria);
                    com.adventnet.persistence.DataObject membersDO = new com.adventnet.persistence.WritableDataObject();
                    for (Object member : members) {
                        Row memberRow = new Row("CustomGroupMemberRel");
                        memberRow.set("GROUP_RESOURCE_ID", groupID);
                        memberRow.set("MEMBER_RESOURCE_ID", member);
                        membersDO.addRow(memberRow);
                    }
                    // With no matching computers the group ends empty and the add is skipped.
                    if (!members.isEmpty()) {
                        SyMUtil.getPersistence().add(membersDO);
                    }
                    logger.log(java.util.logging.Level.INFO, "Dynamic custom group {0} updated to its query: {1} members", new Object[]{groupID, members.size()});
                } catch (Exception ex) {
                    logger.log(java.util.logging.Level.WARNING, "Cannot update the dynamic custom group " + groupID, ex);
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Cannot read the dynamic custom groups", ex);
        }
    }
}
