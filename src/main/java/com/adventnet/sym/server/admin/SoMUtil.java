/*
 * Gathers the product's queries and updates over computers, domains, remote offices, credentials
 * and SoM parameters, built on helpers inherited from SoMCoreUtil. Readers mostly build a query
 * with managedComputerQuery, managedDomainQuery or remoteOfficeQuery and narrow it with inherited
 * criteria helpers and the criteria built here. They then either count the query or load it
 * through SyMUtil's persistence and read rows or resource IDs. Most methods with a try block log a
 * warning and fall back to an empty or partial result, a default, null, false or -1.
 * getManagedDomainDO and generateManagedComputerXML throw SyMException, and
 * checkForManagedComputerInfoInDB lets exceptions through.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The scope of management of this product: SoMCoreUtil with the domains, credentials, agent states,
 * remote offices and counts that the product's jobs read.
 */
public class SoMUtil extends SoMCoreUtil {

    /**
     * The one instance handed out by getInstance, created on the first call.
     */
    private static SoMUtil soMUtil = null;

    /** Set at start: whether the SoM unification messages apply to this edition. */
    public static boolean isSoMUnificationApplicable = false;

    protected SoMUtil() {
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized SoMUtil getInstance() {
        if (soMUtil == null) {
            soMUtil = new SoMUtil();
        }
        return soMUtil;
    }

    // ---- SoM parameters ----

    /** The SoM parameter read as the type (Boolean, Integer, Long or String); the default when it is not set. */
    public static <T> T getOrDefaultSoMParamValue(String paramName, T defaultValue, Class<T> type) {
        // A null from getSoMParameter returns the default at once, without any parsing.
        String value = getSoMParameter(paramName);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Boolean.valueOf never fails: any text other than true, ignoring case, gives false
            // and not the default. For example, "yes" gives false.
            if (type == Boolean.class) {
                return type.cast(Boolean.valueOf(value));
            } else if (type == Integer.class) {
                return type.cast(Integer.valueOf(value));
            } else if (type == Long.class) {
                return type.cast(Long.valueOf(value));
            }
            // Any other type is cast from the raw String. Asking for a type the String is not,
            // such as Double, throws ClassCastException, and the catch turns that into the
            // default.
            return type.cast(value);
        } catch (Exception ex) {
            // Example: the value "abc" read with Integer.class makes Integer.valueOf throw
            // NumberFormatException. The exception is logged here and the default is returned
            // below.
            logger.log(Level.WARNING, "SoM parameter " + paramName + " is not a " + type.getSimpleName() + ": " + value, ex);
        }
        return defaultValue;
    }

    /** Writes every SoM parameter to server home/conf/som.props. */
    public static void writeSoMPropsInFile() {
        Properties props = new Properties();
        try {
            // Loads every SoMParams row (null criteria). Rows with a null value are skipped
            // because Properties rejects null values with NullPointerException.
            Iterator rows = SyMUtil.getPersistence().get("SoMParams", (Criteria) null).getRows("SoMParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("PARAM_VALUE") != null) {
                    props.setProperty((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
                }
            }
            // Based on the server.home system property, or the working directory when it is unset.
            // For example, a server.home of D gives D/conf/som.props.
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "som.props");
            // Creates conf when it is absent. The result is ignored, so a failure shows up as an
            // IOException when the stream below opens.
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when store fails. The file is rewritten
            // whole on each call, so a parameter no longer in the table also disappears from the
            // file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                props.store(out, "SoM parameters");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while writing the SoM parameters", ex);
        }
    }

    /** The SoM parameters of interest to the usage tracker, as JSON. */
    public static String getSoMPropertyForTracking() {
        JSONObject json = new JSONObject();
        json.put("managedComputers", getInstance().getManagedComputersCount((String) null));
        json.put("managedDomains", getInstance().getAllManagedDomainNames().size());
        // String.valueOf turns an unset parameter into the text "null" rather than dropping the
        // key, because org.json's put removes a key whose value is null.
        json.put("firstAgentDownloadedFrom", String.valueOf(getSoMParameter("FIRST_AGENT_DOWNLOADED_FROM")));
        return json.toString();
    }

    /**
     * Instance wrapper that returns the same JSON text as the static method.
     */
    public String getSoMTrackingSummary() {
        return getSoMPropertyForTracking();
    }

    /** The customer named by the request (the default customer when none is named); null when the text is not a number. */
    public static Long getRequestCustomerId(String customerIDStr) {
        try {
            // Null or blank text means the default customer. Otherwise spaces are trimmed first,
            // so " 42 " gives 42.
            if (customerIDStr == null || customerIDStr.trim().isEmpty()) {
                return CustomerInfoUtil.getInstance().getDefaultCustomer();
            }
            return Long.valueOf(customerIDStr.trim());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Invalid customer id in request: " + customerIDStr);
        }
        return null;
    }

    // ---- managed computers ----

    public boolean isManagedComputer(Long resourceId) {
        // Counts managed computers with this ID; any count above zero is true.
        return count(managedComputerQuery(managedCriteria().and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)))) > 0;
    }

    public boolean isAgentInstalled(Long resourceID) {
        // Only the installed status 22 counts. A missing computer or a failed lookup gives -1 and
        // therefore false.
        return getAgentInstallationStatus(resourceID) == 22;
    }

    /** ManagedComputer.INSTALLATION_STATUS of the computer; -1 when it is not there. */
    public int getAgentInstallationStatus(Long resourceId) {
        try {
            Object status = DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", resourceId, "INSTALLATION_STATUS");
            // Reading the value as Number accepts an Integer or a Long column. A null from the
            // lookup becomes -1.
            return status == null ? -1 : ((Number) status).intValue();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the agent state of " + resourceId, ex);
        }
        return -1;
    }

    /**
     * Equality filter on the agent state, shared by getUnifiedMCAndImgDeploymentCount and
     * updateManagedStatusForInstalledComputers.
     */
    public Criteria getInstallationStatusCriteria(int installationStatus) {
        return new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), installationStatus, QueryConstants.EQUAL);
    }

    /** The agents last heard from between fromDays and fromDays+spanDays days ago; with spanDays 0, from fromDays days ago or earlier. */
    public Criteria getLastContactCriteria(int fromDays, int spanDays) {
        // Milliseconds per day, held as a long. Multiplying the int day counts by it is done in
        // long arithmetic, so large day counts do not overflow.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Upper bound: last contact at or before fromDays days ago.
        Criteria criteria = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), now - fromDays * day, QueryConstants.LESS_EQUAL);
        if (spanDays > 0) {
            // Exclusive lower bound. Example: fromDays 7 and spanDays 7 keep contacts after 14
            // days ago and at or before 7 days ago. A spanDays of 0 or less drops this bound and
            // keeps everything 7 or more days old.
            criteria = criteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), now - (fromDays + spanDays) * day, QueryConstants.GREATER_THAN));
        }
        return criteria;
    }

    /** AgentContact rows of the managed computers in scope. */
    public DataObject getAgentLastContactDO() {
        try {
            SelectQuery query = managedComputerQuery(getScopeCriteria());
            // The inner join drops computers in scope that have no AgentContact row, so computers
            // never heard from are absent.
            query.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the agent contacts", ex);
        }
        // Returns null rather than an empty object on failure, so callers must check for null.
        return null;
    }

    public Long getLastBootUpTime(Long resourceID) {
        try {
            // Gives null both when there is no value and, below, when the lookup fails.
            return (Long) DBUtil.getValueFromDB("AgentContact", "RESOURCE_ID", resourceID, "LAST_BOOTUP_TIME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the boot time of " + resourceID, ex);
        }
        return null;
    }

    /** 1 when the agent was heard from in the last hour, else 0; -1 when it never was. */
    public int getManagedComputerLiveStatus(Long resourceID) {
        try {
            Long lastContact = (Long) DBUtil.getValueFromDB("AgentContact", "RESOURCE_ID", resourceID, "LAST_CONTACT_TIME");
            if (lastContact == null) {
                return -1;
            }
            // A contact within one hour (3,600,000 ms) counts as live, inclusive: 59 minutes ago
            // gives 1 and 61 minutes ago gives 0. A contact time in the future gives a negative
            // difference and also 1.
            return System.currentTimeMillis() - lastContact <= 60L * 60 * 1000 ? 1 : 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the live status of " + resourceID, ex);
        }
        return -1;
    }

    public HashMap getResourceHashMap(Long resourceID) {
        HashMap resource = new HashMap();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = dataObject.getRow("Resource");
            // Only the first Resource row is used. An unknown ID or a failure leaves the map empty
            // rather than null. Null columns are left out, so containsKey tells a set column from
            // an unset one.
            if (row != null) {
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        resource.put(column, row.get((String) column));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting resource " + resourceID, ex);
        }
        return resource;
    }

    public DataObject getManagedComputers() {
        // Passes null as the extra criteria to the overload below.
        return getManagedComputers(null);
    }

    public DataObject getManagedComputers(Criteria criteria) {
        // Extra criteria are joined to getScopeCriteria() through the inherited and helper. The
        // no-argument overload passes null here.
        return getManagedComputerDO(null, and(getScopeCriteria(), criteria));
    }

    public DataObject getAllSoMComputer(Criteria criteria, List<Column> columns) {
        try {
            SelectQuery query = managedComputerQuery(criteria);
            // A non-empty column list replaces the select-all column with exactly those columns.
            // Null or empty keeps every column.
            if (columns != null && !columns.isEmpty()) {
                query.removeSelectColumn(Column.getColumn(null, "*"));
                for (Column column : columns) {
                    query.addSelectColumn(column);
                }
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the computers", ex);
        }
        // Returns null, not an empty object, on failure.
        return null;
    }

    public int getAllSoMComputersCount(String domainName) {
        // Unlike getManagedComputersCount, no managed criteria is added, so computers of the
        // current customer are counted whatever their managed status.
        Criteria criteria = customerCriteria(currentCustomerID());
        if (domainName != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        return count(managedComputerQuery(criteria));
    }

    public List getManagedComputerResourceIDs(Criteria criteria) {
        // Loads through getManagedComputerDO with the caller's criteria only; no scope criteria is
        // added here.
        return resourceIDs(getManagedComputerDO(null, criteria), "ManagedComputer");
    }

    public List getSoMComputerResourceIDs(Criteria criteria) {
        return resourceIDs(getAllSoMComputer(criteria), "ManagedComputer");
    }

    public List getSoMResourceIDs(Criteria criteria) {
        // Same result as getSoMComputerResourceIDs for the same criteria.
        return getSoMComputerResourceIDs(criteria);
    }

    /** The managed computers of the customer that the technician may see. */
    public List getManagedComputerResourceIDsByTech(Long technicianID, Long customerID) {
        try {
            SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)));
            // Narrows the query in place to the technician's computers before it runs.
            restrictToLogin(query, technicianID, null);
            return resourceIDs(SyMUtil.getPersistence().get(query), "ManagedComputer");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the computers of " + technicianID, ex);
        }
        // Returns an empty list, never null, on failure.
        return new ArrayList();
    }

    /** The query narrowed to the computers mapped to the login, unless it manages all computers. */
    public SelectQuery getQueryJoiningUserResource(SelectQuery query, Long loginID) {
        // The query is changed in place and the same object is returned.
        restrictToLogin(query, loginID, null);
        return query;
    }

    /** The given computers of the platform named ("windows", "mac" or "linux"). */
    public List getWindowsresourceList(ArrayList resourceList, String platform) {
        // Platform code: "mac" gives 2 and "linux" gives 3, ignoring case. Any other text,
        // including null and "windows", gives 1.
        int osPlatform = "mac".equalsIgnoreCase(platform) ? 2 : ("linux".equalsIgnoreCase(platform) ? 3 : 1);
        // Null or empty input returns an empty list without running a query.
        if (resourceList == null || resourceList.isEmpty()) {
            return new ArrayList();
        }
        // Keeps only the listed IDs whose Computer.OS_PLATFORM equals the code. Example: IDs [5,
        // 6] with "mac" return whichever of the two are Mac computers.
        return resourceIDs(getAllSoMComputer(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL))), "ManagedComputer");
    }

    /** The computers of the list whose agent version is the server's (SoM parameter AGENT_VERSION) or newer. */
    public List getAgentVersionCompatibleResource(List resourceList) {
        List compatible = new ArrayList();
        // Read before the try. When the server version is unset, every listed computer that is
        // found counts as compatible.
        String serverVersion = getSoMParameter("AGENT_VERSION");
        try {
            if (resourceList == null || resourceList.isEmpty()) {
                return compatible;
            }
            DataObject dataObject = getAllSoMComputer(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
            Iterator rows = dataObject.getRows("ManagedComputer");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String agentVersion = (String) row.get("AGENT_VERSION");
                // While a server version is set, an agent with no version is never compatible.
                // Example: agent "10.1.2" against server "10.1" compares 2 with 0 in the third
                // part and passes.
                if (serverVersion == null || (agentVersion != null && compareVersions(agentVersion, serverVersion) >= 0)) {
                    compatible.add(row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking agent versions", ex);
        }
        return compatible;
    }

    /**
     * Compares two versions part by part as numbers and returns -1, 0 or 1. Parts are split on
     * dots, and missing or non-digit parts count as 0. So "10.2" against "10.10" gives -1 because
     * 2 < 10, and "10.1", "10.1.0" and "10.1.b" are all equal. A digit part too long for a long
     * throws NumberFormatException.
     */
    static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && a[i].matches("\\d+") ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && b[i].matches("\\d+") ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** The managed computers of the customer that run one of the end-of-life versions and that the technician may see. */
    public List<Long> getEoLSystems(Long customerId, Long techId, boolean allManagedComputerScope, OS_NAME[] osNames) {
        try {
            SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerId)).and(eolCriteria(osNames)));
            // Narrows the query in place to what the technician may see; allManagedComputerScope
            // is passed on to restrictToLogin.
            restrictToLogin(query, techId, allManagedComputerScope);
            return resourceIDs(SyMUtil.getPersistence().get(query), "ManagedComputer");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting end-of-life computers", ex);
        }
        return new ArrayList<Long>();
    }

    public static boolean isWinXPMachinesManaged() {
        // Static, with no customer criteria or login restriction added here, unlike getEoLSystems.
        return count(managedComputerQuery(managedCriteria().and(eolCriteria(new OS_NAME[]{OS_NAME.WINDOWS_XP})))) > 0;
    }

    public Criteria isServerCriteria(Column osNameColumn, Column isServerOsColumn) {
        // A computer counts as a server when IS_SERVER_OS is true or its OS name matches the
        // pattern *Server*. The name test still applies when the flag is false.
        return new Criteria(isServerOsColumn, Boolean.TRUE, QueryConstants.EQUAL).or(new Criteria(osNameColumn, "*Server*", QueryConstants.LIKE, false));
    }

    public Criteria isNotServerCriteria(Column osNameColumn, Column isServerOsColumn) {
        // Negation of isServerCriteria by De Morgan: the flag is not true and the name does not
        // match *Server*.
        return new Criteria(isServerOsColumn, Boolean.TRUE, QueryConstants.NOT_EQUAL).and(new Criteria(osNameColumn, "*Server*", QueryConstants.NOT_LIKE, false));
    }

    public int getManagedServersCount(String domainName) {
        // Servers only, for the current customer. The domain filter is added only when a domain is
        // given.
        Criteria criteria = and(managedCriteria(), customerCriteria(currentCustomerID()))
                .and(isServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS")));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        return count(managedComputerQuery(criteria));
    }

    public int getManagedComputersCount(Long customerID, String domainName) {
        Criteria criteria = and(managedCriteria(), customerCriteria(customerID));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        return count(managedComputerQuery(criteria));
    }

    public int getSOMTargetStatusCount(Integer installStatus, Long branchOfficeID, String domainName) {
        return getSOMTargetStatusCount(installStatus, branchOfficeID, domainName, null, currentCustomerID(), null, null, null);
    }

    /** Managed computers (or, without isServerPropertyPresent, all of them) that came from the service desk integration. */
    public int getSDPComputersCount(boolean isServerPropertyPresent) {
        SelectQuery query = managedComputerQuery(managedCriteria());
        // The inner join keeps only computers linked in SDPComputerApprovalRel.
        query.addJoin(new Join("ManagedComputer", "SDPComputerApprovalRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        if (isServerPropertyPresent) {
            // The query already holds the managed criteria, so the non-server filter is combined
            // with it rather than set alone, which would drop the managed filter.
            query.setCriteria(and(query.getCriteria(), isNotServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS"))));
        }
        return count(query);
    }

    public int getSDPServersCount() {
        // Servers only, then the inner join below limits them to the service-desk computers.
        SelectQuery query = managedComputerQuery(managedCriteria().and(isServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS"))));
        query.addJoin(new Join("ManagedComputer", "SDPComputerApprovalRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    /** Managed computers that are also mapped to a mobile-managed device (ComputerToDeviceMapping), for the customer. */
    public int getComputerToDeviceCountByCustomer(Long customerID, int fromIndex, int mappingType) {
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)));
        // Counts only the customer's managed computers that have a ComputerToDeviceMapping row.
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    /** Count of managed computers, the unified-endpoint count of the licence. */
    public int getUnifiedMCAndImgDeploymentCount() {
        // Passes null customer and null domain, with servers included.
        return getUnifiedMCAndImgDeploymentCount(null, null, true);
    }

    public int getUnifiedMCAndImgDeploymentCount(Long customerID, String domainName, boolean withServers) {
        Criteria criteria = and(managedCriteria(), customerCriteria(customerID));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        // false adds the non-server filter. true adds nothing, so servers are counted along with
        // the rest.
        if (!withServers) {
            criteria = criteria.and(isNotServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS")));
        }
        return count(managedComputerQuery(criteria));
    }

    /**
     * Managed computers of the domain (all domains when null) whose agent installation status is
     * agentStatus (any when null); isServer TRUE counts the servers only, FALSE the non-servers only.
     */
    public int getUnifiedMCAndImgDeploymentCount(String domainName, Integer agentStatus, Boolean isServer) {
        Criteria criteria = and(managedCriteria(), customerCriteria(currentCustomerID()));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        // Null skips the agent-state filter. For example, 22 counts only installed agents.
        if (agentStatus != null) {
            criteria = criteria.and(getInstallationStatusCriteria(agentStatus));
        }
        // Three-way choice: null counts both, TRUE counts servers only and FALSE counts
        // non-servers only.
        if (isServer != null) {
            criteria = criteria.and(isServer ? isServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS"))
                    : isNotServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS")));
        }
        return count(managedComputerQuery(criteria));
    }

    /** Managed computers of the customer; with onlyComputers the servers are left out. */
    public int getManagedComputersCount(boolean onlyComputers) {
        Criteria criteria = and(managedCriteria(), customerCriteria(currentCustomerID()));
        if (onlyComputers) {
            criteria = criteria.and(isNotServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS")));
        }
        return count(managedComputerQuery(criteria));
    }

    /** All SoM computers of the customer, managed or not; with onlyComputers the servers are left out. */
    public int getAllSoMComputersCount(boolean onlyComputers) {
        // No managed criteria, so the current customer's computers are counted whatever their
        // managed status.
        Criteria criteria = customerCriteria(currentCustomerID());
        if (onlyComputers) {
            criteria = and(criteria, isNotServerCriteria(Column.getColumn("Computer", "OS_NAME"), Column.getColumn("Computer", "IS_SERVER_OS")));
        }
        return count(managedComputerQuery(criteria));
    }

    /**
     * Writes the computer's identity file, computers/{resourceId}.xml under the customer's client
     * data folder: a ManagedComputer element with the resource id, names, domain, unique value,
     * the two given flags and the computer parameters (e.g. OS_PLATFORM).
     */
    public void generateManagedComputerXML(Long resourceId, String fullName, String name, String domain, Boolean isNewComputer,
            Long customerId, String uniqueValue, Boolean isImagedComputer, Map<String, Object> computerParams) throws SyMException {
        // The row is built in memory only to feed the XML writer; nothing here adds it to the
        // persistence.
        Row row = new Row("ManagedComputer");
        row.set("RESOURCE_ID", resourceId);
        row.set("FULL_NAME", fullName);
        row.set("NAME", name);
        row.set("DOMAIN_NETBIOS_NAME", domain);
        row.set("CUSTOMER_ID", customerId);
        row.set("UNIQUE_VALUE", uniqueValue);
        row.set("IS_NEW_COMPUTER", isNewComputer);
        row.set("IS_IMAGED_COMPUTER", isImagedComputer);
        // Extra parameters are set after the fixed columns, so a key such as NAME in
        // computerParams overrides the name argument. Null values are skipped and never clear a
        // fixed column.
        if (computerParams != null) {
            for (Map.Entry<String, Object> param : computerParams.entrySet()) {
                if (param.getValue() != null) {
                    row.set(param.getKey(), param.getValue());
                }
            }
        }
        try {
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            // Example: resource 101 gives computers/101.xml under the customer's client data
            // folder.
            String fileName = metaDataUtil.getClientDataDir(customerId) + File.separator + "computers" + File.separator + resourceId + ".xml";
            metaDataUtil.generateXMLFile(dataObject, fileName, "ManagedComputerDetails");
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1002, "Unable to write the computer XML of " + resourceId, ex);
        }
    }

    /**
     * Counts of the managed computers under the criteria (which may name AgentMETrackingDetails): "count", and
     * one count per AgentMETrackingDetails.AGENT_CLOUD_TYPE the computers' agents reported.
     */
    public Map<String, Long> getAgentPrivateCloudOnCriteria(Criteria criteria) {
        Map<String, Long> counts = new HashMap<String, Long>();
        SelectQuery query = managedComputerQuery(and(managedCriteria(), criteria));
        // The left join keeps computers that have no tracking details, so they count in "count"
        // while adding nothing to any per-type entry.
        query.addJoin(new Join("ManagedComputer", "AgentMETrackingDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Counted before the rows are loaded, so "count" is filled even if the loop below fails.
        counts.put("count", (long) count(query));
        try {
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("AgentMETrackingDetails");
            while (rows.hasNext()) {
                Object cloudType = ((Row) rows.next()).get("AGENT_CLOUD_TYPE");
                if (cloudType != null) {
                    // Each tracking row adds 1 to its type. Example: rows of types 1, 1 and 2 give
                    // "1" → 2 and "2" → 1, alongside "count".
                    counts.merge(cloudType.toString(), 1L, Long::sum);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the agents per cloud type", ex);
        }
        return counts;
    }

    /** True when a managed computer of the customer has the MAC address (ResourceMACIP). */
    public boolean isManagedMacAddress(String macAddress, Long customerID) {
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)));
        query.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The MAC filter is combined with the criteria the query already holds, keeping the
        // managed and customer filters.
        query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false)));
        return count(query) > 0;
    }

    /** Computers with the same name and domain counted once for each copy beyond the first, for the customer. */
    public int getNoOfDuplicateComputersCount(Long customerId) {
        Map<String, Integer> seen = new HashMap<String, Integer>();
        int duplicates = 0;
        try {
            // Reads the Resource rows of the customer's computers; no managed filter is added.
            Iterator rows = SyMUtil.getPersistence().get(managedComputerQuery(customerCriteria(customerId))).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The key is name, backslash, domain, in lower case, so "PC1" in "CORP" and "pc1"
                // in "corp" collide. A null name or domain becomes the text "null".
                String key = (String.valueOf(row.get("NAME")) + "\\" + row.get("DOMAIN_NETBIOS_NAME")).toLowerCase();
                // Example: three rows keyed pc1\corp give 2, because the first copy is not
                // counted.
                if (seen.containsKey(key)) {
                    duplicates++;
                }
                // The stored value is never read; only the key's presence matters.
                seen.put(key, 1);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting duplicate computers", ex);
        }
        return duplicates;
    }

    /** The query of the named computers (Resource.NAME) with their OS details. */
    public SelectQuery getComputerDetails(ArrayList<String> computerList) {
        // Only builds the query; the caller runs it. Calling toArray means a null list throws
        // NullPointerException.
        return managedComputerQuery(new Criteria(Column.getColumn("Resource", "NAME"), computerList.toArray(), QueryConstants.IN, false));
    }

    /** The member computers of the branch office (in the domain when given) with the resource type, under the criteria. */
    public List getBranchComputerResourceIDs(Long branchOfficeID, String domainNBName, int targetType, Criteria criteria) {
        try {
            SelectQuery query = managedComputerQuery(criteria);
            // Joined from Resource, so only computers with a branch membership row remain.
            query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Adds this branch and RESOURCE_TYPE equal to targetType to the criteria already set
            // by managedComputerQuery.
            Criteria all = and(query.getCriteria(), new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, QueryConstants.EQUAL));
            if (domainNBName != null) {
                all = all.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBName, QueryConstants.EQUAL, false));
            }
            query.setCriteria(all);
            return resourceIDs(SyMUtil.getPersistence().get(query), "ManagedComputer");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the computers of branch " + branchOfficeID, ex);
        }
        return new ArrayList();
    }

    // ---- remote offices ----

    public String getRemoteOfficeName(Long resourceID) {
        // getRemoteOfficeDO returns null on failure, hence the null check. If the computer belongs
        // to several offices, the first row's name is returned.
        DataObject dataObject = getRemoteOfficeDO(resourceID);
        try {
            if (dataObject != null && !dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the remote office of " + resourceID, ex);
        }
        return null;
    }

    /** The remote office of the computer, when its distribution server routes it (ENABLE_DS_ROUTE). */
    public DataObject getRemoteOfficeWithDSEnabled(Long resourceId) {
        try {
            SelectQuery query = remoteOfficeQuery(resourceId);
            // Adds the ENABLE_DS_ROUTE filter to the computer criteria of remoteOfficeQuery rather
            // than replacing it. An empty object means the computer has no routing office.
            query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("BranchOfficeDetails", "ENABLE_DS_ROUTE"), Boolean.TRUE, QueryConstants.EQUAL)));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the remote office of " + resourceId, ex);
        }
        return null;
    }

    private DataObject getRemoteOfficeDO(Long resourceID) {
        try {
            return SyMUtil.getPersistence().get(remoteOfficeQuery(resourceID));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the remote office of " + resourceID, ex);
        }
        return null;
    }

    /**
     * Builds a query of BranchOfficeDetails joined to the computer's BranchMemberResourceRel rows,
     * selecting all columns. getRemoteOfficeDO runs it as is, and getRemoteOfficeWithDSEnabled
     * adds to its criteria.
     */
    private static SelectQuery remoteOfficeQuery(Long resourceID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        return query;
    }

    /** The distribution server asking is a member of the branch office and of the customer. */
    public boolean isValidRequestFromDS(long customerID, long resourceID, long branchOfficeID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // All three conditions must hold on one row. Example: a resource of the right customer
            // that belongs to another branch gives false.
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL)));
            return count(query) > 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the request of " + resourceID, ex);
        }
        // Returns false on failure, so an error rejects the request.
        return false;
    }

    // ---- domains ----

    private static SelectQuery managedDomainQuery(Criteria criteria) {
        // ManagedDomain is inner-joined to its Resource row, so a domain with no Resource row is
        // left out. All columns are selected, and null criteria leaves the query unfiltered.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Unlike the name helpers, any failure is wrapped in SyMException with code 1001 instead of
     * being logged.
     */
    public DataObject getManagedDomainDO(Criteria criteria) throws SyMException {
        try {
            return SyMUtil.getPersistence().get(managedDomainQuery(criteria));
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Collects Resource.NAME for each domain matching the criteria. It returns an empty list on
     * failure, so counts built on it, such as getADManagedDomainsCount, show 0 rather than an
     * error.
     */
    private List<String> domainNames(Criteria criteria) {
        List<String> names = new ArrayList<String>();
        try {
            Iterator rows = SyMUtil.getPersistence().get(managedDomainQuery(criteria)).getRows("Resource");
            while (rows.hasNext()) {
                names.add((String) ((Row) rows.next()).get("NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the managed domain names", ex);
        }
        return names;
    }

    public List<String> getManagedDomainNames(Criteria criteria) {
        return domainNames(criteria);
    }

    /**
     * Null criteria, so every managed domain is listed.
     */
    public List<String> getAllManagedDomainNames() {
        return domainNames(null);
    }

    /** The managed domains under the criteria, each as Properties of its Resource and ManagedDomain columns. */
    public List getAllManagedDomains(Criteria criteria) {
        List<Properties> domains = new ArrayList<Properties>();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(managedDomainQuery(criteria));
            Iterator rows = dataObject.getRows("ManagedDomain");
            while (rows.hasNext()) {
                Row domainRow = (Row) rows.next();
                // The Resource row is found by the domain's RESOURCE_ID inside the object already
                // loaded, without another query.
                Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Properties props = new Properties();
                // Resource columns go in first and ManagedDomain columns second, so a column in
                // both, such as RESOURCE_ID, ends with the ManagedDomain value. Null values are
                // skipped because Properties rejects them.
                for (Row row : new Row[]{resourceRow, domainRow}) {
                    if (row != null) {
                        for (Object column : row.getColumns()) {
                            if (row.get((String) column) != null) {
                                props.put(column, row.get((String) column));
                            }
                        }
                    }
                }
                domains.add(props);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the managed domains", ex);
        }
        return domains;
    }

    /**
     * Domains flagged IS_AD_DOMAIN true. Failures come back as an empty list from domainNames even
     * though SyMException is declared.
     */
    public List getADManagedDomainNames() throws com.me.devicemanagement.framework.server.exception.SyMException {
        return domainNames(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public int getADManagedDomainsCount() throws com.me.devicemanagement.framework.server.exception.SyMException {
        return getADManagedDomainNames().size();
    }

    /**
     * Workgroup domains are those with IS_AD_DOMAIN false; the count is the size of that list.
     */
    public int getWGManagedDomainsCount() {
        return domainNames(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.FALSE, QueryConstants.EQUAL)).size();
    }

    public List<String> getManagedDomainNamesWithSoMComputers() {
        return domainNames(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public List getManagedDomainsWithoutCredential() {
        return domainNames(new Criteria(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"), Boolean.FALSE, QueryConstants.EQUAL));
    }

    /** The domains whose credential failed its last validation (ManagedDomainCredentialRel.VALIDATION_STATUS false). */
    public List getPasswordChangedManagedDomains() {
        List<String> names = new ArrayList<String>();
        try {
            // The criteria names ManagedDomainCredentialRel before the join to it is added; both
            // are in place by the time the query runs.
            SelectQuery query = managedDomainQuery(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "VALIDATION_STATUS"), Boolean.FALSE, QueryConstants.EQUAL));
            query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (rows.hasNext()) {
                names.add((String) ((Row) rows.next()).get("NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the domains with changed passwords", ex);
        }
        return names;
    }

    /** Each managed domain (of the customer when given) as Properties of its Resource and ManagedDomain columns. */
    public List getAllManagedDomainProp() {
        return getAllManagedDomains(null);
    }

    public List getAllManagedDomainProp(Long customerID) {
        return getAllManagedDomains(customerCriteria(customerID));
    }

    /** The AD name of the managed domain with that NetBIOS name; the name itself when it has none. */
    public String getADDomainName(String domainName) {
        try {
            DataObject dataObject = getManagedDomainDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
            if (dataObject != null && !dataObject.isEmpty()) {
                Object adName = dataObject.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME");
                if (adName != null) {
                    return (String) adName;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the AD name of " + domainName, ex);
        }
        // Falls back to the given name when no domain matches, when AD_DOMAIN_NAME is null, or
        // when the lookup fails. For example, an unknown "WG1" returns "WG1".
        return domainName;
    }

    public String getDomainNameForResourceID(Long domainID) {
        return getComputerName(domainID);
    }

    /** The root credential of the computer's domain. */
    public String[] getCredentialsForResourceID(Long resourceId) {
        String domain = getNameSpaceForResourceID(resourceId);
        // Returns null when the computer's domain is unknown, and otherwise whatever
        // getCredentialsFromDomain returns for that domain name.
        return domain == null ? null : getCredentialsFromDomain(domain);
    }

    /** The customer's synchronised domains with the user name and the stored (encrypted) password of their credential. */
    public JSONObject getAllSynchDomainCredentials(Criteria criteria, long customerID) {
        JSONObject domains = new JSONObject();
        try {
            SelectQuery query = managedDomainQuery(criteria);
            // The two inner joins keep only domains that have a credential link pointing at an
            // existing Credential row.
            query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ManagedDomainCredentialRel");
            while (rows.hasNext()) {
                Row rel = (Row) rows.next();
                // Resource and Credential rows are matched by ID within the loaded object. A link
                // missing either row is skipped.
                Row resource = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Row credential = dataObject.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), rel.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                if (resource != null && credential != null) {
                    JSONObject entry = new JSONObject();
                    entry.put("userName", credential.get("CRD_USERNAME"));
                    entry.put("password", credential.get("CRD_PASSWORD"));
                    // Keyed by domain name, so if one domain has several links, the last one read
                    // wins.
                    domains.put((String) resource.get("NAME"), entry);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the domain credentials of customer " + customerID, ex);
        }
        return domains;
    }

    // ---- checks and settings ----

    public boolean isValidComputerName(String computerName) {
        // Allows 1 to 255 letters, digits, dots, underscores or hyphens. For example, "pc-01.corp"
        // passes, while "pc 01" (with a space) and "" fail.
        return computerName != null && computerName.matches("[A-Za-z0-9._-]{1,255}");
    }

    public boolean isValidDomainName(String domainName) {
        return domainName != null && domainName.matches("[A-Za-z0-9._-]{1,255}");
    }

    public boolean isAutoProxyDetectionEnabled() {
        // Boolean.parseBoolean gives false for null or any text other than true, so an unset
        // parameter means disabled.
        return Boolean.parseBoolean(getSoMParameter("AUTO_PROXY_DETECTION"));
    }

    /** The encryption type of the SoM passwords (SoM parameter SOM_ENC_TYPE); 8 when not yet set. */
    public int getEncType() {
        String encType = getSoMParameter("SOM_ENC_TYPE");
        // Unset gives 8. A stored value that is not a number throws NumberFormatException to the
        // caller, because nothing here catches it.
        return encType == null ? 8 : Integer.parseInt(encType);
    }

    public void updateEncType(int encType) {
        // Stored as text and read back by getEncType.
        updateSoMParameter("SOM_ENC_TYPE", String.valueOf(encType));
    }

    /** The firewall and DCOM check stored by the last run (SyM parameter FIREWALL_AND_DCOM_STATUS); -1 when clear or not yet run. */
    public int getFirewallAndDCoMStatus() {
        try {
            String status = SyMUtil.getSyMParameter("FIREWALL_AND_DCOM_STATUS");
            // Non-numeric text throws inside the try and also gives -1.
            return status == null ? -1 : Integer.parseInt(status);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the firewall status", ex);
        }
        return -1;
    }

    /** Hides the port-blocked message when the stored firewall check found nothing blocked. */
    public static void checkPortBlockedMessageDisabled() {
        try {
            // -1 is also what getFirewallAndDCoMStatus returns on a failed read, so a failed read
            // hides the message as well.
            if (getInstance().getFirewallAndDCoMStatus() == -1) {
                com.adventnet.sym.webclient.message.MessageProvider.getInstance().hideMessage("PORT_BLOCKED");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the port blocked message", ex);
        }
    }

    /** Whether the signed-in user closed the message (user parameter named after it). */
    public boolean isUserClosedMessage(String messageName, String messageGroup) {
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // The parameter name is group, underscore, message, then _CLOSED; for example, group
            // "SOM" and message "X" read SOM_X_CLOSED. Only "true", ignoring case, counts, so an
            // unset parameter means not closed.
            return "true".equalsIgnoreCase(SyMUtil.getUserParameter(userID, messageGroup + "_" + messageName + "_CLOSED"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the message state of " + messageName, ex);
        }
        return false;
    }

    /** Shows the SoM unification message only where it applies and computers are managed. */
    public void showHideSoMUnificationMessages(Long customerID) {
        try {
            com.adventnet.sym.webclient.message.MessageProvider provider = com.adventnet.sym.webclient.message.MessageProvider.getInstance();
            // Both must hold: the static flag set at start and at least one managed computer for
            // the customer. Otherwise the message is hidden, so clearing the flag hides it on the
            // next call.
            if (isSoMUnificationApplicable && getManagedComputersCount(customerID, null) > 0) {
                provider.unhideMessage("SOM_UNIFICATION");
            } else {
                provider.hideMessage("SOM_UNIFICATION");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while showing the SoM unification message", ex);
        }
    }

    /** Folder where agent set-ups are unpacked before they are sent: server home/agent-setup-temp. */
    public String getAgentSetupTempFolder() {
        // Based on server.home, or the working directory when it is unset. The folder is not
        // created here.
        return System.getProperty("server.home", ".") + File.separator + "agent-setup-temp";
    }

    /** Agent versions the distribution servers are not to be upgraded from (SoM parameter DS_AGENT_EXCLUDE_VERSIONS, comma separated). */
    public List<String> getDSAgentExcludeVersionList() {
        List<String> versions = new ArrayList<String>();
        String value = getSoMParameter("DS_AGENT_EXCLUDE_VERSIONS");
        if (value != null) {
            // Blank entries are dropped and the rest trimmed, so "1.0, ,2.0 " gives ["1.0",
            // "2.0"]. An unset parameter gives an empty list.
            for (String version : value.split(",")) {
                if (!version.trim().isEmpty()) {
                    versions.add(version.trim());
                }
            }
        }
        return versions;
    }

    /** The OS platforms of the managed computers: os_ids and os_list (id and name of each), os_list_size. */
    public static Map<String, Object> getOsPlatformDetails() {
        Map<String, Object> details = new HashMap<String, Object>();
        List<Integer> ids = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        String[] platformNames = {"", "Windows", "Mac", "Linux"};
        // Runs one count query per platform, three in all; index 0 of the names is unused so codes
        // 1 to 3 index them directly. Example: only Windows and Linux managed gives os_ids [1, 3],
        // os_list [Windows, Linux] and os_list_size 2.
        for (int platform = 1; platform <= 3; platform++) {
            if (count(managedComputerQuery(managedCriteria().and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform, QueryConstants.EQUAL)))) > 0) {
                ids.add(platform);
                names.add(platformNames[platform]);
            }
        }
        details.put("os_ids", ids);
        details.put("os_list", names);
        details.put("os_list_size", ids.size());
        return details;
    }

    /** The server's details for modern management: name, port and customer. */
    public HashMap getServerDetailsHashMap(Long customerID) {
        HashMap details = new HashMap();
        try {
            // Put first, so the customer is present even when a later lookup fails. Entries put
            // before a failure stay in the map.
            details.put("customerID", customerID);
            details.put("serverName", java.net.InetAddress.getLocalHost().getHostName());
            details.put("serverPort", ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());
            details.put("serverSSLPort", ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the server details", ex);
        }
        return details;
    }

    // ---- changes ----

    /** Adds a SoM row for each given computer into the service desk list of computers (SDPComputerApprovalRel). */
    public void addInSDPManagedComputer(Object[] resourceIDs, Long userID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            // One row per ID, all added in a single persistence.add call. A null array throws
            // inside the try and is only logged.
            for (Object resourceID : resourceIDs) {
                Row row = new Row("SDPComputerApprovalRel");
                row.set("RESOURCE_ID", resourceID);
                dataObject.addRow(row);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding service desk computers", ex);
        }
    }

    public void removeSDPComputers(Object[] resourceIDs, Long userID) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceIDs, QueryConstants.IN));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing service desk computers", ex);
        }
    }

    /** Removes the computers from management: ManagedComputer.MANAGED_STATUS becomes 63 (removed). */
    public void removeComputers(Object[] resourceIDs, Long userID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIDs, QueryConstants.IN));
            Iterator rows = dataObject.getRows("ManagedComputer");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // 63 marks the computer removed. MODIFIED_TIME is stamped because
                // scheduledCleanUpForDeletedComputer ages removed rows by it.
                row.set("MANAGED_STATUS", 63);
                row.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
            }
            // IDs with no ManagedComputer row are simply not in the object and are left alone.
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing computers", ex);
        }
    }

    /** Computers whose agent is installed (status 22) but not yet counted as managed become managed. */
    public void updateManagedStatusForInstalledComputers() {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // Leaves out rows already MANAGED and rows marked removed (63), so a removed computer
            // whose agent is still installed is not brought back.
            DataObject dataObject = persistence.get("ManagedComputer", getInstallationStatusCriteria(22)
                    .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.NOT_EQUAL))
                    .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 63, QueryConstants.NOT_EQUAL)));
            Iterator rows = dataObject.getRows("ManagedComputer");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("MANAGED_STATUS", MANAGED);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating managed status", ex);
        }
    }

    /** Deletes the resources of computers removed (status 63) more than the retention (SoM parameter DELETED_COMPUTER_RETENTION_DAYS, 30) ago. */
    public void scheduledCleanUpForDeletedComputer() {
        try {
            // Defaults to 30 when the parameter is unset or not a number.
            int days = getOrDefaultSoMParamValue("DELETED_COMPUTER_RETENTION_DAYS", 30, Integer.class);
            // Example: 30 days is 2,592,000,000 ms before now. The 24L makes the product long, so
            // large day counts do not overflow int.
            long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
            // Selects rows marked removed whose MODIFIED_TIME, stamped by removeComputers, is
            // older than the cutoff.
            List ids = resourceIDs(SyMUtil.getPersistence().get("ManagedComputer",
                    new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 63, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ManagedComputer", "MODIFIED_TIME"), before, QueryConstants.LESS_THAN))), "ManagedComputer");
            if (!ids.isEmpty()) {
                // Deletes the Resource rows themselves. When no ID qualifies, nothing is deleted.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(), QueryConstants.IN));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while cleaning up deleted computers", ex);
        }
    }

    /** Drops every branch-office-to-domain link (BranchToDomainRel). */
    public void deleteBranchDomainRelForAllCustomers() {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BranchToDomainRel", "BRANCH_OFFICE_ID"), null, QueryConstants.NOT_EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting branch domain links", ex);
        }
    }

    /** Records the time of the last SoM sync (SoM parameter SOM_LAST_SYNC_TIME) and rewrites the SoM properties file. */
    public void updateSoMLastSyncTimeAndRegenerateMeta() {
        updateSoMParameter("SOM_LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
        writeSoMPropsInFile();
    }

    /** Default unified sync settings of a new customer (CustomerParams UNIFIED_SYNC_ENABLED true). */
    public void addDefaultUnifiedSyncSettings(Long customerID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), "UNIFIED_SYNC_ENABLED", QueryConstants.EQUAL));
            // Adds the row only when the customer has none for UNIFIED_SYNC_ENABLED, so repeat
            // calls never duplicate it or overwrite a value already changed.
            if (persistence.get("CustomerParams", criteria).isEmpty()) {
                DataObject dataObject = persistence.constructDataObject();
                Row row = new Row("CustomerParams");
                row.set("CUSTOMER_ID", customerID);
                row.set("PARAM_NAME", "UNIFIED_SYNC_ENABLED");
                row.set("PARAM_VALUE", "true");
                dataObject.addRow(row);
                persistence.add(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding unified sync settings of " + customerID, ex);
        }
    }

    /** Stores the modern app of a computer (ModernAppDetails, keyed by RESOURCE_ID) from the properties. */
    public void addOrUpdateModernAppDetails(Properties props) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // RESOURCE_ID must be among the properties: it finds the existing row, and the loop
            // below sets it on a new one.
            Object resourceID = props.get("RESOURCE_ID");
            Criteria criteria = new Criteria(Column.getColumn("ModernAppDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("ModernAppDetails", criteria);
            Row row = dataObject.getRow("ModernAppDetails");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("ModernAppDetails");
            }
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                // Every property is copied as a column over the row. On update, columns absent
                // from props keep their stored values.
                row.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            // A new row goes through add and an existing one through update; mixing them up would
            // fail in the persistence.
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing modern app details " + props, ex);
        }
    }

    public DataObject getModernAppDO(Long resourceID) {
        try {
            return SyMUtil.getPersistence().get("ModernAppDetails", new Criteria(Column.getColumn("ModernAppDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading modern app details of " + resourceID, ex);
        }
        return null;
    }

    /** The computer's Resource and ManagedComputer rows; empty when it is not managed. */
    public DataObject checkForManagedComputerInfoInDB(com.me.dc.som.core.Computer computer) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // With the inner join, a computer known only as a Resource gives an empty object.
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Which computer matches is decided by SoMComputerUtil.computerCriteria. Exceptions
        // propagate, since this method declares Exception.
        query.setCriteria(SoMComputerUtil.computerCriteria(computer));
        return SyMUtil.getPersistence().get(query);
    }
}
