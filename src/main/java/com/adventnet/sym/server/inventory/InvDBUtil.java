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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;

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

    // ---------------------------------------------------------------- inventory classes and their stored data

    /**
     * The inventory classes (component types) and their tables: InvComponentType holds each type's name, label,
     * table, component category (2 for hardware) and whether its data is kept per user; InvTableColumn maps each property of a class to its column.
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

    /** The name of the inventory class (e.g. Processor) for logs and mails; null when the class is unknown. */
    public static String getInvObjectName(int classID) {
        return (String) componentTypeValue(classID, "COMPONENT_NAME");
    }

    /** The table that holds the class's details; null when the class has none. */
    public static String getTableName(int classID) {
        return (String) componentTypeValue(classID, "TABLE_NAME");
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
     * its extension, manufacturer and CD keys; hardware classes (category 2) are InvComponent, InvHWComponent, InvHW, the manufacturer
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
            query.addJoin(join("InvCertToComputerRel", "InvCertificateStores", "STORE_ID", "STORE_ID", Join.LEFT_JOIN));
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
            Object category = componentTypeValue(classID, "COMPONENT_CATEGORY");
            if (category != null && ((Number) category).intValue() == 2) {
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
     * The computer's stored data of the class for one user (by SID); without a SID, the rows that belong to no user.
     * The platform, when given, limits software to that OS's.
     */
    public static DataObject getUserDatafromDB(String computerName, Long resourceID, int classID, Long customerID, boolean isUserData, String sid, Integer osPlatform) {
        SelectQuery query = inventoryQuery(resourceID, classID, true);
        if (query == null) {
            return new WritableDataObject();
        }
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL)));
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
}
