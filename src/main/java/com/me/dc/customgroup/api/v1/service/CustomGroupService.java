/*
 * Makes, changes and removes a customer's static custom groups from a map of details, writing
 * through the persistence layer. createCustomGroup adds the Resource, CustomGroup and
 * CustomGroupExtn rows in one add, then writes the member rows through setMembers.
 * updateCustomGroup and deleteCustomGroup first load the group through getGroupDO, which fails
 * with NOT_FOUND unless the id is a custom group of that customer. setMembers always replaces the
 * whole member list rather than adding to it. Any other failure is logged and reported as
 * INTERNAL_SERVER_ERROR.
 */
package com.me.dc.customgroup.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Static custom groups of a customer: made, changed and removed from a map of their details
 * (groupName, description, groupType (1 computers, 2 users; 1 when left out), resourceIds (the
 * members), userId (who makes it and owns it), groupId (the group to change)). A group is its
 * Resource row (RESOURCE_TYPE 101) with its CustomGroup, CustomGroupExtn and CustomGroupMemberRel
 * rows.
 */
public class CustomGroupService {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    /**
     * RESOURCE_TYPE that marks a Resource row as a custom group; getGroupDO finds groups by
     * joining CustomGroup rather than by this value.
     */
    private static final int CUSTOM_GROUP_RESOURCE_TYPE = 101;
    /**
     * GROUP_CATEGORY of groups whose members are set by hand; the criteria groups rewritten by
     * CustomGroupDaoUtil.updateDynamicCustomGroupQuery have category 2 and are not made here.
     */
    private static final int STATIC_GROUP_CATEGORY = 1;

    /** Makes the group; the map returned holds its id under cgResourceId. */
    public Map<String, Object> createCustomGroup(Map cgDetailMap, Long customerId) throws DCAPIException {
        try {
            long now = System.currentTimeMillis();
            DataObject dataObject = new WritableDataObject();
            Row resourceRow = new Row("Resource");
            // String.valueOf turns a missing groupName into the text null rather than failing.
            resourceRow.set("NAME", String.valueOf(cgDetailMap.get("groupName")));
            resourceRow.set("DOMAIN_NETBIOS_NAME", cgDetailMap.get("domainName") == null ? "MULTIDOMAIN" : cgDetailMap.get("domainName").toString());
            resourceRow.set("RESOURCE_TYPE", CUSTOM_GROUP_RESOURCE_TYPE);
            resourceRow.set("CUSTOMER_ID", customerId);
            resourceRow.set("DB_ADDED_TIME", now);
            resourceRow.set("DB_UPDATED_TIME", now);
            dataObject.addRow(resourceRow);
            Row groupRow = new Row("CustomGroup");
            // The CustomGroup and CustomGroupExtn rows take the RESOURCE_ID the Resource row
            // holds, which is why all three go into one DataObject and one add.
            groupRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
            // groupType is parsed from its text, so 2 and "2" both give 2. A value that is not a
            // number throws and ends as INTERNAL_SERVER_ERROR.
            groupRow.set("GROUP_TYPE", cgDetailMap.get("groupType") == null ? 1 : Integer.parseInt(cgDetailMap.get("groupType").toString()));
            groupRow.set("GROUP_CATEGORY", STATIC_GROUP_CATEGORY);
            groupRow.set("IS_EDITABLE", Boolean.TRUE);
            dataObject.addRow(groupRow);
            Row extnRow = new Row("CustomGroupExtn");
            extnRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
            Long userId = cgDetailMap.get("userId") == null ? null : Long.valueOf(cgDetailMap.get("userId").toString());
            extnRow.set("CREATED_BY", userId);
            extnRow.set("OWNED_BY", userId);
            extnRow.set("GROUP_DESCRIPTION", cgDetailMap.get("description"));
            dataObject.addRow(extnRow);
            dataObject = SyMUtil.getPersistence().add(dataObject);
            // The id is read from the DataObject that add returns, not from the rows built above.
            Long groupId = (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
            // Members are written only after the group rows are added. If this step fails, the
            // group rows already added remain and the caller still gets INTERNAL_SERVER_ERROR.
            setMembers(groupId, (Collection) cgDetailMap.get("resourceIds"));
            LOGGER.log(Level.INFO, "Custom group {0} of customer {1} created: {2}", new Object[]{cgDetailMap.get("groupName"), customerId, groupId});
            Map<String, Object> response = new HashMap<>();
            response.put("cgResourceId", groupId);
            return response;
        } catch (Exception ex) {
            // Every failure, whatever its cause, becomes the same internal error; the cause is
            // kept only in the log.
            LOGGER.log(Level.SEVERE, "Exception while creating custom group " + cgDetailMap.get("groupName"), ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }

    /**
     * Gives the group groupId the name and description given (those left out stay) and makes the
     * resourceIds given its members; the map returned holds its id under cgResourceId.
     */
    public Map<String, Object> updateCustomGroup(Map cgDetailMap, Long customerId) throws DCAPIException {
        // A missing groupId stays null, which getGroupDO answers with NOT_FOUND.
        Long groupId = cgDetailMap.get("groupId") == null ? null : Long.valueOf(cgDetailMap.get("groupId").toString());
        // Called outside the try so its NOT_FOUND reaches the caller unchanged; inside the try,
        // the catch below would turn it into INTERNAL_SERVER_ERROR.
        DataObject groupDO = getGroupDO(groupId, customerId);
        try {
            Row resourceRow = groupDO.getRow("Resource");
            // A null groupName counts as left out. Domain and groupType cannot be changed through
            // this method.
            if (cgDetailMap.get("groupName") != null) {
                resourceRow.set("NAME", cgDetailMap.get("groupName").toString());
            }
            resourceRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            groupDO.updateRow(resourceRow);
            Row extnRow = groupDO.getRow("CustomGroupExtn");
            // extnRow is null when the group has no CustomGroupExtn row, since getGroupDO
            // left-joins it. A description is then ignored.
            if (extnRow != null && cgDetailMap.get("description") != null) {
                extnRow.set("GROUP_DESCRIPTION", cgDetailMap.get("description").toString());
                groupDO.updateRow(extnRow);
            }
            SyMUtil.getPersistence().update(groupDO);
            // This checks containsKey, not null. A resourceIds key holding null empties the group,
            // while an absent key keeps the members as they are.
            if (cgDetailMap.containsKey("resourceIds")) {
                setMembers(groupId, (Collection) cgDetailMap.get("resourceIds"));
            }
            Map<String, Object> response = new HashMap<>();
            response.put("cgResourceId", groupId);
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating custom group " + groupId, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }

    /** Removes the group with its members and details; the map returned holds status true and its id. */
    public Map deleteCustomGroup(Long cgId, Long customerId, Map cgDetailMap) throws DCAPIException {
        // Run only for its check, before the try, so a group of another customer or a missing id
        // gives NOT_FOUND rather than an internal error.
        getGroupDO(cgId, customerId);
        try {
            // Rows that refer to the group by its id go first and the Resource row last. Each
            // delete is a separate call, so a failure partway leaves the later rows in place.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
            Map response = new HashMap();
            response.put("status", Boolean.TRUE);
            response.put("cgResourceId", cgId);
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting custom group " + cgId, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }

    /** The group's Resource, CustomGroup and CustomGroupExtn rows; NOT_FOUND when the customer has no such group. */
    private DataObject getGroupDO(Long groupId, Long customerId) throws DCAPIException {
        DataObject groupDO;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            // The inner join makes a Resource row that is not a custom group read as not found.
            // The left join keeps groups that lack a CustomGroupExtn row.
            query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
            query.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
            // With the CUSTOMER_ID condition, another customer's group gives NOT_FOUND just like a
            // missing one.
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            groupDO = SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading custom group " + groupId, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        // Checked after the try so this NOT_FOUND is not caught and relabelled. A null groupId
        // still runs the query first and then lands here.
        if (groupId == null || groupDO.isEmpty()) {
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.common.NOT_FOUND");
        }
        return groupDO;
    }

    /** Makes exactly the given resources the members of the group; null leaves it without members. */
    private void setMembers(Long groupId, Collection resourceIds) throws Exception {
        // All old members are removed before any are added, so the group ends with exactly the
        // given ids.
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL));
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        DataObject members = new WritableDataObject();
        for (Object resourceId : resourceIds) {
            Row member = new Row("CustomGroupMemberRel");
            member.set("GROUP_RESOURCE_ID", groupId);
            // Each id is parsed from its text, so 7, 7L and "7" all give 7. A non-numeric id
            // throws to the caller before anything is added.
            member.set("MEMBER_RESOURCE_ID", Long.valueOf(resourceId.toString()));
            members.addRow(member);
        }
        SyMUtil.getPersistence().add(members);
    }
}
