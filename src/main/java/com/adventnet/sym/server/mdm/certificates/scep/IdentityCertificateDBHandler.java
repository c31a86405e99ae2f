/*
 * Gathers the ids of the certificates that a collection's payloads point to, then narrows a set of
 * such ids to one certificate type. getIdentityCertsBelongingToCollection runs one query per
 * certificate mapping from ProfileCertificateUtil and merges the certificate column values into
 * one set. filterParticularCertificateIds checks a set like that against the Certificates table.
 * Both methods are static and keep no state between calls.
 */
package com.adventnet.sym.server.mdm.certificates.scep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.certificate.CertificateMapping;
import com.me.mdm.server.profiles.ProfilePayloadMapping;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The identity certificates of profiles: the certificate credentials and templates (Certificates
 * entries) that the payloads of a collection refer to.
 */
public class IdentityCertificateDBHandler {

    private IdentityCertificateDBHandler() {
    }

    /** The ids of the certificates the collection's payloads refer to. */
    public static Set<Long> getIdentityCertsBelongingToCollection(Long collectionId) throws DataAccessException {
        Set<Long> certificateIds = new HashSet<Long>();
        // There is one query per mapping, and each mapping names its own payload table and
        // certificate column. The cast requires every entry of the list to be a
        // CertificateMapping.
        for (ProfilePayloadMapping mapping : ProfileCertificateUtil.getInstance().certificatesMapptedTableList) {
            CertificateMapping certificateMapping = (CertificateMapping) mapping;
            String table = certificateMapping.getTableName();
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            // The mapping adds the join from ConfigDataItem to its payload table as an inner join,
            // so config items with no row in that table drop out.
            certificateMapping.addCfgDataItemJoin(query, Join.INNER_JOIN);
            query.addSelectColumn(Column.getColumn(table, "*"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Object certificateId = ((Row) rows.next()).get(certificateMapping.getCertificateColumn());
                // Payload rows with no certificate are skipped. The set keeps one id when several
                // payloads share a certificate. Converting through Number gives Long ids that
                // compare equal whatever numeric type the column holds.
                if (certificateId != null) {
                    certificateIds.add(((Number) certificateId).longValue());
                }
            }
        }
        return certificateIds;
    }

    /** Those of the certificates that are of the type (Certificates.CERTIFICATE_TYPE). */
    public static Set<Long> filterParticularCertificateIds(Set<Long> certificateIds, int certificateType) throws DataAccessException {
        Set<Long> filtered = new HashSet<Long>();
        // Null or empty input returns at once without a query, so the IN criteria below never gets
        // an empty list.
        if (certificateIds == null || certificateIds.isEmpty()) {
            return filtered;
        }
        // For example, ids {5, 9} with type 2 keep only those whose Certificates row has
        // CERTIFICATE_TYPE 2. An id with no Certificates row is dropped.
        Criteria criteria = new Criteria(Column.getColumn("Certificates", "CERTIFICATE_RESOURCE_ID"), certificateIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Certificates", "CERTIFICATE_TYPE"), certificateType, QueryConstants.EQUAL));
        Iterator rows = SyMUtil.getPersistence().get("Certificates", criteria).getRows("Certificates");
        while (rows.hasNext()) {
            filtered.add((Long) ((Row) rows.next()).get("CERTIFICATE_RESOURCE_ID"));
        }
        return filtered;
    }
}
