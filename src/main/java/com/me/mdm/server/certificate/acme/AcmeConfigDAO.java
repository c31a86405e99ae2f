/*
 * Reads and writes ACME certificate templates stored in the AcmeConfiguration table, whose
 * ACME_CONFIG_ID is the CERTIFICATE_RESOURCE_ID of a Certificates row. Reads go through
 * getAcmeConfigDo, which inner-joins each template to Certificates, SCEPServerToTemplate and
 * SCEPServers and keeps only active certificates, so a template shows up only once it has a server
 * mapping. constructAcmeConfigWithRow turns rows into AcmeConfig objects, and
 * constructAcmeConfigRowWithDetails turns them back into rows, with the subject alternative name
 * kept as a JSON string. The server id is then taken from the SCEPServers rows fetched in the same
 * DataObject.
 */
package com.me.mdm.server.certificate.acme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AcmeConfigDAO {
    private AcmeConfigDAO() {

    }

    /**
     * Returns null when the customer has no active template with this id. A non-empty result
     * always carries the joined mapping and server rows, because getAcmeConfigDo uses inner joins,
     * so the server lookup below finds a row for this template.
     */
    public static AcmeConfig getAcmeConfig(long acmeTemplateId, long customerId) throws DataAccessException, JsonProcessingException {
        AcmeConfig acmeConfig;
        Criteria criteria = new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), acmeTemplateId, QueryConstants.EQUAL);
        DataObject dataObject = getAcmeConfigDo(customerId, criteria, null);
        if (!dataObject.isEmpty()) {
            Row acmeConfigRow = dataObject.getFirstRow("AcmeConfiguration");
            acmeConfig = constructAcmeConfigWithRow(acmeConfigRow);
            Criteria acmeServerMappingCriteria = new Criteria(new Column("SCEPServerToTemplate",
                    "SCEP_CONFIG_ID"), acmeTemplateId, QueryConstants.EQUAL);
            Join templateToServerJoin =
                    new Join("SCEPServerToTemplate", "SCEPServers", new String[]{"SCEP_SERVER_ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN);
            // Reads from the rows already fetched into dataObject. The Join tells the DataObject
            // how mapping rows relate to server rows, so the criteria on SCEP_CONFIG_ID picks this
            // template's server.
            Row acmeServerMappingRow = dataObject.getRow("SCEPServers", acmeServerMappingCriteria, templateToServerJoin);
            acmeConfig.setAcmeServerId((Long) acmeServerMappingRow.get("SERVER_ID"));
            return acmeConfig;
        } else {
            return null;
        }
    }

    /**
     * Lists the customer's active templates, optionally narrowed by a contains match on the name
     * and limited to range. When nothing matches, the method returns an empty list rather than
     * null.
     */
    public static List<AcmeConfig> getAcmeConfigs(long customerId, Range range, String searchText) throws DataAccessException, JsonProcessingException {
        AcmeConfig acmeConfig;
        Criteria criteria = new Criteria(Column.getColumn("Certificates", "IS_ACTIVE"), true, QueryConstants.EQUAL);
        if (!MDMStringUtils.isEmpty(searchText)) {
            criteria = criteria.and(new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_NAME"), searchText, QueryConstants.CONTAINS, false));
        }
        DataObject dataObject = getAcmeConfigDo(customerId, criteria, range);
        List<AcmeConfig> acmeConfigList = new ArrayList<>();

        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("AcmeConfiguration");
            while (iterator.hasNext()) {
                Row acmeConfigRow = (Row) iterator.next();
                acmeConfig = constructAcmeConfigWithRow(acmeConfigRow);
                // Each template's server is found in the same DataObject by matching the mapping
                // row on this template's id, as in getAcmeConfig.
                Criteria serverMappingCriteria = new Criteria(new Column("SCEPServerToTemplate", "SCEP_CONFIG_ID"),
                        acmeConfig.getAcmeConfigId(), QueryConstants.EQUAL);
                Join templateToServerJoin = new Join("SCEPServerToTemplate", "SCEPServers",
                        new String[]{"SCEP_SERVER_ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN);
                Row row = dataObject.getRow("SCEPServers", serverMappingCriteria, templateToServerJoin);
                acmeConfig.setAcmeServerId((Long) row.get("SERVER_ID"));
                acmeConfigList.add(acmeConfig);
            }
        }
        return acmeConfigList;
    }

    /**
     * Updates the template when acmeTemplateId matches an active template of this customer, and
     * otherwise inserts a new one; it returns the stored ACME_CONFIG_ID. In both branches
     * ProfileCertificateUtil.addOrUpdateCertificates runs first, because the template's key is the
     * certificate resource id it returns. The insert branch passes null to it instead of an id.
     */
    public static long addOrUpdateAcmeConfig(Long acmeTemplateId, long customerId, AcmeConfig acmeConfig) throws DataAccessException, JsonProcessingException {
        // A null id is replaced by 0 so the lookup still runs. The lookup then reaches the insert
        // branch unless the customer has an active template with id 0.
        acmeTemplateId = acmeTemplateId == null ? 0 : acmeTemplateId;
        Criteria criteria = new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), acmeTemplateId, QueryConstants.EQUAL);
        DataObject dataObject = getAcmeConfigDo(customerId, criteria, null);
        if (!dataObject.isEmpty()) {
            long acmeConfigResourceId = ProfileCertificateUtil.addOrUpdateCertificates(acmeTemplateId, 7, customerId);
            Row acmeConfigRow = dataObject.getFirstRow("AcmeConfiguration");
            // The returned id is written back onto the row, keeping it equal to the certificate
            // resource id that the join in getAcmeConfigDo relies on.
            acmeConfigRow.set("ACME_CONFIG_ID", acmeConfigResourceId);
            constructAcmeConfigRowWithDetails(acmeConfig, acmeConfigRow);
            dataObject.updateRow(acmeConfigRow);
        } else {
            long acmeConfigResourceId = ProfileCertificateUtil.addOrUpdateCertificates(null, 7, customerId);
            Row acmeConfigRow = new Row("AcmeConfiguration");
            acmeConfigRow.set("ACME_CONFIG_ID", acmeConfigResourceId);
            constructAcmeConfigRowWithDetails(acmeConfig, acmeConfigRow);
            // The new row cannot yet be read through getAcmeConfigDo. Its inner join needs a
            // SCEPServerToTemplate row, which AcmeConfigManager.addAcmeConfig adds after this
            // call.
            dataObject.addRow(acmeConfigRow);
        }
        SyMUtil.getPersistence().update(dataObject);
        // The DataObject holds the single inserted or updated template row, so this returns the id
        // set above.
        return (long) dataObject.getRow("AcmeConfiguration").get("ACME_CONFIG_ID");
    }

    /**
     * Builds the shared read query. A null customerId drops the customer filter, and a null range
     * returns all matching rows. Certificates is joined only to filter on IS_ACTIVE and
     * CUSTOMER_ID; its columns are not selected, so the result holds only AcmeConfiguration,
     * SCEPServerToTemplate and SCEPServers rows.
     */
    public static DataObject getAcmeConfigDo(Long customerId, Criteria extraCriteria, Range range) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("AcmeConfiguration"));

        Join certificatesTableJoin = new Join("AcmeConfiguration", "Certificates",
                new String[]{"ACME_CONFIG_ID"}, new String[]{"CERTIFICATE_RESOURCE_ID"}, Join.INNER_JOIN);
        Join scepServersToTemplateTableJoin = new Join("AcmeConfiguration", "SCEPServerToTemplate",
                new String[]{"ACME_CONFIG_ID"}, new String[]{"SCEP_CONFIG_ID"}, Join.INNER_JOIN);
        Join scepServerTableJoin = new Join("SCEPServerToTemplate", "SCEPServers",
                new String[]{"SCEP_SERVER_ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN);

        Criteria customerCriteria = null;
        if (customerId != null) {
            customerCriteria = new Criteria(new Column("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        }

        Criteria certificateStatus = new Criteria(new Column("Certificates", "IS_ACTIVE"), true, QueryConstants.EQUAL);

        query.addJoin(certificatesTableJoin);
        query.addJoin(scepServersToTemplateTableJoin);
        query.addJoin(scepServerTableJoin);
        Criteria queryCriteria = certificateStatus;
        if (customerCriteria != null) {
            queryCriteria = queryCriteria.and(customerCriteria);
        }
        if (extraCriteria != null) {
            queryCriteria = queryCriteria.and(extraCriteria);
        }
        query.setCriteria(queryCriteria);
        query.addSelectColumn(new Column("SCEPServers", "*"));
        query.addSelectColumn(new Column("SCEPServerToTemplate", "*"));
        query.addSelectColumn(new Column("AcmeConfiguration", "*"));
        if (range != null) {
            query.setRange(range);
        }
        // The ascending sort on ACME_CONFIG_ID gives range a fixed order to page over.
        query.addSortColumn(new SortColumn(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), true));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Copies every editable field onto the row; the caller sets the id. The subject alternative
     * name is stored as Jackson JSON text, which constructAcmeConfigWithRow parses back.
     */
    private static void constructAcmeConfigRowWithDetails(AcmeConfig acmeConfig, Row acmeConfigRow) throws JsonProcessingException {
        acmeConfigRow.set("ACME_CONFIG_NAME", acmeConfig.getAcmeConfigName());
        acmeConfigRow.set("CLIENT_IDENTIFIER", acmeConfig.getClientIdentifier());
        acmeConfigRow.set("DIRECTORY_URL", acmeConfig.getDirectoryUrl());
        acmeConfigRow.set("EXTENDED_KEY_USAGE", acmeConfig.getExtendedKeyUsage());
        acmeConfigRow.set("IS_HARDWARE_BOUND", acmeConfig.isHardwareBound());
        acmeConfigRow.set("KEY_TYPE", acmeConfig.getKeyType());
        acmeConfigRow.set("KEY_SIZE", acmeConfig.getKeySize());
        acmeConfigRow.set("SUBJECT", acmeConfig.getSubject());
        acmeConfigRow.set("KEY_USAGE", acmeConfig.getKeyUsage());
        acmeConfigRow.set("IS_ATTEST", acmeConfig.isAttestationNeeded());
        ObjectMapper objectMapper = new ObjectMapper();
        String subjectAltNameStr = objectMapper.writeValueAsString(acmeConfig.getSubjectAlternativeName());
        acmeConfigRow.set("SUBJECT_ALTERNATIVE_NAME",subjectAltNameStr);
    }

    /**
     * Maps a row to an AcmeConfig without the server id, which callers set from the joined
     * SCEPServers row. KEY_TYPE, KEY_SIZE and KEY_USAGE are unboxed through (int) casts, so a null
     * in any of them throws NullPointerException. An empty SUBJECT_ALTERNATIVE_NAME gives a null
     * name and is never parsed.
     */
    public static AcmeConfig constructAcmeConfigWithRow(Row acmeConfigRow) throws JsonProcessingException {
        AcmeConfig acmeConfig = new AcmeConfig();
        acmeConfig.setAcmeConfigId((Long) acmeConfigRow.get("ACME_CONFIG_ID"));
        acmeConfig.setAcmeConfigName((String) acmeConfigRow.get("ACME_CONFIG_NAME"));
        acmeConfig.setDirectoryUrl((String) acmeConfigRow.get("DIRECTORY_URL"));
        acmeConfig.setClientIdentifier((String) acmeConfigRow.get("CLIENT_IDENTIFIER"));
        acmeConfig.setExtendedKeyUsage((String) acmeConfigRow.get("EXTENDED_KEY_USAGE"));
        acmeConfig.setIsHardwareBound((Boolean) acmeConfigRow.get("IS_HARDWARE_BOUND"));
        acmeConfig.setKeyType((int) acmeConfigRow.get("KEY_TYPE"));
        acmeConfig.setKeySize((int) acmeConfigRow.get("KEY_SIZE"));
        acmeConfig.setSubject((String) acmeConfigRow.get("SUBJECT"));
        acmeConfig.setKeyUsage((int) acmeConfigRow.get("KEY_USAGE"));
        acmeConfig.setIsAttestationNeeded((Boolean) acmeConfigRow.get("IS_ATTEST"));
        String subjectAltName = (String) acmeConfigRow.get("SUBJECT_ALTERNATIVE_NAME");
        ObjectMapper objectMapper = new ObjectMapper();
        SubjectAlternativeName subjectAlternativeName = MDMStringUtils.isEmpty(subjectAltName) ? null : objectMapper.readValue(subjectAltName, SubjectAlternativeName.class);
        acmeConfig.setSubjectAlternativeName(subjectAlternativeName);
        return acmeConfig;
    }

    /**
     * Counts distinct certificate resource ids of the customer's active templates, using the same
     * name filter as getAcmeConfigs.
     */
    public static int getAcmeConfigCount(long customerId, String searchText) throws Exception {
        // Only the Certificates join is used here, so unlike getAcmeConfigs, this count does not
        // require a server mapping row.
        Criteria cCrit = new Criteria(Column.getColumn("Certificates", "IS_ACTIVE"), true, QueryConstants.EQUAL).and(new Criteria(new Column("Certificates", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        if (!MDMStringUtils.isEmpty(searchText)) {
            cCrit = cCrit.and(new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_NAME"), searchText, QueryConstants.CONTAINS, false));
        }
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AcmeConfiguration"));
        selectQuery.addJoin(new Join("AcmeConfiguration", "Certificates", new String[]{"ACME_CONFIG_ID"},
                new String[]{"CERTIFICATE_RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("Certificates", "*"));
        selectQuery.setCriteria(cCrit);
        return MDMDBUtil.getCount(selectQuery, "Certificates", "CERTIFICATE_RESOURCE_ID");
    }
}
