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
 * (root) credential (ManagedDomainCredentialRel IS_ROOT, Credential; the password decrypted).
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
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("ManagedDomain", "*"));
            query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "*"));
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
}
