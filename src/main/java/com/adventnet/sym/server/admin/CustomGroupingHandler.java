package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom groups: a CustomGroup row (GROUP_TYPE, GROUP_CATEGORY) on a Resource (its name and
 * customer). The group of a customer's whole scope has GROUP_CATEGORY 10.
 */
public class CustomGroupingHandler extends SoMCustomGroupingHandler {

    private static Logger logger = Logger.getLogger("CustomGroupLogger");

    /** CustomGroup.GROUP_CATEGORY of the group; -1 when there is none. */
    public static int getCustomGroupCategory(Long groupID) {
        Object category = getResourceProperties(groupID).get("GROUP_CATEGORY");
        return category == null ? -1 : ((Number) category).intValue();
    }

    /** The group's Resource and CustomGroup columns (NAME, CUSTOMER_ID, GROUP_TYPE, GROUP_CATEGORY, ...); empty when there is none. */
    public static Hashtable getResourceProperties(Long groupID) {
        Hashtable props = new Hashtable();
        try {
            DataObject dataObject = groups(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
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
            if (props.get("DOMAIN_NETBIOS_NAME") != null) {
                props.put("DOMAIN_NAME", props.get("DOMAIN_NETBIOS_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading custom group " + groupID, ex);
        }
        return props;
    }


    /** The evaluation group of the patch edition: the computers whose every feature is evaluated. */
    private static final String EVALUATION_CG_NAME = "All Features Group";

    /** The names of the current customer's custom groups. */
    public static List getGroupNameListFromDB() {
        List names = new java.util.ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            names.addAll(com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(query).getRows("Resource"), "NAME"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the names of the custom groups", ex);
        }
        return names;
    }

    /**
     * Creates the patch edition's evaluation group ("All Features Group"): a static unique group
     * of computers of the current customer, empty, that cannot be modified or deleted. Null when it
     * cannot be created (logged).
     */
    public static Long createDummyStaticUniqueCGForPatchEdition() {
        try {
            CustomGroupDetails details = new CustomGroupDetails();
            details.customerId = CustomerInfoUtil.getInstance().getCustomerId();
            details.groupName = EVALUATION_CG_NAME;
            details.groupType = 1;
            details.isStaticUniqueCG = true;
            details.isEditable = false;
            details.resourceIds = new Long[0];
            return new CustomGroupingHandler().addGroup(details);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while creating the evaluation group of the patch edition", ex);
            return null;
        }
    }

    /** Sets whether the evaluation group may be modified and deleted (CustomGroup.IS_EDITABLE). */
    public static void updateDeleteOptionForEvaluvationCG(Boolean isDeletable) {
        try {
            Long groupID = getCustomGroupID(EVALUATION_CG_NAME);
            if (groupID == null) {
                return;
            }
            DataObject groupDO = SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            Row groupRow = groupDO.getRow("CustomGroup");
            groupRow.set("IS_EDITABLE", isDeletable);
            groupDO.updateRow(groupRow);
            SyMUtil.getPersistence().update(groupDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while setting the delete option of the evaluation group", ex);
        }
    }

    /** The current customer's group with the name; null when there is none. */
    public static Long getCustomGroupID(String groupName) {
        Hashtable props = byName(groupName);
        return (Long) props.get("RESOURCE_ID");
    }

    /** CustomGroup.GROUP_TYPE of the current customer's group with the name; -1 when there is none. */
    public static int getCustomGroupType(String groupName) {
        Object type = byName(groupName).get("GROUP_TYPE");
        return type == null ? -1 : ((Number) type).intValue();
    }

    private static Hashtable byName(String groupName) {
        Hashtable props = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL, false);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject dataObject = groups(criteria);
            Row row = dataObject.getRow("CustomGroup");
            if (row != null) {
                props.put("RESOURCE_ID", row.get("RESOURCE_ID"));
                props.put("GROUP_TYPE", row.get("GROUP_TYPE"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding custom group " + groupName, ex);
        }
        return props;
    }

    /** Gives the customer its group of all managed computers (GROUP_TYPE 1) when it has none. */
    public static Long createAllManagedComputersGroup(Long customerID) throws Exception {
        return createAllManagedGroup(customerID, 1, "All Managed Computers");
    }

    /** Gives the customer its group of all managed users (GROUP_TYPE 2) when it has none. */
    public static Long createAllManagedUsersGroup(Long customerID) throws Exception {
        return createAllManagedGroup(customerID, 2, "All Managed Users");
    }

    private static Long createAllManagedGroup(Long customerID, int groupType, String groupName) throws Exception {
        Long groupID = getAllManagedGroupResourceId(customerID, groupType);
        if (groupID != null) {
            return groupID;
        }
        long now = System.currentTimeMillis();
        DataObject dataObject = new com.adventnet.persistence.WritableDataObject();
        Row resourceRow = new Row("Resource");
        resourceRow.set("NAME", groupName);
        resourceRow.set("DOMAIN_NETBIOS_NAME", "--");
        resourceRow.set("RESOURCE_TYPE", 101);
        resourceRow.set("CUSTOMER_ID", customerID);
        resourceRow.set("DB_ADDED_TIME", now);
        resourceRow.set("DB_UPDATED_TIME", now);
        dataObject.addRow(resourceRow);
        Row groupRow = new Row("CustomGroup");
        groupRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
        groupRow.set("GROUP_TYPE", groupType);
        groupRow.set("GROUP_CATEGORY", ALL_MANAGED_CATEGORY);
        groupRow.set("IS_EDITABLE", Boolean.FALSE);
        dataObject.addRow(groupRow);
        dataObject = SyMUtil.getPersistence().add(dataObject);
        groupID = (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
        logger.log(Level.INFO, "Group {0} of customer {1} created: {2}", new Object[]{groupName, customerID, groupID});
        return groupID;
    }

    /**
     * Creates the custom group (a Resource of type 101 with its CustomGroup and CustomGroupExtn
     * rows) of the customer and tells the custom group listeners. A criteria group (GROUP_CATEGORY
     * 2) keeps its criteria (CriteriaColumnDetails through CustomGroupToCriteriaRel) and takes the
     * computers that meet them as members; any other group (1, or 5 for a static unique group)
     * takes resourceIds. Returns the group's id.
     */
    public Long addGroup(CustomGroupDetails details) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dataObject = new com.adventnet.persistence.WritableDataObject();
        Row resourceRow = new Row("Resource");
        resourceRow.set("NAME", details.groupName);
        resourceRow.set("DOMAIN_NETBIOS_NAME", details.domainName == null ? "--" : details.domainName);
        resourceRow.set("RESOURCE_TYPE", 101);
        resourceRow.set("CUSTOMER_ID", details.customerId);
        resourceRow.set("DB_ADDED_TIME", now);
        resourceRow.set("DB_UPDATED_TIME", now);
        dataObject.addRow(resourceRow);
        Object groupID = resourceRow.get("RESOURCE_ID");
        Row groupRow = new Row("CustomGroup");
        groupRow.set("RESOURCE_ID", groupID);
        groupRow.set("GROUP_TYPE", details.groupType);
        groupRow.set("GROUP_CATEGORY", details.isCriteriaCG ? 2 : (details.isStaticUniqueCG ? 5 : 1));
        groupRow.set("IS_EDITABLE", details.isEditable);
        dataObject.addRow(groupRow);
        Row extnRow = new Row("CustomGroupExtn");
        extnRow.set("RESOURCE_ID", groupID);
        extnRow.set("GROUP_DESCRIPTION", details.groupDescription != null ? details.groupDescription : details.description);
        dataObject.addRow(extnRow);
        java.util.ArrayList criteriaList = new java.util.ArrayList();
        if (details.isCriteriaCG && details.criteriaParams != null) {
            int order = 0;
            for (Object item : CriteriaCustomGroupUtil.splitCGParams(details.criteriaParams)) {
                java.util.Map criteria = (java.util.Map) item;
                Row criteriaRow = new Row("CriteriaColumnDetails");
                criteriaRow.set("COLUMN_ID", Long.valueOf(String.valueOf(criteria.get("columnName")).trim()));
                criteriaRow.set("COMPARATOR", criteria.get("criteriaType"));
                criteriaRow.set("SEARCH_VALUE", String.join("$@$", String.valueOf(criteria.get("criteriaValue")).split(",")));
                criteriaRow.set("LOGICAL_OPERATOR", criteria.get("andOr"));
                criteriaRow.set("CRITERIA_ORDER", order++);
                dataObject.addRow(criteriaRow);
                Row relRow = new Row("CustomGroupToCriteriaRel");
                relRow.set("GROUP_RESOURCE_ID", groupID);
                relRow.set("CRITERIA_COLUMN_ID", criteriaRow.get("CRITERIA_COLUMN_ID"));
                dataObject.addRow(relRow);
                criteriaList.add(criteria);
            }
        }
        Long[] members = details.resourceIds;
        if (details.isCriteriaCG && !criteriaList.isEmpty()) {
            SelectQuery membersQuery = com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil.iterateCriteriaList(criteriaList, null);
            members = membersQuery == null ? null : (Long[]) com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(
                    SyMUtil.getPersistence().get(membersQuery).getRows("Resource"), "RESOURCE_ID").toArray(new Long[0]);
        }
        if (members != null) {
            for (Long member : new java.util.LinkedHashSet<Long>(java.util.Arrays.asList(members))) {
                Row memberRow = new Row("CustomGroupMemberRel");
                memberRow.set("GROUP_RESOURCE_ID", groupID);
                memberRow.set("MEMBER_RESOURCE_ID", member);
                dataObject.addRow(memberRow);
            }
        }
        dataObject = SyMUtil.getPersistence().add(dataObject);
        Long cgID = (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
        logger.log(Level.INFO, "Custom group {0} ({1}) of customer {2} created", new Object[]{details.groupName, cgID, details.customerId});
        com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent cgEvent = new com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent(cgID, details.customerId);
        cgEvent.cgProperties.put("cgName", details.groupName);
        CustomGroupUtil.invokeCustomGroupListeners(cgEvent, true);
        return cgID;
    }

    /** Deletes the custom groups: their members, criteria and rows; the custom group listeners are told of each. */
    public void deleteGroup(Long[] groupIDs) throws Exception {
        for (Long groupID : groupIDs) {
            Hashtable props = getResourceProperties(groupID);
            List criteriaIDs = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("CustomGroupToCriteriaRel",
                    new Criteria(Column.getColumn("CustomGroupToCriteriaRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL)).getRows("CustomGroupToCriteriaRel"), "CRITERIA_COLUMN_ID");
            com.adventnet.persistence.DataAccess.delete("CustomGroupToCriteriaRel", new Criteria(Column.getColumn("CustomGroupToCriteriaRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            if (!criteriaIDs.isEmpty()) {
                com.adventnet.persistence.DataAccess.delete("CriteriaColumnDetails", new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), criteriaIDs.toArray(), QueryConstants.IN));
            }
            com.adventnet.persistence.DataAccess.delete("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("CustomGroupExtn", new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            CustomGroupUtil.invokeCustomGroupListeners(new com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent(groupID, (Long) props.get("CUSTOMER_ID")), false);
        }
    }

    /**
     * The current customer's custom groups that meet the criteria (on CustomGroup and Resource; all
     * of them for null), each as CUSTOM_GP_ID, CUSTOM_GP_NAME, CUSTOM_GP_TYPE and
     * CUSTOM_GP_MEMBER_COUNT.
     */
    public static List<Hashtable> getCustomGroupsList(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerID != null) {
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria == null ? customerCriteria : criteria.and(customerCriteria);
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler.getCustomGroupDetailsList(query);
    }

    /**
     * The current customer's custom groups of the domain (the group's Resource.DOMAIN_NETBIOS_NAME)
     * for the configuration type: user groups (GROUP_TYPE 2) for "user" configurations, computer
     * groups (GROUP_TYPE 1) for the others; each as getCustomGroupsList gives it.
     */
    public static List<Hashtable> getGroupsInList(String domainName, String groupType) {
        int type = "user".equalsIgnoreCase(groupType) ? 2 : 1;
        return getCustomGroupsList(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), type, QueryConstants.EQUAL)));
    }

    /**
     * As getGroupsInList(domainName, groupType), kept to the groups mapped to the login
     * (UserCustomGroupMapping) unless the login manages all computers ("All_Managed_Computer").
     */
    public static List<Hashtable> getGroupsInList(String domainName, String groupType, Long loginID) {
        List<Hashtable> groups = getGroupsInList(domainName, groupType);
        if (loginID == null || com.adventnet.sym.server.authentication.DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
            return groups;
        }
        List<Hashtable> loginGroups = new java.util.ArrayList<>();
        try {
            DataObject mappingDO = SyMUtil.getPersistence().get("UserCustomGroupMapping", new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            List mappedGroupIDs = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(mappingDO.getRows("UserCustomGroupMapping"), "GROUP_RESOURCE_ID");
            for (Hashtable group : groups) {
                if (mappedGroupIDs.contains(group.get("CUSTOM_GP_ID"))) {
                    loginGroups.add(group);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the custom groups mapped to the login " + loginID, ex);
        }
        return loginGroups;
    }

    /** The current customer's custom groups of the types (GROUP_TYPE) in the category (GROUP_CATEGORY: 1 static, 2 criteria, 5 static unique). */
    public static List<Hashtable> getCustomGroupsList(List groupTypes, int groupCategory) {
        return getCustomGroupsList(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypes.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategory, QueryConstants.EQUAL)));
    }

    /**
     * The groups the query selects (its Resource.RESOURCE_ID, Resource.NAME and CustomGroup.GROUP_TYPE
     * columns), in its order, each as a table of CUSTOM_GP_ID, CUSTOM_GP_NAME and CUSTOM_GP_TYPE.
     */
    public static List<Hashtable> setCGroupDetails(SelectQuery groupQuery) throws Exception {
        List<Hashtable> groups = new java.util.ArrayList<>();
        com.adventnet.ds.query.DMDataSetWrapper dataSet = com.adventnet.ds.query.DMDataSetWrapper.executeQuery(groupQuery);
        while (dataSet.next()) {
            Hashtable details = new Hashtable();
            details.put("CUSTOM_GP_ID", dataSet.getValue("RESOURCE_ID"));
            if (dataSet.getValue("NAME") != null) {
                details.put("CUSTOM_GP_NAME", dataSet.getValue("NAME"));
            }
            if (dataSet.getValue("GROUP_TYPE") != null) {
                details.put("CUSTOM_GP_TYPE", dataSet.getValue("GROUP_TYPE"));
            }
            groups.add(details);
        }
        return groups;
    }

    /**
     * Monthly cleanup: drops the per-domain meta data entries (MultiDomainCGMetaData) of custom
     * groups that are no longer live (CG_STATUS other than active), as left behind by deleted
     * groups. A failure is logged, so the monthly task goes on with its other cleanups.
     */
    public void deletedCgMetaDataCleanup() {
        try {
            Criteria notActive = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), com.adventnet.sym.server.deploy.DCMetaDataUtil.CG_ACTIVE, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
            int count = SyMUtil.getPersistence().delete(notActive);
            logger.log(Level.INFO, "Meta data entries of {0} deleted custom groups removed", count);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing the meta data of deleted custom groups", ex);
        }
    }

    /** The current customer's static unique custom groups (GROUP_CATEGORY 5). */
    public static List<Hashtable> getUniQueCustomGroups() {
        return getCustomGroupsList(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, QueryConstants.EQUAL));
    }

    /** The current customer's managed domains, each as the Properties of its Resource and ManagedDomain rows (DOMAIN_NETBIOS_NAME, ...). */
    public static List getAllDomainList() {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        return SoMUtil.getInstance().getAllManagedDomains(customerID == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    /** CustomGroup.MEMBERSHIP_TYPE of the group (how its members are chosen); null when it has none. */
    public Integer getMemberShipTypeForCGID(Long groupID) {
        try {
            return (Integer) com.me.devicemanagement.framework.server.util.DBUtil.getValueFromDB("CustomGroup", "RESOURCE_ID", groupID, "MEMBERSHIP_TYPE");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the membership type of custom group " + groupID, ex);
        }
        return null;
    }

    /** Adds the count to the custom group usage counter of that name. */
    public static void incrementCGUsageInCount(String paramName, long count) {
        com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler.incrementCGUsageInCount(paramName, count);
    }

    /**
     * The members of the current customer's group with the name, as getAddedList gives them (of the
     * type the group holds); with withSubGroups also the members of the groups nested in it. Null
     * when there is no such group or the read fails.
     */
    public static List getMembersInCustomGroup(String groupName, boolean withSubGroups) {
        Long groupID = getCustomGroupID(groupName);
        if (groupID == null) {
            return null;
        }
        try {
            int groupType = getCustomGroupType(groupName);
            List members = new java.util.ArrayList();
            Object[] groupIDs = withSubGroups ? CustomGroupUtil.getAllMappedCGIds(groupID) : new Object[]{groupID};
            for (Object id : groupIDs) {
                members.addAll(getAddedList((Long) id, false, groupType));
            }
            return members;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the members of custom group " + groupName, ex);
        }
        return null;
    }

    /**
     * The members of the group, each as RESOURCE_ID, NAME and DOMAIN_NAME of its Resource row, of
     * the resource type the group holds (groupType: 1 computers, 2 users).
     */
    public static List getAddedList(Long groupID, boolean isNonADDomain, int groupType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        query.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), groupType, QueryConstants.EQUAL)));
        java.util.ArrayList members = new java.util.ArrayList();
        java.util.Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Hashtable member = new Hashtable();
            member.put("RESOURCE_ID", row.get("RESOURCE_ID"));
            member.put("NAME", row.get("NAME"));
            if (row.get("DOMAIN_NETBIOS_NAME") != null) {
                member.put("DOMAIN_NAME", row.get("DOMAIN_NETBIOS_NAME"));
            }
            members.add(member);
        }
        return members;
    }
}
