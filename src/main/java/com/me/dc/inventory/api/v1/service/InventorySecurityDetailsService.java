/*
 * Serves a computer's security inventory as nested Hashtables: BitLocker drive state and recovery
 * keys, antivirus products, Windows and external firewalls, and Mac FileVault and firewall
 * settings. Each public method that takes a resource ID asks InvComputerDetailsService whether the
 * computer has been scanned, directly or through the overload it calls. If it has not, the method
 * returns that service's common computer properties instead of security data. For scanned
 * computers, rows come through InvSecurityUtil and each row map is copied into a new Hashtable
 * under API field names. getSecurityInfo picks sections by OS type and merges them with putAll,
 * and since their top-level keys all differ, no section overwrites another.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvSecurityUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class InventorySecurityDetailsService {

    /**
     * Supplies the scan check and the fallback properties used at the top of the methods below.
     */
    InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();
    Logger logger = Logger.getLogger("InventorySecurityDetailsService");
    /**
     * Passed to SyMLogger.error together with the method name in each catch block.
     */
    private static String sourceClass = InventorySecurityDetailsService.class.getName();

    /**
     * An unscanned computer gets only the common properties. For OS type 1 the result holds
     * bitLockerDetails, windowsFirewallDetails, externalFirewallDetails and antiVirusDetails, and
     * for type 2 it holds antiVirusDetails, macFileVaultDetails and macFirewallDetails. For any
     * other type the table is empty.
     */
    public Hashtable getSecurityInfo(Long resourceID) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable hashtable = new Hashtable();
        int currentOSType = CoreDBUtil.getOperatingSystemType(resourceID);
        boolean isWindowsOS = (currentOSType == 1);
        boolean isMacOS = (currentOSType == 2);
        // Each helper repeats the scan check, which has already passed here, so it returns its
        // section. A helper whose lookup fails returns an empty table, so that section's key is
        // absent rather than mapped to an empty list.
        if (isWindowsOS) {
            hashtable.putAll(getBitLockerInfo(resourceID));
            hashtable.putAll(getFirewallInfo(resourceID));
        }
        // Antivirus data is collected for both flagged types, so it sits outside the two
        // OS-specific blocks.
        if (isWindowsOS || isMacOS)
            hashtable.putAll(getAntiVirusInfo(resourceID));
        if(isMacOS) {
            hashtable.putAll(getMacFileVaultInfo(resourceID));
            hashtable.putAll(getMacFirewallInfo(resourceID));
        }
        return hashtable;
    }

    /**
     * Returns the decrypted key of one drive under recoveryKey, or a status message for a missing
     * drive name, no stored row, or a server error. With a null drive name no query runs. The key
     * is stored as two encrypted halves joined by '-', and each half is decrypted separately and
     * then concatenated.
     */
    public Hashtable getBitLockerRecoveryKey(Long resourceID, String logicalDriveName) throws DCAPIException {
        Row row;
        String[] str;
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable hashtable = new Hashtable();
        try {
            // Rows are filtered by computer ID here, and the drive-name condition is added only
            // when a name is given.
            Criteria criteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), new Long(resourceID.longValue()), 0);
            if (logicalDriveName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), (Object) logicalDriveName, 0, false));
                DataObject dataObject = DataAccess.get("InvBitlockerRecoveryKey", criteria);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getRow("InvBitlockerRecoveryKey");
                    // Any split result other than exactly two parts, for example a value with no
                    // '-' or with two of them, leaves the table empty. No key, no status and no
                    // event log entry are produced in that case.
                    str = row.get("RECOVERY_KEY").toString().split("-");
                    if (str.length == 2) {
                        String str2 = "";
                        try {
                            // Try decrypting with type 9 first, fall back to type 8
                            str2 = ApiFactoryProvider.getCryptoAPI().decrypt(str[0], 9);
                            // A null result or the literal text "null" from mode 9 makes the code
                            // decrypt both halves with mode 8 and drop the mode 9 result.
                            // Otherwise the second half is also decrypted with mode 9, so both
                            // halves always go through the same mode.
                            if (str2 == null || (str2 != null && "null".equalsIgnoreCase(str2))) {
                                str2 = ApiFactoryProvider.getCryptoAPI().decrypt(str[0], 8);
                                str2 = str2 + ApiFactoryProvider.getCryptoAPI().decrypt(str[1], 8);
                            } else {
                                str2 = str2 + ApiFactoryProvider.getCryptoAPI().decrypt(str[1], 9);
                            }
                            hashtable.put("recoveryKey", str2);
                        } catch (Exception exception) {
                            str2 = ApiFactoryProvider.getCryptoAPI().decrypt(str[0], 8);
                            str2 = str2 + ApiFactoryProvider.getCryptoAPI().decrypt(str[1], 8);
                            hashtable.put("recoveryKey", str2);
                        }
                        // The event log entry is written only after a key has been put in the
                        // table. It records the resource ID, computer name and drive name for the
                        // current customer.
                        HashMap hashMap = new HashMap();
                        hashMap.put("resourceID", resourceID);
                        hashMap.put("computerName", SoMUtil.getInstance().getComputerName(resourceID));
                        InvUtil.addEventLog(1146, CustomerInfoUtil.getInstance().getCustomerId(), "dc.inv.BITLOCKER.ACTION.LOG", hashMap, logicalDriveName);
                    }
                } else {
                    hashtable.put("status", "No recovery key fetched from client machine for the given drive");
                }
            } else {
                hashtable.put("status", "Provide drive name to get recovery key");
            }
        } catch (Exception exception2) {
            SyMLogger.error(this.logger, sourceClass,"getBitLockerRecoveryKey", "Exception occurred while getting Bitlocker recovery key for the resource " + resourceID, exception2);
            hashtable.put("status", "Server Error occurred while getting recovery key");
        }
        return hashtable;
    }

    /**
     * Flattens the BitLocker details, a list of groups in which each group is a list of row maps,
     * into one bitLockerDetails list, keeping group order and then row order. An empty source
     * gives an empty list. Only DataAccessException is caught, and it is logged and yields a table
     * with no bitLockerDetails key.
     */
    public Hashtable getBitLockerInfo(Long resourceID) throws DCAPIException {
        Hashtable hashtable;
        List list1;
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable hashtable2 = new Hashtable();
        try {
            List list = InvSecurityUtil.getParentBitlockerDetailsList(resourceID);
            ArrayList<Hashtable> arrayList = new ArrayList();
            int i = 0;
            while (i < list.size()) {
                list1 = (List) list.get(i);
                for (int j = 0; j < list1.size(); j++) {
                    HashMap hashMap = (HashMap) list1.get(j);
                    hashtable = new Hashtable();
                    hashtable.put("logicalDriveName", hashMap.get("LOGICAL_DRIVE"));
                    hashtable.put("lockStatus", hashMap.get("LOCK_STATUS"));
                    hashtable.put("encryptionStatus", hashMap.get("ENCRYPTION_STATUS"));
                    hashtable.put("protectionStatus", hashMap.get("PROTECTION_STATUS"));
                    hashtable.put("lastUpdatedTime", hashMap.get("LAST_UPDATED_TIME"));
                    hashtable.put("encryptionMethod", hashMap.get("ENCRYPTION_METHOD"));
                    // VOLUME_TYPE is exposed as logicalDiskType, while the other fields map one to
                    // one.
                    hashtable.put("logicalDiskType", hashMap.get("VOLUME_TYPE"));
                    hashtable.put("recoveryKeyStatus", hashMap.get("RECOVERY_KEY_STATUS"));
                    arrayList.add(hashtable);
                }
                i++;
            }
            hashtable2.put("bitLockerDetails", arrayList);
            return hashtable2;
        } catch (DataAccessException dataAccessException) {
            hashtable2 = new Hashtable<>();
            SyMLogger.error(this.logger, sourceClass , "getBitLockerInfo", "Exception occurred while getting Bitlocker Information for the resource " + resourceID, dataAccessException);
            return hashtable2;
        }
    }

    /**
     * Uses the same group-then-row flattening as getBitLockerInfo, producing antiVirusDetails.
     */
    public Hashtable getAntiVirusInfo(Long resourceID) throws DCAPIException {
        Hashtable hashtable;
        List list1;
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable<String, Object> hashtable2 = new Hashtable();
        try {
            List list = InvSecurityUtil.getParentAntivirusDetailsList(resourceID);
            ArrayList<Hashtable> arrayList = new ArrayList();
            int i = 0;
            while (i < list.size()) {
                list1 = (List) list.get(i);
                for (int j = 0; j < list1.size(); j++) {
                    HashMap hashMap = (HashMap) list1.get(j);
                    hashtable = new Hashtable();
                    hashtable.put("antiVirusInstalledPath", hashMap.get("INSTALLATION_PATH"));
                    hashtable.put("antiVirusVersion", hashMap.get("VERSION"));
                    hashtable.put("protectionStatus", hashMap.get("PROTECTION_STATUS"));
                    hashtable.put("licenseStatus", hashMap.get("LICENSE_STATUS"));
                    // LAST_ACCESS_TIME is converted with toString, so every row must carry it. A
                    // null value throws NullPointerException, which the DataAccessException catch
                    // does not handle, so it leaves the method.
                    hashtable.put("lastAccessedTime", hashMap.get("LAST_ACCESS_TIME").toString());
                    hashtable.put("manufacturer", hashMap.get("MANUFACTURER"));
                    hashtable.put("antiVirusName", hashMap.get("ANTIVIRUS_NAME"));
                    arrayList.add(hashtable);
                }
                i++;
            }
            hashtable2.put("antiVirusDetails", arrayList);
            return hashtable2;
        } catch (DataAccessException dataAccessException) {
            hashtable2 = new Hashtable<>();
            SyMLogger.error(this.logger, sourceClass , "getAntivirusInfo", "Exception occurred while getting Antivirus Information for the resource " + resourceID, dataAccessException);
            return hashtable2;
        }
    }

    /**
     * Builds two lists from separate lookups: windowsFirewallDetails from a flat list of
     * profile-status maps, and externalFirewallDetails from a nested list of firewall rows. If
     * either lookup throws DataAccessException, the whole table is replaced by an empty one,
     * including a Windows list that was already built.
     */
    public Hashtable getFirewallInfo(Long resourceID) throws DCAPIException {
        Hashtable hashtable;
        List list1;
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable hashtable2 = new Hashtable();
        try {
            List<HashMap<String, String>> list = InvSecurityUtil.getWindowsFirewallDetailsList(resourceID);
            ArrayList<Hashtable> windowsFirewallList = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> hashMap = list.get(i);
                hashtable = new Hashtable();
                hashtable.put("domainProfileStatus", hashMap.get("DOMAIN_PROFILE_STATUS"));
                // STANDARD_PROFILE_STATUS is exposed as privateProfileStatus.
                hashtable.put("privateProfileStatus", hashMap.get("STANDARD_PROFILE_STATUS"));
                hashtable.put("isExternalFirewallEnabled", hashMap.get("IS_EXTERNAL_FIREWALL_ENABLED"));
                hashtable.put("publicProfileStatus", hashMap.get("PUBLIC_PROFILE_STATUS"));
                hashtable.put("externalFirewallName", hashMap.get("EXTERNAL_FIREWALL_NAME"));
                windowsFirewallList.add(hashtable);
            }
            hashtable2.put("windowsFirewallDetails", windowsFirewallList);
            List<List> list4 = InvSecurityUtil.getParentFirewallDetailsList(resourceID);
            ArrayList<Hashtable> arrayList = new ArrayList();
            int j = 0;
            while (j < list4.size()) {
                list1 = list4.get(j);
                for (int k = 0; k < list1.size(); k++) {
                    HashMap hashMap = (HashMap) list1.get(k);
                    hashtable = new Hashtable();
                    hashtable.put("firewallName", hashMap.get("FIREWALL_NAME"));
                    hashtable.put("firewallVersion", hashMap.get("VERSION"));
                    hashtable.put("protectionStatus", hashMap.get("PROTECTION_STATUS"));
                    hashtable.put("installationPath", hashMap.get("INSTALLATION_PATH"));
                    // As in getAntiVirusInfo, a null LAST_ACCESS_TIME throws NullPointerException
                    // out of the method.
                    hashtable.put("lastAccessedTime", hashMap.get("LAST_ACCESS_TIME").toString());
                    hashtable.put("manufacturer", hashMap.get("MANUFACTURER"));
                    arrayList.add(hashtable);
                }
                j++;
            }
            hashtable2.put("externalFirewallDetails", arrayList);
            return hashtable2;
        } catch (DataAccessException dataAccessException) {
            hashtable2 = new Hashtable<>();
            SyMLogger.error(this.logger, sourceClass , "getFirewallInfo", "Exception occurred while getting BitlockFirewaller Information for the resource " + resourceID, dataAccessException);
            return hashtable2;
        }
    }

    /**
     * Copies each FileVault row map into macFileVaultDetails. Unlike the BitLocker and antivirus
     * lists, the source here is a flat list of maps. On DataAccessException the method logs the
     * error and returns an empty table.
     */
    public Hashtable getMacFileVaultInfo(Long resourceId) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceId)) {
            return computerDetailsService.getCommonComputerProps(resourceId);
        }
        Hashtable macFileVaultInfo = new Hashtable();
        try {
            List<HashMap<String, String>> list = InvSecurityUtil.getMacFileVaultDetailsList(resourceId);
            List<Hashtable> fileVaultList = new ArrayList<>();
            for (Map<String, String> map : list) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("fileVaultName", map.get("FILEVAULT_NAME"));
                hashtable.put("status", map.get("FILEVAULT_STATUS"));
                hashtable.put("hasInstitutionalKey", map.get("HAS_INSTITUTIONAL_KEY"));
                hashtable.put("hasPrivateKey", map.get("HAS_PRIVATE_KEY"));
                hashtable.put("supportForAuthRestart", map.get("SUPPORT_AUTH_RESTART"));
                hashtable.put("authenticatedUsers", map.get("AUTHENTICATED_USERS"));
                fileVaultList.add(hashtable);
            }
            macFileVaultInfo.put("macFileVaultDetails", fileVaultList);
            return macFileVaultInfo;
        } catch (DataAccessException exception) {
            SyMLogger.error(this.logger, sourceClass , "getMacFileVaultInfo", "Exception occurred while getting mac FileVault Information for the resource " + resourceId, exception);
            macFileVaultInfo = new Hashtable();
            return macFileVaultInfo;
        }
    }

    /**
     * Copies each Mac firewall row into macFirewallDetails. SQLException and
     * QueryConstructionException from the lookup are logged and turned into an empty table, while
     * other exceptions propagate.
     */
    public Hashtable getMacFirewallInfo(Long resourceId) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceId)) {
            return computerDetailsService.getCommonComputerProps(resourceId);
        }
        Hashtable macFirewallInfo = new Hashtable();
        try {
            List<HashMap<String, String>> list = InvSecurityUtil.getMacFirewallDetailsList(resourceId);
            List<Hashtable> firewallList = new ArrayList<>();
            for (Map<String, String> stringMap : list) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("firewallName", stringMap.get("FIREWALL_NAME"));
                hashtable.put("globalState", stringMap.get("GLOBAL_STATE"));
                hashtable.put("stealthEnabled", stringMap.get("STEALTH_ENABLED"));
                hashtable.put("allowDownloadSigned", stringMap.get("ALLOW_DOWNLOAD_SIGNED"));
                firewallList.add(hashtable);
            }
            macFirewallInfo.put("macFirewallDetails", firewallList);
            return macFirewallInfo;
        } catch (SQLException | QueryConstructionException e) {
            SyMLogger.error(this.logger, sourceClass, "getMacFirewallInfo",
                    "Exception occurred while getting mac firewall Information for the resource " + resourceId, e);
            macFirewallInfo = new Hashtable();
            return macFirewallInfo;
        }
    }

    /**
     * The caller's login ID must pass InvSecurityUtil.isRecoveryKeyAccessible before the
     * two-argument overload runs. Otherwise a FORBIDDEN DCAPIException with ACCESS_DENIED and a
     * localized message is thrown. The permission check runs before the scan check, so a denied
     * user gets the error even for an unscanned computer.
     */
    public Hashtable getBitLockerRecoveryKey(Long resourceID, String logicalDriveName, DCUser dcUser) throws DCAPIException {
        if (InvSecurityUtil.isRecoveryKeyAccessible(dcUser.getLoginID())) {
            return getBitLockerRecoveryKey(resourceID, logicalDriveName);
        }
        throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.ACCESS_DENIED, I18N.getMsg("dc.inv.security.PERMISSION"));
    }

    /**
     * Reports under recoveryKeyAccessible whether the user may read recovery keys, without reading
     * any key. The scan check runs first here, so for an unscanned computer the common properties
     * are returned and no permission check is made.
     */
    public Hashtable checkRecoveryKeyAccessible(Long resourceID, DCUser dcUser) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable<String,Boolean> hashtable = new Hashtable<>();
        hashtable.put("recoveryKeyAccessible", InvSecurityUtil.isRecoveryKeyAccessible(dcUser.getLoginID()));
        return hashtable;
    }
}
