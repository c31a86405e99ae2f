package com.adventnet.sym.server.mdm.config;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.scep.renewal.ScepCertRenewalHandler;
import com.adventnet.sym.server.mdm.certificates.scepserver.PkiServerType;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.core.certificate.CredentialCertificate;
import com.me.mdm.server.certificate.CertificateMapping;
import com.me.mdm.server.profiles.ProfilePayloadMapping;
import com.me.mdm.server.profiles.ProfilePayloadOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The certificates that profiles carry. Each is a Certificates entry of the customer (its type, and
 * IS_ACTIVE turned off once deleted): a certificate template (a SCEP or ACME configuration, with
 * the servers that issue it in SCEPServerToTemplate) or a certificate credential, whose details
 * CredentialCertificateInfo keeps under the entry's resource id.
 */
public class ProfileCertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** The columns by which a payload table refers to a certificate credential or template. */
    private static final List<String> CERTIFICATE_COLUMNS = Arrays.asList("CERTIFICATE_ID", "SCEP_CONFIG_ID", "ACME_CONFIG_ID");

    private static ProfileCertificateUtil profileCertificateUtil = null;

    private static List<ProfilePayloadMapping> certificateMappings = null;

    /**
     * The payload tables of the profiles that refer to certificates: each table keyed by
     * CONFIG_DATA_ITEM_ID with a CERTIFICATE_ID, SCEP_CONFIG_ID or ACME_CONFIG_ID column, one
     * mapping per such column.
     */
    public final List<ProfilePayloadMapping> certificatesMapptedTableList;

    /** Each of those payload tables with its column that loses its value when the certificate goes. */
    public final Map<String, String> unConfigureMap;

    public ProfileCertificateUtil() {
        certificatesMapptedTableList = getCertificateMappings();
        Map<String, String> columns = new HashMap<String, String>();
        for (ProfilePayloadMapping mapping : certificatesMapptedTableList) {
            columns.put(mapping.getTableName(), ((CertificateMapping) mapping).getCertificateColumn());
        }
        unConfigureMap = Collections.unmodifiableMap(columns);
    }

    private static synchronized List<ProfilePayloadMapping> getCertificateMappings() {
        if (certificateMappings == null) {
            List<ProfilePayloadMapping> mappings = new ArrayList<ProfilePayloadMapping>();
            try {
                for (Object table : MetaDataUtil.getTableNamesInDefinedOrder()) {
                    TableDefinition definition = MetaDataUtil.getTableDefinitionByName((String) table);
                    if (definition == null || !definition.getColumnNames().contains("CONFIG_DATA_ITEM_ID")) {
                        continue;
                    }
                    for (String column : CERTIFICATE_COLUMNS) {
                        if (definition.getColumnNames().contains(column)) {
                            mappings.add(new CertificateMapping((String) table, column));
                        }
                    }
                }
            } catch (MetaDataException ex) {
                LOGGER.log(Level.SEVERE, "Cannot read the payload tables that refer to certificates", ex);
                return Collections.unmodifiableList(mappings);
            }
            certificateMappings = Collections.unmodifiableList(mappings);
        }
        return certificateMappings;
    }

    /**
     * The auto renewal of the customer's ACME certificate templates: the devices whose certificate
     * of a template with auto renewal on expires within the template's renewal days get its
     * profiles again. The SCEP templates are renewed by ScepCertRenewalHandler with PkiServerType.SCEP.
     */
    public void handleAutoRenewalForCustomer(Long customerId) {
        ScepCertRenewalHandler.handleAutoRenewalForCustomer(customerId, PkiServerType.ACME);
    }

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
            dataObject = SyMUtil.getPersistence().get("Certificates", new Criteria(Column.getColumn("Certificates", "CERTIFICATE_RESOURCE_ID"), certificateResourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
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
        Criteria criteria = new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_SERVER_ID"), serverId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SCEPServerToTemplate", "SCEP_CONFIG_ID"), templateId, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get("SCEPServerToTemplate", criteria);
        if (dataObject.isEmpty()) {
            Row mappingRow = new Row("SCEPServerToTemplate");
            mappingRow.set("SCEP_SERVER_ID", serverId);
            mappingRow.set("SCEP_CONFIG_ID", templateId);
            dataObject.addRow(mappingRow);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Deletes the customer's certificate templates with these ids: they are no longer active. With
     * reDistribute the profiles that refer to them are republished to their devices and groups.
     */
    public void deleteCredentials(JSONArray templateIds, long customerId, long userId, boolean reDistribute) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < templateIds.length(); i++) {
            ids.add(templateIds.getLong(i));
        }
        if (ids.isEmpty()) {
            return;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("Certificates");
        updateQuery.setCriteria(new Criteria(Column.getColumn("Certificates", "CERTIFICATE_RESOURCE_ID"), ids.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        updateQuery.setUpdateColumn("IS_ACTIVE", false);
        updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
        SyMUtil.getPersistence().update(updateQuery);
        LOGGER.log(Level.INFO, "Certificate templates {0} of customer {1} deleted by user {2}", new Object[]{ids, customerId, userId});
        if (reDistribute) {
            new ProfilePayloadOperator(certificatesMapptedTableList, unConfigureMap).rePublishPayloadProfiles(ids, customerId, userId, true, true);
        }
    }

    /** The names of the customer's ACME templates with these ids, joined by commas. */
    public String getAcmeTemplateNames(List<Object> templateIds, long customerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("AcmeConfiguration"));
        query.addJoin(new Join("AcmeConfiguration", "Certificates", new String[]{"ACME_CONFIG_ID"}, new String[]{"CERTIFICATE_RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("AcmeConfiguration", "*"));
        query.setCriteria(new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), templateIds.toArray(), QueryConstants.IN)
                .and(new Criteria(new Column("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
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
     * The customer's certificate credentials that are not deleted (of every customer for null),
     * limited to the certificate id, thumbprint and type where given.
     */
    public DataObject getCredentialCertificateDetailsDO(Long certificateId, String certificateThumbprint, Long customerId, Integer certificateType) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Certificates", "IS_ACTIVE"), true, QueryConstants.EQUAL);
        if (certificateId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_ID"), certificateId, QueryConstants.EQUAL));
        }
        if (certificateThumbprint != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("CredentialCertificateInfo", "CERTIFICATE_THUMB_PRINT"), certificateThumbprint, QueryConstants.EQUAL));
        }
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        if (certificateType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Certificates", "CERTIFICATE_TYPE"), certificateType, QueryConstants.EQUAL));
        }
        SelectQuery query = new SelectQueryImpl(new Table("CredentialCertificateInfo"));
        query.addJoin(new Join("CredentialCertificateInfo", "Certificates", new String[]{"CERTIFICATE_ID"}, new String[]{"CERTIFICATE_RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("CredentialCertificateInfo", "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Adds the certificate to the customer's credentials, or updates the customer's credential with
     * the same thumbprint and type; returns its id, the resource id of its Certificates entry. The
     * details: customerId, certificateType, CommonName, CERTIFICATE_THUMB_PRINT,
     * CERTIFICATE_SERIAL_NUMBER, CERTIFICATE_ISSUER_DN, CERTIFICATE_SUBJECT_DN, NotBefore and
     * NotAfter (ms), certFileName, certPassword.
     */
    public Long addOrUpdateCredentialCertificateDetails(JSONObject certificateDetails) throws DataAccessException {
        Long customerId = certificateDetails.getLong("customerId");
        int certificateType = certificateDetails.optInt("certificateType");
        String thumbprint = certificateDetails.optString("CERTIFICATE_THUMB_PRINT", null);
        DataObject dataObject = thumbprint == null ? SyMUtil.getPersistence().constructDataObject()
                : getCredentialCertificateDetailsDO(null, thumbprint, customerId, certificateType);
        boolean isNew = dataObject.isEmpty();
        Row certificateRow = isNew ? new Row("CredentialCertificateInfo") : dataObject.getFirstRow("CredentialCertificateInfo");
        Long certificateId = addOrUpdateCertificates(isNew ? null : (Long) certificateRow.get("CERTIFICATE_ID"), certificateType, customerId);
        Long now = System.currentTimeMillis();
        certificateRow.set("CERTIFICATE_ID", certificateId);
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
        return certificateId;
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
        certificate.setCertificateSubjectDn((String) certificateRow.get("CERTIFICATE_SUBJECT_DN"));
        return certificate;
    }
}
