package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customers the server manages (table CustomerInfo) and the product it runs as. A server that is not an MSP
 * has one customer, the default one; an MSP server works for the customer the running request names
 * (CustomerInfoThreadLocal).
 */
public class CustomerInfoUtil extends CustomerInfoScopeUtil {

    protected static Logger out = Logger.getLogger(CustomerInfoUtil.class.getName());

    /** Set on the cloud edition only; this server is on-premise. */
    public static boolean isSAS = false;

    private static CustomerInfoUtil customerInfoUtil = null;

    private static final Properties ADDON_PROPS = new Properties();

    public static synchronized CustomerInfoUtil getInstance() {
        if (customerInfoUtil == null) {
            customerInfoUtil = new CustomerInfoUtil();
        }
        return customerInfoUtil;
    }

    /**
     * Drops the instance so the next getInstance reads the settings anew.
     */
    public static synchronized void resetCustomerInfoUtil() {
        customerInfoUtil = null;
    }

    /**
     * Whether the customer is in the scope (see CustomerInfoScopeUtil).
     */
    /**
     * Drops the cached status of every add-on (AddOns; cache "&lt;name&gt;_Addon_Status"), so the next check reads it
     * afresh, as after a customer's add-on details changed.
     */
    public static void updateAllSecurityAddOnDetailsCache() {
        try {
            DataObject addOns = SyMUtil.getPersistence().get("AddOns", (Criteria) null);
            Iterator rows = addOns.getRows("AddOns");
            while (rows.hasNext()) {
                String addOnName = (String) ((Row) rows.next()).get("ADD_ON_NAME");
                com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().removeCache(addOnName + "_Addon_Status", 2);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to refresh the add-on status cache", ex);
        }
    }

    public static boolean isScopeAvailable(Long customerId, int scope) {
        return CustomerInfoScopeUtil.isScopeAvailable(customerId, scope);
    }

    public static boolean isSAS() {
        return isSAS;
    }

    public static boolean isSASAndMSP() {
        return isSAS() && getInstance().isMSP();
    }

    public boolean isMSP() {
        return Boolean.parseBoolean(SyMUtil.getProductProperties().getProperty("msp", "false"));
    }

    public boolean isMSPorSAS() {
        return isMSP() || isSAS();
    }

    // ---- the product ----------------------------------------------------------------------------------

    private static String productCode() {
        return SyMUtil.getProductProperties().getProperty("productcode", "").trim().toUpperCase();
    }

    private static boolean isProduct(String code) {
        return code.equals(productCode());
    }

    /** The codes of the desktop management product's editions: enterprise, MSP and their on-demand forms. */
    private static final List<String> DC_EDITIONS = List.of("DCEE", "DCMSP", "DCODEE", "DCODMSP");

    /** Whether the server runs as an edition of the desktop management product. */
    public static boolean isDC() {
        return DC_EDITIONS.contains(productCode());
    }

    public static boolean isPMP() {
        return isProduct("PMP");
    }

    public static boolean isPMPProduct() {
        return isPMP();
    }

    /**
     * A patch product, or the patch edition of the product (productedition=patch).
     */
    public static boolean isPMPOrPatchEdition() {
        return isPMP() || "patch".equalsIgnoreCase(SyMUtil.getProductProperties().getProperty("productedition"));
    }

    public static boolean isVMPProduct() {
        return isProduct("VMP");
    }

    public static boolean isOSDProduct() {
        return isProduct("OSD");
    }

    public static boolean isACPProduct() {
        return isProduct("ACP");
    }

    public static boolean isDCPProduct() {
        return isProduct("DCP");
    }

    public static boolean isBSPProduct() {
        return isProduct("BSP");
    }

    public static boolean isDLPProduct() {
        return isProduct("DLP");
    }

    public boolean isRAP() {
        return isProduct("RAP");
    }

    public boolean isToolsAddon() {
        return isAddonEnabled("isToolsAddonEnabled");
    }

    /** The add-on flag as set here, else as the licence handlers set it in the System properties, else the product setting. */
    private static boolean isAddonEnabled(String key) {
        return Boolean.parseBoolean(ADDON_PROPS.getProperty(key, System.getProperty(key, SyMUtil.getProductProperties().getProperty(key, "false"))));
    }

    public static boolean isVulnerabilityEnabled() {
        return isVMPProduct() || isAddonEnabled("isVulnerabilityAddonEnabled");
    }

    public static void setIsVulnerabilityAddonEnabledProperty(String value) {
        ADDON_PROPS.setProperty("isVulnerabilityAddonEnabled", value);
    }

    public static boolean isDCPAddonEnabled() {
        return isAddonEnabled("isDCPAddonEnabled");
    }

    public static void setIsDCPAddonEnabledProperty(String value) {
        ADDON_PROPS.setProperty("isDCPAddonEnabled", value);
    }

    public static boolean isBLMEnabled() {
        return isBSPProduct() || isAddonEnabled("isBSPAddonEnabled") || isAddonEnabled("isBLMEnabled");
    }

    public static void setIsBSPAddonEnabledProperty(String value) {
        ADDON_PROPS.setProperty("isBSPAddonEnabled", value);
    }

    public static boolean isACPAddonEnabled() {
        return isAddonEnabled("isACPAddonEnabled");
    }

    public static boolean isDLPAddonEnabled() {
        return isAddonEnabled("isDLPAddonEnabled");
    }

    public static boolean isRAPAddonEnabled() {
        return isAddonEnabled("isRAPAddonEnabled");
    }

    public void setIsRAPEnabledProperty(String value) {
        ADDON_PROPS.setProperty("isRAPAddonEnabled", value);
    }

    // ---- customers ------------------------------------------------------------------------------------

    private static List<Row> customerRows(Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
            query.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_ID", true));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator iterator = dobj.getRows("CustomerInfo");
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to read CustomerInfo", ex);
        }
        return rows;
    }

    public Long[] getCustomerIdsFromDB() throws SyMException {
        return getCustomers();
    }

    /**
     * Every customer's id, in the order they were added.
     */
    public Long[] getCustomers() {
        List<Long> ids = new ArrayList<>();
        for (Row row : customerRows(null)) {
            ids.add((Long) row.get("CUSTOMER_ID"));
        }
        return ids.toArray(new Long[0]);
    }

    public ArrayList<Long> getCustomerIdList() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Long id : getCustomers()) {
            ids.add(id);
        }
        return ids;
    }

    public Long getCustomersCount() {
        return (long) getCustomers().length;
    }

    /**
     * Each customer's row as properties (column name to value).
     */
    public List<Properties> getCustomerInfoList() {
        List<Properties> list = new ArrayList<>();
        for (Row row : customerRows(null)) {
            Properties props = new Properties();
            for (Object column : row.getColumns()) {
                Object value = row.get(column.toString());
                if (value != null) {
                    props.put(column.toString(), value);
                }
            }
            list.add(props);
        }
        return list;
    }

    /**
     * Each created customer's row (CustomerInfo) as a map of column name to value, in the order the
     * customers were added.
     */
    public List<HashMap> getCreatedCustomerInfoList() {
        List<HashMap> list = new ArrayList<>();
        for (Properties props : getCustomerInfoList()) {
            list.add(new HashMap(props));
        }
        return list;
    }

    /**
     * The customer's row as properties (column name to value); empty when there is no such customer.
     */
    public Properties getCustomerInfo(Long customerId) {
        Properties props = new Properties();
        for (Row row : customerRows(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))) {
            for (Object column : row.getColumns()) {
                Object value = row.get(column.toString());
                if (value != null) {
                    props.put(column.toString(), value);
                }
            }
        }
        return props;
    }

    /**
     * Adds the customer of the given CustomerInfo columns and returns its id: -1 when a customer of that
     * CUSTOMER_NAME (case aside) is there already, -2 on failure.
     */
    public Long addCustomer(Properties customerInfo) {
        try {
            if (getCustomerId((String) customerInfo.get("CUSTOMER_NAME")) != -1L) {
                return -1L;
            }
            Row row = new Row("CustomerInfo");
            for (Object column : row.getColumns()) {
                if (!"CUSTOMER_ID".equals(column) && customerInfo.containsKey(column)) {
                    row.set((String) column, customerInfo.get(column));
                }
            }
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            dobj.addRow(row);
            dobj = SyMUtil.getPersistence().add(dobj);
            return (Long) dobj.getFirstValue("CustomerInfo", "CUSTOMER_ID");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to add the customer " + customerInfo, ex);
            return -2L;
        }
    }

    /** Adds the customer under the name, as {@link #addCustomer(Properties)}. */
    public Long addCustomer(String customerName, Properties customerInfo) {
        customerInfo.put("CUSTOMER_NAME", customerName);
        return addCustomer(customerInfo);
    }

    /**
     * The first customer added; null while there is none.
     */
    public Long getDefaultCustomer() {
        Long[] ids = getCustomers();
        return ids.length == 0 ? null : ids[0];
    }

    /**
     * The customer the running request works for. A server that is not an MSP always works for its default
     * customer; an MSP server for the customer in CustomerInfoThreadLocal, null when none is named (or "all").
     */
    public Long getCustomerId() {
        if (!isMSP()) {
            return getDefaultCustomer();
        }
        String customerId = CustomerInfoThreadLocal.getCustomerId();
        if (customerId == null || customerId.trim().isEmpty() || "all".equalsIgnoreCase(customerId.trim())) {
            return null;
        }
        return Long.valueOf(customerId.trim());
    }

    /** The id of the customer of that name (case ignored); -1 when there is none. */
    public Long getCustomerId(String customerName) {
        List<Row> rows = customerRows(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), customerName, QueryConstants.EQUAL, false));
        return rows.isEmpty() ? Long.valueOf(-1L) : (Long) rows.get(0).get("CUSTOMER_ID");
    }

    public String getCustomerName(Long customerId) {
        List<Row> rows = customerRows(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return rows.isEmpty() ? null : (String) rows.get(0).get("CUSTOMER_NAME");
    }

    public String getCustomerNameFromID(Long customerId) {
        return getCustomerName(customerId);
    }

    /**
     * The customer a managed resource belongs to (Resource.CUSTOMER_ID).
     */
    public Long getCustomerIDForResID(Long resourceId) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resource", "CUSTOMER_ID");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to read the customer of resource " + resourceId, ex);
            return null;
        }
    }

    /** The customer that owns the collection (CollnToCustomerRel); null when none. */
    public Long getCustomerIDForCollnID(Long collectionID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("CollnToCustomerRel", new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? null : (Long) dobj.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to read the customer of collection " + collectionID, ex);
            return null;
        }
    }

    /** The customers the resources belong to (Resource.CUSTOMER_ID), each once; empty for none. */
    public ArrayList getCustIDsForResList(ArrayList resourceIDs) {
        ArrayList<Long> customerIDs = new ArrayList<>();
        if (resourceIDs == null || resourceIDs.isEmpty()) {
            return customerIDs;
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            Iterator rows = dobj.getRows("Resource");
            while (rows.hasNext()) {
                Long customerID = (Long) ((Row) rows.next()).get("CUSTOMER_ID");
                if (customerID != null && !customerIDs.contains(customerID)) {
                    customerIDs.add(customerID);
                }
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to read the customers of resources " + resourceIDs, ex);
        }
        return customerIDs;
    }

    /**
     * The customers a technician is mapped to (LoginUserCustomerMapping); every customer for one who is not mapped
     * to any, as on a server that is not an MSP.
     */
    public ArrayList<Long> getCustomerIDsForLogIn(Long loginId) {
        ArrayList<Long> ids = new ArrayList<>();
        if (isMSP()) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("LoginUserCustomerMapping"));
                query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "*"));
                query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                DataObject dobj = SyMUtil.getPersistence().get(query);
                Iterator iterator = dobj.getRows("LoginUserCustomerMapping");
                while (iterator.hasNext()) {
                    ids.add((Long) ((Row) iterator.next()).get("CUSTOMER_ID"));
                }
            } catch (Exception ex) {
                out.log(Level.WARNING, "Unable to read the customers of login " + loginId, ex);
            }
            if (!ids.isEmpty()) {
                return ids;
            }
        }
        for (Long id : getCustomers()) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * The customers of the user, each as a map of CUSTOMER_ID and CUSTOMER_NAME.
     */
    public ArrayList<Map> getCustomersForLoginUser(Long loginId) {
        ArrayList<Map> customers = new ArrayList<>();
        for (Long customerId : getCustomerIDsForLogIn(loginId)) {
            Map<String, Object> customer = new HashMap<>();
            customer.put("CUSTOMER_ID", customerId);
            customer.put("CUSTOMER_NAME", getCustomerName(customerId));
            customers.add(customer);
        }
        return customers;
    }

    /**
     * The customers of the given scope (CustomerInfo.SCOPE; 0 takes all).
     */
    public Long[] getCxIdsWithMspFilter(int scope) throws SyMException {
        List<Long> ids = new ArrayList<>();
        for (Row row : customerRows(scope == 0 ? null : new Criteria(Column.getColumn("CustomerInfo", "SCOPE"), scope, QueryConstants.EQUAL))) {
            ids.add((Long) row.get("CUSTOMER_ID"));
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * The SQL condition that keeps a view to the running request's customer, on the given column; "" where no
     * condition applies (a server that is not an MSP, or all customers).
     */
    public String getCustomerCritForACSQLString(String columnName) {
        if (!isMSP()) {
            return "";
        }
        Long customerId = getCustomerId();
        return customerId == null ? "" : columnName + " = " + customerId;
    }

    /**
     * The customer the signed-in user works for: the request's customer, else the first of the user's customers.
     */
    public Long getCustomerIDForLoginUser() {
        Long customerId = getCustomerId();
        if (customerId != null) {
            return customerId;
        }
        Long loginId = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getLoginId();
        List<Long> customers = loginId == null ? new ArrayList<>() : getCustomerIDsForLogIn(loginId);
        return customers.isEmpty() ? null : customers.get(0);
    }

    /**
     * The customer's time zone (CustomerInfo.TIMEZONE); the server's when none is kept.
     */
    public TimeZone getCustomerTimeZone(Long customerId) {
        List<Row> rows = customerRows(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        String zone = rows.isEmpty() ? null : (String) rows.get(0).get("TIMEZONE");
        return zone == null || zone.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.trim());
    }

    /**
     * The customers of the user, each as a map of CUSTOMER_ID and CUSTOMER_NAME.
     */
    public ArrayList<Map<Long, String>> getCustomersForUser(Long userId) {
        ArrayList<Map<Long, String>> customers = new ArrayList<>();
        Long loginId = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getLoginIdForUserId(userId);
        if (loginId != null) {
            for (Map customer : getCustomersForLoginUser(loginId)) {
                customers.add(customer);
            }
        }
        return customers;
    }

    /**
     * Maps the user to the customers, given as ids parted by commas.
     */
    public void addCustomersToUserMapping(Long userId, String customerIds) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        for (String id : customerIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        addCustomersToUserMapping(userId, ids);
    }

    /**
     * Maps the user to the customers (LoginUserCustomerMapping); a mapping already there is kept once.
     */
    public void addCustomersToUserMapping(Long userId, List customerIds) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().constructDataObject();
        for (Object id : customerIds) {
            Long customerId = id instanceof Long ? (Long) id : Long.valueOf(id.toString().trim());
            Criteria existing = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (SyMUtil.getPersistence().get("LoginUserCustomerMapping", existing).isEmpty()) {
                Row row = new Row("LoginUserCustomerMapping");
                row.set("DC_USER_ID", userId);
                row.set("CUSTOMER_ID", customerId);
                dobj.addRow(row);
            }
        }
        if (!dobj.isEmpty()) {
            SyMUtil.getPersistence().add(dobj);
        }
    }

    /** Takes every customer mapping of the user away. */
    public void removeUserFromCustomerMapping(Long userId) throws Exception {
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL));
    }

    /** The customers of the user in the scope, each as a map (see CustomerInfoScopeUtil). */
    public ArrayList<HashMap> getCusIdsForUserIdScope(Long userId, int scope) throws Exception {
        return CustomerInfoScopeUtil.getInstance().getCusIdsForUserIdScope(userId, scope);
    }

    /**
     * The web path (under the web application, '/' separated) of the logo the console shows: the
     * product's logo of the console theme, the rebranded one when the product is rebranded
     * (server parameter IS_REBRANDED).
     */
    public String getRebrandLogoPathForWebConsole() {
        boolean isRebranded = Boolean.parseBoolean(com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("IS_REBRANDED"));
        return "/images/" + com.me.devicemanagement.framework.server.util.SyMUtil.getInstance().getTheme() + "/" + (isRebranded ? "rebranded-logo.gif" : "dc-logo.gif");
    }

    /**
     * The file of the logo on the customer's reports and mails: the customer's own logo when one is
     * uploaded, else the product's; as com.adventnet.sym.server.admin.CustomerInfoUtil finds it.
     */
    public String getLogoPath(Long customerId) {
        return com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getLogoPath(customerId);
    }
}
