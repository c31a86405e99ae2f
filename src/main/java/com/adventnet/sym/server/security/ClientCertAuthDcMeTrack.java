package com.adventnet.sym.server.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How client certificate authentication stands with the managed agents, for the usage data: an agent whose
 * issued certificate (ClientCertificateDetails, agents only) is still accepted works; one whose certificate must
 * be replaced (expired, near its expiry, or not signed by the current client root CA) has stopped working; a
 * managed agent (ManagedComputer, MANAGED_STATUS 61) with no certificate issued has never worked. Counts are 0
 * where the tables hold no rows.
 */
public class ClientCertAuthDcMeTrack {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    private static final String CERT_TABLE = "ClientCertificateDetails";
    private static final int MANAGED = 61;

    private static ClientCertAuthDcMeTrack instance;

    public static synchronized ClientCertAuthDcMeTrack getInstance() {
        if (instance == null) {
            instance = new ClientCertAuthDcMeTrack();
        }
        return instance;
    }

    public int getClientCertAuthWorkingCount() throws Exception {
        return countIssued(false);
    }

    public int getClientCertAuthStoppedWorkingCount() throws Exception {
        return countIssued(true);
    }

    public int getClientCertAuthNeverWorkedCount() throws Exception {
        Set<Object> issued = getIssuedResourceIDs();
        DataObject managed = DataAccess.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL));
        int count = 0;
        if (managed != null && !managed.isEmpty()) {
            Iterator rows = managed.getRows("ManagedComputer");
            while (rows.hasNext()) {
                if (!issued.contains(((Row) rows.next()).get("RESOURCE_ID"))) {
                    count++;
                }
            }
        }
        return count;
    }

    private DataObject getIssuedCertificates() throws Exception {
        Criteria agents = new Criteria(Column.getColumn(CERT_TABLE, "IS_DS"), false, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(CERT_TABLE, "CERTIFICATE"), null, QueryConstants.NOT_EQUAL));
        return DataAccess.get(CERT_TABLE, agents);
    }

    private Set<Object> getIssuedResourceIDs() throws Exception {
        Set<Object> ids = new HashSet<>();
        DataObject dobj = getIssuedCertificates();
        if (dobj != null && !dobj.isEmpty()) {
            Iterator rows = dobj.getRows(CERT_TABLE);
            while (rows.hasNext()) {
                ids.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
        }
        return ids;
    }

    /** The agents whose issued certificate must be replaced (stopped) or is still accepted (not stopped). */
    private int countIssued(boolean stopped) throws Exception {
        DataObject dobj = getIssuedCertificates();
        int count = 0;
        if (dobj != null && !dobj.isEmpty()) {
            Iterator rows = dobj.getRows(CERT_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                boolean replace;
                try {
                    replace = ClientCertificateUtil.getInstance().isClientCertRegenerationRequired((String) row.get("CERTIFICATE"));
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Issued certificate of resource {0} cannot be read: {1}", new Object[]{row.get("RESOURCE_ID"), ex.toString()});
                    replace = true;
                }
                if (replace == stopped) {
                    count++;
                }
            }
        }
        return count;
    }
}
