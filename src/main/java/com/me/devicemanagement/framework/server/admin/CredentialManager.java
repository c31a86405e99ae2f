package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored credentials (table Credential) and what they are tied to: the user who created one
 * (UserCredentialMapping), resources such as custom groups (ResourceCredentialRel) and managed
 * domains (ManagedDomainCredentialRel).
 *
 * <p>A credential is given as Properties with the keys CredentialName, UserName, PassWord (plain
 * text; encrypted here with the crypto API, type {@link #ENC_TYPE}), CustomerID, CredentialType
 * (number or text, e.g. "301"), DomainName and Description (both optional), and, to update a
 * given credential, CredentialID or CREDENTIAL_ID. A property left out keeps the stored value on
 * update; PassWord left out keeps the stored password. Passwords are never returned except by
 * {@link #getCredentialJSON(Criteria)}, which serves agents that need them.
 *
 * <p>Each add or update tells the credential listeners (CredentialListenerHandler).
 */
public class CredentialManager {

    protected static final Logger LOGGER = Logger.getLogger("CredentialManagerLogger");

    public static final String TABLE = "Credential";
    public static final int STATUS_ACTIVE = 1;
    /** The crypto API type passwords are stored with. */
    public static final int ENC_TYPE = 9;

    public static final int TYPE_ACTIVE_DIRECTORY = 301;
    public static final int TYPE_WORKGROUP = 302;
    public static final int TYPE_BIOS = 303;

    // ---- add / update ---------------------------------------------------------------------------

    /**
     * Adds the credential, or updates it when the properties name an existing credential id, or
     * when the customer already has an active credential of that name (name compared ignoring
     * case). Returns the credential's id.
     *
     * @throws IllegalArgumentException when a new credential lacks its name or type, or the id
     *         given names no credential
     */
    public Long addOrUpdateCredential(Properties credentialProps) throws Exception {
        Long credentialID = idOf(credentialProps);
        Long customerID = toLong(credentialProps.get("CustomerID"));
        Row existing = null;
        if (credentialID != null) {
            existing = getCredentialRow(credentialID);
            if (existing == null) {
                throw new IllegalArgumentException("No credential has the id " + credentialID);
            }
        } else if (credentialProps.get("CredentialName") != null) {
            Criteria byName = new Criteria(Column.getColumn(TABLE, "CREDENTIAL_NAME"), credentialProps.get("CredentialName").toString().trim(), QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn(TABLE, "CRD_STATUS"), STATUS_ACTIVE, QueryConstants.EQUAL));
            if (customerID != null) {
                byName = byName.and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject found = SyMUtil.getPersistence().get(TABLE, byName);
            existing = found == null || found.isEmpty() ? null : found.getFirstRow(TABLE);
        }
        long now = System.currentTimeMillis();
        if (existing == null) {
            if (credentialProps.get("CredentialName") == null || credentialProps.get("CredentialType") == null) {
                throw new IllegalArgumentException("A new credential needs CredentialName and CredentialType");
            }
            Row row = new Row(TABLE);
            fill(row, credentialProps);
            row.set("CREDENTIAL_UUID", UUID.randomUUID().toString() + "-" + now);
            row.set("CRD_STATUS", STATUS_ACTIVE);
            row.set("ADDED_TIME", now);
            row.set("LAST_MODIFIED_TIME", now);
            if (row.get("CRD_PASSWORD") == null) {
                row.set("CRD_PASSWORD", encrypt(""));
                row.set("CRD_ENC_TYPE", ENC_TYPE);
            }
            DataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            dobj = SyMUtil.getPersistence().add(dobj);
            credentialID = (Long) dobj.getFirstValue(TABLE, "CREDENTIAL_ID");
            LOGGER.log(Level.INFO, "Credential {0} added with id {1}", new Object[]{credentialProps.get("CredentialName"), credentialID});
            CredentialListenerHandler.getInstance().invokeCredentialAddedListeners(credentialID, customerID);
        } else {
            credentialID = (Long) existing.get("CREDENTIAL_ID");
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, idCriteria(credentialID));
            Row row = dobj.getFirstRow(TABLE);
            fill(row, credentialProps);
            row.set("LAST_MODIFIED_TIME", now);
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
            LOGGER.log(Level.INFO, "Credential {0} updated", credentialID);
            CredentialListenerHandler.getInstance().invokeCredentialModifiedListeners(credentialID);
        }
        return credentialID;
    }

    /**
     * addOrUpdateCredential, answering {CREDENTIAL_ID, CREDENTIAL_UUID, STATUS: "SUCCESS"}.
     */
    public HashMap addOrUpdateCredentialDetails(Properties credentialProps) throws Exception {
        return response(addOrUpdateCredential(credentialProps));
    }

    /**
     * Updates the credential the properties name (CREDENTIAL_ID or CredentialID), answering as
     * addOrUpdateCredentialDetails.
     *
     * @throws IllegalArgumentException when no id is given or it names no credential
     */
    public HashMap updateCredentialUsingCredentialID(Properties credentialProps) throws Exception {
        if (idOf(credentialProps) == null) {
            throw new IllegalArgumentException("The credential to update is not named");
        }
        return response(addOrUpdateCredential(credentialProps));
    }

    // ---- read -----------------------------------------------------------------------------------

    /** The Credential rows matching the criteria (all when null). */
    public DataObject getCredentialDO(Criteria criteria) throws Exception {
        return criteria == null ? SyMUtil.getPersistence().get(TABLE, (Criteria) null) : SyMUtil.getPersistence().get(TABLE, criteria);
    }

    /** The credential's row; null when there is none. */
    public Row getCredentialRow(Long credentialID) throws Exception {
        if (credentialID == null) {
            return null;
        }
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, idCriteria(credentialID));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
    }

    /**
     * The credentials the login's user created, with their UserCredentialMapping rows and, when
     * they serve domains, their ManagedDomainCredentialRel rows.
     */
    public DataObject getCredentialDOForUser(Long loginID) throws Exception {
        Long userID = DMUserHandler.getUserID(loginID);
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addJoin(new Join(TABLE, "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(TABLE, "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(TABLE, "*"));
        query.addSelectColumn(Column.getColumn("UserCredentialMapping", "*"));
        query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), userID, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * The matching credentials with their secrets, for agents: {"credentials": [{CREDENTIAL_ID,
     * CREDENTIAL_UUID, CREDENTIAL_NAME, CREDENTIAL_TYPE, USERNAME, PASSWORD (decrypted),
     * DOMAIN_NAME when set}, ...]}.
     */
    public JSONObject getCredentialJSON(Criteria criteria) throws Exception {
        JSONArray credentials = new JSONArray();
        DataObject dobj = getCredentialDO(criteria);
        Iterator rows = dobj.getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject credential = new JSONObject();
            credential.put("CREDENTIAL_ID", row.get("CREDENTIAL_ID"));
            credential.put("CREDENTIAL_UUID", row.get("CREDENTIAL_UUID"));
            credential.put("CREDENTIAL_NAME", row.get("CREDENTIAL_NAME"));
            credential.put("CREDENTIAL_TYPE", row.get("CREDENTIAL_TYPE"));
            credential.put("USERNAME", row.get("CRD_USERNAME"));
            credential.put("PASSWORD", decrypt((String) row.get("CRD_PASSWORD"), (Integer) row.get("CRD_ENC_TYPE")));
            if (row.get("CRD_DOMAIN_NAME") != null) {
                credential.put("DOMAIN_NAME", row.get("CRD_DOMAIN_NAME"));
            }
            credentials.put(credential);
        }
        JSONObject result = new JSONObject();
        result.put("credentials", credentials);
        return result;
    }

    /** The credential's password in plain text; null when there is no such credential. */
    public String getDecryptedPassword(Long credentialID) throws Exception {
        Row row = getCredentialRow(credentialID);
        return row == null ? null : decrypt((String) row.get("CRD_PASSWORD"), (Integer) row.get("CRD_ENC_TYPE"));
    }

    // ---- relations ------------------------------------------------------------------------------

    /** Records that the user created the credential (kept once). */
    public void addOrUpdateUserCredentialRel(Long credentialID, Long userID) throws Exception {
        addRelIfMissing("UserCredentialMapping", "CREDENTIAL_ID", credentialID, "USER_ID", userID);
    }

    /** Ties the credential to the resource (kept once). */
    public void addOrUpdateResourceCredentialRel(Long credentialID, Long resourceID) throws Exception {
        addRelIfMissing("ResourceCredentialRel", "CREDENTIAL_ID", credentialID, "RESOURCE_ID", resourceID);
    }

    /** Ties the credential to each of the resources (each kept once). */
    public void addOrUpdateResourceCredentialRel(Long credentialID, Collection<Long> resourceIDs) throws Exception {
        if (resourceIDs != null) {
            for (Long resourceID : resourceIDs) {
                addOrUpdateResourceCredentialRel(credentialID, resourceID);
            }
        }
    }

    /** Unties the credential from the resource. */
    public void deleteResourceCredentialRel(Long resourceID, Long credentialID) throws Exception {
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ResourceCredentialRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ResourceCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)));
    }

    /**
     * Makes the credential the managed domain's own (root) account, or one of its accounts when
     * isRoot is false; a domain keeps one root account, so a new root replaces the old one. The
     * account starts as valid.
     */
    public void setDomainCredential(Long domainResourceID, Long credentialID, boolean isRoot) throws Exception {
        if (isRoot) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "RESOURCE_ID"), domainResourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL)));
        }
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "RESOURCE_ID"), domainResourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)));
        Row row = new Row("ManagedDomainCredentialRel");
        row.set("RESOURCE_ID", domainResourceID);
        row.set("CREDENTIAL_ID", credentialID);
        row.set("IS_ROOT", isRoot);
        row.set("VALIDATION_STATUS", Boolean.TRUE);
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        SyMUtil.getPersistence().add(dobj);
    }

    // ---- delete ---------------------------------------------------------------------------------

    /**
     * Whether the credential may not be deleted: it is the own (root) account of a managed domain.
     * No usage is added for it, so callers tell a root account by empty usages. Subclasses add their own uses.
     */
    public boolean isCredentialInUse(Long credentialID, List<String> usages) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomainCredentialRel"));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL)));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj != null && !dobj.isEmpty();
    }

    /**
     * Deletes the customer's credential with all its relations. A credential of another customer
     * (or none) is left alone and false is returned.
     */
    public boolean deleteCredential(Long credentialID, Long customerID) throws Exception {
        Criteria criteria = idCriteria(credentialID);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria);
        if (dobj == null || dobj.isEmpty()) {
            return false;
        }
        deleteCredentialRows(credentialID);
        return true;
    }

    /** Deletes the credential and its user, resource and domain relations. */
    protected void deleteCredentialRows(Long credentialID) throws Exception {
        for (String rel : new String[]{"UserCredentialMapping", "ResourceCredentialRel", "ManagedDomainCredentialRel"}) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(rel, "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        }
        SyMUtil.getPersistence().delete(idCriteria(credentialID));
        LOGGER.log(Level.INFO, "Credential {0} deleted", credentialID);
    }

    // ---- domain accounts ------------------------------------------------------------------------

    /**
     * Checks the own (root) account of each Active Directory domain against the domain (an LDAP
     * bind to the domain's DNS name, port 389) and records the outcome in VALIDATION_STATUS: false
     * when the domain refuses the user name or password, true when it accepts them. When the domain
     * cannot be reached the status is left as it is. Failures are logged, never thrown.
     */
    public void updateDomainCredentialStatus() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomainCredentialRel"));
            query.addJoin(new Join("ManagedDomainCredentialRel", TABLE, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
            query.addSelectColumn(Column.getColumn(TABLE, "*"));
            query.addSelectColumn(Column.getColumn("ManagedDomain", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.EQUAL)));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator rels = dobj.getRows("ManagedDomainCredentialRel");
            List<Row> changed = new ArrayList<>();
            while (rels.hasNext()) {
                Row rel = (Row) rels.next();
                Row credential = dobj.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "CREDENTIAL_ID"), rel.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                Row domain = dobj.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Row resource = dobj.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
                if (credential == null || domain == null) {
                    continue;
                }
                String adDomain = (String) domain.get("AD_DOMAIN_NAME");
                String netbios = resource == null ? null : (String) resource.get("NAME");
                String host = adDomain != null && !adDomain.isEmpty() ? adDomain : netbios;
                if (host == null) {
                    continue;
                }
                Map outcome = DomainHandler.getInstance().validatePassWordForDomain((Long) rel.get("RESOURCE_ID"), netbios, adDomain, host,
                        (String) credential.get("CRD_USERNAME"), decrypt((String) credential.get("CRD_PASSWORD"), (Integer) credential.get("CRD_ENC_TYPE")), 0, false, 389);
                Boolean valid;
                if (Boolean.TRUE.equals(outcome.get("VALID_PASSWORD"))) {
                    valid = Boolean.TRUE;
                } else if (Integer.valueOf(DomainHandler.INVALID_CREDENTIALS).equals(outcome.get("ERROR_CODE"))) {
                    valid = Boolean.FALSE;
                } else {
                    continue;
                }
                if (!valid.equals(rel.get("VALIDATION_STATUS"))) {
                    rel.set("VALIDATION_STATUS", valid);
                    changed.add(rel);
                }
            }
            for (Row rel : changed) {
                DataObject relDO = SyMUtil.getPersistence().get("ManagedDomainCredentialRel",
                        new Criteria(Column.getColumn("ManagedDomainCredentialRel", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), rel.get("CREDENTIAL_ID"), QueryConstants.EQUAL)));
                Row stored = relDO.getFirstRow("ManagedDomainCredentialRel");
                stored.set("VALIDATION_STATUS", rel.get("VALIDATION_STATUS"));
                relDO.updateRow(stored);
                SyMUtil.getPersistence().update(relDO);
                LOGGER.log(Level.INFO, "Domain {0}: root credential {1} is now {2}", new Object[]{rel.get("RESOURCE_ID"), rel.get("CREDENTIAL_ID"),
                        Boolean.TRUE.equals(rel.get("VALIDATION_STATUS")) ? "valid" : "refused"});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot update the status of the domain credentials", ex);
        }
    }

    // ---- helpers --------------------------------------------------------------------------------

    private void fill(Row row, Properties props) {
        if (props.get("CredentialName") != null) {
            row.set("CREDENTIAL_NAME", props.get("CredentialName").toString().trim());
        }
        if (props.get("CredentialType") != null) {
            row.set("CREDENTIAL_TYPE", Integer.valueOf(props.get("CredentialType").toString().trim()));
        }
        if (props.get("CustomerID") != null) {
            row.set("CUSTOMER_ID", toLong(props.get("CustomerID")));
        }
        if (props.get("UserName") != null) {
            row.set("CRD_USERNAME", props.get("UserName").toString());
        }
        if (props.get("DomainName") != null) {
            row.set("CRD_DOMAIN_NAME", props.get("DomainName").toString());
        }
        if (props.get("Description") != null) {
            row.set("REMARKS", props.get("Description").toString());
        }
        if (props.get("PassWord") != null) {
            row.set("CRD_PASSWORD", encrypt(props.get("PassWord").toString()));
            row.set("CRD_ENC_TYPE", ENC_TYPE);
        }
    }

    private static HashMap response(Long credentialID) throws Exception {
        HashMap result = new HashMap();
        result.put("CREDENTIAL_ID", credentialID);
        Row row = new CredentialManager().getCredentialRow(credentialID);
        result.put("CREDENTIAL_UUID", row == null ? null : row.get("CREDENTIAL_UUID"));
        result.put("STATUS", "SUCCESS");
        return result;
    }

    private void addRelIfMissing(String table, String column1, Long value1, String column2, Long value2) throws Exception {
        if (value1 == null || value2 == null) {
            throw new IllegalArgumentException(table + " needs both " + column1 + " and " + column2);
        }
        Criteria criteria = new Criteria(Column.getColumn(table, column1), value1, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, column2), value2, QueryConstants.EQUAL));
        if (!SyMUtil.getPersistence().get(table, criteria).isEmpty()) {
            return;
        }
        Row row = new Row(table);
        row.set(column1, value1);
        row.set(column2, value2);
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        SyMUtil.getPersistence().add(dobj);
    }

    private static Criteria idCriteria(Long credentialID) {
        return new Criteria(Column.getColumn(TABLE, "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
    }

    private static Long idOf(Properties props) {
        Object id = props.get("CREDENTIAL_ID") != null ? props.get("CREDENTIAL_ID") : props.get("CredentialID");
        return toLong(id);
    }

    private static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    private static String encrypt(String plain) {
        return ApiFactoryProvider.getCryptoAPI().encrypt(plain, ENC_TYPE);
    }

    private static String decrypt(String cipher, Integer encType) {
        if (cipher == null) {
            return null;
        }
        return encType == null ? ApiFactoryProvider.getCryptoAPI().decrypt(cipher) : ApiFactoryProvider.getCryptoAPI().decrypt(cipher, encType);
    }
}
