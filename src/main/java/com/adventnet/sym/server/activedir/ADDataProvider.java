package com.adventnet.sym.server.activedir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the Active Directory objects that the server keeps: the objects found in each domain's
 * containers (Container, ContainerADObjectRel), the AD resources (ADResource with ADGroup or
 * ADContainer for their location), how they relate (ADContainerRel, ADGroupMemberRel,
 * ADDCToSiteRel, group policy links in ADContainerGPOLink) and the password data of the users.
 */
public class ADDataProvider {

    private static Logger logger = SyMLogger.getADLogger();

    /** Object type of a computer among the AD objects kept per container. */
    public static final int COMPUTER = 1;

    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    /** Query types of getADObjectsQuery. */
    public static final int DCS_OF_SITE = 1;
    public static final int CHILDREN_OF_CONTAINER = 4;
    public static final int PARENT_OF_OBJECT = 6;
    public static final int GROUPS_OF_MEMBER = 8;
    public static final int MEMBERS_OF_GROUP = 10;

    /**
     * The location (domain/container path and name) of the group (target type 7) or container
     * (target type 6) with the GUID; null when it is not kept.
     */
    public static String getLocationUsingGuid(String guid, int targetType) {
        String tableName = targetType == 7 ? "ADGroup" : "ADContainer";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADResource"));
            query.addJoin(new Join("ADResource", tableName, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADResource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "LOCATION"));
            query.setCriteria(new Criteria(Column.getColumn("ADResource", "GUID"), guid, QueryConstants.EQUAL, false));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(tableName, "LOCATION");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the location of the AD object " + guid, ex);
            return null;
        }
    }

    /**
     * The number of AD computers of the domain (all domains for null) whose operating system name
     * holds the given text (any case; all computers for null). "--" and "-", which stand for an
     * unknown system, must match the whole name.
     */
    public static long getComputerCount(String domainName, String osName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
            query.addJoin(new Join("ContainerADObjectRel", "Container", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ContainerADObjectRel", "ADOBJECT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ContainerADObjectRel", "RESOURCE_TYPE"), COMPUTER, QueryConstants.EQUAL);
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Container", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            }
            if (osName != null) {
                int comparator = osName.equals("--") || osName.equals("-") ? QueryConstants.EQUAL : QueryConstants.CONTAINS;
                criteria = criteria.and(new Criteria(Column.getColumn("ContainerADObjectRel", "OS_NAME"), osName, comparator, false));
            }
            query.setCriteria(criteria);
            return getCount(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the AD computers of domain " + domainName + " with OS " + osName, ex);
            return 0L;
        }
    }

    /**
     * The number of rows of the query's first table.
     */
    public static int getCount(SelectQuery query) throws Exception {
        return DBUtil.getRecordCount(query);
    }

    /**
     * Sets ADUser.DAYS_TO_PWD_EXPIRE of every user with password data: the maximum password age
     * of the user's domain (days) less the whole days since the password was set; null when the
     * password never expires or the domain has no maximum age.
     */
    public static void updateDaysToExp() {
        try {
            Map<String, Long> maxPwdAgeByDomain = getMaxPasswordAgeByDomain();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADUser"));
            query.addJoin(new Join("ADUser", "ADUserPWDInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADUser", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADUser", "*"));
            query.addSelectColumn(Column.getColumn("ADUserPWDInfo", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            long currentTime = System.currentTimeMillis();
            Iterator rows = dataObject.getRows("ADUser");
            while (rows.hasNext()) {
                Row userRow = (Row) rows.next();
                Object resourceID = userRow.get("RESOURCE_ID");
                Row pwdRow = dataObject.getRow("ADUserPWDInfo", new Criteria(Column.getColumn("ADUserPWDInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                Row resRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                String domainName = resRow == null ? null : (String) resRow.get("DOMAIN_NETBIOS_NAME");
                Long maxPwdAge = domainName == null ? null : maxPwdAgeByDomain.get(domainName.toLowerCase());
                Long pwdLastSet = pwdRow == null ? null : (Long) pwdRow.get("PWD_LAST_SET_DATE");
                Integer daysToExpire = null;
                if (maxPwdAge != null && pwdLastSet != null && !Boolean.TRUE.equals(pwdRow.get("IS_PWD_NEVER_EXPIRES"))) {
                    daysToExpire = (int) (maxPwdAge - (currentTime - pwdLastSet) / DAY_IN_MILLIS);
                }
                userRow.set("DAYS_TO_PWD_EXPIRE", daysToExpire);
                dataObject.updateRow(userRow);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the days to password expiry of the AD users", ex);
        }
    }

    private static Map<String, Long> getMaxPasswordAgeByDomain() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADDomainPWDInfo"));
        query.addJoin(new Join("ADDomainPWDInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADDomainPWDInfo", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Map<String, Long> maxPwdAgeByDomain = new HashMap<>();
        Iterator rows = dataObject.getRows("ADDomainPWDInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row resRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL));
            Object maxPwdAge = row.get("MAX_PWD_AGE");
            if (resRow != null && resRow.get("DOMAIN_NETBIOS_NAME") != null && maxPwdAge != null) {
                maxPwdAgeByDomain.put(resRow.get("DOMAIN_NETBIOS_NAME").toString().toLowerCase(), ((Number) maxPwdAge).longValue());
            }
        }
        return maxPwdAgeByDomain;
    }
    /**
     * The query of the AD objects related to the resource, of the given resource type (any type
     * for null): the domain controllers of a site (ADDCToSiteRel rows), the objects in a container,
     * the container holding the object, the groups the object is a member of, or the members of a
     * group (Resource rows).
     */
    public static SelectQuery getADObjectsQuery(Long resourceID, Integer resourceType, int queryType) {
        if (queryType == DCS_OF_SITE) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADDCToSiteRel"));
            query.addSelectColumn(Column.getColumn("ADDCToSiteRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADDCToSiteRel", "SITE_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            return query;
        }
        String relTable;
        String joinColumn;
        String filterColumn;
        if (queryType == CHILDREN_OF_CONTAINER) {
            relTable = "ADContainerRel";
            joinColumn = "RESOURCE_ID";
            filterColumn = "PARENT_RESOURCE_ID";
        } else if (queryType == PARENT_OF_OBJECT) {
            relTable = "ADContainerRel";
            joinColumn = "PARENT_RESOURCE_ID";
            filterColumn = "RESOURCE_ID";
        } else if (queryType == GROUPS_OF_MEMBER) {
            relTable = "ADGroupMemberRel";
            joinColumn = "GROUP_RESOURCE_ID";
            filterColumn = "MEMBER_RESOURCE_ID";
        } else if (queryType == MEMBERS_OF_GROUP) {
            relTable = "ADGroupMemberRel";
            joinColumn = "MEMBER_RESOURCE_ID";
            filterColumn = "GROUP_RESOURCE_ID";
        } else {
            throw new IllegalArgumentException("Unknown AD objects query type " + queryType);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", relTable, new String[]{"RESOURCE_ID"}, new String[]{joinColumn}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(typeCriteria(new Criteria(Column.getColumn(relTable, filterColumn), resourceID, QueryConstants.EQUAL), resourceType));
        return query;
    }

    /**
     * The query of the containers (Resource rows) the group policy object is linked to, of the
     * given resource type (any type for null).
     */
    public static SelectQuery getADContainersForGPO(Long gpoResourceID, Integer resourceType) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ADContainerGPOLink", new String[]{"RESOURCE_ID"}, new String[]{"CONTAINER_RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(typeCriteria(new Criteria(Column.getColumn("ADContainerGPOLink", "GPO_RESOURCE_ID"), gpoResourceID, QueryConstants.EQUAL), resourceType));
        return query;
    }

    /**
     * The query of the group policy objects linked to the container: their GroupPolicyObject rows
     * and link rows (ADContainerGPOLink) in the same order, and the container's Resource row.
     */
    public static SelectQuery getGPOsForADContainer(Long containerResourceID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("GroupPolicyObject"));
        query.addJoin(new Join("GroupPolicyObject", "ADContainerGPOLink", new String[]{"RESOURCE_ID"}, new String[]{"GPO_RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADContainerGPOLink", "Resource", new String[]{"CONTAINER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("GroupPolicyObject", "*"));
        query.addSelectColumn(Column.getColumn("ADContainerGPOLink", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADContainerGPOLink", "CONTAINER_RESOURCE_ID"), containerResourceID, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("GroupPolicyObject", "RESOURCE_ID"), true));
        return query;
    }

    /**
     * Whether the container (an OU or domain of the given resource type) blocks the policies its
     * parents link from being inherited.
     */
    public static boolean isInheritanceBlocked(Long containerResourceID, Integer resourceType) throws Exception {
        Criteria criteria = typeCriteria(new Criteria(Column.getColumn("ADContainer", "RESOURCE_ID"), containerResourceID, QueryConstants.EQUAL), resourceType);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADContainer"));
        query.addJoin(new Join("ADContainer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADContainer", "*"));
        query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("ADContainer", "IS_INHERITANCE_BLOCKED"));
    }

    private static Criteria typeCriteria(Criteria criteria, Integer resourceType) {
        if (resourceType == null) {
            return criteria;
        }
        return criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
    }
}
