/*
 * Builds queries and counts over the managed computers and keeps the SoM parameters.
 * managedComputerQuery joins ManagedComputer with Resource and, left, Computer; managedCriteria,
 * customerCriteria and the null-tolerant and() assemble its criteria, and restrictToLogin narrows
 * it to a login's mapped computers. count turns failures into 0, and most public reads log an
 * exception and answer null, false, 0 or an empty result instead of throwing. One instance comes
 * from getInstance, while the protected static helpers also serve other classes of the package.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scope of management (SoM): the computers the server manages (ManagedComputer with Resource),
 * their domains and counts, and the SoM parameters (SoMParams).
 */
public class SoMCoreUtil {

    /**
     * Protected so that subclasses log to the same SoMLogger as the rest of the package.
     */
    protected static Logger logger = Logger.getLogger("SoMLogger");

    /** ManagedComputer.MANAGED_STATUS of a managed computer. */
    public static final int MANAGED = 61;

    /**
     * Set once by the synchronized getInstance.
     */
    private static SoMCoreUtil soMCoreUtil = null;

    /** End-of-life Windows versions; each matches Computer.OS_NAME by its pattern. */
    public enum OS_NAME {
        /**
         * Each pattern is matched with LIKE and case ignored in eolCriteria, so *Vista* takes any
         * OS name containing Vista.
         */
        WINDOWS_10("*Windows 10*"), WINDOWS_7("*Windows 7*"), WINDOWS_XP("*Windows XP*"), WINDOWS_VISTA("*Vista*");

        private final String pattern;

        OS_NAME(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Protected, so instances come from getInstance or a subclass.
     */
    protected SoMCoreUtil() {
    }

    public static synchronized SoMCoreUtil getInstance() {
        if (soMCoreUtil == null) {
            soMCoreUtil = new SoMCoreUtil();
        }
        return soMCoreUtil;
    }

    // ---- SoM parameters ----

    public static String getSoMParameter(String paramName) {
        // Answers the first PARAM_VALUE of the name, or null when the parameter is absent or the
        // read fails.
        try {
            Criteria criteria = new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("SoMParams", criteria);
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("SoMParams", "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading SoM parameter " + paramName, ex);
        }
        return null;
    }

    public static void updateSoMParameter(String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("SoMParams", criteria);
            Row row = dataObject.getRow("SoMParams");
            // No row for the name means the parameter is new and is inserted; otherwise only its
            // value is replaced.
            if (row == null) {
                row = new Row("SoMParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating SoM parameter " + paramName, ex);
        }
    }

    public static void deleteSoMParameter(String paramName) {
        try {
            // The criterion names a SoMParams column, so only rows of that table with the name are
            // deleted.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting SoM parameter " + paramName, ex);
        }
    }

    // ---- queries on the managed computers ----

    /** The managed computers of the current customer. */
    public Criteria getScopeCriteria() {
        // Any MANAGED_STATUS other than 61 is outside the scope.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL);
        // Without a current customer no customer filter is added, and managed computers of every
        // customer match.
        Long customerID = currentCustomerID();
        if (customerID != null) {
            SelectQuery customerResources = new SelectQueryImpl(Table.getTable("Resource"));
            customerResources.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            customerResources.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // The customer test is a subquery of the customer's resource ids, so the criteria
            // holds only ManagedComputer columns and needs no join with Resource.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), new DerivedColumn("RESOURCE_ID", customerResources), QueryConstants.IN));
        }
        return criteria;
    }

    /**
     * Any failure to read the current customer gives null, which the callers take as no customer
     * filter.
     */
    protected static Long currentCustomerID() {
        try {
            return CustomerInfoUtil.getInstance().getCustomerId();
        } catch (Exception ex) {
            return null;
        }
    }

    /** ManagedComputer joined with Resource (and, left, Computer), every column, under the criteria. */
    protected static SelectQuery managedComputerQuery(Criteria criteria) {
        // The inner join keeps only ManagedComputer rows that have a Resource. The left join keeps
        // computers without a Computer row, though a criterion on a Computer column, such as
        // OS_PLATFORM, drops them.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Selects the columns of every joined table, so callers can read Resource, ManagedComputer
        // and Computer rows from the result.
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * A failed count answers 0, which looks the same as no matches.
     */
    protected static int count(SelectQuery query) {
        try {
            return DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting", ex);
        }
        return 0;
    }

    /**
     * Either side may be null: and(null, c) gives c, and and(null, null) gives null, so optional
     * filters can be chained.
     */
    protected static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.and(second));
    }

    protected static Criteria managedCriteria() {
        return new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL);
    }

    protected static Criteria customerCriteria(Long customerID) {
        // A null customer gives no criterion, which and() then skips.
        return customerID == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    }

    /** Narrows the query to the computers mapped to the login, unless the login manages all computers. */
    protected static void restrictToLogin(SelectQuery query, Long loginID, Boolean hasAllComputerScope) {
        // A given hasAllComputerScope decides the scope; otherwise a missing login counts as all
        // computers, and only a known login is checked against DCCoreUserHandler.
        try {
            boolean all = hasAllComputerScope != null ? hasAllComputerScope
                    : loginID == null || com.adventnet.sym.server.authentication.DCCoreUserHandler.isUserManagingAllComputers(loginID);
            if (!all && loginID != null) {
                // The join is made on ManagedComputer, so the query must already contain that
                // table, as managedComputerQuery builds it.
                query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL)));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the scope of login " + loginID, ex);
        }
    }

    public String getComputerName(Long resourceId) {
        try {
            // Answers the Resource NAME of the id, or null when the lookup fails.
            return (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the name of " + resourceId, ex);
        }
        return null;
    }

    public String getNameSpaceForResourceID(Long resourceID) {
        try {
            return (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceID, "DOMAIN_NETBIOS_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the domain of " + resourceID, ex);
        }
        return null;
    }

    /**
     * The base query has no status filter, so any ManagedComputer row with this id counts,
     * whatever its MANAGED_STATUS.
     */
    public boolean isAvailableInMgdComputer(Long resourceID) {
        return count(managedComputerQuery(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL))) > 0;
    }

    public DataObject getManagedComputerDO(Join join, Criteria criteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            if (join != null) {
                // The extra join is added after Resource, so it may join on either ManagedComputer
                // or Resource columns.
                query.addJoin(join);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The caller's criteria is always combined with MANAGED_STATUS 61, and a null criteria
            // leaves only that test.
            query.setCriteria(and(managedCriteria(), criteria));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the managed computers", ex);
        }
        return null;
    }

    /** Every computer the server knows (managed or not) under the criteria. */
    public DataObject getAllSoMComputer(Criteria criteria) {
        try {
            // The base query joins ManagedComputer, so only computers with a ManagedComputer row
            // are returned, whatever their status; a null criteria returns them all.
            return SyMUtil.getPersistence().get(managedComputerQuery(criteria));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the computers", ex);
        }
        return null;
    }

    /** Managed computers of the current customer, in the domain when one is given. */
    public int getManagedComputersCount(String domainName) {
        // A missing current customer gives no customer filter, so computers of every customer are
        // counted.
        Criteria criteria = and(managedCriteria(), customerCriteria(currentCustomerID()));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        return count(managedComputerQuery(criteria));
    }

    /** The computers with the agent install status (any status when null), for the customer and login. */
    public int getSOMTargetStatusCount(Integer installStatus, Long branchOfficeID, String domainName, Integer osPlatform,
                                       Long customerID, Criteria criteria, Long loginID, String computerName) {
        // The counts start from the caller's criteria, which may be null. No managed-status test
        // is added, so any MANAGED_STATUS counts.
        Criteria all = criteria;
        if (installStatus != null) {
            all = and(all, new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), installStatus, QueryConstants.EQUAL));
        }
        if (domainName != null) {
            all = and(all, new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        if (osPlatform != null) {
            all = and(all, new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL));
        }
        if (computerName != null) {
            all = and(all, new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false));
        }
        all = and(all, customerCriteria(customerID));
        SelectQuery query = managedComputerQuery(all);
        if (branchOfficeID != null) {
            // The branch-office join hangs on Resource, and its test is added to the criteria
            // already on the query.
            query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL)));
        }
        // The login filter comes last, so it applies on top of every other filter.
        restrictToLogin(query, loginID, null);
        return count(query);
    }

    /** Managed computers of the platform (Computer.OS_PLATFORM) that the login may see. */
    public int getSystemCountByPlatform(Long customerID, Long loginID, Boolean hasAllMgdComputerScope, int osPlatform) {
        // managedCriteria is never null, so and() always yields a criteria here and the direct
        // .and on its result is fine. The OS_PLATFORM test drops computers without a Computer row.
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID))
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL)));
        restrictToLogin(query, loginID, hasAllMgdComputerScope);
        return count(query);
    }

    /**
     * ORs one LIKE test for each version: WINDOWS_7 and WINDOWS_XP give OS_NAME like *Windows 7*
     * or like *Windows XP*. An empty array gives null.
     */
    protected static Criteria eolCriteria(OS_NAME[] osNames) {
        Criteria criteria = null;
        for (OS_NAME osName : osNames) {
            Criteria one = new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.getPattern(), QueryConstants.LIKE, false);
            criteria = criteria == null ? one : criteria.or(one);
        }
        return criteria;
    }

    /** Managed computers that run the end-of-life Windows version named (an OS_NAME). */
    public int getEoLSystemCount(Long customerID, Long loginID, Boolean hasAllMgdComputerScope, String osName) {
        // osName must be the name of a constant, such as WINDOWS_7; other text makes valueOf throw
        // IllegalArgumentException out of this method.
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID))
                .and(eolCriteria(new OS_NAME[]{OS_NAME.valueOf(osName)})));
        restrictToLogin(query, loginID, hasAllMgdComputerScope);
        return count(query);
    }

    /** Managed computers of the customer that the login may see and that run any end-of-life Windows version. */
    public int getEosOSDeviceCount(Long customerID, Long loginID) {
        // Uses all four patterns, so a computer on any of the listed versions counts.
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)).and(eolCriteria(OS_NAME.values())));
        restrictToLogin(query, loginID, null);
        return count(query);
    }

    /** The logins that have a managed computer of the customer running one of the versions mapped to them. */
    public Set getEoLSystemMappedUsers(Long customerID, Criteria installedTimeCriteria, OS_NAME[] osNames) {
        Set users = new HashSet();
        try {
            // installedTimeCriteria may be null and is then skipped by and().
            SelectQuery query = managedComputerQuery(and(and(managedCriteria(), customerCriteria(customerID)).and(eolCriteria(osNames)), installedTimeCriteria));
            // The inner join leaves out computers mapped to no login, and the set keeps each login
            // once even when several of its computers match.
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                users.add(((Row) rows.next()).get("LOGIN_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the users of end-of-life computers", ex);
        }
        return users;
    }

    /** Records, for each user, that the smart adviser is to be shown (user parameter SHOW_SMART_ADVISER). */
    public void changeShowAdvisorStatus(Set allUsersSet, Long customerID) {
        // Each user has its own try, so one failure does not stop the others; customer 5 gives the
        // parameter SHOW_SMART_ADVISER_5.
        for (Object loginID : allUsersSet) {
            try {
                SyMUtil.updateUserParameter((Long) loginID, "SHOW_SMART_ADVISER_" + customerID, "true");
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while setting the smart adviser status of " + loginID, ex);
            }
        }
    }

    public String getSmartAdviserStatusUserParam(Long customerID) {
        // The same name that changeShowAdvisorStatus writes, so readers and the writer agree.
        return "SHOW_SMART_ADVISER_" + customerID;
    }

    public boolean isSmartAdvRediretionEnabled() {
        // A missing parameter parses as false; only "true", with case ignored, enables it.
        return Boolean.parseBoolean(getSoMParameter("SMART_ADVISER_REDIRECTION"));
    }

    /** True once at least one domain or workgroup is managed. */
    public boolean isSoMDefined() {
        try {
            // Any ManagedDomain row counts; a failed count answers false.
            return DBUtil.getRecordCount("ManagedDomain", "RESOURCE_ID", (Criteria) null) > 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting managed domains", ex);
        }
        return false;
    }

    /** The prerequisites of agent installation are done: a domain is managed and it has credentials. */
    public boolean isPrerequisitesCompleted() {
        try {
            // Only domains whose HAS_CREDENTIALS is true count.
            return DBUtil.getRecordCount("ManagedDomain", "RESOURCE_ID",
                    new Criteria(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"), Boolean.TRUE, QueryConstants.EQUAL)) > 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the prerequisites", ex);
        }
        return false;
    }

    /** Computers whose agent version is older than the server's; none when the versions agree. */
    public boolean isAllAgentsUpgraded() {
        // Without an AGENT_VERSION parameter there is nothing to compare, so the agents count as
        // upgraded.
        String serverAgentVersion = getSoMParameter("AGENT_VERSION");
        if (serverAgentVersion == null) {
            return true;
        }
        // Answers true only when no managed computer has an AGENT_VERSION different from the
        // server's.
        return count(managedComputerQuery(managedCriteria().and(
                new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), serverAgentVersion, QueryConstants.NOT_EQUAL)))) == 0;
    }

    public boolean isDomainIDUnderUserScope(Long domainID) {
        try {
            // The domain's Resource NAME is compared, exactly, with the domain names mapped to the
            // current login, unless the login manages all computers; a domain with no name answers
            // false.
            String domainName = (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", domainID, "NAME");
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            return domainName != null && (com.adventnet.sym.server.authentication.DCCoreUserHandler.isUserManagingAllComputers(loginID)
                    || com.adventnet.sym.server.authentication.SoMUserHandler.getUserMappingDomainNameList(loginID).contains(domainName));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking domain " + domainID, ex);
        }
        return false;
    }

    /** User name and password of the domain's root credential; null when it has none. */
    public String[] getCredentialsFromDomain(String domainNetbiosName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The domain name matches Resource NAME with case ignored, and the first Credential
            // row found is used.
            query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), domainNetbiosName, QueryConstants.EQUAL, false));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getRow("Credential");
            if (row != null) {
                // The stored password is decrypted through the CryptoAPI before it is returned; a
                // missing password stays null. The answer is username first, then password.
                String password = (String) row.get("CRD_PASSWORD");
                return new String[]{(String) row.get("CRD_USERNAME"),
                        password == null ? null : ApiFactoryProvider.getCryptoAPI().decrypt(password)};
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the credentials of " + domainNetbiosName, ex);
        }
        return null;
    }

    /** The resource with the name, domain and type; null when there is none. */
    public static Long getResourceID(String name, String domainName, Long customerID, int resourceType, String uniqueValue) {
        try {
            // Name and domain match with case ignored. The customer test is added only when a
            // customer is given, the unique value only when it is not null, and the first of
            // several matches is answered.
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false))
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
            criteria = and(criteria, customerCriteria(customerID));
            if (uniqueValue != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "UNIQUE_VALUE"), uniqueValue, QueryConstants.EQUAL));
            }
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", criteria);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the resource " + name, ex);
        }
        return null;
    }

    public int getDomainsCount(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
        // A null customer sets no criteria, and the domains of all customers are counted.
        query.setCriteria(customerCriteria(customerID));
        return count(query);
    }

    /** Managed computers of the customer that came from the service desk integration (SDPComputerApprovalRel). */
    public int getSdpComputersCount(Long customerID) {
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)));
        // The inner join counts only managed computers that have an SDPComputerApprovalRel row,
        // whatever its approval status.
        query.addJoin(new Join("ManagedComputer", "SDPComputerApprovalRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return count(query);
    }

    /** Managed computers of the customer in workgroups (a managed domain that is not an AD domain). */
    public int getWfaComputersCount(Long customerID) {
        SelectQuery query = managedComputerQuery(and(managedCriteria(), customerCriteria(customerID)));
        // The computer's domain name is joined to the ManagedDomain AD_DOMAIN_NAME, and only
        // domains with IS_AD_DOMAIN false are kept.
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"AD_DOMAIN_NAME"}, Join.INNER_JOIN));
        query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.FALSE, QueryConstants.EQUAL)));
        return count(query);
    }

    /** The customer's managed computers (request header map key customerID). */
    public DataObject getDefaultComputerDetails(Map headerMap) {
        // A header without customerID gives no customer filter, which answers the managed
        // computers of every customer.
        return getManagedComputerDO(null, customerCriteria((Long) headerMap.get("customerID")));
    }

    /** Counts of the customer's computers by agent state, for the onboarding summary. */
    public Map getOnboardSummaryDetails(Map headerMap, DataObject managedCompDo) {
        Map summary = new HashMap();
        Long customerID = (Long) headerMap.get("customerID");
        Long loginID = (Long) headerMap.get("loginID");
        int managed = 0;
        try {
            if (managedCompDo != null) {
                // The managed count is the number of ManagedComputer rows in the given DataObject,
                // and a null DataObject gives 0. The three install counts below run their own
                // queries, restricted to the login.
                Iterator rows = managedCompDo.getRows("ManagedComputer");
                while (rows.hasNext()) {
                    rows.next();
                    managed++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the managed computers", ex);
        }
        summary.put("managedComputers", managed);
        // Install statuses 22, 29 and 21 feed installSuccess, installFailed and yetToInstall.
        summary.put("installSuccess", getSOMTargetStatusCount(22, null, null, null, customerID, null, loginID, null));
        summary.put("installFailed", getSOMTargetStatusCount(29, null, null, null, customerID, null, loginID, null));
        summary.put("yetToInstall", getSOMTargetStatusCount(21, null, null, null, customerID, null, loginID, null));
        return summary;
    }

    /** Whether the user closed the end-of-support pop-up (user parameter EOS_POPUP_CLOSED_customer). */
    public boolean isEOSPopupOpened(Long customerID, Long userID) {
        try {
            // True while the parameter is absent, and true when the read fails, so the pop-up is
            // still shown.
            return SyMUtil.getUserParameter(userID, "EOS_POPUP_CLOSED_" + customerID) == null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the pop-up status", ex);
        }
        return true;
    }

    public void updatePopUpClosedStatus(Long userID, String popupName, String status) {
        try {
            // popupName is used as the parameter name as it stands; for isEOSPopupOpened to see
            // the close, it must be EOS_POPUP_CLOSED_ followed by the customer id.
            SyMUtil.updateUserParameter(userID, popupName, status);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the pop-up status " + popupName, ex);
        }
    }

    /** The modern-management actions of the computer that is mapped to a managed device; empty otherwise. */
    public static JSONArray getRefactoredModernMgmtActions(Long resourceID, Long customerID) {
        JSONArray actions = new JSONArray();
        // A computer without a managed device gives an empty array.
        Long deviceID = com.adventnet.sym.server.util.SyMUtilCore.getManagedDeviceID(resourceID);
        if (deviceID != null) {
            // Each of the four actions carries the same device and customer ids.
            for (String action : new String[]{"lock", "restart", "shutdown", "wipe"}) {
                JSONObject item = new JSONObject();
                item.put("name", action);
                item.put("deviceID", deviceID);
                item.put("customerID", customerID);
                actions.put(item);
            }
        }
        return actions;
    }

    /** Backup folder of resources removed from SoM: server home/ServerBackup/SoM. */
    public String getSoMBackupFolderPath() {
        // Without a server.home property the path is relative: ./ServerBackup/SoM on systems that
        // use / as the separator.
        return System.getProperty("server.home", ".") + File.separator + "ServerBackup" + File.separator + "SoM";
    }

    public String getSoMBackupNewFolderPath() {
        // Each call names a new subfolder after the current milliseconds, so two calls in the same
        // millisecond give the same path.
        return getSoMBackupFolderPath() + File.separator + System.currentTimeMillis();
    }

    protected static List<Long> resourceIDs(DataObject dataObject, String tableName) {
        List<Long> ids = new ArrayList<Long>();
        try {
            // A null DataObject gives an empty list; a failure part-way logs and returns the ids
            // read so far.
            if (dataObject != null) {
                Iterator rows = dataObject.getRows(tableName);
                while (rows.hasNext()) {
                    ids.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName, ex);
        }
        return ids;
    }
}
