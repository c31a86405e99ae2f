/*
 * Keeps one shared SoMHandler whose listener list fans out scope-of-management changes, and stores
 * or reads managed computers and managed domains through the persistence layer and SoMUtil. Domain
 * lookups build criteria on the Resource name and customer, and copy the matching Resource and
 * ManagedDomain rows into Properties. A domain's HAS_MANAGED_COMPUTERS flag is written to the
 * ManagedDomain table and, for one domain at a time, also remembered in a static map keyed by
 * customer and lower-cased name. The licence messages are shown or hidden from the licence
 * provider's counts.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scope of management: the computers and domains the server manages, and the modules' listeners
 * of their changes.
 */
public class SoMHandler extends SoMCoreHandler {

    private static Logger logger = Logger.getLogger("SoMLogger");

    /** Event of invokeSoMListeners: computers came under management (MANAGED_STATUS 61). */
    public static final int COMPUTERS_MANAGED = 110;

    private static SoMHandler soMHandler = null;

    private final List<Object> somListeners = new ArrayList<Object>();

    /**
     * Lazy creation under the class lock makes every caller share one instance, and so one
     * listener list, even when the first calls race.
     */
    public static synchronized SoMHandler getInstance() {
        if (soMHandler == null) {
            soMHandler = new SoMHandler();
        }
        return soMHandler;
    }

    // ---- listeners ----

    public void addSoMListener(SoMListener listener) {
        // The list is locked for each add, remove and copy, so registration may happen while
        // another thread invokes listeners.
        synchronized (somListeners) {
            // A listener equal to one already registered is ignored, so it is called only once per
            // event.
            if (!somListeners.contains(listener)) {
                somListeners.add(listener);
            }
        }
    }

    public void removeSoMListener(SoMListener listener) {
        synchronized (somListeners) {
            somListeners.remove(listener);
        }
    }

    public List<Object> getSomListenerList() {
        synchronized (somListeners) {
            // Returns a snapshot, so callers iterate without holding the lock; a listener added or
            // removed meanwhile counts from the next invocation on.
            return new ArrayList<Object>(somListeners);
        }
    }

    /** Hands the change to every listener; a failing listener is logged and the others still run. */
    public void invokeSoMListeners(SoMEvent[] somEvents, int eventType) {
        // Iterates the snapshot, so a listener that removes itself during the call does not
        // disturb the loop.
        for (Object listener : getSomListenerList()) {
            try {
                if (eventType == COMPUTERS_MANAGED) {
                    ((SoMListener) listener).computersManaged(somEvents);
                } else {
                    // An unknown event type is logged once and ends the whole call, so no listener
                    // receives it.
                    logger.log(Level.WARNING, "Unknown SoM event type {0}", eventType);
                    return;
                }
            } catch (Exception ex) {
                // Also catches a registered object that is not a SoMListener (ClassCastException),
                // so the remaining listeners still run.
                logger.log(Level.WARNING, "SoM listener " + listener.getClass().getName() + " failed for event " + eventType, ex);
            }
        }
    }

    // ---- computers ----

    /**
     * Stores the computer's ManagedComputer row from the properties (RESOURCE_ID and the
     * ManagedComputer columns given): added when it is new, updated otherwise.
     */
    public void addOrUpdateManagedComputer(Properties mcProps) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Object resourceID = mcProps.get("RESOURCE_ID");
            // At most one row is expected per RESOURCE_ID; getRow gives the first or null.
            DataObject dataObject = persistence.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = dataObject.getRow("ManagedComputer");
            // A new row must carry RESOURCE_ID itself, while an existing row keeps the one it has.
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("ManagedComputer");
                row.set("RESOURCE_ID", resourceID);
            }
            // Only columns present in the properties are set, so updating an existing computer
            // leaves the absent columns unchanged.
            for (String column : new String[]{"MANAGED_STATUS", "INSTALLATION_STATUS", "FULL_NAME", "FRIENDLY_NAME", "FQDN_NAME", "REMARKS", "ADDED_TIME", "AGENT_VERSION"}) {
                Object value = mcProps.get(column);
                if (value != null) {
                    // The two status columns are stored as Integer whether given as text or
                    // number: "61" and 61 both become 61; non-numeric text throws
                    // NumberFormatException, which is logged below and nothing is stored.
                    row.set(column, "INSTALLATION_STATUS".equals(column) || "MANAGED_STATUS".equals(column) ? Integer.valueOf(String.valueOf(value)) : value);
                }
            }
            // MODIFIED_TIME is stamped on every add and update, in epoch milliseconds.
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            // Any persistence failure is logged and swallowed, so callers cannot tell whether the
            // row was stored.
            logger.log(Level.WARNING, "Exception while storing managed computer " + mcProps, ex);
        }
    }

    // ---- domains ----

    public List getAllManagedDomains() {
        return getAllManagedDomains(null);
    }

    public List getAllManagedDomains(Criteria domainCriteria) {
        return SoMUtil.getInstance().getAllManagedDomains(domainCriteria);
    }

    /** The managed domains that are Active Directory domains, as getAllManagedDomains gives them. */
    public List getRealManagedDomains() {
        return getAllManagedDomains(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    /**
     * The managed domain's details: its resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, ...) and its ManagedDomain
     * row (IS_AD_DOMAIN, AD_DOMAIN_NAME, ...); empty when it is not managed.
     */
    public Properties getDomainInfo(String domainName) {
        return getDomainInfoForCustomer(domainName, null);
    }

    public Properties getDomainInfoForCustomer(String domainName, Long customerID) {
        Properties props = new Properties();
        try {
            // The false argument makes the name match case-insensitive, so "CORP" finds the domain
            // stored as "corp".
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
            // Without a customer the name is matched across all customers, and only the first
            // matching rows are read below.
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject dataObject = SoMUtil.getInstance().getManagedDomainDO(criteria);
            for (String table : new String[]{"Resource", "ManagedDomain"}) {
                // Either table may be absent; that table is skipped, and an unknown domain yields
                // empty properties.
                Row row = dataObject == null ? null : dataObject.getRow(table);
                if (row == null) {
                    continue;
                }
                // Properties rejects null values, so null columns are left out; a column that
                // exists in both tables keeps the ManagedDomain value, which is copied second.
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        props.put(column, row.get((String) column));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading domain " + domainName, ex);
        }
        return props;
    }

    public boolean isADDomain(String domainName, Long customerID) {
        // False when the domain is unknown, when the flag is unset, or when the read failed.
        return Boolean.TRUE.equals(getDomainInfoForCustomer(domainName, customerID).get("IS_AD_DOMAIN"));
    }

    public boolean isADDomain(Long domainResourceID) {
        try {
            Object isAD = com.me.devicemanagement.framework.server.util.DBUtil.getValueFromDB("ManagedDomain", "RESOURCE_ID", domainResourceID, "IS_AD_DOMAIN");
            // A missing row or a non-Boolean value gives false, as does a failed read below.
            return Boolean.TRUE.equals(isAD);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading domain " + domainResourceID, ex);
        }
        return false;
    }

    /** The managed domains that hold managed computers (HAS_MANAGED_COMPUTERS). */
    public Long[] getManagedDomainResIdsWithSoMComputers() {
        return getManagedDomainResIdsWithSoMComputers(null);
    }

    /** As above, limited to the domains whose computers the login may see. */
    public Long[] getManagedDomainResIdsWithSoMComputers(Long loginID) {
        List<Long> ids = new ArrayList<Long>();
        try {
            DataObject dataObject = SoMUtil.getInstance().getManagedDomainDO(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, QueryConstants.EQUAL));
            // A null login means no filtering by user; otherwise only domains on the user's mapped
            // name list are kept.
            List<String> visible = loginID == null ? null : com.adventnet.sym.server.authentication.SoMUserHandler.getUserMappingDomainNameList(loginID);
            Iterator rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Names are compared exactly as stored, so case must match the user's mapping
                // list.
                if (visible == null || visible.contains(row.get("NAME"))) {
                    ids.add((Long) row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the domains with managed computers", ex);
        }
        // Empty array when no domain qualifies; on a failure the ids collected before it are still
        // returned.
        return ids.toArray(new Long[0]);
    }

    /** Managed computers of each AD domain, by domain name. */
    public Map<String, Integer> getADDomainWiseComputerCountDB(Long customerID) throws com.me.devicemanagement.framework.server.exception.SyMException {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Each domain costs a separate count query; a failure here propagates to the caller
        // instead of being logged.
        for (Object domain : SoMUtil.getInstance().getADManagedDomainNames()) {
            counts.put((String) domain, SoMUtil.getInstance().getManagedComputersCount(customerID, (String) domain));
        }
        return counts;
    }

    /** Sets ManagedDomain.HAS_MANAGED_COMPUTERS of every managed domain from its managed computers. */
    public void updateHasManagedComputers() {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = SoMUtil.getInstance().getManagedDomainDO(null);
            Iterator rows = dataObject.getRows("ManagedDomain");
            while (rows.hasNext()) {
                Row domainRow = (Row) rows.next();
                // The Resource row of the domain is looked up inside the already fetched data
                // object, so no extra query runs per domain.
                Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                if (resourceRow != null) {
                    // The count is taken per customer and domain name, so same-named domains of
                    // different customers are counted apart.
                    int count = SoMUtil.getInstance().getManagedComputersCount((Long) resourceRow.get("CUSTOMER_ID"), (String) resourceRow.get("NAME"));
                    domainRow.set("HAS_MANAGED_COMPUTERS", count > 0);
                    dataObject.updateRow(domainRow);
                }
            }
            // All flags are written in one update at the end, so a failure mid-loop writes none of
            // them; the in-memory map is not touched here.
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the domains' managed computers", ex);
        }
    }

    // ---- server address ----

    /** The server address found at the last start (SoM parameter DC_SERVER_IP_DETECTED). */
    public String getDCServerIPDetected() {
        return SoMUtil.getSoMParameter("DC_SERVER_IP_DETECTED");
    }

    /** The server address the agents were given before it changed (SoM parameter OLD_DC_SERVER_IP). */
    public String getOldDCServerIPDetected() {
        return SoMUtil.getSoMParameter("OLD_DC_SERVER_IP");
    }

    /** Whether the branch office is a remote office (it has a distribution server, HAS_MASTERAGENT). */
    public static boolean isRemoteOfficedBranch(long branchOfficeId) {
        try {
            Object hasMasterAgent = com.me.devicemanagement.framework.server.util.DBUtil.getValueFromDB("BranchOfficeDetails", "BRANCH_OFFICE_ID", branchOfficeId, "HAS_MASTERAGENT");
            // Any value other than Boolean.TRUE, including a missing branch office, counts as not
            // remote.
            return Boolean.TRUE.equals(hasMasterAgent);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading branch office " + branchOfficeId, ex);
        }
        return false;
    }

    /**
     * Brings the licence message LICENSE_EXCEEDED in line with the licence: hidden with hide, else
     * shown while the managed computers exceed the licence and hidden otherwise.
     */
    public void hideShowLicenseMessage(boolean hide) {
        com.me.devicemanagement.framework.webclient.message.MessageProvider messages = com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance();
        // With hide true the licence is not consulted at all and the message is always hidden.
        if (!hide && com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance().getDCLicenseAPI().isDCLicenseLimitExceed()) {
            messages.unhideMessage("LICENSE_EXCEEDED");
        } else {
            messages.hideMessage("LICENSE_EXCEEDED");
        }
    }

    /**
     * As hideShowLicenseMessage for the servers' licence: SERVER_LICENSE_LIMIT_EXCEEDED shown while
     * the licence counts servers and the managed servers exceed it.
     */
    public void hideShowServerLicenseMessage(boolean hide) {
        com.me.devicemanagement.framework.server.license.LicenseProvider license = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance();
        com.me.devicemanagement.framework.webclient.message.MessageProvider messages = com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance();
        // The server property is checked first, so the managed-server count is only fetched when
        // the licence counts servers.
        if (!hide && license.isServerPropertyPresent() && license.isServerLicenseLimitExceed(license.getDCLicenseAPI().getManagedServersCount(null))) {
            messages.unhideMessage("SERVER_LICENSE_LIMIT_EXCEEDED");
        } else {
            messages.hideMessage("SERVER_LICENSE_LIMIT_EXCEEDED");
        }
    }

    /** Whether each domain (customer id and lower-case name) has managed computers, as last set. */
    private static final Map<String, Boolean> HAS_MANAGED_COMPUTERS = new java.util.concurrent.ConcurrentHashMap<String, Boolean>();

    private static String domainKey(String domainName, Long customerID) {
        // Key example: customer 5 and domain "CORP" give "5\corp"; a null customer gives
        // "null\corp", a key separate from any real customer's.
        return customerID + "\\" + (domainName == null ? "" : domainName.toLowerCase());
    }

    /** Remembers whether the customer's domain has managed computers. */
    public void updateHasManagedComputersInHash(String domainName, Long customerID, Boolean hasManagedComputers) {
        // A null flag is stored as false, so the map holds only TRUE or FALSE.
        HAS_MANAGED_COMPUTERS.put(domainKey(domainName, customerID), Boolean.TRUE.equals(hasManagedComputers));
    }

    /** Forgets the customer's domain (it was removed). */
    public void removeHasManagedComputersFromHash(String domainName, Long customerID) {
        HAS_MANAGED_COMPUTERS.remove(domainKey(domainName, customerID));
    }

    /** Whether the customer's domain has managed computers, as last set; null when never set. */
    public Boolean hasManagedComputersInHash(String domainName, Long customerID) {
        // The name is lower-cased for the lookup, so "Corp" and "CORP" share one entry.
        return HAS_MANAGED_COMPUTERS.get(domainKey(domainName, customerID));
    }

    /**
     * Sets ManagedDomain.HAS_MANAGED_COMPUTERS of the domain (DOMAIN_NETBIOS_NAME and CUSTOMER_ID
     * of the properties) from its managed computers now, and remembers it.
     */
    public void updateHasManagedComputersForDomain(Properties domainProps) {
        String domainName = domainProps.getProperty("DOMAIN_NETBIOS_NAME");
        // CUSTOMER_ID must be a Long or absent; the cast runs before the try block, so any other
        // type throws to the caller.
        Long customerID = (Long) domainProps.get("CUSTOMER_ID");
        try {
            // The count runs first; if it fails, neither the table nor the map changes.
            boolean hasManaged = SoMUtil.getInstance().getManagedComputersCount(customerID, domainName) > 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Resource.RESOURCE_ID is selected with all ManagedDomain columns so that the join and
            // its criteria resolve.
            query.addSelectColumn(Column.getColumn("ManagedDomain", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ManagedDomain");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("HAS_MANAGED_COMPUTERS", hasManaged);
                dataObject.updateRow(row);
            }
            // When no domain matches, the update has nothing to write, yet the map below still
            // records the flag.
            SyMUtil.getPersistence().update(dataObject);
            // The map is set only after the database update succeeds, so it never runs ahead of
            // the table.
            updateHasManagedComputersInHash(domainName, customerID, hasManaged);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the managed computers of domain " + domainName, ex);
        }
    }
}
