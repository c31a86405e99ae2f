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
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom groups of the product: the framework's CustomGroupUtil with the groups' listeners and the
 * domains their members belong to (CustomGroup, CustomGroupMemberRel, Resource, ManagedDomain).
 */
public class CustomGroupUtil extends com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil {

    private static Logger logger = Logger.getLogger("CustomGroupLogger");

    private static final List<CustomGroupListener> LISTENERS = new ArrayList<CustomGroupListener>();

    private static CustomGroupUtil customGroupUtil = null;

    public static synchronized CustomGroupUtil getInstance() {
        if (customGroupUtil == null) {
            customGroupUtil = new CustomGroupUtil();
        }
        return customGroupUtil;
    }

    /** Registers a module's listener of custom group changes (added once). */
    public static void addCustomGroupListener(CustomGroupListener listener) {
        synchronized (LISTENERS) {
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    public static void removeCustomGroupListener(CustomGroupListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    /** Tells every registered listener that the custom group was added (true) or deleted (false); a failing listener does not stop the others. */
    public static void invokeCustomGroupListeners(com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent event, boolean isAdded) {
        List<CustomGroupListener> listeners;
        synchronized (LISTENERS) {
            listeners = new ArrayList<CustomGroupListener>(LISTENERS);
        }
        for (CustomGroupListener listener : listeners) {
            try {
                if (isAdded) {
                    listener.customGroupAdded(event);
                } else {
                    listener.customGroupDeleted(event);
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Custom group listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /**
     * Writes again the JSON and meta data of the groups whose file has to be written again
     * (CustomGroupExtn.CG_STATE 0): for each domain of a group's members, the domain's custom
     * group meta data (DCMetaDataUtil.generateCGMetaData, active) and then the customer's master
     * meta data of those domains; the group's state becomes 1 (written).
     */
    public static void regenerateJsonAndMetaDataForCGs() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
        query.addJoin(new Join("CustomGroupExtn", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CG_STATE"), 0, QueryConstants.EQUAL));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
        com.adventnet.sym.server.deploy.DCMetaDataUtil metaDataUtil = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long groupID = (Long) row.get("RESOURCE_ID");
            Long customerID = (Long) row.get("CUSTOMER_ID");
            Map<String, Long> domains = getDomainListByCGMembers(groupID);
            for (Map.Entry<String, Long> domain : domains.entrySet()) {
                metaDataUtil.generateCGMetaData(customerID, domain.getKey(), domain.getValue(), "CGMetaData", com.adventnet.sym.server.deploy.DCMetaDataUtil.CG_ACTIVE);
            }
            if (!domains.isEmpty()) {
                metaDataUtil.generateCGMasterMetaData(customerID, new java.util.HashSet<String>(domains.keySet()), "CGMetaData");
            }
            SoMCustomGroupUtil.updateCustomGroupExtn(groupID, 1);
            logger.log(Level.INFO, "Meta data of custom group {0} written again for domains {1}", new Object[]{groupID, domains.keySet()});
        }
    }

    /**
     * The automatic sync of the groups' members (run daily when the SyM parameter
     * isCGAutoSyncEnabled is true): the groups chosen by criteria (GROUP_CATEGORY 2) take the
     * computers their criteria select now (CustomGroupDaoUtil.updateDynamicCustomGroupQuery), and
     * their JSON and meta data are written again.
     */
    public static void autoSyncMembersIntoCG() throws Exception {
        com.me.dc.customgroup.core.CustomGroupDaoUtil.updateDynamicCustomGroupQuery();
        Iterator groups = SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 2, QueryConstants.EQUAL)).getRows("CustomGroup");
        while (groups.hasNext()) {
            SoMCustomGroupUtil.updateCustomGroupExtn((Long) ((Row) groups.next()).get("RESOURCE_ID"), 0);
        }
        regenerateJsonAndMetaDataForCGs();
    }

    /** The custom group of the customer with the name; null when there is none. */
    public static Long getCGId(String groupName, Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), groupName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting custom group " + groupName, ex);
        }
        return null;
    }

    /** The managed domains of the group's members: domain name to the domain's resource id. */
    public static Map<String, Long> getDomainListByCGMembers(Long groupID) {
        return domainsOf(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL), true);
    }

    public static Map<String, Long> getCGActiveDomainList(Long groupID) {
        return getDomainListByCGMembers(groupID);
    }

    /** The managed domains of the members of any of the groups: the domain's resource id to its name. */
    public static Map<Long, String> getActiveDomainListForMultiCG(List<Long> groupIDs) {
        Map<Long, String> domains = new HashMap<Long, String>();
        if (groupIDs == null || groupIDs.isEmpty()) {
            return domains;
        }
        for (Map.Entry<String, Long> domain : domainsOf(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIDs.toArray(), QueryConstants.IN), true).entrySet()) {
            domains.put(domain.getValue(), domain.getKey());
        }
        return domains;
    }

    /** The managed domains of the given resources: domain name to the domain's resource id. */
    public static Map<String, Long> getResourcesDomainList(Long[] memberResourceIDs) {
        if (memberResourceIDs == null || memberResourceIDs.length == 0) {
            return new HashMap<String, Long>();
        }
        return domainsOf(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), memberResourceIDs, QueryConstants.IN), false);
    }

    private static Map<String, Long> domainsOf(Criteria criteria, boolean throughGroupMembers) {
        Map<String, Long> domains = new HashMap<String, Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            if (throughGroupMembers) {
                query.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            }
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.setCriteria(criteria);
            List<String> memberDomains = new ArrayList<String>();
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (rows.hasNext()) {
                String domain = (String) ((Row) rows.next()).get("DOMAIN_NETBIOS_NAME");
                if (domain != null && !memberDomains.contains(domain)) {
                    memberDomains.add(domain);
                }
            }
            if (memberDomains.isEmpty()) {
                return domains;
            }
            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            domainQuery.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            domainQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            domainQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            domainQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), memberDomains.toArray(), QueryConstants.IN, false));
            Iterator domainRows = SyMUtil.getPersistence().get(domainQuery).getRows("Resource");
            while (domainRows.hasNext()) {
                Row row = (Row) domainRows.next();
                domains.put((String) row.get("NAME"), (Long) row.get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the domains of custom group members", ex);
        }
        return domains;
    }

    /** The criteria on CustomGroupMemberRel of the members of the groups and of every group nested in them (comparator: 8 for IN). */
    public Criteria getCGMemberRelCriteriaWithSubCGs(java.util.Set groupIds, int comparator) {
        return new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), getAllMappedCGIds(new ArrayList(groupIds)).toArray(new Long[0]), comparator);
    }
}
