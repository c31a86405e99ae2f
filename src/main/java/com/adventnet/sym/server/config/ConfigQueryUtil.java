package com.adventnet.sym.server.config;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries that read a configuration with all its settings: ConfigData left-joined to its collection
 * (CfgDataToCollection) and that collection's customer, and to the tables its kind of configuration
 * and its items keep (ConfigUtil.getTableNames, getTableNamesForConfigItem), each by CONFIG_DATA_ID or,
 * for the tables of its items, through ConfigDataItem by CONFIG_DATA_ITEM_ID, and below those the
 * tables kept by their own key (a tool's parameters, a schedule's settings, a permission's grants, a local user's
 * properties, a file backup's folders, a shortcut's target, an IP printer's port and driver, a secure USB configuration's
 * device types and exclusions), and the USB devices and vendors those exclusions name.
 * Callers add the criteria and the select columns.
 */
public class ConfigQueryUtil {

    private static Logger logger = Logger.getLogger("ConfigLogger");

    /**
     * The tables kept below a configuration's (or item's) table by that table's key: a tool's parameters, a schedule's settings, a
     * permission's grants, a local user's properties and groups, a file backup's folder pair, a shortcut's target, an IP printer's
     * address, port and driver, a secure USB configuration's device types and its device and vendor exclusions.
     */
    private static final Map<String, String[]> CHILD_TABLES = Map.of(
            "SystemToolConfigData", new String[]{"SystemToolConfigParams"},
            "PermissionConfig", new String[]{"PermissionConfigExtn"},
            "LocalUserConfig", new String[]{"LocalUserProps", "LocalUserToGroupRel", "LocalUserProfile"},
            "FileBackupConfig", new String[]{"FileSyncPairs", "FilePairsCredMapping"},
            "ShortcutConfig", new String[]{"ShortcutPropsConfig"},
            "IPPrinterConfig", new String[]{"IPPrinterConfigExtn"},
            "SecureUSBConfig", new String[]{"SecureUSBConfigExtn", "USBDevicePolicyConfigRel", "USBVendorPolicyConfigRel"},
            "SchedulerConfig", new String[]{"SchedulerTriggerConfig", "SchedulerApplnConfig", "SchedulerDailyConfig", "SchedulerWeeklyConfig",
                "SchedulerMonthlyDateConfig", "SchedulerMonthlyDOWConfig", "SchedulerAdvProps", "SchedulerAdvPropsStop", "SchedulerAdvPropsStart"});

    /**
     * The rows a child table's rows name by another key: child table, the table named, the alias it is read by, the key. A secure
     * USB configuration's excluded device instances, and the instance and vendor of each vendor exclusion
     * (SecureUSBConfig.populateDeviceDetails).
     */
    private static final String[][] NAMED_ROWS = {{"USBDevicePolicyConfigRel", "USBDeviceInstance", "USBDeviceInstance", "USB_DEVICE_ID"},
            {"USBVendorPolicyConfigRel", "USBDeviceInstance", "USBDeviceInstanceForVendor", "USB_DEVICE_ID"},
            {"USBVendorPolicyConfigRel", "USBDeviceVendor", "USBDeviceVendor", "USB_DEVICE_VENDOR_ID"}};

    /**
     * The tables read with a configuration whose rows are not its own: the collection's customer and the rows NAMED_ROWS names,
     * which stay when the configuration is deleted (ConfigUtilCore.deleteConfiguration).
     */
    public static List<String> getSharedTables() {
        List<String> tables = new ArrayList<>(List.of("CollnToCustomerRel"));
        for (String[] named : NAMED_ROWS) {
            tables.add(named[2]);
        }
        return tables;
    }

    /**
     * The table each ConfigData of a patch or misconfiguration deployment keeps its patch (misconfiguration) in, which
     * ConfigUtil.getTableNames names as ConfigData for these kinds (PatchConfig, MCConfig read them back).
     */
    private static final Map<Integer, String> DEPLOYED_ITEM_TABLES = Map.of(151, "InstallPatchConfig", 153, "InstallPatchConfig",
            401, "InstallPatchConfig", 800, "InstallPatchConfig", 1000, "InstallMisconfig", 3001, "InstallMisconfig");

    private ConfigQueryUtil() {
    }

    public static SelectQuery getConfigDataQuery(Integer configId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addJoin(new Join("ConfigData", "ConfigDataStatus", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        // The collection and customer of the configuration, by which a modern configuration reads
        // its MDM profile (MDMConfiguration.populateConfigDetails).
        query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        List tableNames = configId == null ? new java.util.ArrayList() : ConfigUtil.getTableNames(configId);
        if (configId != null) {
            if (DEPLOYED_ITEM_TABLES.containsKey(configId)) {
                tableNames.add(DEPLOYED_ITEM_TABLES.get(configId));
            }
            for (Object table : ConfigUtil.getTableNamesForConfigItem(configId)) {
                if (!tableNames.contains(table)) {
                    tableNames.add(table);
                }
            }
        }
        boolean itemJoined = false;
        if (tableNames.contains("ConfigDataItem")) {
            query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            itemJoined = true;
        }
        for (Object table : tableNames) {
            String tableName = (String) table;
            if (tableName.equals("ConfigData") || tableName.equals("ConfigDataItem")) {
                continue;
            }
            TableDefinition definition = getDefinition(tableName);
            if (definition == null) {
                continue;
            }
            if (definition.getColumnDefinitionByName("CONFIG_DATA_ID") != null) {
                query.addJoin(new Join("ConfigData", tableName, new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            } else if (definition.getColumnDefinitionByName("CONFIG_DATA_ITEM_ID") != null) {
                if (!itemJoined) {
                    query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
                    itemJoined = true;
                }
                query.addJoin(new Join("ConfigDataItem", tableName, new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.LEFT_JOIN));
            } else {
                continue;
            }
            for (String child : CHILD_TABLES.getOrDefault(tableName, new String[0])) {
                String[] key = {(String) definition.getPrimaryKey().getColumnList().get(0)};
                query.addJoin(new Join(tableName, child, key, key, Join.LEFT_JOIN));
                for (String[] named : NAMED_ROWS) {
                    if (named[0].equals(child)) {
                        String[] column = {named[3]};
                        query.addJoin(new Join(child, named[1], column, column, child, named[2], Join.LEFT_JOIN));
                    }
                }
            }
        }
        return query;
    }

    /** The query of a Mac configuration, whose settings are kept in the same way. */
    public static SelectQuery getOSXConfigXMLCreationQuery(Integer configId) {
        return getConfigDataQuery(configId);
    }

    private static TableDefinition getDefinition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (Exception ex) {
            logger.log(Level.FINE, "No definition of table " + tableName, ex);
            return null;
        }
    }
}
