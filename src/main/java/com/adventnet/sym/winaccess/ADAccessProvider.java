package com.adventnet.sym.winaccess;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.factory.DCADAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's access to Active Directory domains. Reading a domain's objects goes to its domain
 * controller, which this server cannot reach: such reads fail with "not reachable" (SyMException
 * 5003) and getDCStatus reports the controller as unreachable. What the server keeps itself is done
 * here: the container of each domain (Container: one per domain name and customer) and the AD
 * objects stored under it (ContainerADObjectRel).
 */
public class ADAccessProvider implements DCADAccessAPI, ADAccessAPI {

    private static Logger logger = SyMLogger.getADLogger();

    /** Error code of an AD read that the domain controller did not answer. */
    public static final int DC_NOT_REACHABLE = 5003;

    private static ADAccessProvider adAccessProvider = null;

    public static synchronized ADAccessProvider getInstance() {
        if (adAccessProvider == null) {
            adAccessProvider = new ADAccessProvider();
        }
        return adAccessProvider;
    }

    private SyMException notReachable(String domainName) {
        return new SyMException(DC_NOT_REACHABLE, "The domain controller of the domain " + domainName + " is not reachable");
    }

    /** The state of the domain's controller: "status" "false" (not reachable) and the reason in "remarks". */
    public Properties getDCStatus(String domainName) {
        Properties status = new Properties();
        status.setProperty("status", "false");
        status.setProperty("remarks", notReachable(domainName).getMessage());
        return status;
    }

    /** The domain of the server's own Windows host: this server runs on no Windows domain member. */
    @Override
    public List nativeGetLocalDomain() throws SyMException {
        throw new SyMException(DC_NOT_REACHABLE, "The server's host is not a member of a Windows domain");
    }

    /** The domains the server's own host can reach: as getValidDomains. */
    @Override
    public List nativeDiscoverValidDomains() throws SyMException {
        return getValidDomains();
    }

    /** The domains the server can reach: found through the domain controllers, which are not reachable. */
    public List getValidDomains() throws SyMException {
        throw new SyMException(DC_NOT_REACHABLE, "No domain controller is reachable to discover the domains");
    }

    /** Discovers the computers of the domain of the properties (DOMAIN_NETBIOS_NAME): its controller is not reachable. */
    public void discoverComputersAndPopulate(Properties domainProps) throws SyMException {
        throw notReachable(domainProps == null ? null : domainProps.getProperty("DOMAIN_NETBIOS_NAME"));
    }

    /** The computer of the domain with the DNS name. */
    public Properties getComputerByDNSName(String domainName, String dnsName, List attributes) throws SyMException {
        throw notReachable(domainName);
    }

    /**
     * The container of the domain (DOMAIN_NETBIOS_NAME, CUSTOMER_ID of the properties), added when
     * there is none; the Container row is in the returned DataObject (null when it cannot be added).
     */
    public synchronized DataObject addDomainToADContainer(Properties domainProps) {
        String domainName = (String) domainProps.get("DOMAIN_NETBIOS_NAME");
        Long customerId = (Long) domainProps.get("CUSTOMER_ID");
        try {
            DataObject containerDO = SyMUtil.getPersistence().get("Container", getContainerCriteria(domainName, customerId));
            if (containerDO.isEmpty()) {
                Row containerRow = new Row("Container");
                containerRow.set("NAME", domainName);
                containerRow.set("DOMAIN_NETBIOS_NAME", domainName);
                containerRow.set("CUSTOMER_ID", customerId);
                containerRow.set("GUID", domainProps.getProperty("GUID", "--"));
                containerDO = new WritableDataObject();
                containerDO.addRow(containerRow);
                containerDO = SyMUtil.getPersistence().add(containerDO);
                logger.log(Level.INFO, "Container added for the domain {0} of customer {1}", new Object[]{domainName, customerId});
            }
            return containerDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot add the container of the domain " + domainName, ex);
            return null;
        }
    }

    /** Removes the domain's container and the AD objects stored under it. */
    public synchronized void deleteDomainFromADContainer(String domainName, Long customerId) {
        try {
            DataObject containerDO = SyMUtil.getPersistence().get("Container", getContainerCriteria(domainName, customerId));
            if (containerDO.isEmpty()) {
                return;
            }
            List containerIds = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(containerDO.getRows("Container"), "CONTAINER_ID");
            DeleteQuery objectsQuery = new DeleteQueryImpl("ContainerADObjectRel");
            objectsQuery.setCriteria(new Criteria(Column.getColumn("ContainerADObjectRel", "CONTAINER_ID"), containerIds.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(objectsQuery);
            DeleteQuery containerQuery = new DeleteQueryImpl("Container");
            containerQuery.setCriteria(new Criteria(Column.getColumn("Container", "CONTAINER_ID"), containerIds.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(containerQuery);
            logger.log(Level.INFO, "Container removed for the domain {0} of customer {1}", new Object[]{domainName, customerId});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot remove the container of the domain " + domainName, ex);
        }
    }

    /**
     * Fills the ContainerADObjectRel row of an AD object under the container: GUID, NAME, DN (from
     * distinguishedName), DNS_NAME and OS_NAME of the properties, and the time it was stored.
     */
    public Row constructADObjectRelRow(Row row, Long containerId, Properties props) {
        row.set("CONTAINER_ID", containerId);
        row.set("GUID", props.getProperty("GUID"));
        row.set("NAME", props.getProperty("NAME"));
        row.set("DN", props.getProperty("distinguishedName"));
        row.set("DNS_NAME", props.getProperty("DNS_NAME"));
        row.set("OS_NAME", props.getProperty("OS_NAME"));
        if (props.get("RESOURCE_TYPE") != null) {
            row.set("RESOURCE_TYPE", Integer.valueOf(String.valueOf(props.get("RESOURCE_TYPE"))));
        }
        row.set("UPDATED_TIME", System.currentTimeMillis());
        return row;
    }

    private static Criteria getContainerCriteria(String domainName, Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn("Container", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
        return criteria.and(new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    @Override
    public List getADObjects(String domainName, int objectType, String parentGUID, List attributes, int searchLevel) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public List getADObjects(String domainName, int objectType, String parentGUID, List attributes, boolean isExcludeSubOU) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public List searchAndFetchADObject(String domainName, Integer searchByFields, List returnFields, String searchKey) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public List searchAndFetchADObject(String domainName, String parentGUID, int objectType, List attributes, String searchValue, boolean isExcludeSubOU) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public int getADObjectCount(String domainName, int objectType, String parentGUID) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public Properties getThisADObjectByGUID(String domainName, String guid, int objectType, List attributes) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public Properties getThisADObjectByName(String domainName, String name, int objectType, List attributes) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public List<Properties> getADObjectByCharacter(String domainName, int objectType, List<String> attributes, String filterString) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public List getGroupMemberDetails(String domainName, String groupName, int targetType, Long customerId) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public String getDomainGUID(String domainName, Long customerId) throws SyMException {
        throw notReachable(domainName);
    }

    @Override
    public boolean isValidADObjectName(String domainName, String objectName, int objectType) throws SyMException {
        throw notReachable(domainName);
    }

    /**
     * Adds to each domain object of a batch (its rows: ADResource, Resource) the row that marks it as a managed
     * Active Directory domain: ManagedDomain with IS_AD_DOMAIN and its DNS name (AD_DOMAIN_NAME), taken from the
     * object's distinguished name (DC=corp,DC=example gives corp.example). Returns the same list.
     */
    public List addADDomainInfoRow(String netBIOSName, List objectRows) {
        for (Object object : objectRows) {
            List rows = (List) object;
            String dn = null;
            for (Object row : rows) {
                if ("ADResource".equals(((Row) row).getTableName())) {
                    dn = (String) ((Row) row).get("DN");
                }
            }
            StringBuilder dnsName = new StringBuilder();
            if (dn != null) {
                for (String part : dn.split(",")) {
                    if (part.trim().regionMatches(true, 0, "DC=", 0, 3)) {
                        dnsName.append(dnsName.length() == 0 ? "" : ".").append(part.trim().substring(3));
                    }
                }
            }
            Row domainRow = new Row("ManagedDomain");
            domainRow.set("IS_AD_DOMAIN", Boolean.TRUE);
            domainRow.set("AD_DOMAIN_NAME", dnsName.length() > 0 ? dnsName.toString() : netBIOSName);
            rows.add(domainRow);
        }
        return objectRows;
    }
}
