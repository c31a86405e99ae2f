package com.adventnet.sym.server.admin;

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
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The usage figures of the scope of management (MEDCTrackerSoMImpl), counted from the tables the
 * server keeps: the managed computers (ManagedComputer, Resource, Computer), their domains
 * (ManagedDomain), remote offices and distribution servers (BranchOfficeDetails,
 * BranchMemberResourceRel, DisServerDetails, BranchOfficeIPScope, DefaultBranchOffice,
 * AgentServerCommunicationDtl), the agents' last contact (AgentContact), agent protection
 * settings, modern management (ComputerToDeviceMapping, MDMEnrollmentSettings) and the approval
 * and friendly-name settings. A figure the product only counts as it happens (clicks, pushes,
 * changes of a remote office's settings, feedback) is the counter of that name in METrackParams.
 * A figure that cannot be read is logged and given as 0.
 */
public class SoMMETrackerUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /** ManagedComputer.MANAGED_STATUS of a managed computer; INSTALLATION_STATUS 22, agent installed. */
    private static final int MANAGED = 61;
    private static final int AGENT_INSTALLED = 22;

    // ---- helpers ----

    private static int count(SelectQuery query) {
        try {
            return DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting for the usage figures", ex);
            return 0;
        }
    }

    private static int count(String table, String column, Criteria criteria) {
        try {
            return DBUtil.getRecordCount(table, column, criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting " + table + " for the usage figures", ex);
            return 0;
        }
    }

    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.and(second));
    }

    /** The managed computers joined with Resource, and left with Computer. */
    private static SelectQuery managedQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.setCriteria(and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL), criteria));
        return query;
    }

    private static Criteria platformCriteria(Integer platform) {
        return platform == null ? null : new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform, QueryConstants.EQUAL);
    }

    private static DataObject managedComputers(Criteria criteria) throws Exception {
        SelectQuery query = managedQuery(criteria);
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("Computer", "*"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
        return SyMUtil.getPersistence().get(query);
    }

    /** The names (lower case) of the managed domains that are Active Directory domains. */
    private static Set<String> adDomainNames() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.EQUAL));
        Set<String> names = new HashSet<String>();
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
        while (rows.hasNext()) {
            Object name = ((Row) rows.next()).get("NAME");
            if (name != null) {
                names.add(name.toString().toLowerCase());
            }
        }
        return names;
    }

    private static int countInADDomains(DataObject computers, boolean inAD) throws Exception {
        Set<String> adDomains = adDomainNames();
        int count = 0;
        Iterator rows = computers.getRows("Resource");
        while (rows.hasNext()) {
            Object domain = ((Row) rows.next()).get("DOMAIN_NETBIOS_NAME");
            boolean isAD = domain != null && adDomains.contains(domain.toString().toLowerCase());
            if (isAD == inAD) {
                count++;
            }
        }
        return count;
    }

    /** The remote offices (BRANCH_OFFICE_ID) that have, or have not, a distribution server. */
    private static List remoteOffices(boolean withDS) throws Exception {
        List ids = new ArrayList();
        Iterator rows = SyMUtil.getPersistence().get("BranchOfficeDetails", (Criteria) null).getRows("BranchOfficeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (Boolean.TRUE.equals(row.get("HAS_MASTERAGENT")) == withDS) {
                ids.add(row.get("BRANCH_OFFICE_ID"));
            }
        }
        return ids;
    }

    private static Criteria inRemoteOffices(List branchOfficeIDs) {
        return new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeIDs.isEmpty() ? new Object[]{-1L} : branchOfficeIDs.toArray(), QueryConstants.IN);
    }

    private static SelectQuery remoteOfficeComputersQuery(boolean withDS) throws Exception {
        SelectQuery query = managedQuery(inRemoteOffices(remoteOffices(withDS)));
        query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return query;
    }

    /** The server's own version of the agent (DCServerInfo.AGENT_VERSION) or of the distribution server (product property). */
    private static String serverAgentVersion() throws Exception {
        DataObject serverInfo = SyMUtil.getPersistence().get("DCServerInfo", (Criteria) null);
        Object version = serverInfo.isEmpty() ? null : serverInfo.getFirstValue("DCServerInfo", "AGENT_VERSION");
        return version == null ? SyMUtil.getProductProperty("agentversion") : version.toString();
    }

    // ---- computers ----

    /** The managed computers (of the platform, when given) in Active Directory domains (inAD) or in the others. */
    public int getManagedComputersCountForDomainType(boolean inAD, Integer platform) {
        try {
            return countInADDomains(managedComputers(platformCriteria(platform)), inAD);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the computers by domain type", ex);
            return 0;
        }
    }

    /** The managed computers of the platform with the managed status given, the current customer's scope left aside. */
    public int getSOMManagedComputerCountOfOS(String domainName, Integer managedStatus, int platform) {
        SelectQuery query = managedQuery(platformCriteria(platform));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), managedStatus, QueryConstants.EQUAL)
                .and(platformCriteria(platform));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        return count(query);
    }

    /** The managed computers of the platform counted by OS name (Computer.OS_NAME; "--" when unknown). */
    private static Map<String, Integer> countByOSName(int platform) throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Iterator rows = managedComputers(platformCriteria(platform)).getRows("Computer");
        while (rows.hasNext()) {
            Object osName = ((Row) rows.next()).get("OS_NAME");
            String key = osName == null ? "--" : osName.toString();
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
        }
        return counts;
    }

    /** The Linux (platform) computers by OS name: [Red Hat ones, SUSE ones, the others]. */
    public List<Map<String, Integer>> getLinuxComputerCountGroupedByOS(int platform) {
        List<Map<String, Integer>> grouped = new ArrayList<Map<String, Integer>>();
        Map<String, Integer> redHat = new LinkedHashMap<String, Integer>();
        Map<String, Integer> suse = new LinkedHashMap<String, Integer>();
        Map<String, Integer> others = new LinkedHashMap<String, Integer>();
        try {
            for (Map.Entry<String, Integer> entry : countByOSName(platform).entrySet()) {
                String name = entry.getKey().toLowerCase();
                Map<String, Integer> target = name.contains("red hat") || name.contains("redhat") ? redHat : (name.contains("suse") ? suse : others);
                target.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while grouping the Linux computers", ex);
        }
        grouped.add(redHat);
        grouped.add(suse);
        grouped.add(others);
        return grouped;
    }

    /** The Mac computers by OS name. */
    public Map<String, Integer> getMACComputerCountGroupedByPackType() {
        try {
            return countByOSName(2);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while grouping the Mac computers", ex);
            return new LinkedHashMap<String, Integer>();
        }
    }

    /** The Windows computers by OS name. */
    public Map<String, Integer> getWindowsComputerCountGroupedBySP() {
        try {
            return countByOSName(1);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while grouping the Windows computers", ex);
            return new LinkedHashMap<String, Integer>();
        }
    }

    /**
     * The computers whose installed agent is not at the server's version; with inDSOffices, only
     * those in remote offices with a distribution server.
     */
    public int getAgentNotUpgradedComputers(boolean inDSOffices) {
        try {
            String version = serverAgentVersion();
            if (version == null) {
                return 0;
            }
            SelectQuery query = inDSOffices ? remoteOfficeComputersQuery(true) : managedQuery(null);
            query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), AGENT_INSTALLED, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), version, QueryConstants.NOT_EQUAL))));
            return count(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the agents not upgraded", ex);
            return 0;
        }
    }

    /** The managed computers in no remote office (BranchMemberResourceRel). */
    public int getLocalOfficeComputersCount() {
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), null, QueryConstants.EQUAL)));
        return count(query);
    }

    /** The managed computers in remote offices with (withDS) or without a distribution server. */
    public int getComputersCountForROType(boolean withDS) {
        try {
            return count(remoteOfficeComputersQuery(withDS));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the computers of remote offices", ex);
            return 0;
        }
    }

    /** As getComputersCountForROType, only the computers in Active Directory domains. */
    public int getADComputersCountForROType(boolean withDS) {
        try {
            SelectQuery query = remoteOfficeComputersQuery(withDS);
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            return countInADDomains(SyMUtil.getPersistence().get(query), true);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the AD computers of remote offices", ex);
            return 0;
        }
    }

    /** The managed computers that also host a distribution server. */
    public int getComputersWithDSAndAgent() {
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "DisServerDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    /**
     * The managed computers whose agent last contacted the server from fromDays to toDays days
     * ago (both included); toDays 0 for more than fromDays days ago.
     */
    public int getComputersNotContactedWithinRange(int fromDays, int toDays) {
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), now - fromDays * day, QueryConstants.LESS_EQUAL);
        if (toDays > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), now - (toDays + 1) * day, QueryConstants.GREATER_THAN));
        }
        query.setCriteria(and(query.getCriteria(), criteria));
        return count(query);
    }

    /** The counter of that name that the product keeps (METrackParams.PARAM_VALUE); "0" when it has none. */
    public String getSoMMETrackParams(String paramName) {
        try {
            DataObject param = SyMUtil.getPersistence().get("METrackParams", new Criteria(Column.getColumn("METrackParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            Object value = param.isEmpty() ? null : param.getFirstValue("METrackParams", "PARAM_VALUE");
            return value == null ? "0" : value.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the usage counter " + paramName, ex);
            return "0";
        }
    }

    private int counter(String paramName) {
        try {
            return Integer.parseInt(getSoMMETrackParams(paramName).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The error codes (ManagedComputerToErrCode) of the computers under the criteria (on
     * METrackManagedComputer, the computers the agent installation of the period touched), each
     * with its number of computers.
     */
    public JSONObject getErrorCodeJSONObject(Criteria criteria) {
        JSONObject errorCodes = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("METrackManagedComputer"));
            query.addJoin(new Join("METrackManagedComputer", "ManagedComputerToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("METrackManagedComputer", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputerToErrCode", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputerToErrCode", "ERROR_CODE"));
            query.setCriteria(criteria);
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("ManagedComputerToErrCode");
            while (rows.hasNext()) {
                String code = String.valueOf(((Row) rows.next()).get("ERROR_CODE"));
                Object seen = errorCodes.get(code);
                errorCodes.put(code, seen == null ? 1 : ((Integer) seen) + 1);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the agent installation error codes", ex);
        }
        return errorCodes;
    }

    // ---- remote offices and distribution servers ----

    /** The remote offices with (withDS) or without a distribution server. */
    public int getRemoteOfficeCountForType(boolean withDS) {
        try {
            return remoteOffices(withDS).size();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the remote offices", ex);
            return 0;
        }
    }

    /** The remote offices (only those with a distribution server, when withDS) without a managed computer. */
    public int getNonManagedRemoteOffices(boolean withDS) {
        try {
            List offices = withDS ? remoteOffices(true) : new ArrayList(remoteOffices(true));
            if (!withDS) {
                offices.addAll(remoteOffices(false));
            }
            SelectQuery query = managedQuery(inRemoteOffices(offices));
            query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "*"));
            Set managed = new HashSet();
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("BranchMemberResourceRel");
            while (rows.hasNext()) {
                managed.add(((Row) rows.next()).get("BRANCH_OFFICE_ID"));
            }
            int count = 0;
            for (Object office : offices) {
                if (!managed.contains(office)) {
                    count++;
                }
            }
            return count;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the remote offices without managed computers", ex);
            return 0;
        }
    }

    /** The distribution servers whose version differs from the server's (product property distributionserversion). */
    public int getDSVersionMismatch() {
        String version = SyMUtil.getProductProperty("distributionserversion");
        if (version == null) {
            return 0;
        }
        return count("DisServerDetails", "RESOURCE_ID", new Criteria(Column.getColumn("DisServerDetails", "DS_VERSION"), version, QueryConstants.NOT_EQUAL));
    }

    /** Whether the server has a secondary (external) address for the agents (DCServerInfo.SERVER_SEC_IPADDR). */
    public boolean isPublicIPConfigured() {
        try {
            DataObject serverInfo = SyMUtil.getPersistence().get("DCServerInfo", (Criteria) null);
            Object address = serverInfo.isEmpty() ? null : serverInfo.getFirstValue("DCServerInfo", "SERVER_SEC_IPADDR");
            return address != null && !address.toString().trim().isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the server's secondary address", ex);
            return false;
        }
    }

    public int getNoOfReplicationChangedRO() {
        return counter("RepInterChanged");
    }

    public int getNoOfDataTransferChangedRO() {
        return counter("DataTransChanged");
    }

    /** The remote offices whose agents talk to the server over HTTPS (AgentServerCommunicationDtl.IS_HTTPS). */
    public int getNoOfSecuredRO() {
        return count("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID", new Criteria(Column.getColumn("AgentServerCommunicationDtl", "IS_HTTPS"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public int getNoOfProxyConfiguredRO() {
        return counter("ProxyConfigured");
    }

    public int getNoOfDNSConfiguredDis() {
        return counter("DSDNSConfigured");
    }

    public int getNoOfPortChangedDis() {
        return counter("DSPortChanged");
    }

    public int getNoOfApacheUpgradeFailedDis() {
        return counter("DSApacheUpgradeFailCount");
    }

    /** Whether a customer places the computers of no remote office in a default remote office (DefaultBranchOffice). */
    public boolean isDefaultRemoteOfficeEnabled() {
        return count("DefaultBranchOffice", "CUSTOMER_ID", null) > 0;
    }

    /** The IP ranges that place computers in remote offices (BranchOfficeIPScope). */
    public int getNoOfIPScopesConfigured() {
        return count("BranchOfficeIPScope", "IP_SCOPE_ID", null);
    }

    // ---- computers also under modern management (ComputerToDeviceMapping) ----

    private static SelectQuery mappedQuery(Integer platform, boolean withAgent) {
        SelectQuery query = managedQuery(platformCriteria(platform));
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), AGENT_INSTALLED,
                withAgent ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL)));
        return query;
    }

    /** The managed computers also managed as devices. */
    public int getUEMCommonDeviceCount() {
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    public int getUEMDCOSDDeviceCount() {
        return counter("DC_OSD");
    }

    /** The computers of the platform managed both by the agent and as devices. */
    public int getUEMDCMDMDeviceCount(int platform) {
        return count(mappedQuery(platform, true));
    }

    /** The computers of the platform managed by the agent only. */
    public int getUEMDCDeviceCount(int platform) {
        return getECAgentOnlyCount(null, platform);
    }

    public int getUEMOSDDeploymentCount() {
        return counter("OSD_ONLY");
    }

    public int NSRequestFailedForModernMgmt() {
        return counter("NS_REQ_FAILED");
    }

    public int getModernMgmtOnBoardingErrorCodes() {
        return counter("UEM_ONBOARD_ERROR");
    }

    /** The computers (of the customer, when given) of the platform managed by the agent and not as devices. */
    public int getECAgentOnlyCount(Long customerID, int platform) {
        SelectQuery query = managedQuery(platformCriteria(platform));
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), null, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), AGENT_INSTALLED, QueryConstants.EQUAL));
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(and(query.getCriteria(), criteria));
        return count(query);
    }

    /** The computers (of the customer, when given) of the platform managed both by the agent and as devices. */
    public int getECMDMAgentsCount(Long customerID, int platform) {
        SelectQuery query = mappedQuery(platform, true);
        if (customerID != null) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        }
        return count(query);
    }

    /** The computers (of the customer, when given) of the platform managed as devices without the agent. */
    public int getMDMOnlyAgentCount(Long customerID, int platform) {
        SelectQuery query = mappedQuery(platform, false);
        if (customerID != null) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        }
        return count(query);
    }

    /**
     * The customers' modern management settings (MDMEnrollmentSettings): enabled/disabled for
     * Windows and Mac, and settings switched on (ENROLLMENT_SETTINGS_STATUS 1) or not; the Mac
     * notification window's method counters come from METrackParams.
     */
    public Map<String, Integer> getMDMProfileSettingsSummary() {
        Map<String, Integer> summary = new HashMap<String, Integer>();
        String table = "MDMEnrollmentSettings";
        summary.put("enabledForWinCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENABLE_FOR_WINDOWS"), Boolean.TRUE, QueryConstants.EQUAL)));
        summary.put("disabledForWinCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENABLE_FOR_WINDOWS"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        summary.put("enabledForMacCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENABLE_FOR_MAC"), Boolean.TRUE, QueryConstants.EQUAL)));
        summary.put("disabledForMacCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENABLE_FOR_MAC"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        summary.put("enrollmentSettingsEnabledCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENROLLMENT_SETTINGS_STATUS"), 1, QueryConstants.EQUAL)));
        summary.put("enrollmentSettingsDisabledCount", count(table, "SETTINGS_ID", new Criteria(Column.getColumn(table, "ENROLLMENT_SETTINGS_STATUS"), 1, QueryConstants.NOT_EQUAL)));
        summary.put("notificationWindowForceMethodCount", counter("Mac_Notification_Window_Force_Count"));
        summary.put("notificationWindowReminderMethodCount", counter("Mac_Notification_Window_Reminder_Count"));
        return summary;
    }

    public int getNotificationWindowModifiedCount() {
        return counter("Mac_Notification_Window_Modified");
    }

    public int getPushMDMProfileCount() {
        return counter("pushMdmProfile");
    }

    /** The computers reported with the MDM vendor type (0 none, 2 a third party's): the counters No_MDM_Installed_Count and thirdPartMDMCount. */
    public int getMDMVendorCount(Integer vendorType) {
        return counter(vendorType != null && vendorType == 2 ? "thirdPartMDMCount" : "No_MDM_Installed_Count");
    }

    /** The feedback given on the action (e.g. REMOVE_COMPUTER) of computers shared with modern management. */
    public int getSoMActionsFeedbacks(String action) {
        return counter(action + "_FEEDBACK");
    }

    // ---- approval, agent protection, friendly names, service desk ----

    public int getWFAClickCount() {
        return counter("wfaclickcount");
    }

    public DataObject getGlobalAgentProtSettingDO() throws Exception {
        return SyMUtil.getPersistence().get("GlobalAgentProtectionSettings", (Criteria) null);
    }

    public DataObject getCustAgentProtSettingDO() throws Exception {
        return SyMUtil.getPersistence().get("AgentProtectionSettings", (Criteria) null);
    }

    /** The customers whose agents may not be stopped (AgentProtectionSettings.AGENT_STOP_RESTRICT 1). */
    public int getExplicitAgentStopSettCount() {
        return count("AgentProtectionSettings", "CUSTOMER_ID", new Criteria(Column.getColumn("AgentProtectionSettings", "AGENT_STOP_RESTRICT"), 1, QueryConstants.EQUAL));
    }

    /** The customers whose agents may not be uninstalled (AgentProtectionSettings.AGENT_UNINSTALL_RESTRICT 1). */
    public int getExplicitUninstallSettCount() {
        return count("AgentProtectionSettings", "CUSTOMER_ID", new Criteria(Column.getColumn("AgentProtectionSettings", "AGENT_UNINSTALL_RESTRICT"), 1, QueryConstants.EQUAL));
    }

    /** The agent protection properties set apart from the settings (AgentProtectionProps); empty when none can be read. */
    public DataObject getAgentProtectionPropsDO() {
        try {
            return SyMUtil.getPersistence().get("AgentProtectionProps", (Criteria) null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the agent protection properties", ex);
            return new WritableDataObject();
        }
    }

    /** Attempts to uninstall protected agents: computersCount, totalUninstallCount, maxCountInSingleMachine (counters). */
    public HashMap getUninstallSummary() {
        HashMap summary = new HashMap();
        summary.put("computersCount", getSoMMETrackParams("tcompcnt"));
        summary.put("totalUninstallCount", getSoMMETrackParams("tuninscnt"));
        summary.put("maxCountInSingleMachine", getSoMMETrackParams("mxunin1comp"));
        return summary;
    }

    /** Views of the one-time passwords of agent protection: mobileViewCount, serverViewCount and the last views (counters). */
    public HashMap getOTPViewSummary() {
        HashMap summary = new HashMap();
        summary.put("mobileViewCount", getSoMMETrackParams("mvcnt"));
        summary.put("serverViewCount", getSoMMETrackParams("svcnt"));
        summary.put("serverLastOTPViewed", getSoMMETrackParams("svtime"));
        summary.put("mobileLastOTPViewed", getSoMMETrackParams("mvtime"));
        return summary;
    }

    /** The customer's computers named by the friendly-name settings (CustomerParams setcnt). */
    public String getDFNSyntaxGeneratedCount(Long customerID) {
        return customerParam(customerID, "setcnt");
    }

    /** The customer's computers whose friendly name was typed by hand (CustomerParams mancnt). */
    public String getDFNManuallyUpdatedCount(Long customerID) {
        return customerParam(customerID, "mancnt");
    }

    private static String customerParam(Long customerID, String paramName) {
        try {
            DataObject param = SyMUtil.getPersistence().get("CustomerParams", new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL)));
            Object value = param.isEmpty() ? null : param.getFirstValue("CustomerParams", "PARAM_VALUE");
            return value == null ? "0" : value.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading " + paramName + " of customer " + customerID, ex);
            return "0";
        }
    }

    public int getNoOfDuplicateComputersCount(Long customerID) {
        return SoMUtil.getInstance().getNoOfDuplicateComputersCount(customerID);
    }

    /** The most copies of one computer (same name and domain) among the customer's managed computers. */
    public int getMaximumDuplicateOfComputer(Long customerID) {
        try {
            Map<String, Integer> copies = new HashMap<String, Integer>();
            int max = 0;
            Iterator rows = managedComputers(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String key = (row.get("NAME") + "\\" + row.get("DOMAIN_NETBIOS_NAME")).toLowerCase();
                int seen = copies.containsKey(key) ? copies.get(key) + 1 : 1;
                copies.put(key, seen);
                max = Math.max(max, seen);
            }
            return max > 1 ? max : 0;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the copies of computers of customer " + customerID, ex);
            return 0;
        }
    }

    /** The customer's computers declined in approval (SoMYetToApprove, status 2). */
    public int getNoOfRejectionComputersCount(Long customerID) {
        return count("SoMYetToApprove", "RESOURCE_ID", new Criteria(Column.getColumn("SoMYetToApprove", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), 2, QueryConstants.EQUAL)));
    }

    /** The most declined copies of one computer name among the customer's declined computers. */
    public int getMaximumRejectionOfComputer(Long customerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoMYetToApprove"));
            query.addJoin(new Join("SoMYetToApprove", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SoMYetToApprove", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), 2, QueryConstants.EQUAL)));
            Map<String, Integer> copies = new HashMap<String, Integer>();
            int max = 0;
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String key = (row.get("NAME") + "\\" + row.get("DOMAIN_NETBIOS_NAME")).toLowerCase();
                int seen = copies.containsKey(key) ? copies.get(key) + 1 : 1;
                copies.put(key, seen);
                max = Math.max(max, seen);
            }
            return max;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the declined computers of customer " + customerID, ex);
            return 0;
        }
    }

    /** Whether the view shows the friendly name column: the counter "&lt;view&gt;_DFN" the console keeps ("0" when never shown). */
    public String getDeviceFriendlyNameColumnStatus(String viewName) {
        return getSoMMETrackParams(viewName + "_DFN");
    }

    /** The managed computers not handed to the service desk (SDPComputerApprovalRel). */
    public int getUEMSOnlyManagedDevicesCount() {
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "SDPComputerApprovalRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), null, QueryConstants.EQUAL)));
        return count(query);
    }

    /** The computers the service desk holds that are not managed here. */
    public int getITSMOnlyManagedDevicesCount() {
        return Math.max(0, count("SDPComputerApprovalRel", "RESOURCE_ID", null) - getUEMSandITSMManagedDevicesCount());
    }

    /** The managed computers the service desk also holds. */
    public int getUEMSandITSMManagedDevicesCount() {
        SelectQuery query = managedQuery(null);
        query.addJoin(new Join("ManagedComputer", "SDPComputerApprovalRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    public int getUninstallAgentAssetDataPostClickCount() {
        return counter("assetDataPostClickCount");
    }

    public int getSDPtoDCLicenseAlertClickCount() {
        return counter("sdpToDCLicensePurchaseAlertClickCount");
    }
}
