package com.me.mdm.server.security.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the secret fields that profiles' payloads take from the customer's stored credentials.
 */
public class PayloadSecretFieldsMigrationUtil {

    /**
     * The customer's credential certificate rows (CredentialCertificateInfo) of the certificate ids, each
     * with its file name and password (CERTIFICATE_FILE_NAME, CERTIFICATE_PASSWORD).
     */
    public static Iterator<Row> getCertificateCredentialsInfo(List<Long> certificateIds, Long customerId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("CredentialCertificateInfo",
                new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_ID"), certificateIds.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("CredentialCertificateInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return dataObject.getRows("CredentialCertificateInfo");
    }
}
