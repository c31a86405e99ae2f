package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The domains the server manages (Resource and ManagedDomain rows, read through SoMUtil) and the Active
 * Directory domains users sign in through (ActiveDirectoryInfo).
 */
public class SoMADUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");
    private static SoMADUtil soMADUtil = null;

    public static synchronized SoMADUtil getInstance() {
        if (soMADUtil == null) {
            soMADUtil = new SoMADUtil();
        }
        return soMADUtil;
    }

    /** The managed domains under the criteria (all for null), with their Resource and ManagedDomain rows. */
    public DataObject getManagedDomainsDO(Criteria criteria) {
        try {
            return SoMUtil.getInstance().getManagedDomainDO(criteria);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(SoMADUtil.class.getName()).log(java.util.logging.Level.WARNING, "Unable to read the managed domains", ex);
            return null;
        }
    }

    public List<String> getManagedDomainNames(Criteria criteria) {
        return SoMUtil.getInstance().getManagedDomainNames(criteria);
    }

    public List<String> getADManagedDomainNames() throws com.me.devicemanagement.framework.server.exception.SyMException {
        return SoMUtil.getInstance().getADManagedDomainNames();
    }

    /** Each managed domain of the data object as Properties of its Resource and ManagedDomain columns. */
    public List<Properties> constructManagedDomainsFromDO(DataObject dataObject) {
        List<Properties> domains = new ArrayList<>();
        if (dataObject == null) {
            return domains;
        }
        try {
            Iterator rows = dataObject.getRows("ManagedDomain");
            while (rows.hasNext()) {
                Row domainRow = (Row) rows.next();
                Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Properties props = new Properties();
                for (Row row : new Row[]{resourceRow, domainRow}) {
                    if (row != null) {
                        for (Object column : row.getColumns()) {
                            Object value = row.get((String) column);
                            if (value != null) {
                                props.put(column, value);
                            }
                        }
                    }
                }
                domains.add(props);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the managed domains", ex);
        }
        return domains;
    }

    private Criteria domainNameCriteria(String domainName) {
        return new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    /** The managed domain known by that NetBIOS or AD (DNS) name, as Properties of its columns; null when none is. */
    public Properties getManagedDomainInfo(String domainName) {
        if (domainName == null) {
            return null;
        }
        List<Properties> domains = constructManagedDomainsFromDO(getManagedDomainsDO(domainNameCriteria(domainName)));
        return domains.isEmpty() ? null : domains.get(0);
    }

    /** The NetBIOS name of the managed domain known by that NetBIOS or AD name; the name itself when no domain is. */
    public String getManagedDomain(String domainName) {
        Properties domain = getManagedDomainInfo(domainName);
        return domain == null || domain.get("NAME") == null ? domainName : (String) domain.get("NAME");
    }

    /**
     * Shows the customer the message that a managed domain's password has changed while a domain's
     * credential fails its validation, and hides it otherwise.
     */
    public void hideOrShowDomainPwdChangedMsg(Long customerID) {
        if (SoMUtil.getInstance().getPasswordChangedManagedDomains().isEmpty()) {
            MessageProvider.getInstance().hideMessage("DOMAIN_PASSWORD_CHANGED", customerID);
        } else {
            MessageProvider.getInstance().unhideMessage("DOMAIN_PASSWORD_CHANGED", customerID);
        }
    }

    /** Adds the Active Directory domain users sign in through, or updates the one of that name. */
    public boolean addOrUpdateActiveDirectoryInfo(String domainName, String dcName, String domainDnsName, String userName, String encryptedPassword, boolean isSSL, int port) {
        return addOrUpdateActiveDirectoryInfo(null, domainName, dcName, domainDnsName, userName, encryptedPassword, isSSL, port);
    }

    /**
     * Updates the Active Directory domain of that id (of that name when the id is null), or adds it when
     * there is none; false when the change could not be saved.
     */
    public boolean addOrUpdateActiveDirectoryInfo(Long domainID, String domainName, String dcName, String domainDnsName, String userName, String encryptedPassword, boolean isSSL, int port) {
        try {
            Criteria criteria = domainID != null
                    ? new Criteria(Column.getColumn("ActiveDirectoryInfo", "AD_ID"), domainID, QueryConstants.EQUAL)
                    : new Criteria(Column.getColumn("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false);
            DataObject dataObject = SyMUtil.getPersistence().get("ActiveDirectoryInfo", criteria);
            boolean isNew = dataObject.isEmpty();
            if (isNew && domainID != null) {
                return false;
            }
            Row row = isNew ? new Row("ActiveDirectoryInfo") : dataObject.getFirstRow("ActiveDirectoryInfo");
            row.set("DEFAULTDOMAIN", domainName);
            row.set("SERVERNAME", dcName);
            row.set("DOMAINDNSNAME", domainDnsName);
            row.set("USERNAME", userName);
            row.set("PASSWORD", encryptedPassword);
            row.set("ISSSL", isSSL);
            row.set("PORT", port);
            if (isNew) {
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            } else {
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to save the Active Directory domain " + domainName, ex);
            return false;
        }
    }
}
