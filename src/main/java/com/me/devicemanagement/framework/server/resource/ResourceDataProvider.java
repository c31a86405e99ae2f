package com.me.devicemanagement.framework.server.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look-ups of the managed resources (Resource: a computer, user, domain or group by NAME, DOMAIN_NETBIOS_NAME,
 * RESOURCE_TYPE and CUSTOMER_ID). Names and domains are matched without regard to case.
 */
public class ResourceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    private static Criteria idCriteria(Long resourceID) {
        return new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
    }

    private static Criteria nameCriteria(String name, String domainName, Integer resourceType) {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        if (resourceType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
        }
        return criteria;
    }

    /**
     * The id of the resource of that name, domain and type, of the customer and with the unique value when they are
     * given; null when there is none.
     */
    public static Long getResourceIdFromDB(String name, String domainName, Integer resourceType, Long customerID, String uniqueValue) {
        Criteria criteria = nameCriteria(name, domainName, resourceType);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        if (uniqueValue != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "UNIQUE_VALUE"), uniqueValue, QueryConstants.EQUAL));
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get("Resource", criteria);
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resource", "RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the resource " + name + " of " + domainName, ex);
            return null;
        }
    }

    /** The Resource rows under the criteria. */
    public static DataObject getResourceDO(Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get("Resource", criteria);
    }

    /** The resource's row, in a DataObject that is empty when there is no such resource. */
    public static DataObject getResourceDetails(Long resourceID) throws SyMException {
        try {
            return getResourceDO(idCriteria(resourceID));
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /** The resources of that name, domain and type. */
    public static DataObject getResourceDetails(String name, String domainName, Integer resourceType) throws SyMException {
        try {
            return getResourceDO(nameCriteria(name, domainName, resourceType));
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /** The resource's row; null when there is none. */
    public static Row getResourceRowAlone(Long resourceID) {
        try {
            DataObject dobj = getResourceDetails(resourceID);
            return dobj.isEmpty() ? null : dobj.getFirstRow("Resource");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the resource " + resourceID, ex);
            return null;
        }
    }

    /** The resource's NAME; null when there is no such resource. */
    public static String getResourceName(Long resourceID) throws com.me.devicemanagement.framework.server.exception.SyMException {
        Row row = getResourceRowAlone(resourceID);
        return row == null ? null : (String) row.get("NAME");
    }

    /** The resource's RESOURCE_TYPE; -1 when there is no such resource. */
    public static int getResourceType(Long resourceID) {
        Row row = getResourceRowAlone(resourceID);
        Object type = row == null ? null : row.get("RESOURCE_TYPE");
        return type == null ? -1 : ((Number) type).intValue();
    }
}
