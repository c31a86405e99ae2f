package com.me.devicemanagement.framework.server.customgroup;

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
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's helpers for custom groups (groups of computers, users or devices), which the product's
 * CustomGroupUtil extends. A custom group (CustomGroup, its Resource row) holds its members in
 * CustomGroupMemberRel; a member that is itself a custom group nests it.
 */
public class CustomGroupUtil {

    private static final Logger logger = Logger.getLogger("CustomGroupLogger");

    /** The custom group (its id as a Long, number or text; an array holds several) and every custom group nested in it at any depth. */
    public static Long[] getAllMappedCGIds(Object groupId) {
        return getAllMappedCGIds(groupId instanceof Object[] ? (Object[]) groupId : new Object[]{groupId});
    }

    /** The custom groups (ids as Long, number or text) and every custom group nested in them at any depth. */
    public static Long[] getAllMappedCGIds(Object[] groupIds) {
        return getAllMappedCGIds(java.util.Arrays.asList(groupIds)).toArray(new Long[0]);
    }

    /**
     * The custom groups (ids as Long, number or text) and every custom group nested in them at any
     * depth: a member of a group (CustomGroupMemberRel) that is itself a custom group (CustomGroup)
     * brings in its own members. On a failure the groups found so far are returned.
     */
    public static java.util.Set<Long> getAllMappedCGIds(List groupIds) {
        java.util.Set<Long> allGroups = new java.util.LinkedHashSet<Long>();
        List<Long> frontier = new ArrayList<Long>();
        for (Object groupId : groupIds) {
            if (groupId != null && allGroups.add(Long.valueOf(String.valueOf(groupId).trim()))) {
                frontier.add(Long.valueOf(String.valueOf(groupId).trim()));
            }
        }
        try {
            while (!frontier.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
                query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), frontier.toArray(new Long[0]), QueryConstants.IN));
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                frontier = new ArrayList<Long>();
                Iterator rows = dataObject.getRows("CustomGroupMemberRel");
                while (rows.hasNext()) {
                    Long memberId = (Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID");
                    if (allGroups.add(memberId)) {
                        frontier.add(memberId);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the sub groups of " + groupIds, ex);
        }
        return allGroups;
    }

    /** The custom groups nested in the group at any depth, the group itself left out. */
    public static List<Long> getAllMappedCGTree(Long groupId) {
        List<Long> tree = new ArrayList<Long>(getAllMappedCGIds(java.util.Collections.singletonList(groupId)));
        tree.remove(groupId);
        return tree;
    }

    /**
     * The custom groups that hold the group at any depth, the group itself left out: its parents
     * (the custom groups that have it as a member), their parents and so on. On a failure the
     * groups found so far are returned.
     */
    public static List<Long> getAllMappedCGParentTree(Long groupId) {
        java.util.Set<Long> found = new java.util.LinkedHashSet<Long>();
        found.add(groupId);
        List<Long> frontier = new ArrayList<Long>(found);
        try {
            while (!frontier.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
                query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), frontier.toArray(new Long[0]), QueryConstants.IN));
                Iterator rows = SyMUtil.getPersistence().get(query).getRows("CustomGroupMemberRel");
                frontier = new ArrayList<Long>();
                while (rows.hasNext()) {
                    Long parentId = (Long) ((Row) rows.next()).get("GROUP_RESOURCE_ID");
                    if (found.add(parentId)) {
                        frontier.add(parentId);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the parent groups of " + groupId, ex);
        }
        found.remove(groupId);
        return new ArrayList<Long>(found);
    }

    /**
     * The custom groups each resource is a direct member of: resource id to (group id to the
     * group's properties, its CustomGroup columns and its NAME).
     */
    public static HashMap<Long, HashMap<Long, Properties>> getAssociatedCGsOfResources(Set resourceIds) throws Exception {
        HashMap<Long, HashMap<Long, Properties>> resourceGroups = new HashMap<Long, HashMap<Long, Properties>>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return resourceGroups;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Row relRow = (Row) rows.next();
            Long groupId = (Long) relRow.get("GROUP_RESOURCE_ID");
            Properties groupProps = new Properties();
            Row groupRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            if (groupRow != null) {
                for (Object column : groupRow.getColumns()) {
                    if (groupRow.get((String) column) != null) {
                        groupProps.put(column, groupRow.get((String) column));
                    }
                }
            }
            Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            if (resourceRow != null && resourceRow.get("NAME") != null) {
                groupProps.put("NAME", resourceRow.get("NAME"));
            }
            Long memberId = (Long) relRow.get("MEMBER_RESOURCE_ID");
            HashMap<Long, Properties> groups = resourceGroups.get(memberId);
            if (groups == null) {
                groups = new HashMap<Long, Properties>();
                resourceGroups.put(memberId, groups);
            }
            groups.put(groupId, groupProps);
        }
        return resourceGroups;
    }

    /**
     * The criteria, and-ed with the criteria on CustomGroupMemberRel of the members of the groups
     * and of every group nested in them (comparator: 8 for IN); the latter alone when criteria is
     * null.
     */
    public static Criteria getCGMemberRelCriteriaWithSubCGs(Criteria criteria, Set<Long> groupIds, int comparator) {
        Criteria groupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), getAllMappedCGIds(new ArrayList(groupIds)).toArray(new Long[0]), comparator);
        return criteria == null ? groupCriteria : criteria.and(groupCriteria);
    }

    /**
     * The custom group's properties: its Resource columns (NAME, RESOURCE_TYPE, CUSTOMER_ID …) and
     * its CustomGroup columns (GROUP_TYPE, GROUP_CATEGORY …); empty when it is not found.
     */
    public static HashMap getResourceProperties(Long groupId) {
        HashMap props = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            for (String table : new String[]{"Resource", "CustomGroup"}) {
                Row row = dataObject.getRow(table);
                if (row != null) {
                    for (Object column : row.getColumns()) {
                        if (row.get((String) column) != null) {
                            props.put(column, row.get((String) column));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the properties of custom group " + groupId, ex);
        }
        return props;
    }
}
