/*
 * Reads and writes customer records and their links to collections, resources, managed computers,
 * login users and remote offices, all through the persistence layer from SyMUtil.getPersistence().
 * Many methods follow one pattern: build a Criteria or SelectQuery, fetch a DataObject, walk its
 * rows and copy values into a map, list, Properties or string. On failure they log at WARNING and
 * return an empty or sentinel value instead of throwing. The two updateCustomer methods chain: the
 * three-argument form checks the name, puts CUSTOMER_ID and CUSTOMER_NAME into the caller's
 * Properties and hands them to the one-argument form, which writes the matching columns. Static
 * helpers read and set JVM system properties holding add-on flags, so those flags are shared
 * across the whole process.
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
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The product's base of CustomerInfoUtil: the framework's CustomerInfoUtil (customer id, editions,
 * scopes) with the product's own customer look-ups added.
 */
public class CustomerInfoUtilCore extends com.me.devicemanagement.framework.server.customer.CustomerInfoUtil {

    public CustomerInfoUtilCore() {
    }

    /** The customer that owns the collection (CollnToCustomerRel); null when none. */
    public Long getCustomerIDForCollnID(Long collectionID) {
        try {
            // Any number of CollnToCustomerRel rows may match; getFirstValue takes the customer of
            // the first one.
            Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CollnToCustomerRel", criteria);
            // An empty DataObject means the collection has no customer link, and the method falls
            // through to null.
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting customer for collection " + collectionID, ex);
        }
        // Null covers both "no link" and a logged failure, so callers cannot tell the two apart.
        return null;
    }

    /** The customer of the first resource that matches the criteria; null when none. */
    public Long getCustomerIDForResource(Criteria resCrit) {
        try {
            // The caller's criteria is used unchanged against Resource. When it matches resources
            // of several customers, only the first row's customer is returned.
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", resCrit);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("Resource", "CUSTOMER_ID");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting customer for resource", ex);
        }
        return null;
    }

    /** Managed computer count of each customer, keyed by customer id. */
    public Map<Long, Long> getManagedComputersCount() {
        // Only customers with at least one matching computer get a key; a customer with none is
        // absent rather than mapped to zero.
        Map<Long, Long> countMap = new HashMap<Long, Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // The inner join keeps only managed computers that also have a Resource row, which is
            // where CUSTOMER_ID lives.
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            // Each Resource row in the result is one managed computer passing the status filter,
            // so counting rows per CUSTOMER_ID gives the totals.
            Iterator rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Long customerID = (Long) ((Row) rows.next()).get("CUSTOMER_ID");
                Long count = countMap.get(customerID);
                // Example: rows with customers 5, 5 and 7 leave {5=2, 7=1}. If an exception stops
                // the loop part-way, the counts gathered so far are still returned.
                countMap.put(customerID, count == null ? 1L : count + 1L);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while counting managed computers per customer", ex);
        }
        return countMap;
    }

    /** Managed computer count of one customer; domainName, when given, limits it to that domain. */
    public int getManagedComputersCount(long customerID, String domainName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Uses the same status filter as the map-returning overload, narrowed to one customer.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // A null domainName skips the domain filter, so the count covers all of the customer's
            // domains.
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            }
            query.setCriteria(criteria);
            // DBUtil.getRecordCount returns the number of rows the query matches; a failure is
            // logged and yields 0, the same as having no computers.
            return com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while counting managed computers of customer " + customerID, ex);
        }
        return 0;
    }

    /** The login ids mapped to the customer (LoginUserCustomerMapping). */
    public ArrayList<Long> getUsersForCustomer(Long customerID) {
        // The list stays empty when the customer has no mapping rows or the read fails.
        ArrayList<Long> users = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("LoginUserCustomerMapping", criteria);
            Iterator rows = dataObject.getRows("LoginUserCustomerMapping");
            while (rows.hasNext()) {
                users.add((Long) ((Row) rows.next()).get("DC_USER_ID"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting users of customer " + customerID, ex);
        }
        return users;
    }

    public ArrayList<Long> getUserIDsForCustomer(Long customerID) {
        // Same result as getUsersForCustomer, under a second name.
        return getUsersForCustomer(customerID);
    }

    /** Maps each of the comma separated login ids to the customer, skipping those already mapped. */
    public void addCustomerToUsersMapping(String users, Long customerID) {
        // A null or blank string returns before any database access.
        if (users == null || users.trim().isEmpty()) {
            return;
        }
        try {
            // The existing mappings are read first, so ids already linked to this customer are not
            // inserted again.
            List<Long> mapped = getUsersForCustomer(customerID);
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            for (String user : users.split(",")) {
                // Tokens are trimmed, so "3, 4" gives 3 and 4. A token such as "a", or the empty
                // one in "1,,2", makes Long.valueOf throw. The catch below runs before the add, so
                // none of the ids are written.
                Long userID = Long.valueOf(user.trim());
                if (!mapped.contains(userID)) {
                    Row row = new Row("LoginUserCustomerMapping");
                    row.set("DC_USER_ID", userID);
                    row.set("CUSTOMER_ID", customerID);
                    dataObject.addRow(row);
                }
            }
            // Every new row is written in one add call after the loop.
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while mapping users " + users + " to customer " + customerID, ex);
        }
    }

    /** Each customer the user is mapped to, as a map of CUSTOMER_ID and CUSTOMER_NAME. */
    public List<HashMap> getCustomerDetailsForUser(Long userID) {
        List<HashMap> customers = new ArrayList<HashMap>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            // The inner join keeps only customers that have a mapping row for this user.
            query.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
            query.setCriteria(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("CustomerInfo");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap customer = new HashMap();
                customer.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                customer.put("CUSTOMER_NAME", row.get("CUSTOMER_NAME"));
                customers.add(customer);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting customers of user " + userID, ex);
        }
        // Each entry is a raw HashMap holding only CUSTOMER_ID and CUSTOMER_NAME, even though all
        // CustomerInfo columns are selected.
        return customers;
    }

    /** Every column of the customer's CustomerInfo row, by column name; empty when there is none. */
    public Properties getAllDetailsOfCustomer(Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        return getCustomerProperties(criteria);
    }

    /** The customer whose name is accountName, as its CustomerInfo columns; empty when none. */
    public Properties getCustomerInfo(String accountName) {
        Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), accountName, QueryConstants.EQUAL, false);
        return getCustomerProperties(criteria);
    }

    /**
     * Shared reader for both lookups above. It copies the columns of the first CustomerInfo row
     * the criteria matches into Properties keyed by column name.
     */
    private Properties getCustomerProperties(Criteria criteria) {
        Properties props = new Properties();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", criteria);
            // getRow returns one row; if the criteria matches several customers, only that one is
            // reported.
            Row row = dataObject.getRow("CustomerInfo");
            if (row != null) {
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    // Null values are skipped because Properties, a Hashtable, rejects null values
                    // with a NullPointerException.
                    if (value != null) {
                        props.put(column, value);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the Properties may be empty or only partly filled.
            out.log(Level.WARNING, "Exception while reading customer details", ex);
        }
        return props;
    }

    /** Writes the given CustomerInfo columns (CUSTOMER_ID names the row) and returns the id; -2 on failure (a database failure is thrown). */
    public Long updateCustomer(Properties customerInfo) throws com.adventnet.persistence.DataAccessException {
        try {
            // String.valueOf then Long.valueOf accepts CUSTOMER_ID stored as either a Long or a
            // String. A missing key becomes "null" and throws NumberFormatException, which ends as
            // -2 rather than being thrown.
            Long customerID = Long.valueOf(String.valueOf(customerInfo.get("CUSTOMER_ID")));
            Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", criteria);
            Row row = dataObject.getRow("CustomerInfo");
            // An id with no CustomerInfo row is not created here; the method reports -2.
            if (row == null) {
                return -2L;
            }
            for (Object column : row.getColumns()) {
                // Only keys that are real columns of the row are copied, and other keys are
                // ignored. CUSTOMER_ID is never overwritten, so the row keeps its key.
                if (!"CUSTOMER_ID".equals(column) && customerInfo.containsKey(column)) {
                    row.set((String) column, customerInfo.get(column));
                }
            }
            // updateRow marks the changed row inside the DataObject, and update then writes it to
            // the database; both steps are needed for the change to persist.
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
            return customerID;
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while updating customer " + customerInfo, ex);
            // Only DataAccessException propagates; any other failure, such as a bad id, returns
            // -2.
            if (ex instanceof com.adventnet.persistence.DataAccessException) {
                throw (com.adventnet.persistence.DataAccessException) ex;
            }
        }
        return -2L;
    }

    /**
     * Renames the customer and writes the given CustomerInfo columns; -1 when another customer has
     * the name already (case aside), -2 on failure, else the customer's id.
     */
    public Long updateCustomer(Long customerId, String customerName, Properties customerInfo) {
        // A null customerName leaves the stored name unchanged.
        if (customerName != null) {
            Long namedCustomer = getCustomerId(customerName);
            // Example: renaming customer 10 to a name already held by customer 12 returns -1.
            // Reusing customer 10's own name passes, as does a name no customer has.
            if (namedCustomer != -1L && !namedCustomer.equals(customerId)) {
                return -1L;
            }
            // The caller's Properties object is modified in place, with the name here and the id
            // below.
            customerInfo.put("CUSTOMER_NAME", customerName);
        }
        customerInfo.put("CUSTOMER_ID", customerId);
        try {
            return updateCustomer(customerInfo);
        } catch (com.adventnet.persistence.DataAccessException ex) {
            // A database failure is turned into -2, so this overload never throws it and both
            // failure kinds share one code.
            return -2L;
        }
    }

    /** Deletes the customer through deleteCustomer of this class; the user is the one who asked. */
    public void deleteCustomerAPI(Long customerID, Long userID) throws Exception {
        String result = CustomerInfoUtil.getInstance().deleteCustomer(customerID, userID);
        // Any result other than "success", ignoring case, is turned into an exception carrying the
        // customer id.
        if (!"success".equalsIgnoreCase(result)) {
            throw new Exception("Customer " + customerID + " could not be deleted");
        }
    }

    /** Comma separated ids of every customer in CustomerInfo. */
    public String getCreatedCustomerIdsAsString() {
        StringBuilder ids = new StringBuilder();
        try {
            // A null criteria reads every CustomerInfo row.
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null);
            Iterator rows = dataObject.getRows("CustomerInfo");
            while (rows.hasNext()) {
                // A comma is placed before every id except the first: ids 1 and 3 give "1,3", and
                // no customers gives "".
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(((Row) rows.next()).get("CUSTOMER_ID"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while listing customer ids", ex);
        }
        return ids.toString();
    }

    /** Names of the given customers, keyed by customer id. */
    public Map<Long, String> getCustomerNameListFromId(List<Long> customerIDList) {
        Map<Long, String> names = new HashMap<Long, String>();
        // A null or empty list returns at once, so no query with an empty IN list is built.
        if (customerIDList == null || customerIDList.isEmpty()) {
            return names;
        }
        try {
            // Ids with no CustomerInfo row simply have no entry in the result.
            Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerIDList.toArray(), QueryConstants.IN);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", criteria);
            Iterator rows = dataObject.getRows("CustomerInfo");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                names.put((Long) row.get("CUSTOMER_ID"), (String) row.get("CUSTOMER_NAME"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting customer names", ex);
        }
        return names;
    }

    /** The customer's remote offices (BranchOfficeDetails), as maps of id and name. */
    public List<HashMap> getIntegratedProductRemoteOffices(Long customerId) {
        // The list is empty when the customer has no offices or the read fails.
        List<HashMap> offices = new ArrayList<HashMap>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);
            Iterator rows = dataObject.getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap office = new HashMap();
                office.put("BRANCH_OFFICE_ID", row.get("BRANCH_OFFICE_ID"));
                office.put("BRANCH_OFFICE_NAME", row.get("BRANCH_OFFICE_NAME"));
                offices.add(office);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while getting remote offices of customer " + customerId, ex);
        }
        return offices;
    }

    /** The licence's edition decides: true for the tools add-on edition. */
    public boolean isToolsAddon() {
        try {
            // False covers both a different edition and a failure to read the licence.
            return LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition();
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading the licence edition", ex);
        }
        return false;
    }

    public static boolean isUESProduct() {
        // The value is false when the property is absent; only "true", ignoring case, reads as
        // true.
        return Boolean.parseBoolean(System.getProperty("isUESProduct", "false"));
    }

    public static boolean isBSPAddonEnabled() {
        // Reads the property that setIsBSPAddonEnabledProperty writes.
        return Boolean.parseBoolean(System.getProperty("isBSPAddonEnabled", "false"));
    }

    /** The licence handlers record each add-on's state here when the licence is read. */
    public static void setIsACPAddonEnabledProperty(String value) {
        // String.valueOf turns a null value into the string "null", which later parses as false.
        // Passing null directly to System.setProperty would throw.
        System.setProperty("isACPAddonEnabled", String.valueOf(value));
    }

    public static void setIsDLPAddonEnabledProperty(String value) {
        // Same pattern as setIsACPAddonEnabledProperty, for the isDLPAddonEnabled property.
        System.setProperty("isDLPAddonEnabled", String.valueOf(value));
    }

    public static void setIsBSPAddonEnabledProperty(String value) {
        // isBSPAddonEnabled reads this property back.
        System.setProperty("isBSPAddonEnabled", String.valueOf(value));
    }

    public static void setIsBLMEnabledProperty(String value) {
        // Same pattern as the other setters; the flag lives in JVM-wide system properties.
        System.setProperty("isBLMEnabled", String.valueOf(value));
    }

    /** The customers of the scope (0 for every scope), as CustomerInfoScopeUtil lists them. */
    public List getCustomerInfoListByScope(int scope) throws com.me.devicemanagement.framework.server.exception.SyMException {
        // SyMException from the scope utility passes straight to the caller.
        return com.me.devicemanagement.framework.server.customer.CustomerInfoScopeUtil.getInstance().getCustomerInfoListByScope(scope);
    }
}
