package com.me.idps.core.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.idps.core.model.DomainModel;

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
}
