package com.me.devicemanagement.framework.winaccess;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A managed domain with the account the server uses on it: the domain's NetBIOS name (Resource
 * NAME), its DNS name (ManagedDomain.AD_DOMAIN_NAME) and the user name and password of its own
 * (root) credential (ManagedDomainCredentialRel IS_ROOT, Credential; the password decrypted); the
 * domain controller to bind to (ManagedDomain.DC_NAME) and whether to bind over SSL on which port
 * (ManagedDomainConfig USE_SSL, PORT_NO; plain LDAP on the default port when the domain has no such row).
 * Fields the database does not hold stay null.
 */
public class DomainInfo {

    private static final Logger LOGGER = Logger.getLogger(DomainInfo.class.getName());

    public String strNetBIOSName;
    public String strADDomainName;
    public String strUserName;
    public String strPassword;
    public Long domainResourceID;
    public Long credentialID;
    /** The domain's DNS name, as the LDAP paths name it (the same as strADDomainName). */
    public String strDomainName;
    public String strDCName;
    public boolean isSSL;
    public int portNo;

    /** Loads the domain of that NetBIOS name (case ignored). */
    public DomainInfo(String netBIOSName) {
        this.strNetBIOSName = netBIOSName;
        if (netBIOSName == null) {
            return;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Resource", "ManagedDomainConfig", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("ManagedDomain", "*"));
            query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
            query.addSelectColumn(Column.getColumn("ManagedDomainConfig", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), netBIOSName, QueryConstants.EQUAL, false));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Row resource = dobj.getRow("Resource");
            if (resource == null) {
                return;
            }
            this.strNetBIOSName = (String) resource.get("NAME");
            this.domainResourceID = (Long) resource.get("RESOURCE_ID");
            Row domain = dobj.getRow("ManagedDomain");
            this.strADDomainName = domain == null ? null : (String) domain.get("AD_DOMAIN_NAME");
            this.strDomainName = this.strADDomainName;
            this.strDCName = domain == null ? null : (String) domain.get("DC_NAME");
            Row config = dobj.getRow("ManagedDomainConfig");
            if (config != null) {
                this.isSSL = Boolean.TRUE.equals(config.get("USE_SSL"));
                this.portNo = config.get("PORT_NO") == null ? 0 : ((Number) config.get("PORT_NO")).intValue();
            }
            Row rel = dobj.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL));
            if (rel == null) {
                return;
            }
            this.credentialID = (Long) rel.get("CREDENTIAL_ID");
            CredentialManager credentials = new CredentialManager();
            Row credential = credentials.getCredentialRow(credentialID);
            if (credential != null) {
                this.strUserName = (String) credential.get("CRD_USERNAME");
                this.strPassword = credentials.getDecryptedPassword(credentialID);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the domain " + netBIOSName, ex);
        }
    }

    /** Whether the domain was found with a user name and password to use on it. */
    public boolean validateDomainInfoObject() {
        return strNetBIOSName != null && domainResourceID != null
                && strUserName != null && !strUserName.isEmpty() && strPassword != null;
    }

    /** The user name to bind with: as stored when it names its domain (DOMAIN\\user or user@domain), else NETBIOS\\user. */
    public String getBindFormatUserName() {
        if (strUserName == null || strUserName.contains("\\") || strUserName.contains("@")) {
            return strUserName;
        }
        return strNetBIOSName + "\\" + strUserName;
    }

    /** The LDAP path of the domain's root, on its domain controller when one is kept: LDAP://dc/DC=corp,DC=example. */
    public String getLdapPath() {
        String domain = strDomainName != null ? strDomainName : strNetBIOSName;
        return ldapPrefix() + "DC=" + domain.replace(".", ",DC=");
    }

    /** The LDAP path of the directory object with that GUID: LDAP://dc/<GUID=...>. */
    public String getLdapPathWithGUID(String guid) {
        return ldapPrefix() + "<GUID=" + guid + ">";
    }

    private String ldapPrefix() {
        return strDCName != null ? "LDAP://" + strDCName + "/" : "LDAP://";
    }
}
