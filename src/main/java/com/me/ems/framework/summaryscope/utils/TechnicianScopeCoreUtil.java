/*
 * Works out which other console logins, or the users behind them, share a technician login's
 * scope. Each public getSameScope method reads the login's scope from DMUserHandler. For the RO
 * and CG scopes it runs numbered SQL templates through SQLProvider, choosing the static-group
 * variants when UMFlags allows them. For the all scope it builds SelectQuery objects instead:
 * customer-mapped users on MSP installs, all-scope logins otherwise. Results go through a HashSet
 * to drop duplicates and come back as an ArrayList, while exceptions are logged and swallowed, so
 * callers get whatever was gathered before a failure. The role-name helpers find users holding
 * given AAA roles, both to exclude them from the all-scope queries and to add them back on non-MSP
 * installs.
 */
package com.me.ems.framework.summaryscope.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.featureflags.UMFlags;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All public methods are static and read no instance fields, so they can be called without
 * getInstance.
 */
public class TechnicianScopeCoreUtil {

    /**
     * SQL template ids passed as sqlID to SQLProvider.getSQLString. The getSameScope methods pick
     * the RO triple, the CG triple or the static-CG triple by the login's scope and the UMFlags
     * static-group check, and pick the superset, subset or equal-set member by method.
     */
    private static final int RO_SUBSET_QUERY_ID = 8003;
    private static final int RO_SUPERSET_QUERY_ID = 8004;
    private static final int RO_EQUALSET_QUERY_ID = 8005;
    private static final int CG_SUBSET_QUERY_ID = 8006;
    private static final int CG_SUPERSET_QUERY_ID = 8007;
    private static final int CG_EQUALSET_QUERY_ID = 8008;
    private static final int STATIC_CG_SUBSET_QUERY_ID = 8009;
    private static final int STATIC_CG_SUPERSET_QUERY_ID = 8010;
    private static final int STATIC_CG_EQUALSET_QUERY_ID = 8011;
    /**
     * Compared with the value DMUserHandler.getLoginScope returns, so they must match the stored
     * scope codes. SCOPE_ALL also serves as the DCLoginExtn.SCOPE filter in getAllScopeUserQuery.
     */
    private static final Long SCOPE_ALL = 0L;
    private static final Long SCOPE_CG = 1L;
    private static final Long SCOPE_RO = 2L;
    /**
     * Shared logger for every method here; the SQL text is logged only at FINE.
     */
    private static Logger logger = Logger.getLogger("SummaryScopeLogger");
    /**
     * Lazily created holder returned by getInstance.
     */
    private static TechnicianScopeCoreUtil technicianScopeCoreUtil = null;

    private TechnicianScopeCoreUtil() {

    }
    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static TechnicianScopeCoreUtil getInstance() {
        if (technicianScopeCoreUtil == null) {
            technicianScopeCoreUtil = new TechnicianScopeCoreUtil();
        }
        return technicianScopeCoreUtil;
    }

    /**
     * To Fetch the List of Login IDS for a Specific Technician ( Login Id)
     * Employed for RO and CG scope, Queries Used are specified from 8003 - 8011
     *
     * @param loginID -- ID of the Technician Login id for whom we need to fetch a set of managed console login Ids.
     * @param sqlID   -- SQLID for which the query needs to be executed in order to perform a specific function
     * @return List<Long> -- The list contains a list of Login Ids.
     */
    private static List<Long> getLoginIDListFetchQuery(final Long loginID, final Integer sqlID) {
        // A set, so rows repeated by the template count once.
        final Set<Long> loginIDs = new HashSet<>();
        DataSet ds = null;
        Connection conn = null;
        try {
            final RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            final Properties variableProps = new Properties();
            // Fills the {TECH_LOGIN_ID} placeholder in the template, for example loginID 501
            // becomes "501". String.valueOf turns a null loginID into the text "null".
            variableProps.setProperty("{TECH_LOGIN_ID}", String.valueOf(loginID));
            // The same sqlID is also given to getUserIDListFetchQuery, so each template must
            // return the login id in column 1 and the user id in column 2.
            final String relationSQL = SQLProvider.getInstance().getSQLString(sqlID, variableProps);
            logger.log(Level.FINE, "IDS Fetching Query: {0} : {1}",new Object[] {sqlID, relationSQL});
            ds = relapi.executeQuery(relationSQL, conn);
            while (ds.next()) {
                // Reads column 1 as a Long. A value of another type throws ClassCastException,
                // which the catch below logs, leaving only the ids added before it.
                loginIDs.add((Long) ds.getValue(1));
            }
        } catch (final Exception ex) {
            // The exception is logged and not rethrown, so a failed query yields an empty or
            // partial list rather than an error.
            logger.log(Level.SEVERE, "Exception in getting LOGIN ID List ", ex);
        } finally {
            // Closing the dataset before the connection, inside finally, releases both even when
            // the query failed. A null check guards the case where getConnection or executeQuery
            // threw first.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception closing connection and ds ", ex);
            }
        }
        // Copies the set into a list, so the order follows the HashSet and not the query.
        return new ArrayList<Long>(loginIDs);
    }

     /**
     * It fetches login ids according to the scope of the given technician login.
     * @param loginID
     * @param customerId
     * @return List<Long>
     */
    public static List<Long> getSameScopeAllSetLoginIds(final Long loginID, final Long customerId) {
        // Joins the superset, subset and equal-set results into one list for the login's scope.
        final Set<Long> loginIDs = new HashSet<>();
        try {
            // A null scope makes the equals calls below throw NullPointerException, which the
            // catch logs, returning an empty list.
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                // Each of the three calls opens and closes its own connection; the set merges any
                // logins returned by more than one of them.
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_SUPERSET_QUERY_ID));
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_SUBSET_QUERY_ID));
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_EQUALSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                // When static group scope is supported, the static-CG templates replace the plain
                // CG ones; the two families are never mixed in one call.
                if(UMFlags.isStaticGroupScopeSupported()) {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_SUPERSET_QUERY_ID));
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_SUBSET_QUERY_ID));
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_EQUALSET_QUERY_ID));
                } else {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_SUPERSET_QUERY_ID));
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_SUBSET_QUERY_ID));
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_EQUALSET_QUERY_ID));
                }
            }else if (scope.equals(SCOPE_ALL)) {
                // An all-scope technician on an MSP install sees users mapped to the given
                // customer. Otherwise it sees all-scope logins plus the role holders added in
                // getAllScopeMappedLoginIds.
                if(CustomerInfoUtil.getInstance().isMSP()){
                    loginIDs.addAll(getCustomerMappedLoginIds(customerId, loginID));
                }else{
                    loginIDs.addAll(getAllScopeMappedLoginIds(loginID));
                }
            }
        } catch (final Exception ex) {
            // Any scope value other than the three constants takes no branch and yields an empty
            // list, as does any failure logged here.
            logger.log(Level.WARNING, "Exception in getting the login ids ", ex);
        }
        return new ArrayList<Long>(loginIDs);
    }

    /**
     * Only RO and CG logins get results here; an all-scope login matches no branch and gets an
     * empty list.
     */
    public static List<Long> getSameScopeSuperSetLoginIds(final Long loginID, final Long customerId) {
        final Set<Long> loginIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_SUPERSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_SUPERSET_QUERY_ID));
                } else {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_SUPERSET_QUERY_ID));
                }
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the login ids ", ex);
        }
        return new ArrayList<Long>(loginIDs);
    }

    /**
     * Like the superset method: only RO and CG scopes are handled, and any other scope returns an
     * empty list.
     */
    public static List<Long> getSameScopeSubSetLoginIds(final Long loginID, final Long customerId) {
        final Set<Long> loginIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_SUBSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_SUBSET_QUERY_ID));
                } else {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_SUBSET_QUERY_ID));
                }
            } 
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the login ids ", ex);
        }
        return new ArrayList<Long>(loginIDs);
    }

    /**
     * Unlike the superset and subset methods, this one also handles the all scope. It returns the
     * same customer-mapped or all-scope logins as getSameScopeAllSetLoginIds, so for those logins
     * the equal set and the whole set match.
     */
    public static List<Long> getSameScopeEqualSetLoginIds(final Long loginID, final Long customerId) {

        final Set<Long> loginIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                loginIDs.addAll(getLoginIDListFetchQuery(loginID, RO_EQUALSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, STATIC_CG_EQUALSET_QUERY_ID));
                } else {
                    loginIDs.addAll(getLoginIDListFetchQuery(loginID, CG_EQUALSET_QUERY_ID));
                }
            }else if (scope.equals(SCOPE_ALL)) {
                if(CustomerInfoUtil.getInstance().isMSP()){
                    loginIDs.addAll(getCustomerMappedLoginIds(customerId, loginID));
                }else{
                    loginIDs.addAll(getAllScopeMappedLoginIds(loginID));
                }
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the login ids ", ex);
        }
        return new ArrayList<Long>(loginIDs);
    }

    /**
     * To Fetch the List of User IDS for a Specific Technician ( Login Id)
     * Employed for RO and CG scope, Queries Used are specified from 8003 - 8011
     *
     * @param loginID -- ID of the Technician Login id for whom we need to fetch a set of managed console user Ids.
     * @param sqlID   -- SQLID for which the query needs to be executed in order to perform a specific function
     * @return List<Long> -- The list contains a list of User Ids.
     */
    private static List<Long> getUserIDListFetchQuery(final Long loginID, final Integer sqlID) {

        // Runs the same templates as getLoginIDListFetchQuery but keeps the user id from each row
        // instead of the login id.
        final Set<Long> userIDs = new HashSet<>();
        DataSet ds = null;
        Connection conn = null;
        try {
            final RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            final Properties variableProps = new Properties();
            variableProps.setProperty("{TECH_LOGIN_ID}", String.valueOf(loginID));
            final String relationSQL = SQLProvider.getInstance().getSQLString(sqlID, variableProps);
            logger.log(Level.FINE, "IDS Fetching Query: {0} : {1}",new Object[] {sqlID, relationSQL});
            ds = relapi.executeQuery(relationSQL, conn);
            while (ds.next()) {
                // Column 2 of the template result holds the user id; a template with a single
                // column would throw here, and the catch would leave the set empty.
                userIDs.add((Long) ds.getValue(2));
            }
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting USER ID List ", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception closing connection and ds ", ex);
            }
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * It fetches user ids according to the scope of the given technician login.
     * @param loginID
     * @param customerId
     * @return List<Long>
     */
    public static List<Long> getSameScopeAllSetUserIds(final Long loginID, final Long customerId) {
        // User-id counterpart of getSameScopeAllSetLoginIds: same scope branches and templates,
        // with every helper returning USER_ID values.
        final Set<Long> userIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_SUPERSET_QUERY_ID));
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_SUBSET_QUERY_ID));
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_EQUALSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_SUPERSET_QUERY_ID));
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_SUBSET_QUERY_ID));
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_EQUALSET_QUERY_ID));
                } else {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_SUPERSET_QUERY_ID));
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_SUBSET_QUERY_ID));
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_EQUALSET_QUERY_ID));
                }
            }else if (scope.equals(SCOPE_ALL)) {
                if(CustomerInfoUtil.getInstance().isMSP()){
                    userIDs.addAll(getCustomerMappedUserIds(customerId, loginID));
                }else{
                    userIDs.addAll(getAllScopeMappedUserIds(loginID));
                }
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the user ids ", ex);
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * Handles only the RO and CG scopes, like getSameScopeSuperSetLoginIds, returning user ids.
     */
    public static List<Long> getSameScopeSuperSetUserIds(final Long loginID, final Long customerId) {
        final Set<Long> userIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_SUPERSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_SUPERSET_QUERY_ID));
                } else {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_SUPERSET_QUERY_ID));
                }
            }    
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the user ids ", ex);
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * Handles only the RO and CG scopes; other scopes yield an empty list.
     */
    public static List<Long> getSameScopeSubSetUserIds(final Long loginID, final Long customerId) {
        final Set<Long> userIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_SUBSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_SUBSET_QUERY_ID));
                } else {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_SUBSET_QUERY_ID));
                }
            } 
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the user ids ", ex);
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * Gets the user ids according to the scope of the given technician login.
     * @param loginID Long
     * @param customerId Long
     * @return List<Long>
     */

    public static List<Long> getSameScopeEqualSetUserIds(final Long loginID, final Long customerId) {

        // Covers RO, CG and the all scope. For the all scope it uses the same customer or
        // all-scope helpers as getSameScopeAllSetUserIds, so both return the same ids for such a
        // login.
        final Set<Long> userIDs = new HashSet<>();
        try {
            final Long scope = DMUserHandler.getLoginScope(loginID);
            if (scope.equals(SCOPE_RO)) {
                userIDs.addAll(getUserIDListFetchQuery(loginID, RO_EQUALSET_QUERY_ID));
            } else if (scope.equals(SCOPE_CG)) {
                if(UMFlags.isStaticGroupScopeSupported()) {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, STATIC_CG_EQUALSET_QUERY_ID));
                } else {
                    userIDs.addAll(getUserIDListFetchQuery(loginID, CG_EQUALSET_QUERY_ID));
                }
            }else if (scope.equals(SCOPE_ALL)) {
                if(CustomerInfoUtil.getInstance().isMSP()){
                    userIDs.addAll(getCustomerMappedUserIds(customerId, loginID));
                }else{
                    userIDs.addAll(getAllScopeMappedUserIds(loginID));
                }
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the user ids ", ex);
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * Runs the customer-mapped user query and keeps LOGIN_ID from each AaaLogin row. The
     * technician itself and Common_Write or CA_Write holders of that customer are left out by the
     * query.
     */
    public static List<Long> getCustomerMappedLoginIds(Long customerId, Long loginId) {
        Set<Long> loginIds = new HashSet<Long>();
        try {
            // DataAccess.get loads the matching rows into a DataObject, and only its AaaLogin rows
            // are read.
            DataObject dataObject = DataAccess.get(getCustomerMappedUserQuery(customerId, loginId));
            Iterator<Row> itr = dataObject.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                loginIds.add((Long) row.get("LOGIN_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting cx mapped users", ex);
        }
        return new ArrayList<Long>(loginIds);
    }
    /**
     * Same query as getCustomerMappedLoginIds, but it keeps USER_ID from each row.
     */
    public static List<Long> getCustomerMappedUserIds(Long customerId, Long loginId) {
        Set<Long> userIDs = new HashSet<>();
        try {
            DataObject dataObject = DataAccess.get(getCustomerMappedUserQuery(customerId, loginId));
            Iterator<Row> itr = dataObject.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                userIDs.add((Long) row.get("USER_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting cx mapped users", ex);
        }
        return new ArrayList<Long>(userIDs);
    }

    /**
     * Builds the query behind both customer-mapped methods. The inner join to
     * LoginUserCustomerMapping drops logins whose user has no customer mapping, and the criteria
     * keep only the given customer and exclude the listed users.
     */
    private static SelectQuery getCustomerMappedUserQuery(Long customerId, Long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));

        selectQuery.addJoin(new Join("AaaLogin", "LoginUserCustomerMapping", new String[]{"USER_ID"},
                new String[]{"DC_USER_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(new Column("AaaLogin", "*"));

        Criteria criteria = new Criteria(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // Users excluded from the result: the technician itself and the admin roles
        List<Long> adminUserList = new ArrayList<>();
        try {
            // If getUserID throws, the catch below skips the role lookup as well, so the exclusion
            // list may be empty. The query is still built and returned.
            adminUserList.add(DMUserHandler.getUserID(loginId));
            // With a non-null customerId on an MSP install, only role holders mapped to that
            // customer are excluded.
            adminUserList.addAll(getUserIDsForAAARoleName(Arrays.asList("Common_Write", "CA_Write"), customerId));
        } catch (final Exception exp) {
            logger.log(Level.WARNING, "exception in adding user id for criteria MSP");
        }

        // NOT_IN against the collected user ids, for example with the technician's user 20 and
        // admin user 30, rows for users 20 and 30 are dropped and all other mapped users stay.
        criteria = criteria.and(new Criteria(new Column("AaaLogin", "USER_ID"), adminUserList.toArray(), QueryConstants.NOT_IN));
        selectQuery.setCriteria(criteria);
        
        return selectQuery;
    }

    /**
     * Returns all-scope logins other than the technician. The query first excludes Common_Write
     * and CA_Write holders, and the step below adds them back whatever their scope. For example,
     * with the technician at user 20, an admin at login 31 and user 30, and another all-scope
     * login 41, the query gives 41, then 31 is added, giving 41 and 31.
     */
    public static List<Long> getAllScopeMappedLoginIds(Long loginId) {
        Set<Long> loginIds = new HashSet<Long>();
        try {
            DataObject dataObject = DataAccess.get(getAllScopeUserQuery(loginId));
            Iterator<Row> itr = dataObject.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                loginIds.add((Long) row.get("LOGIN_ID"));
            }
            // Role holders come back here, including the technician's own login if it holds one of
            // those roles. The customer id comes from CustomerInfoUtil rather than from a
            // parameter.
            loginIds.addAll(getLoginIDsForAAARoleName(Arrays.asList("Common_Write", "CA_Write"), CustomerInfoUtil.getInstance().getCustomerId()));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting cx mapped users", ex);
        }
        return new ArrayList<Long>(loginIds);
    }

    
    /**
     * User-id counterpart of getAllScopeMappedLoginIds: it reads USER_ID from the all-scope query
     * and then adds the role holders' user ids.
     */
    public static List<Long> getAllScopeMappedUserIds(Long loginId) {
        Set<Long> userIDs = new HashSet<Long>();
        try {
            DataObject dataObject = DataAccess.get(getAllScopeUserQuery(loginId));
            Iterator<Row> itr = dataObject.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                userIDs.add((Long) row.get("USER_ID"));
            }
            userIDs.addAll(getUserIDsForAAARoleName(Arrays.asList("Common_Write", "CA_Write"), CustomerInfoUtil.getInstance().getCustomerId()));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting cx mapped users", ex);
        }
        return new ArrayList<Long>(userIDs);
    }    
    
    /**
     * Builds the non-MSP all-scope query. The inner join to DCLoginExtn keeps only logins with an
     * extension row, and the filter keeps those whose SCOPE equals SCOPE_ALL.
     */
    private static SelectQuery getAllScopeUserQuery(Long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));

        selectQuery.addJoin(new Join("AaaLogin", "DCLoginExtn", new String[]{"LOGIN_ID"},
                new String[]{"LOGIN_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(new Column("AaaLogin", "*"));

        Criteria criteria = new Criteria(new Column("DCLoginExtn", "SCOPE"), SCOPE_ALL, QueryConstants.EQUAL);
        // Users excluded from the result: the technician itself and the admin roles
        List<Long> adminUserList = new ArrayList<>();
        try {
            // As in the customer query, if this lookup throws, the role holders are not added and
            // the exclusion list may be empty.
            adminUserList.add(DMUserHandler.getUserID(loginId));
            adminUserList.addAll(getUserIDsForAAARoleName(Arrays.asList("Common_Write", "CA_Write"), CustomerInfoUtil.getInstance().getCustomerId()));
        } catch (final Exception exp) {
            logger.log(Level.WARNING, "exception in adding user id for criteria Ent");
        }

        // Excludes the technician and the role holders. getAllScopeMappedLoginIds and
        // getAllScopeMappedUserIds then add the role holders back after running this query.
        criteria = criteria.and(new Criteria(new Column("AaaLogin", "USER_ID"), adminUserList.toArray(), QueryConstants.NOT_IN));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Finds the user ids of logins holding any of the named roles by joining AaaRole to
     * AaaAuthorizedRole, AaaAccount and AaaLogin, then filtering on the role name. The rows are
     * read through SyMUtil's persistence rather than DataAccess.
     */
    public static ArrayList<Long> getUserIDsForAAARoleName(final List<String> aaaRoleNames, final Long customerID) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        final HashSet<Long> userIds = new HashSet<Long>();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
            final Join aaaAuthorizedRoleJoin = new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN);
            final Join aaaAccountJoin = new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN);
            sq.addJoin(aaaAuthorizedRoleJoin);
            sq.addJoin(aaaAccountJoin);
            sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            sq.addSelectColumn(new Column("AaaLogin", "*"));
            Criteria aaaRoleNameCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleNames.toArray(), QueryConstants.IN, false);
            // The customer join and filter are added only on MSP installs with a non-null
            // customerID. Otherwise, holders of the roles are returned across every customer.
            if (isMSP && customerID != null) {
                sq.addJoin(new Join("AaaLogin", "LoginUserCustomerMapping", new String[]{"USER_ID"},
                        new String[]{"DC_USER_ID"}, Join.INNER_JOIN));
              aaaRoleNameCrit= aaaRoleNameCrit.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false));
          }
          sq.setCriteria(aaaRoleNameCrit);
            // Only AaaLogin columns are selected, so the rows read below come from that table even
            // though the query starts at AaaRole.
            final DataObject adminDO = SyMUtil.getPersistence().get(sq);
            // An empty DataObject skips iteration, and the method returns an empty list.
            if (!adminDO.isEmpty()) {
                final Iterator aaaAccountRows = adminDO.getRows("AaaLogin");
                while (aaaAccountRows.hasNext()) {
                    final Row aaaAccountRow = (Row) aaaAccountRows.next();
                    // The set removes the repeats that appear when one user holds more than one of
                    // the named roles.
                    final Long userId = (Long) aaaAccountRow.get("USER_ID");
                    userIds.add(userId);
                }
            }
        }catch(Exception e){
            // Failures are logged and give an empty or partial list, so callers that exclude these
            // users simply exclude fewer.
            logger.log(Level.WARNING, "Exception in getUserIDsForAAARoleNames list ",e);
        }
        return new ArrayList<Long>(userIds);
    }

    /**
     * Login-id counterpart of getUserIDsForAAARoleName, built with the same join chain and
     * role-name filter.
     */
    public static ArrayList<Long> getLoginIDsForAAARoleName(final List<String> aaaRoleNames, final Long customerID) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        final HashSet<Long> loginIDs = new HashSet<Long>();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
            final Join aaaAuthorizedRoleJoin = new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN);
            final Join aaaAccountJoin = new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN);
            sq.addJoin(aaaAuthorizedRoleJoin);
            sq.addJoin(aaaAccountJoin);
            sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            sq.addSelectColumn(new Column("AaaLogin", "*"));
            Criteria aaaRoleNameCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleNames.toArray(), QueryConstants.IN, false);
            // Here the customer join and filter depend only on isMSP; customerID is not checked
            // before it goes into the EQUAL criterion.
            if (isMSP) {
                sq.addJoin(new Join("AaaLogin", "LoginUserCustomerMapping", new String[]{"USER_ID"},
                        new String[]{"DC_USER_ID"}, Join.INNER_JOIN));
              aaaRoleNameCrit= aaaRoleNameCrit.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false));
          }
          sq.setCriteria(aaaRoleNameCrit);
            final DataObject adminDO = SyMUtil.getPersistence().get(sq);
            if (!adminDO.isEmpty()) {
                final Iterator aaaAccountRows = adminDO.getRows("AaaLogin");
                while (aaaAccountRows.hasNext()) {
                    final Row aaaAccountRow = (Row) aaaAccountRows.next();
                    // Keeps LOGIN_ID from each matching AaaLogin row; the set merges one login
                    // that matches several role names.
                    final Long loginID = (Long) aaaAccountRow.get("LOGIN_ID");
                    loginIDs.add(loginID);
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in getUserIDsForAAARoleNames list ",e);
        }
        return new ArrayList<Long>(loginIDs);
    }
}
