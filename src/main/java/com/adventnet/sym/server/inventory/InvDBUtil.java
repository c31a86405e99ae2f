package com.adventnet.sym.server.inventory;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Inventory's stored parameters: the server's (InvParams), each technician's (InvTechParams) and
 * each technician's per customer (InvCustTechParams), the commercial software parameters (InvCommSWParams),
 * value trimming for inventory columns, and lookups of computers, software and manufacturers.
 */
public class InvDBUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static Criteria param(String table, String paramName) {
        return new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName, 0);
    }

    private static Criteria tech(String table, Long techID) {
        return new Criteria(Column.getColumn(table, "TECH_ID"), techID, 0);
    }

    private static Criteria customer(Long customerID) {
        return new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerID, 0);
    }

    private static String read(String table, Criteria criteria) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(table, criteria);
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue(table, "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table, ex);
        }
        return null;
    }

    /** Sets PARAM_VALUE of the rows under the criteria; with none, adds the row the keys describe. */
    private static void write(String table, Criteria criteria, Object[][] keys, String value) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get(table, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(table);
                for (Object[] key : keys) {
                    row.set((String) key[0], key[1]);
                }
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
                persistence.add(dataObject);
                return;
            }
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while writing " + table, ex);
        }
    }

    private static void deleteRows(Criteria criteria) {
        try {
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting inventory parameters", ex);
        }
    }

    public static String getInvParameter(String paramName) {
        return read("InvParams", param("InvParams", paramName));
    }

    public static void updateInvParameter(String paramName, String paramValue) {
        write("InvParams", param("InvParams", paramName), new Object[][]{{"PARAM_NAME", paramName}}, paramValue);
    }

    public static void deleteInvParameter(String paramName) {
        deleteRows(param("InvParams", paramName));
    }

    public static void removeInvParameter(String paramName) {
        deleteInvParameter(paramName);
    }

    /** A feature of inventory is on when its parameter is "true". */
    public static boolean isFeatureParamEnabled(String paramName) {
        return Boolean.parseBoolean(getInvParameter(paramName));
    }

    public static boolean updateFeatureParam(String paramName, String paramValue) {
        updateInvParameter(paramName, paramValue);
        return paramValue == null ? getInvParameter(paramName) == null : paramValue.equals(getInvParameter(paramName));
    }

    public static String getInvParameter(Long technicianID, String paramName) {
        return read("InvTechParams", tech("InvTechParams", technicianID).and(param("InvTechParams", paramName)));
    }

    public static void updateInvTechnicianParameter(Long technicianID, String paramName, String paramValue) {
        write("InvTechParams", tech("InvTechParams", technicianID).and(param("InvTechParams", paramName)),
                new Object[][]{{"TECH_ID", technicianID}, {"PARAM_NAME", paramName}}, paramValue);
    }

    public static String getInvCustTechParameter(Long customerID, Long technicianID, String paramName) {
        return read("InvCustTechParams", customer(customerID).and(tech("InvCustTechParams", technicianID)).and(param("InvCustTechParams", paramName)));
    }

    public static void addInvCustTechnicianParameter(Long customerID, Long technicianID, String paramName, String paramValue) {
        write("InvCustTechParams", customer(customerID).and(tech("InvCustTechParams", technicianID)).and(param("InvCustTechParams", paramName)),
                new Object[][]{{"CUSTOMER_ID", customerID}, {"TECH_ID", technicianID}, {"PARAM_NAME", paramName}}, paramValue);
    }

    /** Sets the parameter of every technician of the customer that has it. */
    public static void updateInvCustTechnicianParameter(Long customerID, String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("InvCustTechParams", customer(customerID).and(param("InvCustTechParams", paramName)));
            Iterator rows = dataObject.getRows("InvCustTechParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + paramName + " of customer " + customerID, ex);
        }
    }

    /** The switch that lets the prohibited software and blocked executables be shared (PSW_BLOCKEXE_ALERT). */
    public static void updatePSWBlockExeParameter(String paramValue) {
        updateInvParameter("PSW_BLOCKEXE_ALERT", paramValue);
    }

    /** Parameters of the commercial software exchange (the alert switch, the API ticket and its times). */
    public static String getCommSWParameter(String paramName) {
        return read("InvCommSWParams", param("InvCommSWParams", paramName));
    }

    /** Stores each key of the table as a commercial software parameter. */
    public static void updateCommSWParameter(Hashtable params) {
        Iterator keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String paramName = (String) keys.next();
            write("InvCommSWParams", param("InvCommSWParams", paramName), new Object[][]{{"PARAM_NAME", paramName}}, (String) params.get(paramName));
        }
    }

    /** Sets the parameter of every technician that has it. */
    public static void updateInvTechParameterBlindly(String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("InvTechParams", param("InvTechParams", paramName));
            Iterator rows = dataObject.getRows("InvTechParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + paramName + " of the technicians", ex);
        }
    }

    public static void deleteInvTechnicianParameter(String paramName, Long technicianID) {
        deleteRows(tech("InvTechParams", technicianID).and(param("InvTechParams", paramName)));
    }

    /** Login IDs of the users holding the role; technician parameters are kept by login ID. */
    public static ArrayList getLoginIDsForAAARoleName(String roleName) {
        return DMUserHandler.getLoginIDsForAAARoleName(roleName);
    }

    public static boolean isUserManagingAllComputers(Long loginID) {
        return DMUserHandler.isUserManagingAllComputers(loginID);
    }

    /** Gives the parameter to every login that manages all computers. */
    public static void copyParamsToAllAdmins(String paramName, String paramValue) {
        for (Object loginID : getLoginIDsForAAARoleName("All_Managed_Computer")) {
            updateInvTechnicianParameter((Long) loginID, paramName, paramValue);
        }
    }

    /** Gives the parameter to every login of the customer that manages all computers. */
    public static void copyParamsToCustomerAdmins(String paramName, String paramValue, Long customerID) {
        for (Long loginID : DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer", customerID)) {
            updateInvTechnicianParameter(loginID, paramName, paramValue);
        }
    }

    /** Removes the parameter from every login that manages all computers. */
    public static void deleteInvParamsForAllAdmins(String paramName) {
        ArrayList admins = getLoginIDsForAAARoleName("All_Managed_Computer");
        if (!admins.isEmpty()) {
            deleteRows(new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), admins.toArray(), QueryConstants.IN).and(param("InvTechParams", paramName)));
        }
    }

    /** The server's parameters by name; a name without a row is left out. */
    public static HashMap<String, String> getInvParameters(ArrayList<String> paramNames) {
        HashMap<String, String> params = new HashMap<>();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("InvParams",
                    new Criteria(Column.getColumn("InvParams", "PARAM_NAME"), paramNames.toArray(), QueryConstants.IN));
            Iterator rows = dataObject.getRows("InvParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                params.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading inventory parameters " + paramNames, ex);
        }
        return params;
    }

    /** A numeric server parameter; 0 when it is not set or not a number. */
    public static int getParamValue(String paramName) {
        String value = getInvParameter(paramName);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Inventory parameter " + paramName + " is not a number: " + value);
            return 0;
        }
    }

    /** The declared length of a text column; -1 when it has none or the table is unknown (no cut). */
    public static int getColumnLength(String tableName, String columnName) {
        try {
            TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition column = table == null ? null : table.getColumnDefinitionByName(columnName);
            return column == null || column.getMaxLength() == null ? -1 : column.getMaxLength();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the length of " + tableName + "." + columnName, ex);
            return -1;
        }
    }

    private static Object value(String table, String keyColumn, Object key, String column) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstValue(table, column);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table + "." + column + " of " + key, ex);
        }
        return null;
    }

    private static Row row(String table, String keyColumn, Object key) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstRow(table);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the " + table + " row of " + key, ex);
        }
        return null;
    }

    /** The computer's OS platform (1 Windows, 2 Mac, 3 Linux); 0 when it is not known. */
    public static int getOSType(Long resourceID) {
        Object platform = value("Computer", "RESOURCE_ID", resourceID, "OS_PLATFORM");
        return platform == null ? 0 : ((Number) platform).intValue();
    }

    /** The computer's name and its domain, in that order; empty when the resource is not found. */
    public static List getComputerAndDomainName(Long resourceID) {
        List details = new ArrayList();
        Row resource = row("Resource", "RESOURCE_ID", resourceID);
        if (resource != null) {
            details.add(resource.get("NAME"));
            details.add(resource.get("DOMAIN_NETBIOS_NAME"));
        }
        return details;
    }

    /** The customer the resource belongs to; null when the resource is not found. */
    public static Long getCustomerIDFromResource(Long resourceID) {
        return (Long) value("Resource", "RESOURCE_ID", resourceID, "CUSTOMER_ID");
    }

    public static Row getSWRowByID(Long softwareID) {
        return row("InvSW", "SOFTWARE_ID", softwareID);
    }

    public static String getSoftwareName(Long softwareID) {
        return (String) value("InvSW", "SOFTWARE_ID", softwareID, "SOFTWARE_NAME");
    }

    /** How the software was installed: "MSI", "EXE" or "MSI and EXE". */
    public static String getInstalledFormat(Long softwareID) {
        return (String) value("InvSW", "SOFTWARE_ID", softwareID, "INSTALLED_FORMAT");
    }

    public static Row getManufacturerRowByID(Long manufacturerID) {
        return row("InvManufacturer", "MANUFACTURER_ID", manufacturerID);
    }

    public static String getManufacturerName(Long manufacturerID) {
        return (String) value("InvManufacturer", "MANUFACTURER_ID", manufacturerID, "MANUFACTURER_NAME");
    }

    /** A time interval kept as a server parameter, in milliseconds; the default when it is not set. */
    public static int getTimeInterval(String paramName, String defaultValue) {
        String value = getInvParameter(paramName);
        try {
            return Integer.parseInt(value == null ? defaultValue : value.trim());
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Inventory parameter " + paramName + " is not a number: " + value);
            return Integer.parseInt(defaultValue);
        }
    }

    /** The request's query string by parameter name; the values stay as sent (the callers decode them). */
    public static HashMap<String, String> getRequestParamsMapFromQueryString(HttpServletRequest request) throws UnsupportedEncodingException {
        HashMap<String, String> params = new HashMap<>();
        String queryString = request.getQueryString();
        if (queryString != null) {
            for (String pair : queryString.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), pair.substring(index + 1));
                }
            }
        }
        return params;
    }

    /** The remote offices by name, ignoring case. */
    public static List sortBranchOfficeList(List remoteOffices) {
        return sortByName(remoteOffices, "REMOTE_OFF_NAME");
    }

    /** The custom groups by name, ignoring case. */
    public static List sortCGList(List customGroups) {
        return sortByName(customGroups, "CUSTOM_GP_NAME");
    }

    private static List sortByName(List entries, String nameKey) {
        List sorted = new ArrayList(entries);
        sorted.sort((first, second) -> String.valueOf(((Map) first).get(nameKey)).compareToIgnoreCase(String.valueOf(((Map) second).get(nameKey))));
        return sorted;
    }

    /** Domains are resources of type 5 named by their NetBIOS name, matched ignoring case. */
    private static Criteria domain(Object names) {
        return new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "NAME"), names, names instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL, false));
    }

    private static Long domainID(Criteria criteria) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", criteria);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the domain " + criteria, ex);
        }
        return null;
    }

    /** The resource ID of the domain of that name; null when there is none. */
    public static Long getDomainID(String domainName) {
        return domainID(domain(domainName));
    }

    /** The resource ID of the customer's domain of that name; null when there is none. */
    public static Long getDomainID(String domainName, Long customerID) {
        return domainID(domain(domainName).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
    }

    /** The resource IDs of the domains by name; names without a domain are left out. */
    public static Hashtable<String, Long> getDomainID(String[] domainNames) {
        Hashtable<String, Long> domainIDs = new Hashtable<>();
        if (domainNames.length == 0) {
            return domainIDs;
        }
        try {
            Iterator rows = SyMUtil.getPersistence().get("Resource", domain(domainNames)).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (String domainName : domainNames) {
                    if (domainName.equalsIgnoreCase((String) row.get("NAME"))) {
                        domainIDs.put(domainName, (Long) row.get("RESOURCE_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the domains", ex);
        }
        return domainIDs;
    }

    public static String getDomainName(Long domainID) {
        return (String) value("Resource", "RESOURCE_ID", domainID, "NAME");
    }

    /** Deletes the table's rows whose column holds the value, or one of the values of an array or list. */
    public static void delete(String tableName, String columnName, Object value) {
        if (value instanceof Collection) {
            value = ((Collection) value).toArray();
        }
        int comparator = value instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL;
        if (value instanceof Object[] && ((Object[]) value).length == 0) {
            return;
        }
        deleteRows(new Criteria(Column.getColumn(tableName, columnName), value, comparator));
    }

    /** Sets the parameter of every technician of each customer that has it. */
    public static void updateInvCustTechnicianParameter(Long[] customerIDs, String paramName, String paramValue) {
        for (Long customerID : customerIDs) {
            updateInvCustTechnicianParameter(customerID, paramName, paramValue);
        }
    }

    /** The technicians (logins) scoped to the computer; those managing all computers are not among them. */
    public static List<Long> getNonAdminTechIDS(Long resourceID) {
        List<Long> techIDs = new ArrayList<>();
        try {
            Iterator rows = SyMUtil.getPersistence().get("UserResourceMapping",
                    new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                Long loginID = (Long) ((Row) rows.next()).get("LOGIN_ID");
                if (!techIDs.contains(loginID) && !isUserManagingAllComputers(loginID)) {
                    techIDs.add(loginID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the technicians of " + resourceID, ex);
        }
        return techIDs;
    }

    /** Every technician (login) who sees the computer: the customer's logins managing all computers and those scoped to it. */
    public static List<Long> getMSPTechnicianIDS(Long resourceID) {
        List<Long> techIDs = new ArrayList<>();
        Long customerID = getCustomerIDFromResource(resourceID);
        if (customerID != null) {
            techIDs.addAll(DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer", customerID));
        }
        for (Long loginID : getNonAdminTechIDS(resourceID)) {
            if (!techIDs.contains(loginID)) {
                techIDs.add(loginID);
            }
        }
        return techIDs;
    }

    /**
     * The computer's inventory changed: the complete summary is stale for everyone who sees it. With MSP the
     * customer's technicians are marked; otherwise the server's flag and each scoped technician's.
     */
    public static void markCompleteSummaryAsNotUpToDate(Long resourceID, Long customerID) {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            for (Long techID : getMSPTechnicianIDS(resourceID)) {
                addInvCustTechnicianParameter(customerID, techID, "COMPLETE_SUMMARY_UPTODATE", "false");
            }
        } else {
            updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            for (Long techID : getNonAdminTechIDS(resourceID)) {
                updateInvTechnicianParameter(techID, "COMPLETE_SUMMARY_UPTODATE", "false");
            }
        }
    }

    /** Whether any computer of the customer (of any customer when none is given) has had a successful inventory scan. */
    public static boolean isInventoryScanDone(Long customerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
            query.addJoin(new Join("InvClientScanStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN"), null, QueryConstants.NOT_EQUAL);
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.setRange(new Range(0, 1));
            return !SyMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the inventory scans of customer " + customerID, ex);
            return false;
        }
    }

    /** The value cut to the column's length (no cut when the length is not positive). */
    public static String getTrimmedValue(String value, int length) {
        if (value == null || length <= 0 || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }
}
