package com.adventnet.sym.server.ldap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Reads the server's copy of the Active Directory tree of a customer's domains: the container of
 * each domain (Container) and the AD objects stored under it (ContainerADObjectRel). Each lookup
 * takes an optional further criteria.
 */
public class SoMADTreeHandler {

    /** The container of the domain of the customer. */
    public DataObject getADContainerDO(Long customerId, String domainName, Criteria criteria) throws DataAccessException {
        Criteria containerCriteria = getDomainCriteria(customerId, domainName);
        return SyMUtil.getPersistenceLite().get("Container", criteria == null ? containerCriteria : containerCriteria.and(criteria));
    }

    /** The AD objects stored under the container of the domain of the customer, with the container. */
    public DataObject getADObjectRelDO(Long customerId, String domainName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
        query.addJoin(new Join("ContainerADObjectRel", "Container", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria objectCriteria = getDomainCriteria(customerId, domainName);
        query.setCriteria(criteria == null ? objectCriteria : objectCriteria.and(criteria));
        return SyMUtil.getPersistenceLite().get(query);
    }

    /** The stored AD object of the domain of the customer named after the computer. */
    public DataObject getADObjectRelWithCompDO(Long customerId, String domainName, String computerName, Criteria criteria) throws DataAccessException {
        Criteria nameCriteria = new Criteria(Column.getColumn("ContainerADObjectRel", "NAME"), computerName, QueryConstants.EQUAL, false);
        return getADObjectRelDO(customerId, domainName, criteria == null ? nameCriteria : nameCriteria.and(criteria));
    }

    /** The stored AD object with the id, when its container belongs to the customer. */
    public DataObject getADContainerObjectDO(Long customerId, long adObjectId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
        query.addJoin(new Join("ContainerADObjectRel", "Container", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ContainerADObjectRel", "ADOBJECT_ID"), adObjectId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return SyMUtil.getPersistenceLite().get(query);
    }

    private static Criteria getDomainCriteria(Long customerId, String domainName) {
        Criteria criteria = new Criteria(Column.getColumn("Container", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
        return criteria.and(new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }
}
