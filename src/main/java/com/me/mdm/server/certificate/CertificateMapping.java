package com.me.mdm.server.certificate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.mdm.server.profiles.ProfilePayloadMapping;

import java.util.List;

/**
 * A payload table of the profiles that refers to a certificate (or a SCEP/ACME template) of the customer: the table,
 * keyed by CONFIG_DATA_ITEM_ID, and its column holding the certificate's id.
 */
public class CertificateMapping extends ProfilePayloadMapping {

    private final String tableName;

    private final String certificateColumn;

    public CertificateMapping(String tableName, String certificateColumn) {
        this.tableName = tableName;
        this.certificateColumn = certificateColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCertificateColumn() {
        return certificateColumn;
    }

    /** Joins the payload table to the query's ConfigDataItem on CONFIG_DATA_ITEM_ID with the join type. */
    public void addCfgDataItemJoin(SelectQuery selectQuery, int joinType) {
        selectQuery.addJoin(new Join("ConfigDataItem", tableName, new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, joinType));
    }

    /** The payload rows that refer to any of the certificates. */
    public Criteria getCriteria(List<Long> certificateIds) {
        return new Criteria(Column.getColumn(tableName, certificateColumn), certificateIds.toArray(), QueryConstants.IN);
    }
}
