package com.adventnet.sym.server.util;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * A customer's agent settings: what the agent's tray shows (AgentSettings, tied to the customer by
 * AgentSettingsToCustRel) and what the agent does after it is installed (AgentPostInstSettings).
 */
public class AgentSettingsUtil {

    private static Logger logger = Logger.getLogger("AgentSettingsLogger");

    /** The customer's AgentSettings id; null when the customer has none. */
    public static Long getSettingsIDForCust(Long customerId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("AgentSettingsToCustRel",
                    new Criteria(Column.getColumn("AgentSettingsToCustRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("AgentSettingsToCustRel", "SETTINGS_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the agent settings of customer " + customerId, ex);
        }
        return null;
    }

    /** The customer's agent tray settings, by column; empty when it has none. A failed read is thrown (1001). */
    public static Properties getAgentSettings(Long customerId) throws SyMException {
        Properties props = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AgentSettings"));
            query.addJoin(new Join("AgentSettings", "AgentSettingsToCustRel", new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("AgentSettingsToCustRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            copy(SyMUtil.getPersistence().get(query).getRow("AgentSettings"), props);
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return props;
    }

    /** Stores the tray settings of the customer named by CUSTOMER_ID; a customer without settings gets them. */
    public static void addOrUpdateAgentSettings(Properties props) throws SyMException {
        try {
            Long customerId = Long.valueOf(String.valueOf(props.get("CUSTOMER_ID")));
            Persistence persistence = SyMUtil.getPersistence();
            Long settingsId = getSettingsIDForCust(customerId);
            if (settingsId == null) {
                DataObject dataObject = persistence.constructDataObject();
                Row settings = new Row("AgentSettings");
                set(settings, props, "CUSTOMER_ID");
                dataObject.addRow(settings);
                Row rel = new Row("AgentSettingsToCustRel");
                rel.set("SETTINGS_ID", settings.get("SETTINGS_ID"));
                rel.set("CUSTOMER_ID", customerId);
                dataObject.addRow(rel);
                persistence.add(dataObject);
            } else {
                DataObject dataObject = persistence.get("AgentSettings", new Criteria(Column.getColumn("AgentSettings", "SETTINGS_ID"), settingsId, QueryConstants.EQUAL));
                Row settings = dataObject.getRow("AgentSettings");
                set(settings, props, "CUSTOMER_ID");
                dataObject.updateRow(settings);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing agent settings " + props, ex);
            throw new SyMException(1002, ex);
        }
    }

    /** The same tray settings for every customer. */
    public static void addOrUpdateAgentSettingsForAllCustomers(Properties props) {
        try {
            Iterator rows = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null).getRows("CustomerInfo");
            while (rows.hasNext()) {
                Properties customerProps = new Properties();
                customerProps.putAll(props);
                customerProps.put("CUSTOMER_ID", ((Row) rows.next()).get("CUSTOMER_ID"));
                addOrUpdateAgentSettings(customerProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing agent settings for all customers", ex);
        }
    }

    public static DataObject getAgentPostInstSettingsDO(Long customerId) throws Exception {
        return SyMUtil.getPersistence().get("AgentPostInstSettings",
                new Criteria(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /** What the customer's agents do once installed (INVENTORY_SCAN, PATCH_SCAN, ENABLE_HTTPS, ...); empty when not set. */
    public static Properties getAgentPostInstSettings(Long customerId) {
        Properties props = new Properties();
        try {
            copy(getAgentPostInstSettingsDO(customerId).getRow("AgentPostInstSettings"), props);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the post-install settings of customer " + customerId, ex);
        }
        return props;
    }

    /** Stores the post-install settings of the customer named by CUSTOMER_ID. */
    public static void addOrUpdateAgentPostInstSettings(Properties props) throws com.me.devicemanagement.framework.server.exception.SyMException {
        try {
            Long customerId = Long.valueOf(String.valueOf(props.get("CUSTOMER_ID")));
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = getAgentPostInstSettingsDO(customerId);
            Row row = dataObject.getRow("AgentPostInstSettings");
            if (row == null) {
                row = new Row("AgentPostInstSettings");
                row.set("CUSTOMER_ID", customerId);
                set(row, props, "CUSTOMER_ID");
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                set(row, props, "CUSTOMER_ID");
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing post-install settings " + props, ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex);
        }
    }

    private static void set(Row row, Properties props, String skipColumn) {
        for (Object key : props.keySet()) {
            String column = String.valueOf(key);
            if (!column.equals(skipColumn) && !"SETTINGS_ID".equals(column)) {
                row.set(column, props.get(key));
            }
        }
    }

    private static void copy(Row row, Properties props) {
        if (row == null) {
            return;
        }
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null) {
                props.put(column, value);
            }
        }
    }

    /** Regenerates the agent settings file the customer's agents fetch (through the meta data API). */
    public static void generateAgentSettingsXMLs(Long customerId) {
        try {
            SoMApiFactoryProvider.getDcMetaDataAPI().generateAgentSettingsXML(customerId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while generating the agent settings of customer " + customerId, ex);
        }
    }

    public static void generateAgentSettingsXMLsForAllCustomers() {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomers()) {
            generateAgentSettingsXMLs(customerId);
        }
    }

    /**
     * After a customer's agent protection settings changed (uninstall restriction, service stop
     * restriction, secret key), the settings file its agents fetch is regenerated, which carries
     * them (AgentProtectionSettings); nothing is regenerated when none of them changed.
     */
    public static void regenerateAgentProtectionSettings(List<Long> customerIds, boolean uninstallRestrictChanged, boolean stopRestrictChanged, boolean secretKeyChanged) {
        if (!(uninstallRestrictChanged || stopRestrictChanged || secretKeyChanged)) {
            return;
        }
        for (Long customerId : customerIds) {
            generateAgentSettingsXMLs(customerId);
        }
    }

    /** The customer's agent protection settings: SECRET_KEY ("" when it has none), AGENT_UNINSTALL_RESTRICT and AGENT_STOP_RESTRICT (0 when not set). */
    public static HashMap getUninstallOTPParams(Long customerId) {
        HashMap params = new HashMap();
        params.put("SECRET_KEY", "");
        params.put("AGENT_UNINSTALL_RESTRICT", 0);
        params.put("AGENT_STOP_RESTRICT", 0);
        try {
            Row row = SyMUtil.getPersistence().get("AgentProtectionSettings",
                    new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRow("AgentProtectionSettings");
            if (row != null) {
                for (String column : new String[]{"SECRET_KEY", "AGENT_UNINSTALL_RESTRICT", "AGENT_STOP_RESTRICT"}) {
                    if (row.get(column) != null) {
                        params.put(column, row.get(column));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the agent protection settings of customer " + customerId, ex);
        }
        return params;
    }

    /** Whether Linux agents are enabled for the customer ("true"/"false"; LinuxAgentSettings.IS_LINUX_ENABLED); null when it has no Linux settings. Cached until the IS_LINUX_ENABLED cache is removed. */
    public String getLinuxSettingsfromCache(Long customerId) {
        return getPlatformSettingFromCache("IS_LINUX_ENABLED", "LinuxAgentSettings", customerId);
    }

    /** Whether Mac agents are enabled for the customer ("true"/"false"; MacAgentSettings.IS_MAC_ENABLED); null when it has no Mac settings. Cached until the IS_MAC_ENABLED cache is removed. */
    public String getMacSettingsfromCache(Long customerId) {
        return getPlatformSettingFromCache("IS_MAC_ENABLED", "MacAgentSettings", customerId);
    }

    /**
     * Stores the customer's Linux agent settings (LinuxAgentSettings: IS_LINUX_ENABLED, LINUX_DOMAIN,
     * CREDENTIAL_ID, CREDENTIAL_UUID of the CUSTOMER_ID given) and drops the cached IS_LINUX_ENABLED
     * values so that they are read again.
     */
    public void addOrUpdateLinuxAgentSettings(Properties props) throws com.me.devicemanagement.framework.server.exception.SyMException {
        try {
            Long customerId = Long.valueOf(String.valueOf(props.get("CUSTOMER_ID")));
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("LinuxAgentSettings",
                    new Criteria(Column.getColumn("LinuxAgentSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("LinuxAgentSettings");
            if (row == null) {
                row = new Row("LinuxAgentSettings");
                row.set("CUSTOMER_ID", customerId);
                set(row, props, "CUSTOMER_ID");
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                set(row, props, "CUSTOMER_ID");
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
            ApiFactoryProvider.getCacheAccessAPI().removeCache("IS_LINUX_ENABLED", 2);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing the Linux agent settings " + props, ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex);
        }
    }

    private static String getPlatformSettingFromCache(String column, String tableName, Long customerId) {
        CacheAccessAPI cache = ApiFactoryProvider.getCacheAccessAPI();
        HashMap<Long, String> values = (HashMap<Long, String>) cache.getCache(column, 2);
        if (values != null && values.containsKey(customerId)) {
            return values.get(customerId);
        }
        String value = null;
        try {
            Object stored = DBUtil.getValueFromDB(tableName, "CUSTOMER_ID", customerId, column);
            if (stored != null) {
                value = String.valueOf(stored instanceof Number ? ((Number) stored).intValue() == 1 : Boolean.parseBoolean(String.valueOf(stored)));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName + " of customer " + customerId, ex);
            return null;
        }
        values = values == null ? new HashMap<Long, String>() : new HashMap<Long, String>(values);
        values.put(customerId, value);
        cache.putCache(column, values, 2);
        return value;
    }

    public static DataObject getAgentProtectionSettingDO(Long customerId) throws Exception {
        return SyMUtil.getPersistence().get("AgentProtectionSettings",
                new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /**
     * The protection the global settings (GlobalAgentProtectionSettings) give the agents, as the
     * security settings read it: HIDE_UNINSTALL and SERVICE_PROTECT, each true when its restrict
     * value is 1 or 3; empty when there are no global settings.
     */
    public static Properties getGlobalAgentProtectionSetting() {
        Properties props = new Properties();
        try {
            DataObject protectionDO = getGlobalAgentProtectionSettingDO();
            Row row = protectionDO.isEmpty() ? null : protectionDO.getFirstRow("GlobalAgentProtectionSettings");
            if (row != null) {
                props.put("HIDE_UNINSTALL", isRestricted(row.get("AGENT_UNINSTALL_RESTRICT")));
                props.put("SERVICE_PROTECT", isRestricted(row.get("AGENT_STOP_RESTRICT")));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the global agent protection settings", ex);
        }
        return props;
    }

    private static boolean isRestricted(Object restrict) {
        return Integer.valueOf(1).equals(restrict) || Integer.valueOf(3).equals(restrict);
    }

    public static DataObject getGlobalAgentProtectionSettingDO() throws Exception {
        return SyMUtil.getPersistence().get("GlobalAgentProtectionSettings", (Criteria) null);
    }

    /**
     * Gives a new customer its agent protection settings (AgentProtectionSettings) with a secret key
     * of its own: under MSP the restrictions the global settings hold, under SAS, where customers do
     * not share global settings, none. Nothing changes for a customer that has settings.
     */
    public static void associateAgentProtectionSetting(Long customerId, boolean isSAS) throws Exception {
        DataObject protectionDO = getAgentProtectionSettingDO(customerId);
        if (!protectionDO.isEmpty()) {
            return;
        }
        Integer uninstallRestrict = 0;
        Integer stopRestrict = 0;
        Row globalRow = isSAS ? null : getGlobalAgentProtectionSettingDO().getFirstRow("GlobalAgentProtectionSettings");
        if (globalRow != null) {
            uninstallRestrict = (Integer) globalRow.get("AGENT_UNINSTALL_RESTRICT");
            stopRestrict = (Integer) globalRow.get("AGENT_STOP_RESTRICT");
        }
        String secretKey = String.valueOf(SyMUtil.getCurrentTimeInMillis()) + customerId;
        secretKey = RandomStringUtils.random(16, 0, 0, false, false, secretKey.toCharArray(), new SecureRandom());
        secretKey = ApiFactoryProvider.getCryptoAPI().encrypt(secretKey, 9);
        Row row = new Row("AgentProtectionSettings");
        row.set("CUSTOMER_ID", customerId);
        row.set("AGENT_UNINSTALL_RESTRICT", uninstallRestrict);
        row.set("AGENT_STOP_RESTRICT", stopRestrict);
        row.set("SECRET_KEY", secretKey);
        protectionDO.addRow(row);
        SyMUtil.getPersistence().add(protectionDO);
        regenerateAgentProtectionSettings(java.util.Collections.singletonList(customerId), true, true, true);
    }

    /** After the agents' component settings changed, every customer's agent settings file is written again so the agents take them. */
    public static void updateAgentComponentSettings() {
        generateAgentSettingsXMLsForAllCustomers();
    }

    /**
     * Hides the agent tray menus of the features the edition (DCLicenseHandler product type) does
     * not include, the ones whose schedulers DCLicenseHandler suspends for it:
     * Standard has no patch management, software deployment or inventory (SHOW_PATCH_MENU,
     * LAUNCH_SDP, SHOW_SSP_MENU, SHOW_INV_MENU, SHOW_PROHIBITED_SW_MENU false); TOOLSADDON has no
     * patch management, software deployment or Active Directory (SHOW_PATCH_MENU, LAUNCH_SDP,
     * SHOW_SSP_MENU, SHOW_USER_LOGON_MENU false); Patch has no inventory, Active Directory or user
     * logon tracking (SHOW_INV_MENU, SHOW_PROHIBITED_SW_MENU, SHOW_USER_LOGON_MENU false). Menus of
     * included features are left as given; other product types change nothing. Returns the given
     * properties (a new set when null).
     */
    public static Properties getAgentTrayIconSettings(String productType, Properties agentProps) {
        Properties props = agentProps == null ? new Properties() : agentProps;
        if (productType == null) {
            return props;
        }
        String[] hidden;
        if (productType.equalsIgnoreCase("Standard")) {
            hidden = new String[]{"SHOW_PATCH_MENU", "LAUNCH_SDP", "SHOW_SSP_MENU", "SHOW_INV_MENU", "SHOW_PROHIBITED_SW_MENU"};
        } else if (productType.equalsIgnoreCase("TOOLSADDON")) {
            hidden = new String[]{"SHOW_PATCH_MENU", "LAUNCH_SDP", "SHOW_SSP_MENU", "SHOW_USER_LOGON_MENU"};
        } else if (productType.equalsIgnoreCase("Patch")) {
            hidden = new String[]{"SHOW_INV_MENU", "SHOW_PROHIBITED_SW_MENU", "SHOW_USER_LOGON_MENU"};
        } else {
            return props;
        }
        for (String menu : hidden) {
            props.setProperty(menu, "false");
        }
        return props;
    }
    /**
     * The server's further addresses that agents and tools may use: the settings file
     * conf/custom-fqdn.json under the server home, one object a service (WS, FT, DC) with its FQDN
     * and PORT. Empty when the file is missing or cannot be read.
     */
    public static org.json.JSONObject getMultipleIPConfigured() {
        java.io.File settingsFile = new java.io.File(System.getProperty("server.home", "."), "conf" + java.io.File.separator + "custom-fqdn.json");
        try {
            if (settingsFile.isFile()) {
                return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(settingsFile.toPath()), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the multiple IP settings " + settingsFile, ex);
        }
        return new org.json.JSONObject();
    }

    /** Whether further addresses of the server are configured (see getMultipleIPConfigured). */
    public static boolean isMultipleIPConfigured() {
        return getMultipleIPConfigured().length() > 0;
    }
}
