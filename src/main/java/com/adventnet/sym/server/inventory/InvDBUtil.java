package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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
        return new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    private static Criteria tech(String table, Long techID) {
        return new Criteria(Column.getColumn(table, "TECH_ID"), techID, QueryConstants.EQUAL);
    }

    private static Criteria customer(Long customerID) {
        return new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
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
        write(table, criteria, "PARAM_VALUE", keys, value);
    }

    /** Sets the column of the rows under the criteria; with none, adds the row the keys describe. */
    private static void write(String table, Criteria criteria, String column, Object[][] keys, Object value) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get(table, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(table);
                for (Object[] key : keys) {
                    row.set((String) key[0], key[1]);
                }
                row.set(column, value);
                dataObject.addRow(row);
                persistence.add(dataObject);
                return;
            }
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set(column, value);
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

    // ---------------------------------------------------------------- inventory classes and their stored data

    /**
     * The inventory classes (component types) and their tables: InvComponentType holds each type's label, table and
     * whether its data is kept per user (hardware types are named in InvHardwareType); InvTableColumn maps each property of a class to its column.
     */
    private static DataObject componentTypes(Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get("InvComponentType", criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the inventory component types", ex);
            return new WritableDataObject();
        }
    }

    private static ReadOnlyDO readOnly(DataObject dataObject) {
        return new ReadOnlyDO(dataObject instanceof WritableDataObject ? (WritableDataObject) dataObject : new WritableDataObject());
    }

    /** The component types whose data is kept per computer. */
    public static ReadOnlyDO getInvComponentTypeDO() {
        return readOnly(componentTypes(new Criteria(Column.getColumn("InvComponentType", "IS_USER_DATA"), Boolean.FALSE, QueryConstants.EQUAL)));
    }

    /** The component types whose data is kept per user of the computer. */
    public static ReadOnlyDO getUserInvComponentTypeDO() {
        return readOnly(componentTypes(new Criteria(Column.getColumn("InvComponentType", "IS_USER_DATA"), Boolean.TRUE, QueryConstants.EQUAL)));
    }

    public static ReadOnlyDO getAllComponentTypeDO() {
        return readOnly(componentTypes(null));
    }

    private static Object componentTypeValue(int classID, String column) {
        return value("InvComponentType", "COMPONENT_TYPE", classID, column);
    }

    /** The name of the inventory class (e.g. Network Adapter) for logs and mails: its hardware type's, else its label; null when the class is unknown. */
    public static String getInvObjectName(int classID) {
        Object name = value("InvHardwareType", "HARDWARE_TYPE", classID, "DESCRIPTION");
        return (String) (name != null ? name : componentTypeValue(classID, "COMPONENT_LABEL"));
    }

    /** The login of the user. */
    public static Long getLoginID(Long userID) {
        return DMUserHandler.getLoginIdForUserId(userID);
    }

    /**
     * The tables the populators read for the classes they handle (users, shares, services, groups, device drivers, the security
     * classes and the sized hardware), for a class whose InvComponentType row names no table.
     */
    private static final Map<Integer, String> CLASS_TABLES = new HashMap<>();

    static {
        CLASS_TABLES.put(InvObject.LOGDISK, "InvLogicalDisk");
        CLASS_TABLES.put(InvObject.HARDDISK, "InvDiskDrive");
        CLASS_TABLES.put(InvObject.PHY_MEM, "InvPhysicalMemory");
        CLASS_TABLES.put(InvObject.MONITOR, "InvMonitor");
        CLASS_TABLES.put(InvObject.COMPUTER, "InvComputer");
        CLASS_TABLES.put(29, "InvSystemUsers");
        CLASS_TABLES.put(30, "InvShares");
        CLASS_TABLES.put(31, "InvServices");
        CLASS_TABLES.put(32, "InvGroups");
        CLASS_TABLES.put(InvObject.DEVICE_DRIVER, "InvDeviceDriver");
        CLASS_TABLES.put(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, "InvBitlockerStatus");
        CLASS_TABLES.put(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, "InvAntivirusStatus");
        CLASS_TABLES.put(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, "InvFirewallStatus");
        CLASS_TABLES.put(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, "InvWindowsFirewallStatus");
        CLASS_TABLES.put(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID, "InvBitlockerRecoveryKey");
        CLASS_TABLES.put(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, "InvMacFileVaultStatus");
        CLASS_TABLES.put(InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, "InvMacFirewallStatus");
    }

    /** The table that holds the class's details; null when the class has none. */
    public static String getTableName(int classID) {
        String table = (String) componentTypeValue(classID, "TABLE_NAME");
        return table != null ? table : CLASS_TABLES.get(classID);
    }

    /** Every class's property-to-column mapping (InvTableColumn). */
    public static ReadOnlyDO getInvTableColumnDO() {
        try {
            return readOnly(SyMUtil.getPersistence().get("InvTableColumn", (Criteria) null));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the inventory table columns", ex);
            return readOnly(null);
        }
    }

    /** The InvTableColumn rows (PROPERTY_ID, COLUMN_NAME, DATATYPE) of the class, by property. */
    public static ArrayList getInvTableColumnList(int classID) {
        ArrayList columns = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvTableColumn"));
            query.addSelectColumn(Column.getColumn("InvTableColumn", "*"));
            query.setCriteria(new Criteria(Column.getColumn("InvTableColumn", "CLASS_ID"), classID, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn("InvTableColumn", "PROPERTY_ID", true));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvTableColumn");
            while (rows.hasNext()) {
                columns.add(rows.next());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the table columns of class " + classID, ex);
        }
        return columns;
    }

    public static Iterator getInvTableColumnRows(int classID) {
        return getInvTableColumnList(classID).iterator();
    }

    private static boolean hasColumn(String tableName, String columnName) {
        try {
            TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
            return table != null && table.getColumnDefinitionByName(columnName) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    private static Join join(String base, String referenced, String baseColumn, String referencedColumn, int type) {
        return new Join(base, referenced, new String[]{baseColumn}, new String[]{referencedColumn}, type);
    }

    /**
     * The query of the computer's stored data of the class. Software (18) is InvComponent, InvSWInstalled, InvSW with
     * its extension, manufacturer and CD keys; the operating system (1) is InvComputerOSRel with its installed row, InvSW and
     * the extension; hardware classes (those InvObject names a hardware name property for) are InvComponent, InvHWComponent, InvHW, the manufacturer
     * and the class's own table; certificates (47), drivers (42) and groups (32) have their own tables; any other class
     * is its table, by COMPUTER_ID or through InvComponent (a class without a table reads nothing). With user data the rows of the users the data belongs to come
     * along (InvSystemUsers through the class's user relation).
     */
    private static SelectQuery inventoryQuery(Long resourceID, int classID, boolean isUserData) {
        SelectQuery query;
        String userRel = null;
        String userRelKey = null;
        String installedTable = null;
        if (classID == 47) {
            query = new SelectQueryImpl(Table.getTable("InvCertToComputerRel"));
            query.addJoin(join("InvCertToComputerRel", "InvCertificates", "CERTIFICATE_ID", "CERTIFICATE_ID", Join.INNER_JOIN));
            query.addJoin(join("InvCertToComputerRel", "InvCertToUserRel", "CERT_REL_ID", "CERT_REL_ID", Join.LEFT_JOIN));
            query.addJoin(join("InvCertToComputerRel", "InvCertificateStores", "STORE_ID", "CERTIFICATE_STORE_ID", Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        } else if (classID == 42) {
            query = new SelectQueryImpl(Table.getTable("InvDeviceDriver"));
            query.addJoin(join("InvDeviceDriver", "InvDevice", "DEVICE_ID", "DEVICE_ID", Join.LEFT_JOIN));
            query.addJoin(join("InvDevice", "InvDeviceType", "DEVICE_TYPE_ID", "DEVICE_TYPE_ID", Join.LEFT_JOIN));
            query.addJoin(join("InvDevice", "InvManufacturer", "MANUFACTURER_ID", "MANUFACTURER_ID", Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("InvDeviceDriver", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        } else if (classID == 32) {
            query = new SelectQueryImpl(Table.getTable("InvGroups"));
            query.addJoin(join("InvGroups", "InvGroupMembers", "COMPONENT_ID", "GROUP_COMPONENT_ID", Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("InvGroups", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        } else if (classID == InvObject.OS) {
            query = new SelectQueryImpl(Table.getTable("InvComputerOSRel"));
            query.addJoin(join("InvComputerOSRel", "InvSWInstalled", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
            query.addJoin(join("InvComputerOSRel", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addJoin(join("InvSWInstalled", "InvSWExtn", "SOFTWARE_EXTN_ID", "SOFTWARE_EXTN_ID", Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        } else if (classID == 18) {
            query = new SelectQueryImpl(Table.getTable("InvComponent"));
            query.addJoin(join("InvComponent", "InvSWInstalled", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
            query.addJoin(join("InvSWInstalled", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addJoin(join("InvSWInstalled", "InvSWExtn", "SOFTWARE_EXTN_ID", "SOFTWARE_EXTN_ID", Join.LEFT_JOIN));
            query.addJoin(join("InvSW", "InvManufacturer", "MANUFACTURER_ID", "MANUFACTURER_ID", Join.LEFT_JOIN));
            query.addJoin(join("InvSWInstalled", "InvSWInstalledCDKey", "COMPONENT_ID", "COMPONENT_ID", Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
            installedTable = "InvSWInstalled";
            userRel = "InvSWInstalledToUserRel";
            userRelKey = "SW_INSTALLED_ID";
        } else {
            String tableName = getTableName(classID);
            if (classID != InvObject.COMPUTER && InvObject.getHWNamePropID(classID) != 0) {
                // hardware: the component, the hardware it is, its maker and the class's details
                query = new SelectQueryImpl(Table.getTable("InvComponent"));
                query.addJoin(join("InvComponent", "InvHWComponent", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
                query.addJoin(join("InvHWComponent", "InvHW", "HW_ID", "HW_ID", Join.INNER_JOIN));
                query.addJoin(join("InvHW", "InvManufacturer", "MANUFACTURER_ID", "MANUFACTURER_ID", Join.LEFT_JOIN));
                if (tableName != null) {
                    query.addJoin(join("InvComponent", tableName, "COMPONENT_ID", "COMPONENT_ID", Join.LEFT_JOIN));
                }
                query.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("InvHW", "COMPONENT_TYPE"), classID, QueryConstants.EQUAL)));
                installedTable = "InvHWComponent";
                userRel = "InvHWInstalledToUserRel";
                userRelKey = "HW_INSTALLED_ID";
            } else if (tableName == null) {
                return null;
            } else if (hasColumn(tableName, "COMPUTER_ID")) {
                query = new SelectQueryImpl(Table.getTable(tableName));
                query.setCriteria(new Criteria(Column.getColumn(tableName, "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
            } else {
                query = new SelectQueryImpl(Table.getTable("InvComponent"));
                query.addJoin(join("InvComponent", tableName, "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
            }
        }
        if (isUserData && userRel != null) {
            query.addJoin(join(installedTable, userRel, "COMPONENT_ID", userRelKey, Join.LEFT_JOIN));
            query.addJoin(join(userRel, "InvSystemUsers", "USER_COMPONENT_ID", "COMPONENT_ID", Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(null, "*"));
        return query;
    }

    /** Whether inventoryQuery joins the users (InvSystemUsers) for the class: software and hardware classes. */
    private static boolean joinsSystemUsers(int classID) {
        if (classID == 47 || classID == 42 || classID == 32 || classID == InvObject.OS) {
            return false;
        }
        return classID == 18 || (classID != InvObject.COMPUTER && InvObject.getHWNamePropID(classID) != 0);
    }

    private static DataObject inventoryData(String computerName, SelectQuery query) {
        if (query == null) {
            return new WritableDataObject();
        }
        try {
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the stored inventory of " + computerName, ex);
            return new WritableDataObject();
        }
    }

    /** The computer's stored data of the class (see inventoryQuery); empty when there is none. */
    public static DataObject getInventoryDataInDB(String computerName, Long resourceID, int classID, Long customerID, boolean isUserData) {
        return inventoryData(computerName, inventoryQuery(resourceID, classID, isUserData));
    }

    /**
     * The computer's stored data of the class with the rows kept per user: the computer-wide rows and, with user
     * data, those of the users whose SIDs the scan holds. The platform, when given, limits software to that OS's.
     */
    public static DataObject getUserInventoryDataInDB(String computerName, Long resourceID, int classID, Long customerID, boolean isUserData, ArrayList sids, Integer osPlatform) {
        SelectQuery query = inventoryQuery(resourceID, classID, isUserData);
        if (query == null) {
            return new WritableDataObject();
        }
        if (isUserData && sids != null && !sids.isEmpty() && (classID == 18 || getInvObjectName(classID) != null)) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), sids.toArray(), QueryConstants.IN)
                    .or(new Criteria(Column.getColumn("InvSystemUsers", "SID"), null, QueryConstants.EQUAL))));
        }
        if (classID == 18 && osPlatform != null) {
            query.addJoin(join("InvSW", "InvSWToOSRel", "SOFTWARE_ID", "SOFTWARE_ID", Join.LEFT_JOIN));
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), null, QueryConstants.EQUAL))));
        }
        return inventoryData(computerName, query);
    }

    /**
     * The computer's stored data of the class for one user (by SID); without a SID, or for a key that is no user of the
     * computer (the scan keeps the computer-wide data under "0"), the rows that belong to no user. The platform, when
     * given, limits software to that OS's.
     */
    public static DataObject getUserDatafromDB(String computerName, Long resourceID, int classID, Long customerID, boolean isUserData, String sid, Integer osPlatform) {
        SelectQuery query = inventoryQuery(resourceID, classID, true);
        if (query == null) {
            return new WritableDataObject();
        }
        boolean isUser = sid != null && firstRow("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL))) != null;
        if (joinsSystemUsers(classID)) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), isUser ? sid : null, QueryConstants.EQUAL)));
        } else if (isUser) {
            return new WritableDataObject();
        }
        if (classID == 18 && osPlatform != null) {
            query.addJoin(join("InvSW", "InvSWToOSRel", "SOFTWARE_ID", "SOFTWARE_ID", Join.LEFT_JOIN));
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), null, QueryConstants.EQUAL))));
        }
        return inventoryData(computerName, query);
    }

    // ---------------------------------------------------------------- hardware, software, makers and devices

    private static DataObject rows(String table, Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get(table, criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table + " under " + criteria, ex);
            return new WritableDataObject();
        }
    }

    private static Row firstRow(String table, Criteria criteria) {
        try {
            DataObject dataObject = rows(table, criteria);
            return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table, ex);
            return null;
        }
    }

    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Text matched ignoring case. */
    private static Criteria named(String table, String column, String name) {
        return new Criteria(Column.getColumn(table, column), name, QueryConstants.EQUAL, false);
    }

    /** The manufacturer of that name (ignoring case), as a data object; empty when there is none. */
    public static DataObject getManufacturerDOFromDB(String manufacturerName) {
        return rows("InvManufacturer", named("InvManufacturer", "MANUFACTURER_NAME", manufacturerName));
    }

    public static Row getManufacturerRow(String manufacturerName) {
        return firstRow("InvManufacturer", named("InvManufacturer", "MANUFACTURER_NAME", manufacturerName));
    }

    public static DataObject getDeviceDOFromDB(String deviceName) {
        return rows("InvDevice", named("InvDevice", "DEVICE_NAME", deviceName));
    }

    public static DataObject getDeviceTypeDOFromDB(String deviceType) {
        return rows("InvDeviceType", named("InvDeviceType", "DEVICE_TYPE", deviceType));
    }

    public static Row getDeviceTypeRow(String deviceType) {
        return firstRow("InvDeviceType", named("InvDeviceType", "DEVICE_TYPE", deviceType));
    }

    public static String getDeviceTypeName(Long deviceTypeID) {
        return (String) value("InvDeviceType", "DEVICE_TYPE_ID", deviceTypeID, "DEVICE_TYPE");
    }

    private static Criteria hardware(String hwName, int componentType, Long customerID, Long manufacturerID) {
        return named("InvHW", "HW_NAME", hwName).and(equal("InvHW", "COMPONENT_TYPE", componentType))
                .and(equal("InvHW", "CUSTOMER_ID", customerID)).and(equal("InvHW", "MANUFACTURER_ID", manufacturerID));
    }

    /** The customer's hardware of that name, type and maker; null when it was never seen. */
    public static Row getHardwareRow(String hwName, int componentType, Long customerID, Long manufacturerID) {
        return firstRow("InvHW", hardware(hwName, componentType, customerID, manufacturerID));
    }

    public static DataObject getHWDOFromDB(String hwName, Integer componentType, Long manufacturerID, Long customerID) {
        return rows("InvHW", hardware(hwName, componentType, customerID, manufacturerID));
    }

    /** Fills a new hardware row: its name, type, customer and the times it was found. */
    public static Row getInvHWRow(Row hwRow, String hwName, Integer componentType, Long customerID) {
        long now = System.currentTimeMillis();
        hwRow.set("HW_NAME", hwName);
        hwRow.set("COMPONENT_TYPE", componentType);
        hwRow.set("CUSTOMER_ID", customerID);
        hwRow.set("DETECTED_TIME", now);
        hwRow.set("DB_UPDATED_TIME", now);
        return hwRow;
    }

    public static Row getInvHWRowByID(String hwID, int componentType) {
        return firstRow("InvHW", equal("InvHW", "HW_ID", Long.valueOf(hwID)).and(equal("InvHW", "COMPONENT_TYPE", componentType)));
    }

    private static Criteria removedHW(String table, String hwName, String hwType, String domainName, long resourceID, Long customerID, Long technicianID) {
        return equal(table, "HW_NAME", hwName).and(equal(table, "HW_TYPE", hwType)).and(equal(table, "DOMAIN_NETBIOS_NAME", domainName))
                .and(equal(table, "RESOURCE_ID", resourceID)).and(equal(table, "CUSTOMER_ID", customerID)).and(equal(table, "TECH_ID", technicianID));
    }

    /** The technician's record of that hardware removed from the computer; null when there is none. */
    public static Row getInvRemovedHWRowByID(String hwName, String hwType, String domainName, long resourceID, Long customerID, Long technicianID) {
        return firstRow("InvCustTechRemovedHW", removedHW("InvCustTechRemovedHW", hwName, hwType, domainName, resourceID, customerID, technicianID));
    }

    /** Whether the data object already holds that removed-hardware record. */
    public static boolean checkRowExists(DataObject dataObject, String hwName, String hwType, String domainName, long resourceID, Long customerID, Long technicianID) {
        try {
            return dataObject.getRow("InvCustTechRemovedHW", removedHW("InvCustTechRemovedHW", hwName, hwType, domainName, resourceID, customerID, technicianID)) != null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the removed hardware " + hwName, ex);
            return false;
        }
    }

    private static Criteria software(String swName, String swVersion, String uninstallString, Long customerID, String editionType) {
        Criteria criteria = named("InvSW", "SOFTWARE_NAME", swName).and(equal("InvSW", "SOFTWARE_VERSION", swVersion))
                .and(equal("InvSW", "CUSTOMER_ID", customerID));
        if (editionType != null) {
            criteria = criteria.and(equal("InvSW", "EDITION_TYPE", editionType));
        }
        return criteria;
    }

    /** The customer's software of that name, version and edition (the uninstall string is the installation's); null when it was never seen. */
    public static Row getSWRow(String swName, String swVersion, String uninstallString, Long customerID, String editionType) {
        return firstRow("InvSW", software(swName, swVersion, uninstallString, customerID, editionType));
    }

    /** As getSWRow, looked up in the data object read beforehand. */
    public static Row getSWRow(DataObject softwareDO, String swName, String swVersion, String uninstallString, Long customerID, String editionType) {
        try {
            return softwareDO == null ? null : softwareDO.getRow("InvSW", software(swName, swVersion, uninstallString, customerID, editionType));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the software " + swName, ex);
            return null;
        }
    }

    /** Software of that name and version (any customer); null when there is none. */
    public static Row getSWRow(String swName, String swVersion) {
        return firstRow("InvSW", named("InvSW", "SOFTWARE_NAME", swName).and(equal("InvSW", "SOFTWARE_VERSION", swVersion)));
    }

    /** Fills a new software row: its name, version, customer, edition and the times it was found (the uninstall string is the installation's). */
    public static Row getInvSWRow(Row swRow, String swName, String swVersion, String uninstallString, Long customerID, String editionType) {
        long now = System.currentTimeMillis();
        swRow.set("SOFTWARE_NAME", swName);
        swRow.set("SOFTWARE_VERSION", swVersion);
        swRow.set("CUSTOMER_ID", customerID);
        swRow.set("EDITION_TYPE", editionType);
        swRow.set("DETECTED_TIME", now);
        swRow.set("DB_UPDATED_TIME", now);
        return swRow;
    }

    /** The software an installation row is of. */
    public static Row getInvSWRow(Row swInstalledRow) {
        return swInstalledRow == null ? null : getSWRowByID((Long) swInstalledRow.get("SOFTWARE_ID"));
    }

    // ---------------------------------------------------------------- sizes of disks and memory (GB)

    private static double gb(double value, double divisor) {
        return java.math.BigDecimal.valueOf(value / divisor).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** A size in MB as GB, to two places. */
    public static Double getHWSizeinGB(Long sizeInMB, int classID) {
        return sizeInMB == null ? 0 : gb(sizeInMB, 1024);
    }

    private static double bytesInGB(Object bytes) {
        if (bytes == null || bytes.toString().trim().isEmpty()) {
            return -1;
        }
        try {
            return gb(Double.parseDouble(bytes.toString().trim()), 1024L * 1024 * 1024);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** The size in GB of a scanned component of the class (logical disk, hard disk, memory); -1 when it has none. */
    public static double getHWComponentMemorySize(org.json.JSONObject hardware, int classID) {
        Integer property = InvAlertsHandler.hwTypetoWMIProperty.get(classID);
        return property == null ? -1 : bytesInGB(hardware.opt(String.valueOf(property)));
    }

    /** The stored size in GB of the component; -1 when it has none. */
    public static double getHWComponentMemorySizeFromDB(Long componentID, int classID) {
        String table = InvAlertsHandler.hwTypetoTable.get(classID);
        return table == null ? -1 : bytesInGB(value(table, "COMPONENT_ID", componentID, InvAlertsHandler.hwTypetoColumn.get(classID)));
    }

    /** The total size in GB of the class's components in the data object. */
    public static Double getTotalHWMemorySizefromDO(DataObject dataObject, int classID) {
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        String table = InvAlertsHandler.hwTypetoTable.get(classID);
        try {
            if (table != null && dataObject != null) {
                Iterator rows = dataObject.getRows(table);
                while (rows.hasNext()) {
                    double size = bytesInGB(((Row) rows.next()).get(InvAlertsHandler.hwTypetoColumn.get(classID)));
                    if (size > 0) {
                        total = total.add(java.math.BigDecimal.valueOf(size));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding up the sizes of class " + classID, ex);
        }
        return total.doubleValue();
    }

    /** A size in bytes in its largest whole unit, to two places (e.g. 1.5 GB); "--" when not known. */
    public static String formatHWSize(Long bytes) {
        if (bytes == null || bytes < 0) {
            return "--";
        }
        String[] units = {"Bytes", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return java.math.BigDecimal.valueOf(size).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " " + units[unit];
    }

    // ---------------------------------------------------------------- scans, their errors and the computers' OS

    private static Row computerScanRow(Long resourceID) {
        return firstRow("InvComputerScan", equal("InvComputerScan", "COMPUTER_ID", resourceID));
    }

    /** Whether the computer's last inventory scan failed (InvComputerScan.IS_LAST_SCAN_FAILED). */
    public static boolean isPreScanFailed(Long resourceID) {
        Row row = computerScanRow(resourceID);
        return row != null && row.get("IS_LAST_SCAN_FAILED") != null && Boolean.parseBoolean(row.get("IS_LAST_SCAN_FAILED").toString());
    }

    /**
     * The scan each computer is to get: 1 (full) for a computer never scanned or one whose last scan failed;
     * 0 (differential) otherwise. Keyed by resource ID.
     */
    public static HashMap getScanStatus(ArrayList resourceIDs) {
        HashMap scanTypes = new HashMap();
        if (resourceIDs == null || resourceIDs.isEmpty()) {
            return scanTypes;
        }
        DataObject scans = rows("InvComputerScan", new Criteria(Column.getColumn("InvComputerScan", "COMPUTER_ID"), resourceIDs.toArray(), QueryConstants.IN));
        for (Object resourceID : resourceIDs) {
            Long id = Long.valueOf(resourceID.toString());
            int scanType = 1;
            try {
                Row row = scans.getRow("InvComputerScan", equal("InvComputerScan", "COMPUTER_ID", id));
                if (row != null && !Boolean.TRUE.equals(row.get("IS_LAST_SCAN_FAILED"))) {
                    scanType = 0;
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while reading the scan of " + id, ex);
            }
            scanTypes.put(id, scanType);
        }
        return scanTypes;
    }

    private static void updateComputerScans(Criteria criteria, String column, Object value) {
        try {
            UpdateQuery query = new UpdateQueryImpl("InvComputerScan");
            query.setCriteria(criteria);
            query.setUpdateColumn(column, value);
            SyMUtil.getPersistence().update(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while setting " + column + " of the computers' scans", ex);
        }
    }

    /** The computers are sent a full scan: IS_FULL_SCAN_INITIATED is set on their scan rows. */
    public static void updateFullScanStatus(ArrayList resourceIDs) {
        if (resourceIDs != null && !resourceIDs.isEmpty()) {
            updateComputerScans(new Criteria(Column.getColumn("InvComputerScan", "COMPUTER_ID"), resourceIDs.toArray(), QueryConstants.IN), "IS_FULL_SCAN_INITIATED", Boolean.TRUE);
        }
    }

    /** The customer's agents are to send one full scan (ENABLE_ONE_TIME_FULL_SCAN, stamped with FULL_SCAN_UPDATED_TIME). */
    public static void enableOneTimeFullScan(Long customerID) {
        updateInvParameter("ENABLE_ONE_TIME_FULL_SCAN", "1");
        updateInvParameter("FULL_SCAN_UPDATED_TIME", String.valueOf(System.currentTimeMillis()));
        populateInvSettingsXML(customerID == null ? allCustomers() : new Long[]{customerID}, AGENT_SETTINGS);
    }

    /** Whether the computer's scan data has been received and waits in the queue (status 5 or the queue remark). */
    public static boolean isCompDataPresentInQueue(Long auditID, Long resourceID) {
        Row row = firstRow("InvClientScanStatus", equal("InvClientScanStatus", "RESOURCE_ID", resourceID));
        return row != null && (Integer.valueOf(InvObject.QUEUE_INPROGRESS).equals(row.get("SCAN_STATUS"))
                || "dc.inventory.remark.db.Inv_data_in_Queue".equals(row.get("REMARKS")));
    }

    public static void deleteScanError(Long resourceID) {
        ArrayList<Long> resourceIDs = new ArrayList<>();
        resourceIDs.add(resourceID);
        InvClientScanStatusPopulator.deleteScanError(resourceIDs);
    }

    /** Records the error code of the computer's failed scan (InvClientScanError). */
    public static void updateScanFailedErrorCode(Long resourceID, Integer errorCode) {
        write("InvClientScanError", equal("InvClientScanError", "RESOURCE_ID", resourceID), "ERROR_CODE", new Object[][]{{"RESOURCE_ID", resourceID}}, errorCode);
    }

    /** Stores the computer's error code of the modern apps scan. */
    public static void populateMetroAppScanStatus(Long resourceID, int errorCode) {
        ArrayList<Long> resourceIDs = new ArrayList<>();
        resourceIDs.add(resourceID);
        HashMap<Long, Long> errorCodes = new HashMap<>();
        errorCodes.put(resourceID, (long) errorCode);
        InvMetroScanAppsPopulator.addOrUpdateAppScanStatus(errorCodes, InvMetroScanAppsPopulator.getMetroAppScanStatusDO(resourceIDs));
    }

    public static void removeMetroAppScanStatus(Long resourceID) {
        ArrayList<Long> resourceIDs = new ArrayList<>();
        resourceIDs.add(resourceID);
        InvMetroScanAppsPopulator.removeMetroAppScanStatus(resourceIDs);
    }

    /** The error code of the computer's modern apps scan; "--" when it has none. */
    public static String getMetroAppScanStatus(Long resourceID) {
        Object errorCode = value("InvMetroAppScanStatus", "COMPUTER_ID", resourceID, "ERROR_CODE");
        return errorCode == null ? "--" : errorCode.toString();
    }

    /** The computer's time zone offset (Computer.TIMEZONE_OFFSET, in minutes) in milliseconds; 0 when not known. */
    public static Long getComputerOffsetTime(Long resourceID) {
        Object offset = value("Computer", "RESOURCE_ID", resourceID, "TIMEZONE_OFFSET");
        String text = offset == null ? "" : offset.toString().trim();
        try {
            return text.isEmpty() || text.equals("--") || text.equals("-") ? 0L : Long.parseLong(text) * 60L * 1000L;
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Time zone offset of " + resourceID + " is not a number: " + text);
            return 0L;
        }
    }

    /** The computers' Computer rows (OS_PLATFORM among them). */
    public static DataObject getOSData(ArrayList<Long> resourceIDs) {
        return rows("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
    }

    public static Integer getOSPlatform(Long resourceID) {
        Object platform = value("Computer", "RESOURCE_ID", resourceID, "OS_PLATFORM");
        return platform == null ? null : ((Number) platform).intValue();
    }

    /** The computer's OS platform as the Computer table holds it (1 Windows, 2 Mac, 3 Linux). */
    public static Object getOSTypeForComputerTable(Long resourceID) {
        return getOSType(resourceID);
    }

    /** The OS platform of the scanned computer, from its OS caption (property 101): 2 for Mac, 3 for Linux, else 1. */
    public static int getOSTypeForComputerTable(DataObject wmiDO) {
        try {
            Row row = wmiDO.getRow("WMIFetchedValue", new Criteria(Column.getColumn("WMIFetchedValue", "PROPERTY_ID"), InvObject.OS_CAPTION, QueryConstants.EQUAL));
            String caption = row == null || row.get("PROPERTY_VALUE") == null ? "" : row.get("PROPERTY_VALUE").toString().toLowerCase();
            if (caption.contains("mac") || caption.contains("os x")) {
                return 2;
            }
            if (!caption.isEmpty() && !caption.contains("windows")) {
                return 3;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the OS of the scan data", ex);
        }
        return 1;
    }

    /** The language ID of the OS language's abbreviation (OSLanguage); null when it is unknown. */
    public static Integer getOSLangIdFromAbbrv(String abbreviation) {
        Row row = firstRow("OSLanguage", named("OSLanguage", "ABBREVIATION", abbreviation));
        return row == null ? null : ((Number) row.get("LANGUAGEID")).intValue();
    }

    // ---------------------------------------------------------------- summaries, offices, domains and settings

    /**
     * The OS labels the summaries count computers under, most specific first (an OS name is counted under the first
     * label it contains); "Server" takes servers no other label claims and "Unknown" the rest.
     */
    public static ArrayList<String> getDefaultOSList() {
        return new ArrayList<>(java.util.Arrays.asList("Windows 11", "Windows 10", "Windows 8.1", "Windows 8", "Windows 7",
                "Windows Vista", "Windows XP", "Windows Server 2022", "Windows Server 2019", "Windows Server 2016",
                "Windows Server 2012 R2", "Windows Server 2012", "Windows Server 2008 R2", "Windows Server 2008",
                "Windows Server 2003 R2", "Windows Server 2003", "Mac OS Server", "Mac OS X", "Ubuntu", "Redhat", "CentOS",
                "Debian", "Fedora", "SUSE", "Oracle", "Solaris", "Server", "Unknown"));
    }

    /**
     * Computers (names, lower case) the prohibited-software exclusion filters of that kind name: filters of type 19
     * tied through PSWExclusionToFilterRel (1 global, 2 for one software through FilterToInvSW); a custom group
     * (filter class 16) stands for its members.
     */
    private static ArrayList<String> excludedComputers(int exclusionType, Long softwareID) {
        ArrayList<String> computers = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(join("Filter", "FilterExpression", "FILTER_ID", "FILTER_ID", Join.INNER_JOIN));
            query.addJoin(join("FilterExpression", "FilterComponentExpr", "FILTER_EXPRESSION_ID", "FILTER_EXPRESSION_ID", Join.INNER_JOIN));
            query.addJoin(join("Filter", "PSWExclusionToFilterRel", "FILTER_ID", "FILTER_ID", Join.INNER_JOIN));
            Criteria criteria = equal("Filter", "FILTER_TYPE", 19).and(equal("PSWExclusionToFilterRel", "EXCLUSION_TYPE", exclusionType));
            if (softwareID != null) {
                query.addJoin(join("Filter", "FilterToInvSW", "FILTER_ID", "FILTER_ID", Join.INNER_JOIN));
                criteria = criteria.and(equal("FilterToInvSW", "SOFTWARE_ID", softwareID));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject filters = SyMUtil.getPersistence().get(query);
            Iterator rows = filters.getRows("FilterComponentExpr");
            List<String> groups = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String value = (String) row.get("FILTER_COMP_VALUE");
                if (value == null) {
                    continue;
                }
                if (((Number) row.get("FILTER_CLASS_ID")).intValue() == 16) {
                    groups.add(value);
                } else if (!computers.contains(value.toLowerCase())) {
                    computers.add(value.toLowerCase());
                }
            }
            if (!groups.isEmpty()) {
                SelectQuery members = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                members.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel", "GroupResource", Join.INNER_JOIN));
                members.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel", "MemberResource", Join.INNER_JOIN));
                members.addSelectColumn(Column.getColumn("MemberResource", "NAME", "MEMBER_NAME"));
                members.setCriteria(new Criteria(Column.getColumn("GroupResource", "NAME"), groups.toArray(), QueryConstants.IN, false));
                Connection connection = null;
                DataSet dataSet = null;
                try {
                    connection = RelationalAPI.getInstance().getConnection();
                    dataSet = RelationalAPI.getInstance().executeQuery(members, connection);
                    while (dataSet.next()) {
                        String name = String.valueOf(dataSet.getValue("MEMBER_NAME")).toLowerCase();
                        if (!computers.contains(name)) {
                            computers.add(name);
                        }
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the prohibited software exclusions", ex);
        }
        return computers;
    }

    /** The computers (names, lower case) excluded from every prohibited-software check. */
    public static ArrayList getGloballyExcludedComputers() {
        return excludedComputers(1, null);
    }

    /** Whether the computer (name, lower case) is excluded from the check of that prohibited software. */
    public static boolean getComputersExcludedForSW(Long softwareID, String computerName) {
        return excludedComputers(2, softwareID).contains(computerName.toLowerCase());
    }

    /** The customer's remote offices, under the customer's name: each a map of id, name and customerID. */
    public static Map getBranchesForCustomer(Long customerID) {
        Map branches = new HashMap();
        ArrayList offices = new ArrayList();
        try {
            Iterator rows = rows("BranchOfficeDetails", equal("BranchOfficeDetails", "CUSTOMER_ID", customerID)).getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap office = new HashMap();
                office.put("id", row.get("BRANCH_OFFICE_ID"));
                office.put("name", row.get("BRANCH_OFFICE_NAME"));
                office.put("customerID", customerID);
                offices.add(office);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the remote offices of " + customerID, ex);
        }
        branches.put(String.valueOf(CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID)), offices);
        return branches;
    }

    /** The customer's managed Active Directory domains, each as its Resource and ManagedDomain values. */
    public static List getRealManagedDomainsForCustomer(Long customerID) {
        List domains = SoMUtil.getInstance().getAllManagedDomains(equal("ManagedDomain", "IS_AD_DOMAIN", Boolean.TRUE)
                .and(equal("Resource", "CUSTOMER_ID", customerID)));
        for (Object domain : domains) {
            Properties props = (Properties) domain;
            if (!props.containsKey("DOMAIN_NETBIOS_NAME") && props.containsKey("NAME")) {
                props.put("DOMAIN_NETBIOS_NAME", props.get("NAME"));
            }
        }
        return domains;
    }

    /** The customer of the remote office, from the BranchOfficeDetails rows given. */
    public static Long getCustomerIDForRemoteOffice(Long branchOfficeID, DataObject branchOffices) {
        try {
            Row row = branchOffices.getRow("BranchOfficeDetails", equal("BranchOfficeDetails", "BRANCH_OFFICE_ID", branchOfficeID));
            return row == null ? null : (Long) row.get("CUSTOMER_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the customer of remote office " + branchOfficeID, ex);
            return null;
        }
    }

    /** The technicians (logins) scoped to a computer of the remote office. */
    public static List<Long> getLoginIDSForRemoteOffices(Long branchOfficeID) {
        List<Long> loginIDs = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
            query.addJoin(join("UserResourceMapping", "BranchMemberResourceRel", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("UserResourceMapping", "*"));
            query.setCriteria(equal("BranchMemberResourceRel", "BRANCH_OFFICE_ID", branchOfficeID));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                Long loginID = (Long) ((Row) rows.next()).get("LOGIN_ID");
                if (!loginIDs.contains(loginID)) {
                    loginIDs.add(loginID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the technicians of remote office " + branchOfficeID, ex);
        }
        return loginIDs;
    }

    /** The remote offices with a computer scanned successfully, or themselves changed, after the time (their summaries are stale). */
    public static List<Long> getROModifiedROs(Long since) {
        List<Long> offices = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
            query.addJoin(join("BranchMemberResourceRel", "InvClientScanStatus", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN"), since, QueryConstants.GREATER_THAN));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("BranchMemberResourceRel");
            while (rows.hasNext()) {
                Long office = (Long) ((Row) rows.next()).get("BRANCH_OFFICE_ID");
                if (!offices.contains(office)) {
                    offices.add(office);
                }
            }
            rows = rows("InvParams", new Criteria(Column.getColumn("InvParams", "PARAM_NAME"), "BRANCH_OFFICE_MODIFIED_TIME_*", QueryConstants.LIKE)).getRows("InvParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long office = Long.valueOf(((String) row.get("PARAM_NAME")).substring("BRANCH_OFFICE_MODIFIED_TIME_".length()));
                if (Long.parseLong((String) row.get("PARAM_VALUE")) > since && !offices.contains(office)) {
                    offices.add(office);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the remote offices scanned since " + since, ex);
        }
        return offices;
    }

    /** Each computer (RES_ID) with the name of the user last logged on to it (last_logon_user_name). */
    public static SelectQuery lastLogonUserQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CurrentComputerLogon"));
        query.addJoin(join("CurrentComputerLogon", "UserLogonInfo", "RECORD_ID", "RECORD_ID", Join.INNER_JOIN));
        query.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonUser", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID", "RES_ID"));
        query.addSelectColumn(Column.getColumn("LastLogonUser", "NAME", "last_logon_user_name"));
        return query;
    }

    /** Sets the values on the table's rows matching every criteria value; true when a row was changed. */
    public static boolean updateDBEntry(String tableName, Hashtable values, Hashtable criteriaValues) {
        try {
            Criteria criteria = null;
            for (Object column : criteriaValues.keySet()) {
                Criteria next = equal(tableName, (String) column, criteriaValues.get(column));
                criteria = criteria == null ? next : criteria.and(next);
            }
            UpdateQuery query = new UpdateQueryImpl(tableName);
            query.setCriteria(criteria);
            for (Object column : values.keySet()) {
                query.setUpdateColumn((String) column, values.get(column));
            }
            return SyMUtil.getPersistence().update(query) > 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + tableName, ex);
            return false;
        }
    }

    /** Turns the event-based summary on ("1") or off ("0"): the parameter, the cached flag and, when on, the overall summary's schedule. */
    public static void updateInvSettingsForEventSummary(String value) {
        updateInvParameter("EVENT_BASED_SUMMARY", value);
        ApiFactoryProvider.getCacheAccessAPI().putCache("eventBasedSummary", value, 2);
        if ("1".equals(value)) {
            changeOverallSummaryTaskFrequency();
        }
    }

    /** With event-based summaries the overall summary (InvOverallSummaryGenerator) runs once a day. */
    public static void changeOverallSummaryTaskFrequency() {
        try {
            List<String> schedules = ApiFactoryProvider.getSchedulerAPI().getScheduleNamesForWorkflow("InvOverallSummaryGenerator");
            for (String scheduleName : schedules == null ? new ArrayList<String>() : schedules) {
                HashMap props = new HashMap();
                props.put("schedulerName", scheduleName);
                props.put("schType", "Daily");
                ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(props);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while changing the overall summary's schedule", ex);
        }
    }

    /** Schedules the customer's summary generation (InvSummaryGenerationTask) now; its task ID, kept as SCHEDULED_TASK_ID_<customer>. */
    public static Long createSummaryGenTask(Long customerID) {
        java.util.Date now = new java.util.Date(System.currentTimeMillis() + 60000L);
        HashMap props = new HashMap();
        props.put("workEngineId", "DesktopCentral");
        props.put("operationType", "98");
        props.put("workflowName", "InvSummaryGenerationTask");
        props.put("schedulerName", "InvSummaryGenerationTask_" + customerID);
        props.put("taskName", "inv_schedule_summary");
        props.put("className", "com.adventnet.sym.server.inventory.InvSummaryGenerationTask");
        props.put("description", "Inventory Summary Generation");
        props.put("customerID", customerID);
        props.put("schType", "Once");
        props.put("time", new java.text.SimpleDateFormat("HH:mm:ss").format(now));
        props.put("date", new java.text.SimpleDateFormat("MM/dd/yyyy").format(now));
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("InvSummaryGenerationTask_" + customerID)) {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler("InvSummaryGenerationTask_" + customerID);
        }
        Long taskID = ApiFactoryProvider.getSchedulerAPI().createScheduler(props);
        if (taskID != null) {
            updateInvParameter("SCHEDULED_TASK_ID_" + customerID, taskID.toString());
        }
        return taskID;
    }

    /** The inventory settings the agents read (inv-common-settings.xml): the server parameters named. */
    private static final List<String> AGENT_SETTINGS = java.util.Arrays.asList("INVSCAN_COMPILANCE_FREQUENCY", "ENABLE_ONE_TIME_FULL_SCAN",
            "ENABLE_DIFF_SCAN", "FULL_SCAN_UPDATED_TIME", "SW_NOTIFICATION_WAIT_TIME", "FULL_JSON_ENABLED", "GET_SW_COMPONENT", "HW_EVENT_NOTIFY_ENABLED");

    private static Long[] allCustomers() {
        Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
        return customers == null ? new Long[]{CustomerInfoUtil.getInstance().getDefaultCustomer()} : customers;
    }

    /**
     * Writes each customer's inventory settings file (client-data/<customer>/inventory/settings/inv-common-settings.xml)
     * with the named server parameters, and publishes it to the customer's agents (DiffNotificationData).
     */
    public static void populateInvSettingsXML(Long[] customerIDs, List<String> paramNames) {
        try {
            DataObject settings = SyMUtil.getPersistence().get("InvParams", new Criteria(Column.getColumn("InvParams", "PARAM_NAME"), paramNames.toArray(), QueryConstants.IN));
            for (Long customerID : customerIDs) {
                String folder = DCMetaDataUtil.getInstance().getClientDataDir() + java.io.File.separator + customerID + java.io.File.separator + "inventory" + java.io.File.separator + "settings";
                if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folder)) {
                    ApiFactoryProvider.getFileAccessAPI().createDirectory(folder);
                }
                try (java.io.OutputStream out = ApiFactoryProvider.getFileAccessAPI().writeFile(folder + java.io.File.separator + "inv-common-settings.xml")) {
                    Do2XmlConverter.transform(settings, out, "inv-common-settings", true);
                }
                DCMetaDataUtil.getInstance().generateMetaData("DiffNotificationData", customerID, true, false);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while writing the inventory settings of the agents", ex);
        }
    }

    /** Stores the agents' inventory settings and republishes them to every customer. */
    public static void updateInvSettings(Map<String, String> settings) {
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            updateInvParameter(setting.getKey(), setting.getValue());
        }
        if (settings.containsKey("ENABLE_ONE_TIME_FULL_SCAN") && "1".equals(settings.get("ENABLE_ONE_TIME_FULL_SCAN"))) {
            updateInvParameter("FULL_SCAN_UPDATED_TIME", String.valueOf(System.currentTimeMillis()));
        }
        populateInvSettingsXML(allCustomers(), AGENT_SETTINGS);
    }

    /** Whether the agents send full scans as JSON (FULL_JSON_ENABLED), republished to every customer. */
    public static void updateInvSettings(String fullJSONEnabled) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("FULL_JSON_ENABLED", fullJSONEnabled);
        updateInvSettings(settings);
    }

    /** With full scans sent as JSON, every computer is to send one full scan in that form. */
    public static void updateFullJSONConfigurations(String fullJSONEnabled) {
        if ("1".equals(fullJSONEnabled) || "true".equalsIgnoreCase(fullJSONEnabled)) {
            for (Long customerID : allCustomers()) {
                enableOneTimeFullScan(customerID);
            }
        }
    }

    /** Differential scans (ENABLE_DIFF_SCAN) and the one-time full scan (ENABLE_ONE_TIME_FULL_SCAN), republished to every customer. */
    public static void updateDiffSettings(String enableDiffScan, String enableOneTimeFullScan) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("ENABLE_DIFF_SCAN", enableDiffScan);
        settings.put("ENABLE_ONE_TIME_FULL_SCAN", enableOneTimeFullScan);
        updateInvSettings(settings);
    }

    /** Whether the agents report hardware changes as they happen (HW_EVENT_NOTIFY_ENABLED), republished to every customer. */
    public static void enableHardwareNotify(String enabled) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("HW_EVENT_NOTIFY_ENABLED", enabled);
        updateInvSettings(settings);
    }

    // ---------------------------------------------------------------- computers, users, certificates and software groups

    /** Whether the computer runs a server OS (Computer.IS_SERVER_OS). */
    public static boolean checkOSType(Long resourceID) {
        return Boolean.TRUE.equals(value("Computer", "RESOURCE_ID", resourceID, "IS_SERVER_OS"));
    }

    /** Whether virtual machines were found on the computer (InvVirtualMachine). */
    public static boolean checkVMEnabled(Long resourceID) {
        return firstRow("InvVirtualMachine", equal("InvVirtualMachine", "COMPUTER_ID", resourceID)) != null;
    }

    /** The count of computers of each scan status among the clients (SUCCESS, FAILURE, NOTDONE and INPROGRESS _COUNT). */
    public static Hashtable getScanResult(List clients, Long customerID, Long technicianID) {
        int success = 0;
        int failure = 0;
        int notDone = 0;
        int inProgress = 0;
        DataObject statuses = clients == null || clients.isEmpty() ? new WritableDataObject()
                : rows("InvClientScanStatus", new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), clients.toArray(), QueryConstants.IN));
        for (Object client : clients == null ? new ArrayList() : clients) {
            Integer status = null;
            try {
                Row row = statuses.getRow("InvClientScanStatus", equal("InvClientScanStatus", "RESOURCE_ID", Long.valueOf(client.toString())));
                status = row == null ? null : (Integer) row.get("SCAN_STATUS");
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while reading the scan status of " + client, ex);
            }
            if (status == null || status == InvObject.SCAN_NOTDONE) {
                notDone++;
            } else if (status == InvObject.SCAN_SUCCESS) {
                success++;
            } else if (status == InvObject.SCAN_FAILURE || status == InvObject.AGENT_CONNECTION_FAILED) {
                failure++;
            } else {
                inProgress++;
            }
        }
        Hashtable result = new Hashtable();
        result.put("SUCCESS_COUNT", success);
        result.put("FAILURE_COUNT", failure);
        result.put("NOTDONE_COUNT", notDone);
        result.put("INPROGRESS_COUNT", inProgress);
        return result;
    }

    /** The number of managed computers. */
    public static int getManagedComputerCount() {
        return SoMUtil.getInstance().getManagedComputerResourceIDs(null).size();
    }

    public static Integer getManagedComputersCount() {
        return getManagedComputerCount();
    }

    /** The managed computers (their IDs) with installed software; the caller sets the software criteria. */
    public static SelectQuery getManagedComputerInvSWInstalledQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        query.addJoin(join("InvSWInstalled", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
        query.addJoin(new Join("InvSWInstalled", "ManagedComputer", equal("InvSWInstalled", "COMPUTER_ID", Column.getColumn("ManagedComputer", "RESOURCE_ID"))
                .and(equal("ManagedComputer", "MANAGED_STATUS", 61)), Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPUTER_ID"));
        return query;
    }

    /** The resource of that name, domain and type of the customer; a computer only while it is managed. Null when there is none. */
    public static Long getManagedComputerResID(String name, String domainName, int resourceType, Long customerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = named("Resource", "NAME", name).and(named("Resource", "DOMAIN_NETBIOS_NAME", domainName))
                    .and(equal("Resource", "RESOURCE_TYPE", resourceType)).and(equal("Resource", "CUSTOMER_ID", customerID));
            if (resourceType == 1) {
                query.addJoin(join("Resource", "ManagedComputer", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
                criteria = criteria.and(equal("ManagedComputer", "MANAGED_STATUS", 61));
            }
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the resource " + domainName + "\\" + name, ex);
            return null;
        }
    }

    /** The names (comma separated) of the software metering rules. */
    public static String getMeteringRuleNames(String[] ruleIDs) {
        StringBuilder names = new StringBuilder();
        Long[] ids = new Long[ruleIDs.length];
        for (int i = 0; i < ruleIDs.length; i++) {
            ids[i] = Long.valueOf(ruleIDs[i].trim());
        }
        try {
            Iterator rows = rows("AppDefinitionDetails", new Criteria(Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"), ids, QueryConstants.IN)).getRows("AppDefinitionDetails");
            while (rows.hasNext()) {
                names.append(names.length() == 0 ? "" : ", ").append(((Row) rows.next()).get("DEFINITION_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the metering rules", ex);
        }
        return names.toString();
    }

    /** Every value of the table's column, once each. */
    public static List getColumnValuesAsList(String tableName, String columnName) {
        List values = new ArrayList();
        try {
            Iterator rows = rows(tableName, null).getRows(tableName);
            while (rows.hasNext()) {
                Object value = ((Row) rows.next()).get(columnName);
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName + "." + columnName, ex);
        }
        return values;
    }

    /** The certificates of that serial number (ignoring case). */
    public static DataObject getCertificateDOFromDB(String serialNumber) {
        return rows("InvCertificates", named("InvCertificates", "SERIAL_NUMBER", serialNumber));
    }

    public static DataObject getCertificateStoresDO() {
        return rows("InvCertificateStores", null);
    }

    /** The display names (name when there is none) of the software, comma separated. */
    public static StringBuilder getDisplayNameForSWIDs(List softwareIDs) {
        StringBuilder names = new StringBuilder();
        if (softwareIDs == null || softwareIDs.isEmpty()) {
            return names;
        }
        try {
            Iterator rows = rows("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDs.toArray(), QueryConstants.IN)).getRows("InvSW");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object name = row.get("DISPLAY_NAME") == null ? row.get("SOFTWARE_NAME") : row.get("DISPLAY_NAME");
                names.append(names.length() == 0 ? "" : ", ").append(name);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the software names", ex);
        }
        return names;
    }

    /** The users logged on to the computer now (names, comma separated); "--" when there are none. */
    public static String getLoggedOnUsersFromDB(Row resourceRow) {
        StringBuilder users = new StringBuilder();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = lastLogonUserQuery();
            query.setCriteria(equal("CurrentComputerLogon", "COMPUTER_RESOURCE_ID", resourceRow.get("RESOURCE_ID")));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                users.append(users.length() == 0 ? "" : ",").append(dataSet.getValue("last_logon_user_name"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the users logged on to " + resourceRow.get("NAME"), ex);
        } finally {
            close(dataSet, connection);
        }
        return users.length() == 0 ? "--" : users.toString();
    }

    private static void close(DataSet dataSet, Connection connection) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception while closing", ex);
        }
    }

    /** Adds the user's mail address (of the managed user of that name; a domain prefix is ignored), followed by a comma. */
    public static void getEmailAddress(String user, StringBuilder emailAddresses) {
        String name = user == null ? "" : user.trim();
        if (name.contains("\\")) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        if (name.isEmpty()) {
            return;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUser"));
            query.addJoin(join("ManagedUser", "Resource", "MANAGED_USER_ID", "RESOURCE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(named("Resource", "NAME", name));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("ManagedUser");
            while (rows.hasNext()) {
                Object mail = ((Row) rows.next()).get("EMAIL_ADDRESS");
                if (mail != null && !mail.toString().trim().isEmpty() && !mail.toString().trim().equals("--")) {
                    emailAddresses.append(mail.toString().trim()).append(",");
                    return;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the mail address of " + name, ex);
        }
    }

    /** The hardware installations (component IDs) that belong to the user (its InvSystemUsers component). */
    public static Object[] getUserHWMapping(long userComponentID) {
        return installedForUser("InvHWInstalledToUserRel", "HW_INSTALLED_ID", userComponentID, null);
    }

    /** As getUserHWMapping, from the rows of the data object. */
    public static Object[] getUserHWMapping(Long userComponentID, DataObject hardwareDO) {
        return installedForUser("InvHWInstalledToUserRel", "HW_INSTALLED_ID", userComponentID, hardwareDO);
    }

    /** The software installations (component IDs) that belong to the user. */
    public static Object[] getUserSWMapping(Long userComponentID) {
        return installedForUser("InvSWInstalledToUserRel", "SW_INSTALLED_ID", userComponentID, null);
    }

    private static Object[] installedForUser(String table, String column, Long userComponentID, DataObject dataObject) {
        List ids = new ArrayList();
        try {
            Criteria criteria = equal(table, "USER_COMPONENT_ID", userComponentID);
            Iterator rows = dataObject == null ? rows(table, criteria).getRows(table) : dataObject.getRows(table, criteria);
            while (rows != null && rows.hasNext()) {
                ids.add(((Row) rows.next()).get(column));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table + " of user " + userComponentID, ex);
        }
        return ids.toArray();
    }

    /**
     * Whether the viewer's complete inventory summary is up to date (COMPLETE_SUMMARY_UPTODATE is not "false"): with
     * MSP the technician's per customer, else the server's for those managing all computers and the technician's
     * for the others.
     */
    public static boolean isInvSummaryUpToDate(Boolean managesAllComputers, Long loginID, boolean isMSP, Long customerID) {
        String value;
        if (isMSP) {
            value = getInvCustTechParameter(customerID, loginID, "COMPLETE_SUMMARY_UPTODATE");
        } else if (Boolean.TRUE.equals(managesAllComputers)) {
            value = getInvParameter("COMPLETE_SUMMARY_UPTODATE");
        } else {
            value = getInvParameter(loginID, "COMPLETE_SUMMARY_UPTODATE");
        }
        return !"false".equalsIgnoreCase(value);
    }

    /** Limits the query (on Resource) to the computers of the signed-in technician, unless the login manages all computers. */
    public static SelectQuery setTechnicianScope(SelectQuery query) {
        Long loginID = DMUserHandler.getLoginId();
        if (loginID != null && !isUserManagingAllComputers(loginID)) {
            query.addJoin(join("Resource", "UserResourceMapping", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            Criteria scope = equal("UserResourceMapping", "LOGIN_ID", loginID);
            query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
        }
        return query;
    }

    /** A technician sees the counts of the technician summary table: its rows of that technician. */
    public static Criteria getTechnicianCriteriaForViews(Criteria criteria, Long technicianID, String technicianTableName, String baseTableName) {
        if (technicianTableName == null || technicianTableName.equals(baseTableName)) {
            return criteria;
        }
        Criteria scope = equal(technicianTableName, "TECH_ID", technicianID);
        return criteria == null ? scope : criteria.and(scope);
    }

    /** Upper bounds (GB) of the memory ranges of the computers-by-memory graph and its report. */
    private static final int[] MEMORY_RANGE_BOUNDS = {2, 8, 16, 32};

    /** Computers by memory: range n (1 to 5) is 2 GB or less, over 2 to 8, over 8 to 16, over 16 to 32 and over 32 GB (InvComputer.TOTAL_RAM_MEMORY_GB). */
    public static Criteria getMemoryCriteria(int range) {
        Column memory = Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_GB");
        Criteria criteria = range <= 1 ? null : new Criteria(memory, MEMORY_RANGE_BOUNDS[Math.min(range, 5) - 2], QueryConstants.GREATER_THAN);
        if (range >= 5) {
            return criteria;
        }
        Criteria upper = new Criteria(memory, MEMORY_RANGE_BOUNDS[Math.max(range, 1) - 1], QueryConstants.LESS_EQUAL);
        return criteria == null ? upper : criteria.and(upper);
    }

    /**
     * The managed computers in scope (with their inventory) of the remote office, domain, custom group, customer
     * and technician given; a null filter is left out, and a technician managing all computers sees them all.
     */
    private static SelectQuery getManagedComputersQuery(Long branchID, String domain, Long customGroupID, Long customerID, Long technicianID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(join("ManagedComputer", "Resource", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
        query.addJoin(join("Resource", "InvComputer", "RESOURCE_ID", "COMPUTER_ID", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
        if (domain != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false));
        }
        if (branchID != null) {
            query.addJoin(join("Resource", "BranchMemberResourceRel", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            criteria = criteria.and(equal("BranchMemberResourceRel", "BRANCH_OFFICE_ID", branchID));
        }
        if (customGroupID != null) {
            query.addJoin(join("Resource", "CustomGroupMemberRel", "RESOURCE_ID", "MEMBER_RESOURCE_ID", Join.INNER_JOIN));
            criteria = criteria.and(equal("CustomGroupMemberRel", "GROUP_RESOURCE_ID", customGroupID));
        }
        if (technicianID != null && !isUserManagingAllComputers(technicianID)) {
            query.addJoin(join("Resource", "UserResourceMapping", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            criteria = criteria.and(equal("UserResourceMapping", "LOGIN_ID", technicianID));
        }
        if (customerID != null) {
            criteria = criteria.and(equal("Resource", "CUSTOMER_ID", customerID));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The current customer's managed computers in scope whose memory is in the range (getMemoryCriteria). */
    public static long getComputerCountByMemory(int range, Long branchID, String domain, Long customGroupID, Long technicianID) {
        try {
            SelectQuery query = getManagedComputersQuery(branchID, domain, customGroupID, CustomerInfoUtil.getInstance().getCustomerId(), technicianID);
            query.setCriteria(query.getCriteria().and(getMemoryCriteria(range)));
            return Math.max(com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(query, "Resource", "RESOURCE_ID"), 0);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the computers of memory range " + range, ex);
            return 0;
        }
    }

    /** Computers by OS type, as getComputerByOSCount counts them, of the custom group's members only. */
    public static HashMap getComputerCountByOSGraph(Long branchID, String domain, Long customGroupID, Long customerID, Long technicianID) throws Exception {
        return new HashMap(InvSummaryGenerator.generateOSSummary(domain, branchID, customerID, technicianID, customGroupID, null, null));
    }

    /** The OS platforms (1 Windows, 2 Mac, 3 Linux) the customer's software is found on. */
    public static ArrayList getAvailableOSTypes(Long customerID) {
        ArrayList platforms = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWToOSRel"));
            query.addJoin(join("InvSWToOSRel", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvSWToOSRel", "*"));
            query.setCriteria(equal("InvSW", "CUSTOMER_ID", customerID));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvSWToOSRel");
            while (rows.hasNext()) {
                Object platform = ((Row) rows.next()).get("OS_PLATFORM");
                if (platform != null && !platforms.contains(platform)) {
                    platforms.add(platform);
                }
            }
            platforms.sort(null);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the OS platforms of customer " + customerID, ex);
        }
        return platforms;
    }

    /** A new customer's agents get the current inventory settings (inv-common-settings.xml). */
    public static void updateFullJsonEnabled(Long customerID) {
        populateInvSettingsXML(new Long[]{customerID}, AGENT_SETTINGS);
    }

    /** The SQL of the SIDs (sid) of the users stored for the computer. */
    public static String getInvSystemUsersSQL(Long resourceID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
        query.addSelectColumn(Column.getColumn("InvSystemUsers", "SID", "sid"));
        query.setCriteria(equal("InvSystemUsers", "COMPUTER_ID", resourceID));
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** The SQL of the computer's software installed in more than one version: name and highest version. */
    public static String getMaxSWVersionSQL(Long resourceID, Long customerID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        query.addJoin(join("InvSWInstalled", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
        Column name = Column.getColumn("InvSW", "SOFTWARE_NAME", "SOFTWARE_NAME");
        Column version = Column.getColumn("InvSW", "SOFTWARE_VERSION").maximum();
        version.setColumnAlias("SOFTWARE_VERSION");
        query.addSelectColumn(name);
        query.addSelectColumn(version);
        query.setCriteria(equal("InvSWInstalled", "COMPUTER_ID", resourceID).and(equal("InvSW", "CUSTOMER_ID", customerID)));
        List groupBy = new ArrayList();
        groupBy.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
        query.setGroupByClause(new GroupByClause(groupBy, new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID").count(), 1, QueryConstants.GREATER_THAN)));
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /**
     * A fingerprint of the inventory classes and properties the agents collect (WMIClass with its scan mode,
     * WMIClassProps); it changes when they change. Null when they cannot be read.
     */
    public static String getInvWMIClassVersion() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WMIClass"));
            query.addJoin(join("WMIClass", "WMIClassProps", "CLASS_ID", "CLASS_ID", Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("WMIClass", "CLASS_ID", true));
            DataObject classes = SyMUtil.getPersistence().get(query);
            StringBuilder text = new StringBuilder();
            for (String table : new String[]{"WMIClass", "WMIClassProps"}) {
                List<String> rows = new ArrayList<>();
                Iterator iterator = classes.getRows(table);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    rows.add(String.valueOf(row.getValues()));
                }
                rows.sort(null);
                text.append(table).append(rows);
            }
            return Integer.toHexString(text.toString().hashCode());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the inventory classes", ex);
            return null;
        }
    }

    /** After the summaries, each software group's licence usage is recounted (InvGroupedSW). */
    public static void updateSoftwareGroup(Long customerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvGroupedSW"));
            query.addJoin(join("InvGroupedSW", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvGroupedSW", "*"));
            query.setCriteria(equal("InvSW", "CUSTOMER_ID", customerID));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvGroupedSW");
            List<Long> groups = new ArrayList<>();
            while (rows.hasNext()) {
                Long softwareID = (Long) ((Row) rows.next()).get("SOFTWARE_ID");
                if (!groups.contains(softwareID)) {
                    groups.add(softwareID);
                    InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(softwareID, null);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the software groups of customer " + customerID, ex);
        }
    }

    // ---------------------------------------------------------------- software licences and types

    /** The licence the software is tied to (InvLicenseToSWRel); 0 when it has none. */
    public static long getLicenseID(Long softwareID) {
        Object licenseID = value("InvLicenseToSWRel", "MANAGED_SW_ID", softwareID, "LICENSE_ID");
        return licenseID == null ? 0 : ((Number) licenseID).longValue();
    }

    /** Ties the software to the licence. */
    public static void updateLicenseToSWRelTable(Long softwareID, long licenseID) {
        write("InvLicenseToSWRel", equal("InvLicenseToSWRel", "MANAGED_SW_ID", softwareID), "LICENSE_ID", new Object[][]{{"MANAGED_SW_ID", softwareID}}, licenseID);
    }

    /** On how many computers the software is installed. */
    public static int getSWInstalledCount(Long softwareID) {
        try {
            return Math.max(0, rows("InvSWInstalled", equal("InvSWInstalled", "SOFTWARE_ID", softwareID)).size("InvSWInstalled"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the installations of " + softwareID, ex);
            return 0;
        }
    }

    /** The copies bought under the licence (InvSWLicense.TOTAL_COPIES); 0 when not known. */
    public static int getTotalCopiesPurchased(long licenseID) {
        Object copies = value("InvSWLicense", "LICENSE_ID", licenseID, "TOTAL_COPIES");
        return copies == null ? 0 : ((Number) copies).intValue();
    }

    /** The latest expiry of the licence's purchases; 0 when none expires. */
    public static long getExpiryDate(long licenseID) {
        long expiry = 0;
        try {
            Iterator rows = rows("InvSWLicenseDetails", equal("InvSWLicenseDetails", "LICENSE_ID", licenseID)).getRows("InvSWLicenseDetails");
            while (rows.hasNext()) {
                Object date = ((Row) rows.next()).get("EXPIRY_DATE");
                if (date instanceof Number && ((Number) date).longValue() > expiry) {
                    expiry = ((Number) date).longValue();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the expiry of licence " + licenseID, ex);
        }
        return expiry;
    }

    public static boolean isLicenseExpired(long expiryDate) {
        return expiryDate > 0 && expiryDate < System.currentTimeMillis();
    }

    /**
     * The software's licence usage (InvSWLicenseUsage): copies installed and remaining, whether the licence expired,
     * and compliance (0 under-licensed, 1 over-licensed, 2 in compliance).
     */
    public static void updateLicenseUsageTable(Long softwareID, Long managedSoftwareID, int installedCopies, int remainingCopies, boolean isExpired) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("InvSWLicenseUsage", equal("InvSWLicenseUsage", "SOFTWARE_ID", softwareID));
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row("InvSWLicenseUsage") : dataObject.getFirstRow("InvSWLicenseUsage");
            row.set("SOFTWARE_ID", softwareID);
            row.set("INSTALLED_COPIES", installedCopies);
            row.set("REMAINING_COPIES", remainingCopies);
            row.set("IS_LICENSE_EXPIRED", isExpired);
            row.set("COMPLIANT_STATUS", remainingCopies < 0 ? 0 : remainingCopies > 0 ? 1 : 2);
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the licence usage of " + softwareID, ex);
        }
    }

    /** Whether the software has technician summary rows. */
    public static boolean isTechSWSummaryPresent(Long softwareID) {
        return firstRow("InvTechSWSummary", equal("InvTechSWSummary", "SOFTWARE_ID", softwareID)) != null;
    }

    /** Marks the software commercial (SW_TYPE 1) or non-commercial (2). */
    public static void updateSWType(Long softwareID, boolean isCommercial) {
        try {
            UpdateQuery query = new UpdateQueryImpl("InvSW");
            query.setCriteria(equal("InvSW", "SOFTWARE_ID", softwareID));
            query.setUpdateColumn("SW_TYPE", isCommercial ? 1 : 2);
            query.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while setting the type of " + softwareID, ex);
        }
    }

    /** Lets the automatic assignment set the type of the software again (UPDATE_TYPE 1); of all software when none is given. */
    public static void resetSWUpdateType(Long softwareID) {
        try {
            UpdateQuery query = new UpdateQueryImpl("InvSW");
            query.setCriteria(softwareID == null ? equal("InvSW", "UPDATE_TYPE", 0) : equal("InvSW", "SOFTWARE_ID", softwareID));
            query.setUpdateColumn("UPDATE_TYPE", 1);
            SyMUtil.getPersistence().update(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while resetting the type assignment of " + softwareID, ex);
        }
    }

    /** The software's silent install switch and its mode (InvSWSwitches). */
    public static void populateInvSWSwitches(String silentSwitch, Long softwareID, Integer mode) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("InvSWSwitches", equal("InvSWSwitches", "SOFTWARE_ID", softwareID));
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row("InvSWSwitches") : dataObject.getFirstRow("InvSWSwitches");
            row.set("SOFTWARE_ID", softwareID);
            row.set("SILENT_SWITCH", silentSwitch);
            row.set("MODE", mode);
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing the switches of " + softwareID, ex);
        }
    }

    /**
     * The number of computers mapped to the licence when a technician saves it: those given plus those mapped before
     * that are outside the technician's scope (the technician could not see them).
     */
    public static int modifiedMappedComputerSize(Long licenseID, Long loginID, int mappedComputers) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicToResourceRel"));
            query.addJoin(join("InvSWLicToResourceRel", "InvSWLicenseDetails", "LICENSE_DETAILS_ID", "LICENSE_DETAILS_ID", Join.INNER_JOIN));
            query.addJoin(new Join("InvSWLicToResourceRel", "UserResourceMapping", equal("InvSWLicToResourceRel", "RESOURCE_ID", Column.getColumn("UserResourceMapping", "RESOURCE_ID"))
                    .and(equal("UserResourceMapping", "LOGIN_ID", loginID)), Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("InvSWLicToResourceRel", "*"));
            query.setCriteria(equal("InvSWLicenseDetails", "LICENSE_ID", licenseID).and(equal("UserResourceMapping", "LOGIN_ID", null)));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvSWLicToResourceRel");
            List outOfScope = new ArrayList();
            while (rows.hasNext()) {
                Object resourceID = ((Row) rows.next()).get("RESOURCE_ID");
                if (!outOfScope.contains(resourceID)) {
                    outOfScope.add(resourceID);
                }
            }
            return mappedComputers + outOfScope.size();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the computers of licence " + licenseID, ex);
            return mappedComputers;
        }
    }

    // ---------------------------------------------------------------- software summary counts

    /** The viewer's complete summary counts: the customer's (InvCompleteSummary) for those managing all computers, else the technician's. */
    public static Hashtable getSoftwareSummaryCount(Long loginID, Long customerID) {
        Hashtable counts = new Hashtable();
        boolean isAdmin = isUserManagingAllComputers(loginID);
        String table = isAdmin ? "InvCompleteSummary" : "InvTechCompleteSummary";
        Criteria criteria = equal(table, "CUSTOMER_ID", customerID);
        if (!isAdmin) {
            criteria = criteria.and(equal(table, "TECH_ID", loginID));
        }
        Row row = firstRow(table, criteria);
        if (row != null) {
            for (Object column : row.getColumns()) {
                if (row.get((String) column) != null) {
                    counts.put(column, row.get((String) column));
                }
            }
        }
        return counts;
    }

    public static Hashtable getHomepageSWSummaryCount(Long loginID, Long customerID) {
        return getSoftwareSummaryCount(loginID, customerID);
    }

    /** Runs the SQL and gives each row's values of the columns named (by those names). */
    public static List<Hashtable> executeNativeQuery(String sql, ArrayList columns) {
        List<Hashtable> rows = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(sql, connection);
            while (dataSet.next()) {
                Hashtable row = new Hashtable();
                for (Object column : columns) {
                    Object value = dataSet.getValue((String) column);
                    if (value != null) {
                        row.put(column, value);
                    }
                }
                rows.add(row);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while running " + sql, ex);
        } finally {
            close(dataSet, connection);
        }
        return rows;
    }

    // ---------------------------------------------------------------- uninstalling software on demand

    /**
     * Asks the agents of the computers to uninstall the software silently: each request is kept in
     * InvSWUninstallRequest (software, computer, time, the option as given), then each customer's
     * list of software to uninstall silently (SilentUninstallSWData: silent-uninstall-sw.xml under
     * the customer's inventory/uninstall-sw, the requests with the software's name, version and the
     * computer's uninstall string) is written again and published to the agents.
     */
    public static void uninstallSoftware(String softwareID, List<Long> resourceIDs, String uninstallOption) throws Exception {
        Long swID = Long.valueOf(softwareID);
        Persistence persistence = SyMUtil.getPersistence();
        persistence.delete(equal("InvSWUninstallRequest", "SOFTWARE_ID", swID)
                .and(new Criteria(Column.getColumn("InvSWUninstallRequest", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)));
        DataObject requests = new WritableDataObject();
        for (Long resourceID : resourceIDs) {
            Row row = new Row("InvSWUninstallRequest");
            row.set("SOFTWARE_ID", swID);
            row.set("RESOURCE_ID", resourceID);
            row.set("REQUESTED_TIME", System.currentTimeMillis());
            row.set("UNINSTALL_OPTION", uninstallOption);
            requests.addRow(row);
        }
        persistence.add(requests);
        Iterator customers = persistence.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)).getRows("Resource");
        java.util.Set<Long> customerIDs = new java.util.HashSet<>();
        while (customers.hasNext()) {
            customerIDs.add((Long) ((Row) customers.next()).get("CUSTOMER_ID"));
        }
        for (Long customerID : customerIDs) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWUninstallRequest"));
            query.addJoin(join("InvSWUninstallRequest", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addJoin(join("InvSWUninstallRequest", "Resource", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
            query.addJoin(new Join("InvSWUninstallRequest", "InvSWInstalled", new String[]{"SOFTWARE_ID", "RESOURCE_ID"}, new String[]{"SOFTWARE_ID", "COMPUTER_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("InvSWUninstallRequest", "*"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn("InvSWInstalled", "UNINSTALL_STRING"));
            query.setCriteria(equal("Resource", "CUSTOMER_ID", customerID));
            DataObject customerRequests = persistence.get(query);
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            String xmlPath = metaDataUtil.getClientDataDir(customerID) + java.io.File.separator + com.adventnet.sym.server.deploy.DCMetaDataConstants.UNINSTALL_SW_PATH
                    + java.io.File.separator + metaDataUtil.getMetaDataFileNameForKey("SilentUninstallSWData");
            metaDataUtil.generateXML(customerRequests, xmlPath);
            new InvUninstallSWUtils().updateTimestampInMetaDataForSWUninstallXMLs(customerID);
            logger.log(Level.INFO, "Uninstallation of software {0} requested on {1} (customer {2})", new Object[]{softwareID, resourceIDs, customerID});
        }
    }

    // ---------------------------------------------------------------- Windows 11 readiness

    /** The Windows 10 computers with their inventory (InvComputer) and processor compatibility (InvSysCompatibility). */
    private static DataObject windows10Computers() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
        query.addJoin(join("Computer", "InvComputer", "RESOURCE_ID", "COMPUTER_ID", Join.INNER_JOIN));
        query.addJoin(join("Computer", "InvSysCompatibility", "RESOURCE_ID", "COMPUTER_ID", Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(equal("Computer", "OS_PLATFORM", 1).and(new Criteria(Column.getColumn("Computer", "OS_NAME"), "*Windows 10*", QueryConstants.LIKE, false)));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Whether each Windows 10 computer meets Windows 11's needs: 4 GB of memory, 64 GB of disk, TPM 2.0 (its
     * SPEC_VERSION), UEFI firmware (the BIOS's FIRMWARE_TYPE) and a supported processor (InvSysCompatibility).
     */
    private static List<Boolean> windows11Readiness() {
        List<Boolean> readiness = new ArrayList<>();
        try {
            DataObject computers = windows10Computers();
            String tpmTable = getTableName(InvObject.TPM);
            String biosTable = getTableName(InvObject.BIOS);
            Iterator rows = computers.getRows("InvComputer");
            while (rows.hasNext()) {
                readiness.add(isWindows11Ready(computers, (Row) rows.next(), tpmTable, biosTable));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the computers' Windows 11 readiness", ex);
        }
        return readiness;
    }

    private static boolean isWindows11Ready(DataObject computers, Row computer, String tpmTable, String biosTable) throws Exception {
        Long resourceID = (Long) computer.get("COMPUTER_ID");
        Row processor = computers.getRow("InvSysCompatibility", equal("InvSysCompatibility", "COMPUTER_ID", resourceID));
        boolean ready = number(computer.get("TOTAL_RAM_MEMORY_GB")) >= 4 && number(computer.get("TOTAL_SIZE_GB")) >= 64
                && processor != null && Boolean.TRUE.equals(processor.get("WIN11_PROCESSOR"));
        if (ready && tpmTable != null) {
            Row tpm = getInventoryDataInDB(null, resourceID, InvObject.TPM, null, false).getRow(tpmTable);
            ready = tpm != null && String.valueOf(tpm.get("SPEC_VERSION")).startsWith("2.0");
        }
        if (ready && biosTable != null) {
            Row bios = getInventoryDataInDB(null, resourceID, InvObject.BIOS, null, false).getRow(biosTable);
            String firmware = bios == null ? "" : String.valueOf(bios.get("FIRMWARE_TYPE")).toLowerCase();
            ready = firmware.equals("uefi") || firmware.equals("secure boot capable");
        }
        return ready;
    }

    /**
     * The Windows 10 computers ready for Windows 11, by OS name (Computer.OS_NAME), with "total":
     * of the customers given, in the domain and the remote office when given (a null or "all"
     * one is every one), among the computers the technician manages when given.
     */
    public static HashMap getWin11CompOSCount(String domain, String branch, Long[] customerIDs, Long technicianID) {
        HashMap<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        try {
            DataObject computers = windows10Computers();
            String tpmTable = getTableName(InvObject.TPM);
            String biosTable = getTableName(InvObject.BIOS);
            Criteria scope = null;
            if (customerIDs != null && customerIDs.length > 0) {
                scope = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIDs, QueryConstants.IN);
            }
            if (domain != null && !domain.isEmpty() && !"all".equalsIgnoreCase(domain)) {
                Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false);
                scope = scope == null ? domainCriteria : scope.and(domainCriteria);
            }
            SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("Resource"));
            scopeQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            if (branch != null && !branch.isEmpty() && !"all".equalsIgnoreCase(branch)) {
                scopeQuery.addJoin(join("Resource", "BranchMemberResourceRel", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
                Criteria branchCriteria = equal("BranchMemberResourceRel", "BRANCH_OFFICE_ID", Long.valueOf(branch));
                scope = scope == null ? branchCriteria : scope.and(branchCriteria);
            }
            if (technicianID != null && !DMUserHandler.isUserInRole(technicianID, "All_Managed_Computer")) {
                scopeQuery.addJoin(join("Resource", "UserResourceMapping", "RESOURCE_ID", "RESOURCE_ID", Join.INNER_JOIN));
                Criteria techCriteria = equal("UserResourceMapping", "LOGIN_ID", technicianID);
                scope = scope == null ? techCriteria : scope.and(techCriteria);
            }
            scopeQuery.setCriteria(scope);
            java.util.Set<Object> inScope = new java.util.HashSet<>();
            Iterator scoped = SyMUtil.getPersistence().get(scopeQuery).getRows("Resource");
            while (scoped.hasNext()) {
                inScope.add(((Row) scoped.next()).get("RESOURCE_ID"));
            }
            Iterator rows = computers.getRows("InvComputer");
            while (rows.hasNext()) {
                Row computer = (Row) rows.next();
                Object resourceID = computer.get("COMPUTER_ID");
                if (!inScope.contains(resourceID) || !isWindows11Ready(computers, computer, tpmTable, biosTable)) {
                    continue;
                }
                Row os = computers.getRow("Computer", equal("Computer", "RESOURCE_ID", resourceID));
                String osName = os == null || os.get("OS_NAME") == null ? "--" : os.get("OS_NAME").toString();
                counts.put(osName, counts.containsKey(osName) ? counts.get(osName) + 1 : 1);
                total++;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the computers ready for Windows 11 by OS", ex);
        }
        counts.put("total", total);
        return counts;
    }

    /**
     * Joins the Windows 11 needs of each computer to the report's InvComputer: Processor (its processor's HW_NAME,
     * CLOCK_SPEED and NO_OF_CORES), TPM (SPEC_VERSION), Bios (FIRMWARE_TYPE) and Eligibility, the values the report
     * weighs (InvWindows11Transformer): TOTAL_RAM_MEMORY_GB and TOTAL_SIZE_GB in whole GB, SPEC_VERSION,
     * FIRMWARE_TYPE and PROCESSOR, "true" for a processor found supported (InvSysCompatibility), else
     * "speed;cores;name".
     */
    public static void addWin11CompSubQuery(SelectQuery selectQuery) {
        DerivedTable eligibility = new DerivedTable("Eligibility", win11EligibilityQuery());
        for (DerivedTable table : new DerivedTable[]{win11ProcessorTable(), win11TPMTable(), win11BiosTable(), eligibility}) {
            selectQuery.addJoin(new Join(Table.getTable("InvComputer"), table, new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        }
    }

    /** Each computer's processor (the highest of its values where it has several). */
    private static DerivedTable win11ProcessorTable() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        query.addJoin(join("InvHWComponent", "InvProcessor", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
        query.addJoin(join("InvHWComponent", "InvHW", "HW_ID", "HW_ID", Join.INNER_JOIN));
        return new DerivedTable("Processor", groupedByComputer(query, Column.getColumn("InvHWComponent", "COMPUTER_ID"),
                Column.getColumn("InvHW", "HW_NAME"), Column.getColumn("InvProcessor", "CLOCK_SPEED"), Column.getColumn("InvProcessor", "NO_OF_CORES")));
    }

    private static DerivedTable win11TPMTable() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvTPM"));
        query.addJoin(join("InvTPM", "InvHWComponent", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
        return new DerivedTable("TPM", groupedByComputer(query, Column.getColumn("InvHWComponent", "COMPUTER_ID"), Column.getColumn("InvTPM", "SPEC_VERSION")));
    }

    private static DerivedTable win11BiosTable() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvBios"));
        query.addJoin(join("InvBios", "InvComponent", "COMPONENT_ID", "COMPONENT_ID", Join.INNER_JOIN));
        return new DerivedTable("Bios", groupedByComputer(query, Column.getColumn("InvComponent", "COMPUTER_ID"), Column.getColumn("InvBios", "FIRMWARE_TYPE")));
    }

    /** The query selecting the computer (as COMPUTER_ID) and the highest of each value, one row a computer. */
    private static SelectQuery groupedByComputer(SelectQuery query, Column computer, Column... values) {
        query.addSelectColumn(Column.getColumn(computer.getTableAlias(), computer.getColumnName(), "COMPUTER_ID"));
        for (Column value : values) {
            Column highest = value.maximum();
            highest.setColumnAlias(value.getColumnName());
            query.addSelectColumn(highest);
        }
        query.setGroupByClause(new GroupByClause(java.util.Collections.singletonList(computer)));
        return query;
    }

    private static SelectQuery win11EligibilityQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
        for (DerivedTable table : new DerivedTable[]{win11ProcessorTable(), win11TPMTable(), win11BiosTable()}) {
            query.addJoin(new Join(Table.getTable("InvComputer"), table, new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        }
        query.addJoin(join("InvComputer", "InvSysCompatibility", "COMPUTER_ID", "COMPUTER_ID", Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID", "COMPUTER_ID"));
        for (String size : new String[]{"TOTAL_RAM_MEMORY_GB", "TOTAL_SIZE_GB"}) {
            Column wholeGB = Column.createFunction("INT4", new Object[]{Column.createFunction("FLOOR", new Object[]{Column.getColumn("InvComputer", size)})});
            wholeGB.setColumnAlias(size);
            query.addSelectColumn(wholeGB);
        }
        query.addSelectColumn(Column.getColumn("TPM", "SPEC_VERSION", "SPEC_VERSION"));
        query.addSelectColumn(Column.getColumn("Bios", "FIRMWARE_TYPE", "FIRMWARE_TYPE"));
        com.adventnet.ds.query.CaseExpression processor = new com.adventnet.ds.query.CaseExpression("PROCESSOR");
        processor.addWhen(equal("InvSysCompatibility", "WIN11_PROCESSOR", Boolean.TRUE), "true");
        Column separator = Column.createFunction("CHR", new Object[]{(int) ';'});
        processor.elseVal(Column.createFunction("CONCAT", new Object[]{Column.getColumn("Processor", "CLOCK_SPEED"), separator,
                Column.getColumn("Processor", "NO_OF_CORES"), separator, Column.getColumn("Processor", "HW_NAME")}));
        query.addSelectColumn(processor);
        return query;
    }

    /**
     * The Windows 10 computers of the compatibility report, in the domain, the remote office and with the OS name
     * (Computer.OS_NAME) when given (a null, empty or "all" one is every one).
     */
    public static Criteria getWin11CompCriteria(String domainName, String branchOffice, String operatingSystem) {
        Criteria criteria = equal("Computer", "OS_PLATFORM", 1).and(new Criteria(Column.getColumn("Computer", "OS_NAME"), "*Windows 10*", QueryConstants.LIKE, false));
        if (isChosen(domainName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        if (isChosen(branchOffice)) {
            criteria = criteria.and(equal("BranchMemberResourceRel", "BRANCH_OFFICE_ID", Long.valueOf(branchOffice)));
        }
        if (isChosen(operatingSystem)) {
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_NAME"), operatingSystem, QueryConstants.EQUAL, false));
        }
        return criteria;
    }

    private static boolean isChosen(String value) {
        return value != null && !value.trim().isEmpty() && !"all".equalsIgnoreCase(value.trim());
    }

    private static double number(Object value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Windows 10 computers ready for Windows 11. */
    public static int windows11CompatibleDeviceCount() {
        return (int) windows11Readiness().stream().filter(ready -> ready).count();
    }

    /** Windows 10 computers not ready for Windows 11. */
    public static int windows11NonCompatibleDeviceCount() {
        return (int) windows11Readiness().stream().filter(ready -> !ready).count();
    }

    /**
     * Windows 10 computers that miss one need of Windows 11, as the compatibility report lists them: 1 memory
     * under 4 GB, 2 disk under 64 GB, 3 a TPM other than 2.0 or none, 4 firmware other than UEFI, 5 a processor
     * found unsupported (InvSysCompatibility). Other values count none.
     */
    public static long getWindows11NonCompatibilityCount(int inCompatibleHW) {
        long count = 0;
        try {
            DataObject computers = windows10Computers();
            Iterator rows = computers.getRows("InvComputer");
            while (rows.hasNext()) {
                Row computer = (Row) rows.next();
                Long resourceID = (Long) computer.get("COMPUTER_ID");
                boolean misses = false;
                if (inCompatibleHW == 1) {
                    misses = computer.get("TOTAL_RAM_MEMORY_GB") != null && number(computer.get("TOTAL_RAM_MEMORY_GB")) < 4;
                } else if (inCompatibleHW == 2) {
                    misses = computer.get("TOTAL_SIZE_GB") != null && number(computer.get("TOTAL_SIZE_GB")) < 64;
                } else if (inCompatibleHW == 3 && getTableName(InvObject.TPM) != null) {
                    Row tpm = getInventoryDataInDB(null, resourceID, InvObject.TPM, null, false).getRow(getTableName(InvObject.TPM));
                    misses = tpm == null || tpm.get("SPEC_VERSION") == null || !String.valueOf(tpm.get("SPEC_VERSION")).startsWith("2.0");
                } else if (inCompatibleHW == 4 && getTableName(InvObject.BIOS) != null) {
                    Row bios = getInventoryDataInDB(null, resourceID, InvObject.BIOS, null, false).getRow(getTableName(InvObject.BIOS));
                    String firmware = bios == null || bios.get("FIRMWARE_TYPE") == null ? null : String.valueOf(bios.get("FIRMWARE_TYPE")).toLowerCase();
                    misses = firmware != null && !firmware.equals("uefi") && !firmware.equals("secure boot capable");
                } else if (inCompatibleHW == 5) {
                    Row processor = computers.getRow("InvSysCompatibility", equal("InvSysCompatibility", "COMPUTER_ID", resourceID));
                    misses = processor != null && Boolean.FALSE.equals(processor.get("WIN11_PROCESSOR"));
                }
                if (misses) {
                    count++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the computers missing Windows 11 need " + inCompatibleHW, ex);
        }
        return count;
    }

    // ---------------------------------------------------------------- scans received, remote offices, technicians and API counts

    /** When the computer's last full scan arrived (InvComputerScan.LAST_FULL_SCAN_RECEIVED_TIME). */
    public static void updateFullScanReceivedTime(Long resourceID, long receivedTime) {
        write("InvComputerScan", equal("InvComputerScan", "COMPUTER_ID", resourceID), "LAST_FULL_SCAN_RECEIVED_TIME", new Object[][]{{"COMPUTER_ID", resourceID}}, receivedTime);
    }

    /** Sets the technicians' complete-summary flag (COMPLETE_SUMMARY_UPTODATE), per customer with MSP. */
    public static void updateCompleteSummaryForTechnicians(List techIDs, Long customerID, String value) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        for (Object techID : techIDs) {
            Long loginID = Long.valueOf(techID.toString());
            if (isMSP) {
                addInvCustTechnicianParameter(customerID, loginID, "COMPLETE_SUMMARY_UPTODATE", value);
            } else {
                updateInvTechnicianParameter(loginID, "COMPLETE_SUMMARY_UPTODATE", value);
            }
        }
    }

    /** The technicians (logins) scoped to a computer where any of the software is installed. */
    public static List<Long> getTechniciansMappedToSoftware(List softwareIDs) {
        List<Long> techIDs = new ArrayList<>();
        if (softwareIDs == null || softwareIDs.isEmpty()) {
            return techIDs;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            query.addJoin(join("InvSWInstalled", "UserResourceMapping", "COMPUTER_ID", "RESOURCE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("UserResourceMapping", "*"));
            query.setCriteria(new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), softwareIDs.toArray(), QueryConstants.IN));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                Long loginID = (Long) ((Row) rows.next()).get("LOGIN_ID");
                if (!techIDs.contains(loginID)) {
                    techIDs.add(loginID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the technicians of software " + softwareIDs, ex);
        }
        return techIDs;
    }

    /** As getTechnicianCriteriaForViews, for the software views. */
    public static Criteria getTechnicianCriteriaForSWViews(Criteria criteria, Long technicianID, String technicianTableName, String baseTableName) {
        return getTechnicianCriteriaForViews(criteria, technicianID, technicianTableName, baseTableName);
    }

    /** Marks the remote office's summaries stale (BRANCH_OFFICE_MODIFIED_TIME_<office>); getROModifiedROs gives it back. */
    public static void updateBranchOfficeModifiedDetails(Long branchOfficeID) {
        updateInvParameter("BRANCH_OFFICE_MODIFIED_TIME_" + branchOfficeID, String.valueOf(System.currentTimeMillis()));
    }

    /** The Windows computers (OS platform 1) among those given. */
    public static List<Long> filterWindowsList(ArrayList resourceIDs) {
        List<Long> windows = new ArrayList<>();
        if (resourceIDs == null || resourceIDs.isEmpty()) {
            return windows;
        }
        try {
            Iterator rows = rows("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)
                    .and(equal("Computer", "OS_PLATFORM", 1))).getRows("Computer");
            while (rows.hasNext()) {
                windows.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the OS of " + resourceIDs, ex);
        }
        return windows;
    }

    /** The platform ID (1 Windows, 2 Mac, 3 Linux) of the OS name; null when it is none of them. */
    public static String getPlatformIdForName(String osName) {
        String name = osName == null ? "" : osName.trim().toLowerCase();
        return name.startsWith("win") ? "1" : name.startsWith("mac") ? "2" : name.startsWith("linux") ? "3" : null;
    }

    /** The ID of the software group (grouped software) of that name; 0 when there is none. */
    public static Long getSoftwareGroupID(String groupName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvGroupedSW"));
            query.addJoin(join("InvGroupedSW", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvGroupedSW", "*"));
            query.setCriteria(named("InvSW", "SOFTWARE_NAME", groupName));
            DataObject groups = SyMUtil.getPersistence().get(query);
            return groups.isEmpty() ? 0L : (Long) groups.getFirstValue("InvGroupedSW", "SOFTWARE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the software group " + groupName, ex);
            return 0L;
        }
    }

    /** The ID of the software metering rule of that name; 0 when there is none. */
    public static Long getMeteringRuleID(Object ruleName) {
        Object id = ruleName == null ? null : value("AppDefinitionDetails", "DEFINITION_NAME", ruleName.toString(), "APP_DEFINITION_ID");
        return id == null ? 0L : ((Number) id).longValue();
    }

    /** Whether the technician has the alert shown (a technician parameter, "true" unless turned off). */
    public static String getAlertStatus(Long loginID, String alertName) {
        String value = getInvParameter(loginID, alertName);
        return value == null ? "true" : value;
    }

    public static Hashtable getAlertStatus(Long loginID, List<String> alertNames) {
        Hashtable status = new Hashtable();
        for (String alertName : alertNames) {
            status.put(alertName, getAlertStatus(loginID, alertName));
        }
        return status;
    }

    /** The table's rows matching every entry's CRITERIA, joined by the entry's CONDITION ("and" or "or"). */
    public static void deleteDBEntry(String tableName, ArrayList conditions) {
        Criteria criteria = null;
        for (Object condition : conditions) {
            Properties props = (Properties) condition;
            Criteria next = (Criteria) props.get("CRITERIA");
            criteria = criteria == null ? next : "or".equalsIgnoreCase((String) props.get("CONDITION")) ? criteria.or(next) : criteria.and(next);
        }
        if (criteria != null) {
            deleteRows(criteria);
        }
    }

    /** The prohibited-software files handed to computers (ResourceToProhibitedXMLRel) not changed for the days given. */
    public static List getPSWXMLDeleteList(int days) {
        List files = new ArrayList();
        long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        try {
            Iterator rows = rows("ResourceToProhibitedXMLRel", null).getRows("ResourceToProhibitedXMLRel");
            while (rows.hasNext()) {
                String path = (String) ((Row) rows.next()).get("XML_PATH");
                java.io.File file = path == null ? null : new java.io.File(path);
                if (file != null && file.exists() && file.lastModified() < before && !files.contains(path)) {
                    files.add(path);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while listing the prohibited software files", ex);
        }
        return files;
    }

    /** The prohibited-software alert's mail settings (EmailDetails of that alert). */
    public static DataObject getProhibitedSWAlertConfigDO() {
        return rows("EmailDetails", equal("EmailDetails", "EMAIL_TYPE", "PROHIBITED_SOFTWARE_ALERT"));
    }

    /** The viewer's computers by scan state ("Scan Success", "Scan Failed", "Not Scanned"). */
    public static HashMap getComputerAuditSummary(Long loginID, Long customerID, boolean managesAllComputers) {
        LinkedHashMap summary = new LinkedHashMap();
        List<Long> computers = managesAllComputers ? SoMUtil.getInstance().getManagedComputerResourceIDs(equal("Resource", "CUSTOMER_ID", customerID))
                : SoMUtil.getInstance().getManagedComputerResourceIDsByTech(loginID, customerID);
        Hashtable result = getScanResult(computers, customerID, loginID);
        summary.put("Scan Success", result.get("SUCCESS_COUNT"));
        summary.put("Scan Failed", result.get("FAILURE_COUNT"));
        summary.put("Not Scanned", (Integer) result.get("NOTDONE_COUNT") + (Integer) result.get("INPROGRESS_COUNT"));
        return summary;
    }

    public static LinkedHashMap getComputerAuditSummary(Long loginID, Long customerID) {
        return (LinkedHashMap) getComputerAuditSummary(loginID, customerID, isUserManagingAllComputers(loginID));
    }

    /**
     * Computers by OS type for the domain, remote office, customer and technician given (a null
     * filter is ignored), counted as the OS summary counts them.
     */
    public static HashMap getComputerByOSCount(String domainName, Long branchOfficeID, Long customerID, Long technicianID) throws Exception {
        return new HashMap(InvSummaryGenerator.generateOSSummary(domainName, branchOfficeID, customerID, technicianID, null, null, null));
    }

    /** The computers by OS of all the given customers: each OS's counts added up over the customers. */
    public static HashMap getComputerByOSCount(String domainName, Long branchOfficeID, Long[] customerIDs, Long technicianID) throws Exception {
        HashMap total = new HashMap();
        for (Long customerID : customerIDs) {
            HashMap counts = getComputerByOSCount(domainName, branchOfficeID, customerID, technicianID);
            for (Object entry : counts.entrySet()) {
                Map.Entry count = (Map.Entry) entry;
                long sum = Long.parseLong(String.valueOf(count.getValue()));
                Object sofar = total.get(count.getKey());
                total.put(count.getKey(), sofar == null ? sum : sum + Long.parseLong(String.valueOf(sofar)));
            }
        }
        return total;
    }

    /** The viewer's software summary counts, as getSoftwareSummaryCount gives them. */
    public static HashMap getSWSummaryCount(long loginID, Long customerID) {
        return new HashMap(getSoftwareSummaryCount(loginID, customerID));
    }

    /** The viewer's computers by warranty (IN_COMPLIANCE, EXPIRED, UNIDENTIFIED). */
    public static Hashtable getWarrantyCounts(Long customerID, long loginID) {
        InvWarrantyScanUtil warranty = new InvWarrantyScanUtil();
        boolean isAdmin = isUserManagingAllComputers(loginID);
        Hashtable counts = new Hashtable();
        counts.put("IN_COMPLIANCE", warranty.checkForInComplianceWarranty(customerID, null, loginID, isAdmin));
        counts.put("EXPIRED", warranty.checkForExpiredWarranty(customerID, null, loginID, isAdmin));
        counts.put("UNIDENTIFIED", warranty.checkForUnidentifiedWarranty(customerID, null, loginID, isAdmin));
        return counts;
    }

    /** The schedules of inventory scans that cover the computer: the customer's and those of the technicians scoped to it. */
    public static ArrayList getInvTaskSchedulerDetails(Long resourceID, Long customerID) {
        ArrayList schedules = new ArrayList();
        List<Long> scheduleOwners = new ArrayList<>(getNonAdminTechIDS(resourceID));
        scheduleOwners.addAll(DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer", customerID));
        for (Long loginID : scheduleOwners) {
            String scheduleName = InvUtil.getScheduleNameForInvTechnician(97, customerID, loginID);
            if (!schedules.contains(scheduleName) && ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(scheduleName)) {
                schedules.add(scheduleName);
            }
        }
        return schedules;
    }

    /** Each computer (RESOURCE_ID) with the kind (AUDIT_TYPE: 1 on demand, 2 scheduled) of its last inventory scan. */
    public static SelectQuery lastScanTypeQuery() {
        SelectQuery lastAudits = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
        lastAudits.addSelectColumn(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID", "RESOURCE_ID"));
        Column lastAudit = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID").maximum();
        lastAudit.setColumnAlias("AUDIT_ID");
        lastAudits.addSelectColumn(lastAudit);
        List groupBy = new ArrayList();
        groupBy.add(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"));
        lastAudits.setGroupByClause(new GroupByClause(groupBy));
        Table last = new DerivedTable("LastAudit", lastAudits);
        SelectQuery query = new SelectQueryImpl(last);
        query.addJoin(new Join(last, Table.getTable("InvAuditEntry"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("LastAudit", "RESOURCE_ID", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("InvAuditEntry", "AUDIT_TYPE", "AUDIT_TYPE"));
        return query;
    }

    /** Whether a column of the view's filter (the request's criteriaJSON) has that value in its CRColumns column (e.g. TABLE_NAME_ALIAS). */
    public static boolean ifJSONCriteriaHas(HttpServletRequest request, String crColumn, String value) {
        String criteriaJSON = request.getParameter("criteriaJSON");
        if (criteriaJSON == null || criteriaJSON.trim().isEmpty()) {
            return false;
        }
        try {
            List<Long> columnIDs = new ArrayList<>();
            for (Object criterion : DCViewFilter.dcViewFilterMapper(criteriaJSON).getDcViewFilterCriteriaList()) {
                columnIDs.add(Long.valueOf(((DCViewFilterCriteria) criterion).getColumnID().toString()));
            }
            return !columnIDs.isEmpty() && !rows("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN)
                    .and(named("CRColumns", crColumn, value))).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the view filter " + criteriaJSON, ex);
            return false;
        }
    }

    /** The SQL of when software was last detected (the highest InvSW.DETECTED_TIME). */
    public static String getMaxDetectedTimeSQL() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
        Column detected = Column.getColumn("InvSW", "DETECTED_TIME").maximum();
        detected.setColumnAlias("DETECTED_TIME");
        query.addSelectColumn(detected);
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** The tasks of the schedules whose names match ("*" for any text), as the scheduler's tables hold them. */
    public static ArrayList getTaskIdsForSchName(String scheduleName) {
        ArrayList taskIDs = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
            query.addJoin(join("ScheduledTaskDetails", "SchedulerClasses", "SCHEDULER_CLASS_ID", "SCHEDULER_CLASS_ID", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SchedulerClasses", "SCHEDULER_NAME"), scheduleName, QueryConstants.LIKE));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("ScheduledTaskDetails");
            while (rows.hasNext()) {
                Object taskID = ((Row) rows.next()).get("TASK_ID");
                if (!taskIDs.contains(taskID)) {
                    taskIDs.add(taskID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the tasks of schedules " + scheduleName, ex);
        }
        return taskIDs;
    }

    /**
     * The software most recently found installed on the customer's computers (those the technician sees, unless the
     * login manages all computers), newest first: softwareId, softwareName, softwareVersion, detectedTime.
     */
    public static List<Hashtable> getRecentlyInstalledSoftware(Long customerID, Long loginID, int limit) {
        List<Hashtable> software = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            query.addJoin(join("InvSWInstalled", "InvSW", "SOFTWARE_ID", "SOFTWARE_ID", Join.INNER_JOIN));
            query.addJoin(join("InvSWInstalled", "Resource", "COMPUTER_ID", "RESOURCE_ID", Join.INNER_JOIN));
            Criteria criteria = equal("Resource", "CUSTOMER_ID", customerID);
            if (!isUserManagingAllComputers(loginID)) {
                query.addJoin(join("InvSWInstalled", "UserResourceMapping", "COMPUTER_ID", "RESOURCE_ID", Join.INNER_JOIN));
                criteria = criteria.and(equal("UserResourceMapping", "LOGIN_ID", loginID));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSWInstalled", "DETECTED_TIME"));
            query.addSortColumn(new SortColumn("InvSWInstalled", "DETECTED_TIME", false));
            Connection connection = null;
            DataSet dataSet = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                List seen = new ArrayList();
                while (dataSet.next() && software.size() < limit) {
                    Object softwareID = dataSet.getValue(1);
                    if (seen.contains(softwareID)) {
                        continue;
                    }
                    seen.add(softwareID);
                    Hashtable entry = new Hashtable();
                    entry.put("softwareId", softwareID);
                    entry.put("softwareName", String.valueOf(dataSet.getValue(2)));
                    entry.put("softwareVersion", String.valueOf(dataSet.getValue(3)));
                    entry.put("detectedTime", dataSet.getValue(4) == null ? 0L : dataSet.getValue(4));
                    software.add(entry);
                }
            } finally {
                close(dataSet, connection);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the software recently installed for customer " + customerID, ex);
        }
        return software;
    }

    /**
     * Deletes the finished one-off inventory scan tasks (TaskDetails of TYPE 99 named
     * inventory_scan or inventory_complete_scan, not RUNNING) but the latest of each name; the
     * scheduled scan and the notification tasks, which later scans reuse, stay.
     */
    public static void cleanUpTaskDetails() throws Exception {
        String[] taskNames = {"inventory_scan", "inventory_complete_scan"};
        for (String taskName : taskNames) {
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"), 99, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), taskName, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("TaskDetails", "STATUS"), "RUNNING", QueryConstants.NOT_EQUAL));
            Iterator rows = SyMUtil.getPersistence().get("TaskDetails", criteria).getRows("TaskDetails");
            List<Long> taskIDs = new ArrayList<>();
            while (rows.hasNext()) {
                taskIDs.add((Long) ((Row) rows.next()).get("TASK_ID"));
            }
            if (taskIDs.size() > 1) {
                taskIDs.remove(java.util.Collections.max(taskIDs));
                delete("TaskDetails", "TASK_ID", taskIDs);
            }
        }
    }

    /** Deletes the audit relations of each computer but its latest audit (the highest AUDIT_ID) from InvAuditToComputerRel. */
    public static void clearOldAuditRel() throws Exception {
        DataObject relDO = SyMUtil.getPersistence().get("InvAuditToComputerRel", (Criteria) null);
        Map<Object, Long> latestAudit = new HashMap<>();
        Iterator rows = relDO.getRows("InvAuditToComputerRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long auditID = (Long) row.get("AUDIT_ID");
            Long latest = latestAudit.get(row.get("RESOURCE_ID"));
            if (latest == null || auditID > latest) {
                latestAudit.put(row.get("RESOURCE_ID"), auditID);
            }
        }
        rows = relDO.getRows("InvAuditToComputerRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!row.get("AUDIT_ID").equals(latestAudit.get(row.get("RESOURCE_ID")))) {
                deleteRows(new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), row.get("AUDIT_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL)));
            }
        }
    }

    /** Deletes the completed audits (InvAuditEntry) that no computer is related to any more. */
    public static void clearOldAuditEntry() throws Exception {
        List<Object> relatedAudits = new ArrayList<>();
        Iterator rows = SyMUtil.getPersistence().get("InvAuditToComputerRel", (Criteria) null).getRows("InvAuditToComputerRel");
        while (rows.hasNext()) {
            relatedAudits.add(((Row) rows.next()).get("AUDIT_ID"));
        }
        List<Object> oldAudits = new ArrayList<>();
        rows = SyMUtil.getPersistence().get("InvAuditEntry", new Criteria(Column.getColumn("InvAuditEntry", "AUDIT_COMPLETION_STATUS"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("InvAuditEntry");
        while (rows.hasNext()) {
            Object auditID = ((Row) rows.next()).get("AUDIT_ID");
            if (!relatedAudits.contains(auditID)) {
                oldAudits.add(auditID);
            }
        }
        delete("InvAuditEntry", "AUDIT_ID", oldAudits);
    }
    /**
     * The computer's hardware of the type (its API name, e.g. "processor", "network"), as
     * InvComputerHardwareDetailsService gives it ("hardwareDetails"); for "harddisk" also the
     * physical disk drives ("diskDrives").
     */
    public static Hashtable getHardwareDetails(Long resourceID, String hardwareType) throws Exception {
        com.me.dc.inventory.api.v1.service.InvComputerHardwareDetailsService service = new com.me.dc.inventory.api.v1.service.InvComputerHardwareDetailsService();
        Hashtable details = service.getHardwareDetails(resourceID, hardwareType);
        if ("harddisk".equals(hardwareType)) {
            details.put("diskDrives", service.getHardwareOfClass(resourceID, InvObject.HARDDISK, "Disk Drive"));
        }
        return details;
    }
}
