/*
 * Reads customer records from the CustomerInfo table and the customers mapped to a login user,
 * optionally narrowed to one SCOPE value; a scope of 0 (allScopeddCustomer) adds no SCOPE filter
 * in every method except isScopeAvailable. Several lookups set the thread-local
 * skip-customer-filter flag from "false" to "true" around their query and put "false" back in a
 * finally block, and getCustomerIDsForScope does the same with the SDP-customer flag. When the
 * application is not MSP, the two login-id lookups skip the database and return only the default
 * customer. getCustomersForLoginUserScope keeps its per-user results in a cache for scopes 0 and 1
 * and refills it on a miss.
 */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoScopeUtil {

    /**
     * This logger is named after CustomerInfoUtil, so messages logged through it carry that
     * class's logger name rather than this one's.
     */
    protected static Logger out = Logger.getLogger(CustomerInfoUtil.class.getName());

    protected static Logger logger = SyMLogger.getCustomerLogger();

    private static CustomerInfoScopeUtil custInfoScopeUtil = null;

    /**
     * Scope codes are compared with the CustomerInfo.SCOPE column; 1 and 2 filter to that value,
     * while 0 means no SCOPE criteria is added.
     */
    public static final int ecScopedCustomer = 1;

    public static final int sdpScopedCustomer = 2;

    public static final int allScopeddCustomer = 0;

    static {
        // The shared instance is created when the class loads, so later getInstance calls find it
        // already set.
        getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static CustomerInfoScopeUtil getInstance() {
        if (custInfoScopeUtil == null) {
            custInfoScopeUtil = new CustomerInfoScopeUtil();
        }
        return custInfoScopeUtil;
    }

    /**
     * This method will return all the Customer Information List for the given scope.
     *
     * @param scope
     * @return list of customer id, name and email properties
     * @throws SyMException
     * @deprecated
     */
    @Deprecated
    public List<Properties> getCustomerInfoListByScope(int scope) throws SyMException {
        // A raw list is filled with Properties objects and returned as List<Properties>.
        List custInfoList = new ArrayList();
        String sourceMethod = "CustomerInfoUtilFW::getCustomerInfoList";

        try {
            Criteria scopeCriteria = null;
            // For scope 0 the criteria stays null and is passed as is to the persistence get.
            if (scope != allScopeddCustomer) {//scope 0 is for all scoped customer
                scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
            }
            DataObject cmInfoDO = SyMUtil.getPersistence().get("CustomerInfo", scopeCriteria);

            Iterator cmInfoRows = cmInfoDO.getRows("CustomerInfo");
            while (cmInfoRows.hasNext()) {
                Row cmInfoRow = (Row) cmInfoRows.next();
                Properties prop = new Properties();
                // Properties is a Hashtable, so a null value in any of these three columns makes
                // put throw NullPointerException, which is not caught below.
                prop.put("CUSTOMER_ID", cmInfoRow.get("CUSTOMER_ID"));
                prop.put("CUSTOMER_NAME", cmInfoRow.get("CUSTOMER_NAME"));
                prop.put("CUSTOMER_EMAIL", cmInfoRow.get("CUSTOMER_EMAIL"));
                custInfoList.add(prop);
            }
        } catch (DataAccessException ex) {
            out.log(Level.WARNING, sourceMethod + "--> Exception while getting customer info list", ex);
            // Database failures reach callers as SyMException with code 1001, wrapping the
            // original exception.
            throw new SyMException(1001, ex);
        }
        return custInfoList;
    }

    /**
     * Method to return list of all cusotmers associated with login.
     *
     * @param loginId
     * @return customerList
     */

    public ArrayList<Long> getCusIdsForLoginIdScope(Long loginId, int scope) {
        // The login id is resolved to the user id used in the DC_USER_ID criteria below; this
        // happens before the MSP check.
        Long userId = DMUserHandler.getUserIdForLoginId(loginId);
        ArrayList<Long> customerList = new ArrayList<>();
        // The current flag value is saved so the method knows whether it changed it and must reset
        // it.
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        // In a non-MSP setup the result is a one-element list holding the default customer,
        // whatever the login or scope.
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            customerList.add(CustomerInfoUtil.getInstance().getDefaultCustomer());
            return customerList;
        }
        try {
            // Only an explicit "false" is switched; null or "true" are left as they are and
            // flagSet stays false, so the finally block never overwrites a value this method did
            // not set.
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            // An inner join keeps only customers that have a mapping row, so a customer with no
            // login mapping never appears.
            query.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping",
                    new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));

            Criteria cri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId,
                    QueryConstants.EQUAL);

            if (scope != allScopeddCustomer) {
                Criteria scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);

                cri = cri.and(scopeCriteria);
            }

            // Only mapping-table columns are selected, which is why the rows are read from
            // LoginUserCustomerMapping below.
            query.addSelectColumn(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("LoginUserCustomerMapping", "DC_USER_ID"));
            query.setCriteria(cri);
            DataObject resultDO = SyMUtil.getReadOnlyPersistence().get(query);
            Iterator customerItr = resultDO.getRows("LoginUserCustomerMapping");
            while (customerItr.hasNext()) {
                Row row = (Row) customerItr.next();
                Long customerId = (Long) row.get("CUSTOMER_ID");
                customerList.add(customerId);
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while Fetching customer Ids mapped To Login Id ", ex);
            return customerList;
        } finally {
            // The flag is reset to "false" only when this method set it to "true".
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return customerList;
    }

    /**
     * This method will return the Customer id and name List for the given scope.
     *
     * @param scope
     * @return list of customer id and name maps
     * @throws SyMException
     */
    public ArrayList<HashMap> getCxIdNameListByScope(int scope) throws SyMException {
        ArrayList<HashMap> custInfoList = new ArrayList<>();
        String sourceMethod = "CustomerInfoUtilFW::getCustomerInfoList";
        // Same flag switch as in getCusIdsForLoginIdScope, around an unfiltered-by-user read of
        // CustomerInfo.
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            Criteria scopeCriteria = null;
            if (scope != allScopeddCustomer) {//scope 0 is for all scoped customer
                scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
            }
            // For scope 0 the null criteria is passed to the get, so rows are read for every
            // scope.
            DataObject cmInfoDO = SyMUtil.getPersistence().get("CustomerInfo", scopeCriteria);

            Iterator cmInfoRows = cmInfoDO.getRows("CustomerInfo");
            while (cmInfoRows.hasNext()) {
                Row cmInfoRow = (Row) cmInfoRows.next();
                HashMap customerMap = new HashMap<>();
                customerMap.put("CUSTOMER_ID", cmInfoRow.get("CUSTOMER_ID"));
                customerMap.put("CUSTOMER_NAME", cmInfoRow.get("CUSTOMER_NAME"));
                custInfoList.add(customerMap);
            }

        } catch (DataAccessException ex) {
            out.log(Level.WARNING, sourceMethod + "--> Exception while getting customer info list", ex);
            throw new SyMException(1001, ex);
        } finally {
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return custInfoList;
    }

    /**
     * This method will return all the Customer ID List filtered by the given scope.
     *
     * @param scope
     * @return customer ids, or null when there are none
     * @throws SyMException
     */
    public Long[] getCxIdsWithMspFilter(int scope) throws SyMException {
        // Stays null when no rows match, so callers get null rather than an empty array.
        Long[] customerIds = null;
        String sourceMethod = "CustomerInfoUtilFW::getCustomerIdsFromDB";
        try {
            Criteria scopeCriteria = null;
            if (scope != allScopeddCustomer) {//scope 0 is for all scoped customer
                scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
            }
            DataObject cmInfoDO = SyMUtil.getPersistence().get("CustomerInfo", scopeCriteria);

            if (!cmInfoDO.isEmpty()) {
                // The array is sized from the CustomerInfo row count and filled in iteration
                // order; for three matching rows it has length 3 and count ends at 3.
                int size = cmInfoDO.size("CustomerInfo");
                customerIds = new Long[size];
                Iterator cmInfoRows = cmInfoDO.getRows("CustomerInfo");
                int count = 0;
                while (cmInfoRows.hasNext()) {
                    Row cmInfoRow = (Row) cmInfoRows.next();
                    customerIds[count] = (Long) cmInfoRow.get("CUSTOMER_ID");
                    count++;
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.WARNING, sourceMethod + "--> Exception while getting customer info list", ex);
            throw new SyMException(1001, ex);
        }
        return customerIds;
    }

    /**
     * This method returns the customer info with associated resource details.
     *
     * @param crit
     * @return
     * @throws DataAccessException
     */
    public DataObject getCustomerInfoDO(Criteria crit) throws DataAccessException {
        DataObject customerInfoDO = null;
        String baseTbl = "CustomerInfo";

        // CustomerInfo is the base table of the query.
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTbl));

        // A left join keeps customers that have no Resource rows; such a customer appears once
        // with no resource data.
        query.addJoin(new Join(baseTbl, "Resource", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" },
                Join.LEFT_JOIN));

        // Selecting "*" with a null table returns the columns of both joined tables.
        query.addSelectColumn(new Column(null, "*"));
        // With a null crit no criteria is set and every customer is read; a DataAccessException is
        // passed to the caller.
        if (crit != null) {
            query.setCriteria(crit);
        }

        customerInfoDO = SyMUtil.getPersistence().get(query);

        return customerInfoDO;

    }

    /**
     * Gets the list of customers to which the User has access
     *
     * @param loginID
     * @param scope
     * @return {@code List<Long>} customerIDs
     */
    public List<Long> getCustomerIDsForScope(Long loginID, int scope) {
        List<Long> customerIDsList = new ArrayList<>();
        // In a non-MSP setup only the default customer is returned, and the scope and login are
        // ignored.
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            customerIDsList.add(CustomerInfoUtil.getInstance().getDefaultCustomer());
            logger.log(Level.INFO, "Application is not MSP hence returning default customer list");
            return customerIDsList;
        }
        String isSDPCustomer = CustomerInfoThreadLocal.getIsSDPCustomer();
        // Unlike getCusIdsForLoginIdScope, the user id here comes from getDCUserID; it is looked
        // up before the null check on loginID.
        Long userID = DMUserHandler.getDCUserID(loginID);
        // A null loginID skips the query, so an empty list is returned and the MSP log message
        // below is still written.
        if (loginID != null) {
            SelectQuery getCustomerList = new SelectQueryImpl(new Table("CustomerInfo"));
            getCustomerList.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping",
                    new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
            ArrayList<Column> columns = new ArrayList<>();
            columns.add(new Column("CustomerInfo", "CUSTOMER_ID"));
            columns.add(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"));
            columns.add(new Column("LoginUserCustomerMapping", "DC_USER_ID"));
            Criteria condition = new Criteria(new Column("LoginUserCustomerMapping", "DC_USER_ID"), userID,
                    QueryConstants.EQUAL);
            if (scope != allScopeddCustomer) {
                // The SCOPE column is selected only when it is also used as a filter.
                columns.add(new Column("CustomerInfo", "SCOPE"));
                condition = condition.and(new Criteria(new Column("CustomerInfo", "SCOPE"), scope,
                        QueryConstants.EQUAL));
            }
            getCustomerList.addSelectColumns(columns);
            getCustomerList.setCriteria(condition);
            try {
                // The SDP-customer flag is forced to "true" for the query. The saved value is put
                // back in the finally block after it.
                CustomerInfoThreadLocal.setIsSDPCustomer("true");
                // This query goes through DataAccess directly rather than through SyMUtil's
                // persistence.
                DataObject dataObject = DataAccess.get(getCustomerList);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> iterator = dataObject.getRows("CustomerInfo");
                    while (iterator.hasNext()) {
                        customerIDsList.add((Long) iterator.next().get("CUSTOMER_ID"));
                    }
                }
            } catch (DataAccessException e) {
                // Database errors are logged and not rethrown; the method returns whatever ids
                // were added, possibly none.
                logger.log(Level.SEVERE, "Exception occurred while retrieving scoped customers for the user", e);
            } finally {
                // The saved value is restored even when it was null, so the thread-local ends up
                // exactly as it was before the call.
                CustomerInfoThreadLocal.setIsSDPCustomer(isSDPCustomer);
            }
        }
        logger.log(Level.INFO, "Application is MSP hence returning customer list according to the Scope");
        return customerIDsList;
    }

    /**
     * This method will return Customer Name, id and scope mapped to the User Id
     * parameter, sorted by customer name.
     *
     * @param userId
     * @param scope
     * @return list of customer maps
     * @throws Exception
     */
    public ArrayList<HashMap> getCusIdsForUserIdScope(Long userId, int scope) throws Exception {

        // userId is used directly as the DC_USER_ID value; no login-to-user lookup happens here.
        ArrayList<HashMap> customerListForUser = new ArrayList<>();
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping",
                    new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
            ArrayList<Column> columns = new ArrayList<>();
            columns.add(new Column("CustomerInfo", "CUSTOMER_ID"));
            columns.add(new Column("CustomerInfo", "CUSTOMER_NAME"));
            columns.add(new Column("CustomerInfo", "SCOPE"));
            columns.add(new Column("LoginUserCustomerMapping", "DC_USER_ID"));
            query.addSelectColumns(columns);
            Criteria cri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId,
                    QueryConstants.EQUAL);
            Criteria scopeCriteria = null;
            // Scope 0 leaves only the user criteria, so customers of every scope mapped to the
            // user are returned.
            if (scope != allScopeddCustomer) {
                scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
                cri = cri.and(scopeCriteria);
            }
            query.setCriteria(cri);
            // Passing true sorts the result by customer name in ascending order, which is the
            // order of the returned maps.
            SortColumn sortColumn = new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), true);
            query.addSortColumn(sortColumn);

            // There is no catch in this method, so any exception reaches the caller after the
            // finally block has reset the flag.
            DataObject resultDO = SyMUtil.getPersistence().get(query);

            Iterator outerIt = resultDO.getRows("CustomerInfo");
            while (outerIt.hasNext()) {
                Row custRow = (Row) outerIt.next();
                HashMap customerMap = new HashMap();
                customerMap.put("CUSTOMER_ID", (Long) custRow.get("CUSTOMER_ID"));
                // SCOPE is cast to Long, so the map holds the value as a Long.
                customerMap.put("SCOPE", (Long) custRow.get("SCOPE"));
                customerMap.put("CUSTOMER_NAME", custRow.get("CUSTOMER_NAME"));
                customerListForUser.add(customerMap);
            }
        } finally {
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return customerListForUser;
    }

    /**
     * Method that returns the customer list for the userId passed.
     *
     * @param userID
     * @param scope
     * @return customerListForUser
     * @throws Exception
     */
    public ArrayList getCustomersForLoginUserScope(Long userID, int scope) throws Exception {
        // The cache keys are built from the user id, so each user has one entry per cached scope,
        // for example "DC_LGOIN_TO_CUSTOMER_CACHE_KEY_5" for user 5.
        String DC_LGOIN_TO_CUSTOMER_CACHE_KEY = "DC_LGOIN_TO_CUSTOMER_CACHE_KEY_" + userID;
        String DC_LOGIN_TO_ALL_SCOPED_CUSTOMERS_CACHE_KEY = "DC_LOGIN_TO_ALL_SCOPED_CUSTOMERS_CACHE_KEY_"
                + userID;

        // Only scopes 0 and 1 read the cache; scope 2 and any other value always query the
        // database and are never stored.
        if (scope == allScopeddCustomer) {
            Object AllCustListFromCache = ApiFactoryProvider.getCacheAccessAPI()
                    .getCache(DC_LOGIN_TO_ALL_SCOPED_CUSTOMERS_CACHE_KEY, 2);
            // An empty cached list counts as a miss, so a user with no customers is queried again
            // on every call.
            if ((AllCustListFromCache != null) && (!((ArrayList) AllCustListFromCache).isEmpty())) {
                return ((ArrayList) AllCustListFromCache);
            }
        } else if (scope == ecScopedCustomer) {
            Object custListFromCache = ApiFactoryProvider.getCacheAccessAPI()
                    .getCache(DC_LGOIN_TO_CUSTOMER_CACHE_KEY, 2);
            if ((custListFromCache != null) && (!((ArrayList) custListFromCache).isEmpty())) {
                return (ArrayList) custListFromCache;
            }
        }
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }

            // The user criteria is combined with the SCOPE criteria only when a specific scope is
            // asked for.
            Criteria userIdCriteria = new Criteria(new Column("LoginUserCustomerMapping", "DC_USER_ID"), userID,
                    QueryConstants.EQUAL);
            Criteria scopeCriteria = null;
            if (scope != allScopeddCustomer) {//scope 0 is for all scoped customer  
                scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
                userIdCriteria = userIdCriteria.and(scopeCriteria);
            }
            // The extra inner join to AaaUser on USER_ID = DC_USER_ID drops mappings whose user
            // has no AaaUser row; results are sorted by customer name ascending.
            DataObject resultDO = EcSelectQuery.from("CustomerInfo")
                    .innerJoin("LoginUserCustomerMapping")
                    .on("CUSTOMER_ID")
                    .equals("CustomerInfo", "CUSTOMER_ID")
                    .innerJoin("AaaUser")
                    .on("USER_ID")
                    .equals("LoginUserCustomerMapping", "DC_USER_ID")
                    .selectFrom("CustomerInfo")
                    .columns("CUSTOMER_ID", "CUSTOMER_NAME")
                    .where(userIdCriteria)
                    .sort("CustomerInfo", "CUSTOMER_NAME")
                    .ascending()
                    .build()
                    .getThroughPersistence();

            // Each entry is a map holding only CUSTOMER_ID and CUSTOMER_NAME, unlike
            // getCusIdsForUserIdScope, which also adds SCOPE.
            ArrayList customerListForUser = new ArrayList();
            Iterator outerIt = resultDO.getRows("CustomerInfo");
            while (outerIt.hasNext()) {
                Row custRow = (Row) outerIt.next();
                HashMap customerMap = new HashMap();
                customerMap.put("CUSTOMER_ID", (Long) custRow.get("CUSTOMER_ID"));
                customerMap.put("CUSTOMER_NAME", custRow.get("CUSTOMER_NAME"));
                customerListForUser.add(customerMap);
            }
            // These table names are passed with the cache entry to putCache, together with the
            // same second-level argument used for the read.
            ArrayList affectedTableList = new ArrayList();
            affectedTableList.add("LoginUserCustomerMapping");
            affectedTableList.add("AaaUser");
            affectedTableList.add("AaaLogin");
            affectedTableList.add("CustomerInfo");
            // The list is stored even when empty, but the empty-list check at read time means it
            // will not be served from the cache.
            if (scope == allScopeddCustomer) {
                out.log(Level.INFO, "CustomerInfoUtil: setting customerListForUser in "
                        + "DC_LOGIN_TO_ALL_SCOPED_CUSTOMERS_CACHE_KEY {0} ", customerListForUser.toString());

                ApiFactoryProvider.getCacheAccessAPI().putCache(DC_LOGIN_TO_ALL_SCOPED_CUSTOMERS_CACHE_KEY,
                        customerListForUser, affectedTableList, 2);
            } else if (scope == ecScopedCustomer) {
                out.log(Level.INFO, "CustomerInfoUtil: setting customerListForUser in DC_LGOIN_TO_CUSTOMER_CACHE_KEY {0} ",
                        customerListForUser.toString());

                ApiFactoryProvider.getCacheAccessAPI().putCache(DC_LGOIN_TO_CUSTOMER_CACHE_KEY, customerListForUser,
                        affectedTableList, 2);
            }

            // The return happens inside try, so the finally block still resets the flag before the
            // caller receives the list.
            return customerListForUser;
        } finally {
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }

    }

    /**
     * Checks whether the given customer has the given scope.
     *
     * @param customerId
     * @param scope
     * @return true if a matching customer row exists
     */
    public static boolean isScopeAvailable(Long customerId, int scope) {
        // This method is static and needs no instance.
        boolean result = false;
        try {
            // A null id returns false without a query.
            if (customerId == null) {
                return result;
            }
            Criteria customerIdCritieria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId,
                    QueryConstants.EQUAL);
            // The scope criteria is always added, so scope 0 is matched against SCOPE = 0 here
            // instead of meaning all scopes.
            Criteria scopeCriteria = new Criteria(
                    new Column("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL);
            Criteria criteria = customerIdCritieria.and(scopeCriteria);
            DataObject cmInfoDO = SyMUtil.getPersistence().get("CustomerInfo", criteria);

            if (cmInfoDO.isEmpty()) {
                return result;
            }
            int size = cmInfoDO.size("CustomerInfo");
            // This second check covers a result that is not empty overall but has no CustomerInfo
            // rows.
            if (size <= 0) {
                return result;
            }
        } catch (DataAccessException ex) {
            // A database error is logged and reported as false, the same result as a customer
            // without the scope.
            out.log(Level.WARNING, "isScopeAvailable --> Exception checking customerScope", ex);
            return result;
        }
        return true;
    }
}
