package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.dc.customgroup.api.v1.service.CustomGroupService;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Custom groups as the scope of management sees them: their properties and the domains their
 * computers belong to.
 */
public class SoMCustomGroupCoreUtil {

    /** The columns of the group's Resource and CustomGroup rows, by column name; empty when there is no such group. */
    public static HashMap getResourceProperties(Long groupID) {
        return new HashMap(CustomGroupingHandler.getResourceProperties(groupID));
    }

    /**
     * The domains of the member computers of the groups, by name (in name order) to the resource
     * id of the domain. Only members the technician manages count, and with onlyManagedDomains
     * only domains that have managed computers (ManagedDomain.HAS_MANAGED_COMPUTERS).
     */
    public static Map<String, Long> getCGActiveDomainList(List cgIDList, boolean onlyManagedDomains, Long loginID) throws Exception {
        Map<String, Long> domains = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
        if (cgIDList == null || cgIDList.isEmpty()) {
            return domains;
        }
        SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        memberQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        memberQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        memberQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria memberCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIDList.toArray(), QueryConstants.IN);
        if (loginID != null && !SoMUserHandler.isUserManagingAllComputers(loginID)) {
            memberCriteria = memberCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), SoMUserHandler.getMappingResources(loginID).toArray(), QueryConstants.IN));
        }
        memberQuery.setCriteria(memberCriteria);
        TreeSet<String> domainNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Iterator members = SyMUtil.getPersistence().get(memberQuery).getRows("Resource");
        while (members.hasNext()) {
            Object domainName = ((Row) members.next()).get("DOMAIN_NETBIOS_NAME");
            if (domainName != null) {
                domainNames.add(domainName.toString());
            }
        }
        if (domainNames.isEmpty()) {
            return domains;
        }
        SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("Resource"));
        domainQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        domainQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        domainQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        domainQuery.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
        domainQuery.addSelectColumn(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"));
        Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "NAME"), domainNames.toArray(), QueryConstants.IN, false);
        if (onlyManagedDomains) {
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
        }
        domainQuery.setCriteria(domainCriteria);
        DataObject domainDO = SyMUtil.getPersistence().get(domainQuery);
        Iterator domainRows = domainDO.getRows("Resource");
        while (domainRows.hasNext()) {
            Row row = (Row) domainRows.next();
            domains.put((String) row.get("NAME"), (Long) row.get("RESOURCE_ID"));
        }
        return domains;
    }

    /**
     * Removes the customer's custom group (CustomGroupService.deleteCustomGroup) and, with
     * deleteAssociatedGroups, the custom groups that are its members, before it.
     */
    public static void deleteCustomGroup(Long customGroupID, Long customerID, Boolean deleteAssociatedGroups) throws Exception {
        CustomGroupService customGroupService = new CustomGroupService();
        if (Boolean.TRUE.equals(deleteAssociatedGroups)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
            Iterator members = SyMUtil.getPersistence().get(query).getRows("CustomGroupMemberRel");
            List<Long> memberGroups = new ArrayList<Long>();
            while (members.hasNext()) {
                memberGroups.add((Long) ((Row) members.next()).get("MEMBER_RESOURCE_ID"));
            }
            for (Long memberGroup : memberGroups) {
                customGroupService.deleteCustomGroup(memberGroup, customerID, null);
            }
        }
        customGroupService.deleteCustomGroup(customGroupID, customerID, null);
    }

    /**
     * Records a custom group action of the user in the customer's event log: 1201 added, 1202
     * modified, 1203 deleted, with the group's name.
     */
    public static void addCGActionLog(Long customerID, String userName, String customGroupName, int eventID) {
        String remarks;
        switch (eventID) {
            case 1201:
                remarks = "dc.cg.event.custom_group_added";
                break;
            case 1202:
                remarks = "dc.cg.event.custom_group_modified";
                break;
            case 1203:
                remarks = "dc.cg.event.custom_group_deleted";
                break;
            default:
                remarks = "dc.cg.event.custom_group_changed";
        }
        DCEventLogUtil.getInstance().addEvent(eventID, userName, null, remarks, customGroupName, true, customerID);
    }

    /**
     * Whether the daily sync of the groups chosen by criteria runs (SyM parameter
     * isCGAutoSyncEnabled, read by the daily global task: CustomGroupUtil.autoSyncMembersIntoCG).
     */
    public static boolean isCriteriaSyncEnabled() {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter("isCGAutoSyncEnabled"));
    }

    /**
     * Whether any group is kept by the earlier automatic sync of the groups made from directory
     * OUs, computer names or IP ranges (a CGAutoSyncDetails row); false while there is none or
     * the table cannot be read.
     */
    public static boolean isAutoSyncEnabled() {
        try {
            DataObject autoSyncDO = SyMUtil.getPersistence().get("CGAutoSyncDetails", (Criteria) null);
            return autoSyncDO != null && !autoSyncDO.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
