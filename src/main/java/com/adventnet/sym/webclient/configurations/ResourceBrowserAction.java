package com.adventnet.sym.webclient.configurations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The resource browser of the target definition: directory objects (organizational units and
 * their members) of a domain and the names the browser shows.
 */
public class ResourceBrowserAction {

    private static Logger logger = Logger.getLogger(ResourceBrowserAction.class.getName());

    /** Directory object types: computer, user, organizational unit. */
    private static final int COMPUTER = 1;
    private static final int USER = 2;
    private static final int OU = 6;

    /** The entries (maps with a "name") sorted by name, case ignored. */
    public List getAlphabeticallySortedList(List valueList) {
        List sorted = new ArrayList(valueList);
        Collections.sort(sorted, (a, b) -> String.valueOf(((Map) a).get("name")).compareToIgnoreCase(String.valueOf(((Map) b).get("name"))));
        return sorted;
    }

    /** The name of the organizational unit with the GUID in the domain; null when it is not found. */
    public String getObjectName(String domainName, String objectGUID) throws SyMException {
        Properties objectProps = DCApiFactoryProvider.getDCADAccessAPI().getThisADObjectByGUID(domainName, objectGUID, OU,
                Arrays.asList("name", "objectGUID"));
        return objectProps == null ? null : (String) objectProps.get("name");
    }

    /** computerCount, userCount and ouCount of the organizational unit (the domain for the root). */
    public Properties getMembersCount(String domainName, String ouName, String objectGUID) throws SyMException {
        String parentGUID = objectGUID == null || "rootElement".equals(objectGUID) ? null : objectGUID;
        Properties counts = new Properties();
        counts.put("computerCount", DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, COMPUTER, parentGUID));
        counts.put("userCount", DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, USER, parentGUID));
        counts.put("ouCount", DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, OU, parentGUID));
        return counts;
    }

    /** The directory name (ManagedDomain.AD_DOMAIN_NAME) of an Active Directory domain's NetBIOS name; null for any other domain. */
    public static String getDomainName(String netBIOSName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), netBIOSName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL)));
            DataObject domainDO = DataAccess.get(query);
            if (!domainDO.isEmpty() && Boolean.TRUE.equals(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"))) {
                return (String) domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the directory name of domain " + netBIOSName, ex);
        }
        return null;
    }
}
