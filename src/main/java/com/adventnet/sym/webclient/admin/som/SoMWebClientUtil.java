package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The console's side of the scope of management: the answers of the directory (LDAP) services the
 * server runs in the background for a domain, kept in DCLDAPServiceInfo under their service id
 * (LQSERVICE_ID) with the domain, the kind of service (e.g. 5, the check of a credential's bind)
 * and, once the service has finished, its answer as JSON (e.g. {"BindErrCode": "0"}).
 */
public class SoMWebClientUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * The answer of the service of the kind for the domain; null while it has not answered (or
     * when there is no such service).
     */
    public JSONObject getLDAPServiceResponseJSON(Long serviceID, String domainName, int serviceType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DCLDAPServiceInfo", "LQSERVICE_ID"), serviceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DCLDAPServiceInfo", "SERVICE_TYPE"), serviceType, QueryConstants.EQUAL));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DCLDAPServiceInfo", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        DataObject serviceDO = SyMUtil.getPersistence().get("DCLDAPServiceInfo", criteria);
        Row row = serviceDO.isEmpty() ? null : serviceDO.getFirstRow("DCLDAPServiceInfo");
        Object response = row == null ? null : row.get("RESPONSE");
        if (response == null || response.toString().trim().isEmpty()) {
            LOGGER.log(Level.FINE, "No answer yet from LDAP service {0} of domain {1}", new Object[]{serviceID, domainName});
            return null;
        }
        return new JSONObject(response.toString());
    }
}
