package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.core.certificate.CredentialCertificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The certificates that profiles carry: the customer's certificate templates (Certificates, one row
 * per SCEP or ACME configuration, deleted by turning IS_ACTIVE off, with the servers that issue them
 * in SCEPServerToTemplate) and the customer's certificate credentials (CredentialCertificateInfo).
 */
public class ProfileCertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private static ProfileCertificateUtil profileCertificateUtil = null;

    public static synchronized ProfileCertificateUtil getInstance() {
        if (profileCertificateUtil == null) {
            profileCertificateUtil = new ProfileCertificateUtil();
        }
        return profileCertificateUtil;
    }

    /**
     * Adds the customer's certificate template of this type, or (for the id of a stored one) marks it
     * active and changed; returns its resource id.
     */
    public static long addOrUpdateCertificates(Long certificateResourceId, int certificateType, long customerId) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        if (certificateResourceId != null) {
            dataObject = SyMUtil.getPersistence().get("Certificates", new Criteria(Column.getColumn("Certificates", "CERTIFICATE_RESOURCE_ID"), certificateResourceId, 0)
                    .and(new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, 0)));
        }
        Long now = System.currentTimeMillis();
        if (dataObject.isEmpty()) {
            Row certificateRow = new Row("Certificates");
            certificateRow.set("CUSTOMER_ID", customerId);
            certificateRow.set("CERTIFICATE_TYPE", certificateType);
            certificateRow.set("IS_ACTIVE", true);
            certificateRow.set("ADDED_TIME", now);
            certificateRow.set("MODIFIED_TIME", now);
            dataObject.addRow(certificateRow);
        } else {
            Row certificateRow = dataObject.getFirstRow("Certificates");
            certificateRow.set("CERTIFICATE_TYPE", certificateType);
            certificateRow.set("IS_ACTIVE", true);
            certificateRow.set("MODIFIED_TIME", now);
            dataObject.updateRow(certificateRow);
        }
        SyMUtil.getPersistence().update(dataObject);
        return (Long) dataObject.getFirstValue("Certificates", "CERTIFICATE_RESOURCE_ID");
    }

    /** Records that the server issues the certificates of this template. */
    public void addServerToTemplateMapping(long serverId, long templateId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_SERVER_ID"), serverId, 0)
                .and(new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_CONFIG_ID"), templateId, 0));
        DataObject dataObject = SyMUtil.getPersistence().get("SCEPServerToTemplate", criteria);
        if (dataObject.isEmpty()) {
            Row mappingRow = new Row("SCEPServerToTemplate");
            mappingRow.set("SCEP_SERVER_ID", serverId);
            mappingRow.set("SCEP_CONFIG_ID", templateId);
            dataObject.addRow(mappingRow);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    /** Deletes the customer's certificate templates with these ids: they are no longer active. */
    public void deleteCredentials(JSONArray templateIds, long customerId, long userId, boolean reDistribute) throws DataAccessException {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < templateIds.length(); i++) {
            ids.add(templateIds.getLong(i));
        }
        if (ids.isEmpty()) {
            return;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("Certificates");
        updateQuery.setCriteria(new Criteria(Column.getColumn("Certificates", "CERTIFICATE_RESOURCE_ID"), ids.toArray(), 8)
                .and(new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, 0)));
        updateQuery.setUpdateColumn("IS_ACTIVE", false);
        updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
        SyMUtil.getPersistence().update(updateQuery);
        LOGGER.log(Level.INFO, "Certificate templates {0} of customer {1} deleted by user {2}", new Object[]{ids, customerId, userId});
    }

    /** The names of the customer's ACME templates with these ids, joined by commas. */
    public String getAcmeTemplateNames(List<Object> templateIds, long customerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("AcmeConfiguration"));
        query.addJoin(new com.adventnet.ds.query.Join("AcmeConfiguration", "Certificates", new String[]{"ACME_CONFIG_ID"}, new String[]{"CERTIFICATE_RESOURCE_ID"}, 2));
        query.addSelectColumn(new Column("AcmeConfiguration", "*"));
        query.setCriteria(new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), templateIds.toArray(), 8)
                .and(new Criteria(new Column("Certificates", "CUSTOMER_ID"), customerId, 0)));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("AcmeConfiguration");
        StringBuilder names = new StringBuilder();
        while (rows.hasNext()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(((Row) rows.next()).get("ACME_CONFIG_NAME"));
        }
        return names.toString();
    }

    /**
     * The customer's certificate credentials (every customer's for null), limited to the certificate
     * id, thumbprint and type where given.
     */
    public DataObject getCredentialCertificateDetailsDO(Long certificateId, String certificateThumbprint, Long customerId, Integer certificateType) throws DataAccessException {
        Criteria criteria = null;
        if (certificateId != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_ID"), certificateId, 0));
        }
        if (certificateThumbprint != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_THUMB_PRINT"), certificateThumbprint, 0));
        }
        if (customerId != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("CredentialCertificateInfo", "CUSTOMER_ID"), customerId, 0));
        }
        if (certificateType != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_TYPE"), certificateType, 0));
        }
        SelectQuery query = new SelectQueryImpl(new Table("CredentialCertificateInfo"));
        query.addSelectColumn(new Column("CredentialCertificateInfo", "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(query);
    }

    private static Criteria and(Criteria criteria, Criteria more) {
        return criteria == null ? more : criteria.and(more);
    }

    /**
     * Adds the certificate to the customer's credentials, or updates the customer's credential with
     * the same thumbprint and type; returns its id. The details: customerId, certificateType,
     * CommonName, CERTIFICATE_THUMB_PRINT, CERTIFICATE_SERIAL_NUMBER, CERTIFICATE_ISSUER_DN,
     * CERTIFICATE_SUBJECT_DN, NotBefore and NotAfter (ms), certFileName, certPassword.
     */
    public Long addOrUpdateCredentialCertificateDetails(JSONObject certificateDetails) throws DataAccessException {
        Long customerId = certificateDetails.getLong("customerId");
        int certificateType = certificateDetails.optInt("certificateType");
        String thumbprint = certificateDetails.optString("CERTIFICATE_THUMB_PRINT", null);
        DataObject dataObject = thumbprint == null ? SyMUtil.getPersistence().constructDataObject()
                : getCredentialCertificateDetailsDO(null, thumbprint, customerId, certificateType);
        boolean isNew = dataObject.isEmpty();
        Row certificateRow = isNew ? new Row("CredentialCertificateInfo") : dataObject.getFirstRow("CredentialCertificateInfo");
        Long now = System.currentTimeMillis();
        certificateRow.set("CUSTOMER_ID", customerId);
        certificateRow.set("CERTIFICATE_TYPE", certificateType);
        certificateRow.set("CERTIFICATE_DISPLAY_NAME", text(certificateDetails, "CommonName"));
        certificateRow.set("CERTIFICATE_THUMB_PRINT", thumbprint);
        certificateRow.set("CERTIFICATE_SERIAL_NUMBER", text(certificateDetails, "CERTIFICATE_SERIAL_NUMBER"));
        certificateRow.set("CERTIFICATE_ISSUER_DN", text(certificateDetails, "CERTIFICATE_ISSUER_DN"));
        certificateRow.set("CERTIFICATE_SUBJECT_DN", text(certificateDetails, "CERTIFICATE_SUBJECT_DN"));
        certificateRow.set("CERTIFICATE_NOTBEFORE", certificateDetails.has("NotBefore") ? certificateDetails.getLong("NotBefore") : null);
        certificateRow.set("CERTIFICATE_NOTAFTER", certificateDetails.has("NotAfter") ? certificateDetails.getLong("NotAfter") : null);
        certificateRow.set("CERTIFICATE_FILE_NAME", text(certificateDetails, "certFileName"));
        certificateRow.set("CERTIFICATE_PASSWORD", text(certificateDetails, "certPassword"));
        certificateRow.set("MODIFIED_TIME", now);
        if (isNew) {
            certificateRow.set("ADDED_TIME", now);
            dataObject.addRow(certificateRow);
        } else {
            dataObject.updateRow(certificateRow);
        }
        SyMUtil.getPersistence().update(dataObject);
        return (Long) dataObject.getFirstValue("CredentialCertificateInfo", "CERTIFICATE_ID");
    }

    /** The value's text (serial numbers and distinguished names come as objects); null when absent. */
    private static String text(JSONObject details, String key) {
        Object value = details.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** The customer's CA certificate credential with this id; null when there is none. */
    public static CredentialCertificate getCACertDetails(Long customerId, Long certificateId) throws DataAccessException {
        DataObject dataObject = getInstance().getCredentialCertificateDetailsDO(certificateId, null, customerId, null);
        if (dataObject.isEmpty()) {
            return null;
        }
        Row certificateRow = dataObject.getFirstRow("CredentialCertificateInfo");
        CredentialCertificate certificate = new CredentialCertificate();
        certificate.setCertificateId((Long) certificateRow.get("CERTIFICATE_ID"));
        certificate.setCertificateThumbprint((String) certificateRow.get("CERTIFICATE_THUMB_PRINT"));
        certificate.setCertificateFileName((String) certificateRow.get("CERTIFICATE_FILE_NAME"));
        return certificate;
    }
}
