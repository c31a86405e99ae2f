package com.adventnet.sym.server.mdm.certificates.scepserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Looks up the customer's SCEP and ACME servers.
 */
public class ScepServerManager {

    private ScepServerManager() {
    }

    /** The customer's server with this id and of this PKI type; null when there is none. */
    public static ScepServer getScepServer(long customerId, long serverId, PkiServerType pkiServerType) throws DataAccessException {
        DataObject dataObject = BaseScepServerDBHandler.getScepServers(customerId,
                new Criteria(new Column("SCEPServers", "SERVER_ID"), serverId, QueryConstants.EQUAL), pkiServerType);
        if (dataObject.isEmpty()) {
            return null;
        }
        return BaseScepServerDBHandler.getScepServer(dataObject.getFirstRow("SCEPServers"));
    }
}
