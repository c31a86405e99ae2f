package com.me.idps.core.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.idps.core.model.DomainModel;

import java.util.Properties;

/**
 * The directory domains the server keeps (DMDomain).
 */
public class DMDomainDataHandler {

    /** The domain of the id; null when there is none. */
    public static DomainModel getDmDomainById(long dmDomainId) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get("DMDomain", new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("DMDomain");
        Object clientID = row.get("CLIENT_ID");
        Object customerID = row.get("CUSTOMER_ID");
        return new DomainModel(((Number) row.get("DOMAIN_ID")).longValue(), (String) row.get("NAME"),
                clientID == null ? null : ((Number) clientID).intValue(), customerID == null ? null : ((Number) customerID).longValue());
    }

    /**
     * The customer's domain of the name (any case) of the directory kind, or one with no kind yet (CLIENT_ID -1),
     * as its row's values; null when there is none.
     */
    public static Properties getDomainProps(String name, Long customerId, Integer clientId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DMDomain", "NAME"), name, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), new Integer[]{clientId, -1}, QueryConstants.IN));
        DataObject dobj = SyMUtil.getPersistence().get("DMDomain", criteria);
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("DMDomain");
        Properties props = new Properties();
        for (String column : new String[]{"DOMAIN_ID", "NAME", "CLIENT_ID", "CUSTOMER_ID", "TENANT_ID"}) {
            if (row.get(column) != null) {
                props.put(column, row.get(column));
            }
        }
        return props;
    }
}
