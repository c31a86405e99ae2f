package com.adventnet.sym.server.mdm.inv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the inventory the devices report, one row a device: security (MdSecurityInfo), FileVault
 * (MDMDeviceFileVaultInfo), network (MdNetworkInfo), the restrictions in force (MdRestriction) and
 * the device's name (ManagedDeviceExtn). Reported values come as text under the device's own keys
 * (e.g. PasscodePresent, FDE_Enabled) and are stored in the matching column's type.
 */
public class MDMInvDataPopulator {

    public static final Logger logger = Logger.getLogger("MDMDeviceDataLogger");

    /** Reported security key to MdSecurityInfo column. */
    private static final Map<String, String> SECURITY_KEY_TO_COLUMN = new HashMap<String, String>();
    /** Reported FileVault key to MDMDeviceFileVaultInfo column. */
    private static final Map<String, String> FILEVAULT_KEY_TO_COLUMN = new HashMap<String, String>();

    private static final Set<String> BOOLEAN_COLUMNS = new HashSet<String>(Arrays.asList(
            "PASSCODE_COMPLAINT", "PASSCODE_PRESENT", "PASSCODE_COMPLAINT_PROFILES", "DEVICE_ROOTED", "PLAY_PROTECT",
            "IS_ENCRYPTION_ENABLED", "IS_INSTITUTION_RECOVERY_KEY", "IS_PERSONAL_RECOVERY_KEY",
            "DATA_ROAMING_ENABLED", "VOICE_ROAMING_ENABLED", "IS_PERSONAL_HOTSPOT_ENABLED"));
    private static final Set<String> INTEGER_COLUMNS = new HashSet<String>(Arrays.asList(
            "EFRP_STATUS", "HARDWARE_ENCRYPTION_CAPS", "STORAGE_ENCRYPTION", "ALLOW_ALL_APPS_ACCESS", "SCOPE"));

    static {
        SECURITY_KEY_TO_COLUMN.put("PasscodeCompliant", "PASSCODE_COMPLAINT");
        SECURITY_KEY_TO_COLUMN.put("PasscodePresent", "PASSCODE_PRESENT");
        SECURITY_KEY_TO_COLUMN.put("PasscodeCompliantWithProfiles", "PASSCODE_COMPLAINT_PROFILES");
        SECURITY_KEY_TO_COLUMN.put("DeviceRooted", "DEVICE_ROOTED");
        SECURITY_KEY_TO_COLUMN.put("EFRPStatus", "EFRP_STATUS");
        SECURITY_KEY_TO_COLUMN.put("PlayProtect", "PLAY_PROTECT");
        SECURITY_KEY_TO_COLUMN.put("HardwareEncryptionCaps", "HARDWARE_ENCRYPTION_CAPS");
        SECURITY_KEY_TO_COLUMN.put("StorageEncryption", "STORAGE_ENCRYPTION");
        FILEVAULT_KEY_TO_COLUMN.put("FDE_Enabled", "IS_ENCRYPTION_ENABLED");
        FILEVAULT_KEY_TO_COLUMN.put("FDE_HasInstitutionalRecoveryKey", "IS_INSTITUTION_RECOVERY_KEY");
        FILEVAULT_KEY_TO_COLUMN.put("FDE_HasPersonalRecoveryKey", "IS_PERSONAL_RECOVERY_KEY");
        FILEVAULT_KEY_TO_COLUMN.put("FDE_PersonalRecoveryKeyDeviceKey", "PERSONAL_RECOVERY_KEY_IDENTIFIER");
        FILEVAULT_KEY_TO_COLUMN.put("FDE_PersonalRecoveryKeyCMS", "PERSONAL_RECOVERY_KEY");
    }

    /** The device's MdSecurityInfo row (empty when none). */
    public static DataObject getIOSSecurityInfoDO(Long resourceID) throws Exception {
        return getDeviceRow("MdSecurityInfo", resourceID);
    }

    /** The device's MDMDeviceFileVaultInfo row (empty when none). */
    public static DataObject getMacFileVaultDO(Long resourceID) throws Exception {
        return getDeviceRow("MDMDeviceFileVaultInfo", resourceID);
    }

    private static DataObject getDeviceRow(String table, Long resourceID) throws Exception {
        return MDMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
    }

    /** Stores the reported security values (keys such as PasscodePresent, DeviceRooted); other keys are ignored. */
    public static void addOrUpdateIOSSecurityInfo(Long resourceID, HashMap securityInfo) {
        addOrUpdateDeviceRow("MdSecurityInfo", resourceID, securityInfo, SECURITY_KEY_TO_COLUMN);
    }

    /** Stores the reported FileVault values (keys such as FDE_Enabled); other keys are ignored. */
    public static void checkAndUpdateFilevaultInfo(Long resourceID, HashMap filevaultInfo) {
        addOrUpdateDeviceRow("MDMDeviceFileVaultInfo", resourceID, filevaultInfo, FILEVAULT_KEY_TO_COLUMN);
    }

    /** Records whether the device is jailbroken (MdSecurityInfo.DEVICE_ROOTED). */
    public static void updateJailBrokenInfo(Long resourceID, boolean isJailBroken) {
        HashMap info = new HashMap();
        info.put("DeviceRooted", String.valueOf(isJailBroken));
        addOrUpdateIOSSecurityInfo(resourceID, info);
    }

    /** Stores the reported network values, keyed by MdNetworkInfo column (e.g. WIFI_IP, ETHERNET_IP). */
    public static void addOrUpdateNetworkInfo(Long resourceID, HashMap networkInfo) {
        addOrUpdateDeviceRow("MdNetworkInfo", resourceID, networkInfo, null);
    }

    /** Stores, for each device, the restrictions in force, keyed by MdRestriction column (e.g. ALLOW_ALL_APPS_ACCESS). */
    public static void addOrUpdateAndroidRestriction(List resourceIds, Map restrictionInfo) {
        for (Object resourceObj : resourceIds) {
            Long resourceID = Long.valueOf(String.valueOf(resourceObj));
            Map values = (Map) restrictionInfo.get(resourceID);
            if (values != null) {
                addOrUpdateDeviceRow("MdRestriction", resourceID, values, null);
            }
        }
    }

    private static void addOrUpdateDeviceRow(String table, Long resourceID, Map values, Map<String, String> keyToColumn) {
        try {
            DataObject dataObject = getDeviceRow(table, resourceID);
            Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
            row.set("RESOURCE_ID", resourceID);
            for (Object entryObj : values.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                String column = keyToColumn == null ? String.valueOf(entry.getKey()) : keyToColumn.get(String.valueOf(entry.getKey()));
                if (column != null) {
                    row.set(column, toColumnValue(column, entry.getValue()));
                }
            }
            if (dataObject.isEmpty()) {
                dataObject.addRow(row);
                MDMUtil.getPersistence().add(dataObject);
            } else {
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while storing " + table + " of device " + resourceID, ex);
        }
    }

    /** The reported text in the column's type; empty text and "null" store null. */
    private static Object toColumnValue(String column, Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || text.equalsIgnoreCase("null")) {
            return null;
        }
        if (BOOLEAN_COLUMNS.contains(column)) {
            return text.equals("1") || Boolean.parseBoolean(text);
        }
        if (INTEGER_COLUMNS.contains(column)) {
            return text.equalsIgnoreCase("true") ? 1 : text.equalsIgnoreCase("false") ? 0 : Integer.valueOf(text);
        }
        return text;
    }

    /**
     * Renames the device to the name it reported (DeviceName) in ManagedDeviceExtn.
     */
    public static void updateDeviceName(Long resourceID, HashMap deviceNameInfo, Long customerID, int platformType) {
        Object deviceName = deviceNameInfo.get("DeviceName");
        if (deviceName == null || String.valueOf(deviceName).trim().isEmpty()) {
            return;
        }
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = dataObject.isEmpty() ? new Row("ManagedDeviceExtn") : dataObject.getFirstRow("ManagedDeviceExtn");
            row.set("MANAGED_DEVICE_ID", resourceID);
            row.set("NAME", String.valueOf(deviceName));
            row.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
            if (dataObject.isEmpty()) {
                dataObject.addRow(row);
                MDMUtil.getPersistence().add(dataObject);
            } else {
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
            logger.log(Level.INFO, "Device {0} of customer {1} (platform {2}) renamed to {3}", new Object[]{resourceID, customerID, platformType, deviceName});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while renaming device " + resourceID, ex);
        }
    }

    /**
     * The model type of an Apple product name (e.g. iPhone14,2): 1 iPhone, 2 iPad, 3 MacBook, 4
     * other Macs, 5 Apple TV, 0 any other (iPod) or unknown.
     */
    public static int getModelType(String productName) {
        if (productName == null) {
            return 0;
        }
        String product = productName.trim();
        if (product.startsWith("iPhone")) {
            return 1;
        }
        if (product.startsWith("iPad")) {
            return 2;
        }
        if (product.startsWith("MacBook")) {
            return 3;
        }
        if (product.startsWith("Mac") || product.startsWith("iMac")) {
            return 4;
        }
        if (product.startsWith("AppleTV")) {
            return 5;
        }
        return 0;
    }
}
