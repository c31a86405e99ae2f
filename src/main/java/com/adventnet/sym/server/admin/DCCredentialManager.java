package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Desktop Central credential manager: the framework's {@link CredentialManager} with the
 * product's own views of the credentials (per domain, with their domains) and its delete rules.
 */
public class DCCredentialManager extends CredentialManager {

    /** CRD_STATUS of a credential that was deleted but whose row is kept. */
    public static final int STATUS_DELETED = 2;

    /**
     * The credentials matching the criteria as {"Credential": [{every column of the row as stored
     * (the password stays encrypted, CRD_ENC_TYPE says how), "DOMAIN_RESOURCE_ID" and
     * "DOMAIN_NETBIOS_NAME" of the managed domain the credential serves, when it serves one},
     * ...]}. Empty (length 0) when no credential matches.
     */
    public JSONObject getCredetialDetails(Criteria criteria) throws Exception {
        DataObject credDO = getCredentialDO(criteria);
        JSONObject result = new JSONObject();
        if (credDO == null || credDO.isEmpty()) {
            return result;
        }
        JSONArray credentials = new JSONArray();
        Iterator rows = credDO.getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject credential = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                credential.put((String) column, value == null ? JSONObject.NULL : value);
            }
            Row domain = getDomainOfCredential((Long) row.get("CREDENTIAL_ID"));
            if (domain != null) {
                credential.put("DOMAIN_RESOURCE_ID", domain.get("RESOURCE_ID"));
                Object netbios = domain.get("DOMAIN_NETBIOS_NAME") != null ? domain.get("DOMAIN_NETBIOS_NAME") : domain.get("NAME");
                credential.put("DOMAIN_NETBIOS_NAME", netbios);
            }
            credentials.put(credential);
        }
        result.put(TABLE, credentials);
        return result;
    }

    /**
     * The Active Directory and workgroup credentials (types 301 and 302) the login's user created,
     * grouped by the name of the managed domain each serves; credentials serving no domain are
     * grouped under the localized "Others". Groups come sorted by name. Each credential is given as
     * Properties: CredName, CredID, CredType, UserName, CredPassword (as stored, encrypted),
     * CredEncType and CredLabel ("name / user name"). A failure to read is logged and gives the
     * groups read so far (none when nothing could be read).
     */
    public Map<String, List<Properties>> getDomainTypeCredentialForUser(Long loginID) {
        TreeMap<String, List<Properties>> grouped = new TreeMap<String, List<Properties>>();
        try {
            groupDomainTypeCredentials(loginID, grouped);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the domain credentials of login " + loginID, ex);
        }
        return grouped;
    }

    private void groupDomainTypeCredentials(Long loginID, Map<String, List<Properties>> grouped) throws Exception {
        DataObject credDO = getCredentialDOForUser(loginID);
        if (credDO == null || credDO.isEmpty()) {
            return;
        }
        String others = I18N.getMsg("dc.common.OTHERS", new Object[0]);
        Iterator rows = credDO.getRows(TABLE);
        while (rows.hasNext()) {
            Row credRow = (Row) rows.next();
            int type = ((Number) credRow.get("CREDENTIAL_TYPE")).intValue();
            if (type != TYPE_ACTIVE_DIRECTORY && type != TYPE_WORKGROUP) {
                continue;
            }
            String group = others;
            Row domain = getDomainOfCredential((Long) credRow.get("CREDENTIAL_ID"));
            if (domain != null && domain.get("NAME") != null) {
                group = (String) domain.get("NAME");
            }
            String credName = (String) credRow.get("CREDENTIAL_NAME");
            String userName = (String) credRow.get("CRD_USERNAME");
            Properties props = new Properties();
            props.setProperty("CredName", String.valueOf(credName));
            props.setProperty("CredID", String.valueOf(credRow.get("CREDENTIAL_ID")));
            props.setProperty("CredType", String.valueOf(type));
            props.setProperty("UserName", String.valueOf(userName));
            if (credRow.get("CRD_PASSWORD") != null) {
                props.setProperty("CredPassword", (String) credRow.get("CRD_PASSWORD"));
            }
            props.setProperty("CredEncType", String.valueOf(credRow.get("CRD_ENC_TYPE")));
            props.setProperty("CredLabel", credName + " / " + userName);
            List<Properties> list = grouped.get(group);
            if (list == null) {
                list = new ArrayList<Properties>();
                grouped.put(group, list);
            }
            list.add(props);
        }
    }

    /**
     * Besides the framework's rule (a managed domain's own account), a credential is in use while
     * it is tied to resources (ResourceCredentialRel, e.g. custom groups for BIOS passwords); the
     * names of those resources are added to usages when given.
     */
    @Override
    public boolean isCredentialInUse(Long credentialID, List<String> usages) throws Exception {
        boolean inUse = super.isCredentialInUse(credentialID, usages);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
        query.addJoin(new Join("ResourceCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ResourceCredentialRel", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("ResourceCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        if (dobj != null && !dobj.isEmpty()) {
            inUse = true;
            if (usages != null) {
                Iterator resources = dobj.getRows("Resource");
                while (resources.hasNext()) {
                    Object name = ((Row) resources.next()).get("NAME");
                    if (name != null && !usages.contains(name.toString())) {
                        usages.add(name.toString());
                    }
                }
            }
        }
        return inUse;
    }

    /**
     * Deletes the credential with its user, resource and domain relations. When
     * osdStatusUnknown is true (the OS deployment module could not tell whether it still uses the
     * credential) the Credential row itself is kept with CRD_STATUS {@link #STATUS_DELETED}, so
     * whatever still refers to it finds it inactive; otherwise the row is removed. Returns false
     * when there is no such credential. Events are logged by the caller.
     */
    public boolean deleteCredential(String credentialName, String loginName, Long credentialID, boolean osdStatusUnknown) throws Exception {
        Row row = getCredentialRow(credentialID);
        if (row == null) {
            LOGGER.log(Level.INFO, "Credential {0} ({1}) to delete was not found", new Object[]{credentialID, credentialName});
            return false;
        }
        if (osdStatusUnknown) {
            for (String rel : new String[]{"UserCredentialMapping", "ResourceCredentialRel", "ManagedDomainCredentialRel"}) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(rel, "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            }
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            Row stored = dobj.getFirstRow(TABLE);
            stored.set("CRD_STATUS", STATUS_DELETED);
            stored.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
            dobj.updateRow(stored);
            SyMUtil.getPersistence().update(dobj);
        } else {
            deleteCredentialRows(credentialID);
        }
        LOGGER.log(Level.INFO, "Credential {0} ({1}) deleted by {2}", new Object[]{credentialName, credentialID, loginName});
        return true;
    }

    /** The Resource row of the managed domain the credential serves (its root account first); null when none. */
    private Row getDomainOfCredential(Long credentialID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomainCredentialRel"));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Row rel = dobj.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL));
        if (rel == null) {
            rel = dobj.getFirstRow("ManagedDomainCredentialRel");
        }
        return dobj.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
    }
}
