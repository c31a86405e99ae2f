/*
 * Reads and writes SCEPServers rows and maps them to ScepServer objects. getScepServers builds one
 * query from optional parts (the caller's criteria, the customer, and a TYPE range split at
 * GENERIC_ACME) joined by the and helper. getScepServer turns a row into a ScepServer.
 * updateScepServer finds the stored row again through getScepServers, copies the object's values
 * onto it and writes it back. Every method is static and no state is shared.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.core.certificate.CredentialCertificate;

/**
 * The customer's SCEP and ACME servers (SCEPServers). TYPE is the ScepServerType; a type of
 * GENERIC_ACME (101) or above is an ACME server, any lower one a SCEP server.
 */
public class BaseScepServerDBHandler {

    private BaseScepServerDBHandler() {
    }

    /**
     * The customer's servers (of every customer for null) under the criteria, of the PKI type (every
     * type for null or ALL), by SERVER_ID.
     */
    public static DataObject getScepServers(Long customerId, Criteria criteria, PkiServerType pkiServerType) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("SCEPServers"));
        query.addSelectColumn(new Column("SCEPServers", "*"));
        // The caller's criteria may be null. Each optional part is added through the and helper,
        // so any mix of parts can be missing.
        Criteria overall = criteria;
        if (customerId != null) {
            overall = and(overall, new Criteria(new Column("SCEPServers", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        // ACME keeps TYPE at or above GENERIC_ACME's type and SCEP keeps TYPE below it. The two
        // ranges cover every type with no overlap, so any other PkiServerType value adds no
        // filter.
        if (pkiServerType == PkiServerType.ACME) {
            overall = and(overall, new Criteria(new Column("SCEPServers", "TYPE"), ScepServerType.GENERIC_ACME.type, QueryConstants.GREATER_EQUAL));
        } else if (pkiServerType == PkiServerType.SCEP) {
            overall = and(overall, new Criteria(new Column("SCEPServers", "TYPE"), ScepServerType.GENERIC_ACME.type, QueryConstants.LESS_THAN));
        }
        // With no customer, no criteria and no type filter, the query has no criteria and returns
        // every row of every customer.
        if (overall != null) {
            query.setCriteria(overall);
        }
        query.addSortColumn(new SortColumn(new Column("SCEPServers", "SERVER_ID"), true));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * If the first criteria is null, the second is returned as it is. Otherwise the two are
     * combined with Criteria.and.
     */
    private static Criteria and(Criteria criteria, Criteria more) {
        return criteria == null ? more : criteria.and(more);
    }

    /** The server with the row's values; its CA certificate carries only the certificate id. */
    public static ScepServer getScepServer(Row serverRow) {
        ScepServer scepServer = new ScepServer();
        scepServer.setScepServerId((Long) serverRow.get("SERVER_ID"));
        scepServer.setCustomerId((Long) serverRow.get("CUSTOMER_ID"));
        // TYPE is read as a Number and matched against each ScepServerType constant. If none
        // matches, setServerType is never called; if several match, the last one wins.
        int type = ((Number) serverRow.get("TYPE")).intValue();
        for (ScepServerType serverType : ScepServerType.values()) {
            if (serverType.type == type) {
                scepServer.setServerType(serverType);
            }
        }
        scepServer.setServerName((String) serverRow.get("SERVER_NAME"));
        scepServer.setServerUrl((String) serverRow.get("SERVER_URL"));
        Object caType = serverRow.get("CA_TYPE");
        // A null CA_TYPE becomes 0.
        scepServer.setCaType(caType == null ? 0 : ((Number) caType).intValue());
        Long caCertificateId = (Long) serverRow.get("CA_CERTIFICATE_ID");
        // Only the certificate id is set; the certificate's content is not loaded here.
        if (caCertificateId != null) {
            CredentialCertificate certificate = new CredentialCertificate();
            certificate.setCertificateId(caCertificateId);
            scepServer.setCertificate(certificate);
        }
        return scepServer;
    }

    /** Writes the server's values over its stored row; a server that is not stored is left alone. */
    public static void updateScepServer(ScepServer scepServer) throws DataAccessException {
        // The lookup uses the object's own customer and id, with no type filter, so a change of
        // type is still written. A null customer id means the row is found by SERVER_ID alone.
        DataObject dataObject = getScepServers(scepServer.getCustomerId(), new Criteria(new Column("SCEPServers", "SERVER_ID"), scepServer.getScepServerId(), QueryConstants.EQUAL), null);
        if (dataObject.isEmpty()) {
            return;
        }
        Row serverRow = dataObject.getFirstRow("SCEPServers");
        serverRow.set("SERVER_NAME", scepServer.getServerName());
        serverRow.set("SERVER_URL", scepServer.getServerUrl());
        // A null server type leaves the stored TYPE as it is, while a null certificate clears
        // CA_CERTIFICATE_ID.
        if (scepServer.getServerType() != null) {
            serverRow.set("TYPE", scepServer.getServerType().type);
        }
        serverRow.set("CA_TYPE", scepServer.getCaType());
        serverRow.set("CA_CERTIFICATE_ID", scepServer.getCertificate() == null ? null : scepServer.getCertificate().getCertificateId());
        // The row is first marked as updated in the data object, and then the whole data object is
        // written through persistence.
        dataObject.updateRow(serverRow);
        SyMUtil.getPersistence().update(dataObject);
    }
}
