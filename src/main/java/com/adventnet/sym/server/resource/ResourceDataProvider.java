package com.adventnet.sym.server.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look-ups of resources: the framework's ResourceDataProvider with the product's queries on
 * Resource and ManagedComputer.
 */
public class ResourceDataProvider extends com.me.devicemanagement.framework.server.resource.ResourceDataProvider {

    private static Logger logger = Logger.getLogger(ResourceDataProvider.class.getName());

    /** Resource.UNIQUE_VALUE of the resource; null when it has none. */
    public static String getResourceUniqueValue(Long resourceID) {
        try {
            return (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceID, "UNIQUE_VALUE");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the unique value of " + resourceID, ex);
        }
        return null;
    }

    /** The Resource rows with the name and domain (case ignored), of the customer and resource type when given. */
    public static DataObject getResourceRowsAlone(String name, String domainName, Long customerID, Integer resourceType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL, false).and(getDomainCriteria(domainName));
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        if (resourceType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
        }
        return SyMUtil.getPersistence().get("Resource", criteria);
    }

    /** Resources of the domain (Resource.DOMAIN_NETBIOS_NAME, case ignored). */
    public static Criteria getDomainCriteria(String domainName) {
        return new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
    }

    /** ManagedComputer rows with their Resource rows under the criteria. */
    public static DataObject getManagedComputerDO(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(query);
    }

    /** ManagedComputer rows with their Resource and Computer rows (the agent's platform, OS_PLATFORM) under the criteria. */
    public static DataObject getManagedComputerAgentTypeDO(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    /** The managed computer's resource id; null when it is not in the scope of management. */
    public static Long getResourceIDForSoMComputerFromDB(com.me.dc.som.core.Computer computer) {
        return com.adventnet.sym.server.admin.SoMComputerUtil.getInstance().getManagedCompResourceId(computer);
    }

    /** The display label of the resource type (ResourceType.DISPLAY_LABEL); null for an unknown type. */
    public static String getResourceTypeName(int resourceType) {
        try {
            DataObject typeDO = SyMUtil.getPersistence().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCE_TYPE_ID"), resourceType, QueryConstants.EQUAL));
            return typeDO.isEmpty() ? null : (String) typeDO.getFirstValue("ResourceType", "DISPLAY_LABEL");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the resource type " + resourceType, ex);
            return null;
        }
    }
}
