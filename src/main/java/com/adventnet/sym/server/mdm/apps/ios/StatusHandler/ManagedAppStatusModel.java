/*
 * Compares the install status a device reports for one managed app with the stored rows for that
 * device and app group, and derives flags telling callers whether the stored status should change.
 * The constructor extracts the app's related rows from the device's data object. It wraps the
 * reported values in AppInstallationStatusFromDevice and the stored ones in
 * AppInstallationStatusFromDB, then computes isAppStatusChanged,
 * forceUpdateAppUpdateNotSupportRemarks and doNotUpdatePreviousStatusAndRemarks in that order. The
 * inner DB class reads appGroupId, resourceId and packageType from the enclosing instance, so
 * these must be set before it is built. Errors are logged and swallowed, leaving later fields
 * null.
 */
package com.adventnet.sym.server.mdm.apps.ios.StatusHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.MDMAppMgmtHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.server.mdm.util.VersionChecker;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagedAppStatusModel {

    /**
     * Remark keys matched by checkDoNotUpdatePreviousStatusAndRemarks. List.contains uses exact,
     * case-sensitive String equality, and a null stored remark never matches.
     */
    public static List<String> appInstallationFailedRemarks = Arrays.asList("dc.db.mdm.apps.status.upgrade_failed_on_device", "dc.db.mdm.apps.status.upgrade_in_progress_due_to_kiosk", "dc.db.mdm.apps.status.UserRejected");
    static Logger logger = Logger.getLogger("MDMConfigLogger");


    /**
     * Copied straight from the appDetailsMap keys APP_GROUP_ID, IDENTIFIER and PACKAGE_TYPE. A
     * missing key leaves null, and a value of another type makes the cast throw inside the
     * constructor's try.
     */
    public Long appGroupId = null;
    public String bundleIdentifier = null;
    public Integer packageType = null;
    public DataObject individualAppDetailsDO = null;
    
    public AppInstallationStatusFromDevice installationStatusFromDevice = null;
    public AppInstallationStatusFromDB installationStatusFromDB = null;

    /**
     * Read from the device data object's MdAppCatalogToResource row fetched without a criteria,
     * not from the app-group-filtered row.
     */
    public Long resourceId = null;
    /**
     * These three flags stay null when the constructor returns early on an empty app data object
     * or throws before reaching them.
     */
    public Boolean isAppStatusChanged = null;

    public Boolean forceUpdateAppUpdateNotSupportRemarks = null;
    public Boolean doNotUpdatePreviousStatusAndRemarks = null;
    public Integer appCollectionStatus = null;
    public String appCollectionRemarks = null;

    /**
     * Field order matters: appGroupId, packageType and resourceId must be set before the inner DB
     * object is built, because its checks read them through the outer instance.
     */
    public ManagedAppStatusModel(DataObject managedDeviceDO, HashMap appDetailsMap, int appStatus, String deviceStatus){
        try
        {
            this.appGroupId = (Long) appDetailsMap.get("APP_GROUP_ID");
            this.bundleIdentifier = (String) appDetailsMap.get("IDENTIFIER");
            this.packageType = (Integer) appDetailsMap.get("PACKAGE_TYPE");
            Row mdAppCatalogToResourceRow = managedDeviceDO.getRow("MdAppCatalogToResource");
            this.resourceId = (Long) mdAppCatalogToResourceRow.get("RESOURCE_ID");
            // The returned object may be empty, never null on the normal path. Both cases are
            // handled by the check below, which skips all status work.
            this.individualAppDetailsDO = getIndividualAppDetailsDO(managedDeviceDO, this.appGroupId);
            if (this.individualAppDetailsDO == null || this.individualAppDetailsDO.isEmpty()) {
                return;
            }

            // The device side is built first because the DB side looks up the installed-app
            // relation row by the device-reported installedAppId.
            this.installationStatusFromDevice = new AppInstallationStatusFromDevice(appDetailsMap, appStatus, deviceStatus);
            this.installationStatusFromDB = new AppInstallationStatusFromDB(this.individualAppDetailsDO, this.installationStatusFromDevice.installedAppId);
            // The flags are computed after both status objects exist, since each compares fields
            // from the two.
            this.isAppStatusChanged = checkIsAppStatusChanged();
            this.forceUpdateAppUpdateNotSupportRemarks = checkIsAppUpdateNotSupportedRemarks();
            this.doNotUpdatePreviousStatusAndRemarks = checkDoNotUpdatePreviousStatusAndRemarks();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in ManagedAppStatusModel - {0}", ex);
        }
    }

    /**
     * Narrows the device-wide data object to the rows belonging to one app group. It returns an
     * empty object when the device data is empty or has no catalog row for the group.
     */
    private DataObject getIndividualAppDetailsDO(DataObject managedDeviceDO, Long appGroupId){
        DataObject appInfoDO = null;
        try
        {
            // Starts as a fresh empty object so that every no-match path returns something the
            // caller can test with isEmpty.
            appInfoDO = MDMUtil.getPersistence().constructDataObject();
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("MdAppDetails");
            tableNames.add("MdAppCatalogToResource");
            tableNames.add("MdAppCatalogToResourceScope");
            tableNames.add("MdPackageToAppGroup");
            tableNames.add("MdPackageToAppData");
            tableNames.add("MdInstalledAppResourceRel");
            tableNames.add("MdDeviceInfo");
            tableNames.add("MdModelInfo");
            tableNames.add("MdAppToProvProfileRel");
            tableNames.add("AppleProvProfilesDetails");
            tableNames.add("AppleProvProfilesExtn");
            tableNames.add("AppGroupToCollection");
            tableNames.add("Collection");
            tableNames.add("DeviceKioskStateInfo");


            Criteria appGroupCri = new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
            if(!managedDeviceDO.isEmpty()) {
                Row appDetailsRow  = managedDeviceDO.getRow("MdAppCatalogToResource", appGroupCri);
                if(appDetailsRow != null){
                    // Replaces the empty object with one restricted to the listed tables, starting
                    // from the catalog row matched for this app group.
                    appInfoDO = managedDeviceDO.getDataObject(tableNames, appDetailsRow);
                }
            }
        
            return appInfoDO;
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getIndividualAppDetailsDO - {0}", ex);
        }

        return appInfoDO;
    }

    /**
     * The first branch wins: a "ManagedButUninstalled" report (case-insensitive) with a stored
     * installed app always counts as a change. Otherwise a differing status counts as a change
     * unless the exemption below applies. An equal status counts only in the prompting case.
     */
    private Boolean checkIsAppStatusChanged(){
        if (this.installationStatusFromDevice.deviceStatus.equalsIgnoreCase("ManagedButUninstalled") && installationStatusFromDB.installedAppId != null) {
            return true;
        } else if (!this.installationStatusFromDevice.appStatus.equals(installationStatusFromDB.appStatus)) {
            // Exemption when the stored status is 0: the device still has the same installed app
            // as stored and that app is not the published one, so nothing changed. Example:
            // published 10, stored installed 7, device installed 7 gives isBothEqual(10,7) false
            // and isBothEqual(7,7) true, so the result is false.
            if(installationStatusFromDB.appStatus == 0){
                if (!isBothEqual(installationStatusFromDB.publishedAppId, this.installationStatusFromDevice.installedAppId) 
                    && isBothEqual(this.installationStatusFromDevice.installedAppId,installationStatusFromDB.installedAppId)) {
                        return false;
                }
            }
            return true;
        }else{
            // While the server holds the app as Installing, a device that keeps reporting a prompting status
            // (waiting for management approval or login) is treated as a status change.
            List promptingStatusList = Arrays.asList("PromptingForManagement", "Prompting", "PromptingForLogin", "PromptingForUpdate", "PromptingForUpdateLogin");
            // The prompting names are matched case-sensitively, unlike the uninstalled check
            // above.
            if(installationStatusFromDB.appStatus.equals(1) && promptingStatusList.contains(this.installationStatusFromDevice.deviceStatus)){
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the device reports status 2, and its external version id differs from the
     * published one (null or 0 on either side counts as different). The stored hasUpdateAvailable
     * must also be judged valid and the stored status must not be 0.
     */
    private Boolean checkIsAppUpdateNotSupportedRemarks(){
        if(this.installationStatusFromDevice.appStatus == 2 && !isBothEqual(installationStatusFromDB.publishedExternalAppVersionId, this.installationStatusFromDevice.externalAppVersionId)){
            if(installationStatusFromDB.isHasUpdateAvailableValid && installationStatusFromDB.appStatus != 0){
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether a failed installation with one of the remarks in appInstallationFailedRemarks should keep its
     * previous status and remarks: the device reports the same installed app as the DB, and that app is not the
     * published one.
     * 
     * @return true if update on previous status to be skipped
     * 
     */
    private Boolean checkDoNotUpdatePreviousStatusAndRemarks(){
        // All five conditions must hold: stored status 0, a stored remark from the list, device
        // status 2 or 0, and a non-null stored installed id equal to the device's. Example: stored
        // installed 7, device installed 7, published 10 gives true; published 7 gives false.
        if(this.installationStatusFromDB.appStatus == 0 && this.appInstallationFailedRemarks.contains(this.installationStatusFromDB.appRemarks) && (this.installationStatusFromDevice.appStatus == 2 || this.installationStatusFromDevice.appStatus == 0) && this.installationStatusFromDB.installedAppId != null && this.installationStatusFromDB.installedAppId.equals(this.installationStatusFromDevice.installedAppId)){
            //if InstalledAppId and publishedAppId are not equal then it means that a lower version of managed app is triggered for install when a higher version of interested app present on device.
            if(!this.installationStatusFromDB.publishedAppId.equals(this.installationStatusFromDB.installedAppId)){
                return true;
            }
        }

        return false;
    }

    /**
     * Null or zero on either side always yields false, so isBothEqual(0L, 0L) and
     * isBothEqual(null, null) are both false. Callers treat 0 as "no id".
     */
    public static Boolean isBothEqual(Long value1, Long value2) {
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1.equals(0L) || value2.equals(0L)) {
            return false;
        } 
        return value1.equals(value2);
    }


    /**
     * Holds the values reported by the device, taken unchanged from appDetailsMap plus the two
     * status arguments.
     */
    public class AppInstallationStatusFromDevice{
        public Integer appStatus = null;
        public String deviceStatus = null;
        public Long installedAppId = null;
        public String appVersion = null;
        public String appShortVersion = null;
        public Long externalAppVersionId = null;

        public AppInstallationStatusFromDevice(HashMap appDetailsMap, int appStatus, String deviceStatus){
            this.appStatus = appStatus;
            this.deviceStatus = deviceStatus;
            this.installedAppId = (Long) appDetailsMap.get("APP_ID");
            this.appVersion = (String) appDetailsMap.get("APP_VERSION");
            // Falls back to "" only when the key is absent; a key mapped to null still yields
            // null.
            this.appShortVersion = (String) appDetailsMap.getOrDefault("APP_NAME_SHORT_VERSION", "");
            this.externalAppVersionId = (Long) appDetailsMap.get("EXTERNAL_APP_VERSION_ID");
        }
    }

    /**
     * Holds the stored status of the app on this device plus derived checks. Each field is filled
     * in order, so an exception leaves it and every later field null.
     */
    public class AppInstallationStatusFromDB{
        public Integer appStatus = null;
        public String appRemarks = null;
        public Long lastUpdatedTime = null;
        public Long publishedAppId = null;
        public Long installedAppId = null;
        public Long publishedExternalAppVersionId = null;
        public String publishedAppVersion = null;
        public String appStoreURL = null;
        public Integer supportedDevices = null;
        private String minimumOSVersionRequired = null;
        public Boolean hasUpdateAvailable = null;
        public Boolean isHasUpdateAvailableValid = null;
        public Boolean isDeveloperModeNeeded = null;
        public Boolean isSingleAppKioskEnabled = null;
        public Integer deviceType = null;
        public Boolean isIOSVersionDistributed = null;
        

        public AppInstallationStatusFromDB(DataObject individualAppDetailsDO, Long currentInstalledAppId){
            try
            {
                // The catalog row is read without a criteria; the data object was already narrowed
                // to one app group, so this is that group's row.
                Row mdAppCatalogToResourceRow = individualAppDetailsDO.getRow("MdAppCatalogToResource");
                this.appStatus = (Integer) mdAppCatalogToResourceRow.get("STATUS");
                this.appRemarks = (String)mdAppCatalogToResourceRow.get("REMARKS");
                this.lastUpdatedTime = (Long)mdAppCatalogToResourceRow.get("UPDATED_AT");
                this.publishedAppId = (Long)mdAppCatalogToResourceRow.get("PUBLISHED_APP_ID");
                this.installedAppId = (Long)mdAppCatalogToResourceRow.get("INSTALLED_APP_ID");

                // The published app's details and package rows are looked up by publishedAppId. If
                // either row is absent, the get call throws and the remaining fields stay null.
                Row mdAppDetailsRow = individualAppDetailsDO.getRow("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), this.publishedAppId, QueryConstants.EQUAL));
                this.publishedExternalAppVersionId = (Long) mdAppDetailsRow.get("EXTERNAL_APP_VERSION_ID");
                this.publishedAppVersion = (String)mdAppDetailsRow.get("APP_VERSION");

                Row mdPackageDetailsRow = individualAppDetailsDO.getRow("MdPackageToAppData", new Criteria(Column.getColumn("MdPackageToAppData", "APP_ID"), this.publishedAppId, QueryConstants.EQUAL));
                this.appStoreURL = (String)mdPackageDetailsRow.get("STORE_URL");
                this.minimumOSVersionRequired = (String)mdPackageDetailsRow.get("MIN_OS");
                this.supportedDevices = (Integer)mdPackageDetailsRow.get("SUPPORTED_DEVICES");

                // Uses the device-reported installed id, not the stored installedAppId.
                // hasUpdateAvailable is null when the relation row does not exist.
                Row mdInstalledAppResRelRow = individualAppDetailsDO.getRow("MdInstalledAppResourceRel", new Criteria(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), currentInstalledAppId, QueryConstants.EQUAL));
                this.hasUpdateAvailable = mdInstalledAppResRelRow != null ? (Boolean)mdInstalledAppResRelRow.get("HAS_UPDATE_AVAILABLE") : null;
                // Must run before checkIsHasUpdateAvailableValid, which unboxes
                // isSingleAppKioskEnabled and reads hasUpdateAvailable from the line above.
                this.isSingleAppKioskEnabled = checkIsAppInSingleAppKioskMode(individualAppDetailsDO, appGroupId);
                this.isHasUpdateAvailableValid = checkIsHasUpdateAvailableValid(individualAppDetailsDO, appGroupId);
                // deviceType must be set before checkIsIOSVersionDistributed, which receives it as
                // an argument.
                this.deviceType = getDeviceModelType(individualAppDetailsDO, resourceId);
                // Unlike the relation lookup above, the developer-mode check uses the stored
                // installedAppId.
                this.isDeveloperModeNeeded = checkIsDeveloperModeNeeded(individualAppDetailsDO, appGroupId, this.installedAppId, resourceId);
                this.isIOSVersionDistributed = checkIsIOSVersionDistributed(this.deviceType, this.supportedDevices);
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception while setting AppInstallationStatusFromDB - {0}", ex);
            }
        }

        /**
         * The hasUpdateAvailable value is not trusted when the check is disabled by feature param, for package type 2,
         * when the value is null, when Single App Kiosk is enabled, for custom apps, or when the app collection was
         * created within the grace period (ios.validateHasUpdateAvailableCheck.Period days, default 2).
         * It is trusted when the device OS version is below the app's minimum OS version.
         */
        private Boolean checkIsHasUpdateAvailableValid(DataObject individualAppDetailsDO,Long appgroupId){
            try
            {
                boolean disableHasUpdateAvailableCheck = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("DisableHasUpdateAvailableCheck");
                if(disableHasUpdateAvailableCheck){
                    logger.log(Level.INFO, "checkIsHasUpdateAvailableValid: disableHasUpdateAvailableCheck featureparam enabled. so return false for appGroupId {0}", appgroupId);
                    return false;
                }

                // packageType here is the outer model field taken from appDetailsMap.
                if(packageType == 2){
                    return false;
                }
                if(hasUpdateAvailable == null){
                    logger.log(Level.INFO, "checkIsHasUpdateAvailableValid: hasUpdateAvailable value was null. so return false for appGroupId - {0}", appgroupId);
                    return false;
                }
                if(isSingleAppKioskEnabled){
                    logger.log(Level.INFO, "checkIsHasUpdateAvailableValid: Single App Kiosk was enabled on the device. so return false for appGroupId - {0}", appgroupId);
                    return false;
                }

                // The OS check runs before the custom-app and grace-period checks. A device below
                // the app's minimum OS therefore yields true even for a custom app or a newly
                // created collection.
                String deviceOSVersion = (String)individualAppDetailsDO.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).get("OS_VERSION");
                if(!new VersionChecker().isGreaterOrEqual(deviceOSVersion, minimumOSVersionRequired)){
                    return true;
                }

                Integer privateAppType = (Integer) individualAppDetailsDO.getRow("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"), appgroupId, QueryConstants.EQUAL)).get("PRIVATE_APP_TYPE");
                if(privateAppType.equals(1)){
                    logger.log(Level.INFO, "checkIsHasUpdateAvailableValid: The app was customApp. so return false for appGroupId - {0}", appgroupId);
                    return false;
                }

                Long collectionId = (Long)individualAppDetailsDO.getRow("AppGroupToCollection", new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appgroupId, QueryConstants.EQUAL)).get("COLLECTION_ID");
                Row collnRow = individualAppDetailsDO.getRow("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                Long collnCreatedTime = (Long)collnRow.get("CREATION_TIME");
                // The period is read from application properties on each call. A non-numeric value
                // throws NumberFormatException, which is caught and gives false.
                Long gracePeriod = Long.parseLong(MDMUtil.getInstance().getMDMApplicationProperties().getProperty("ios.validateHasUpdateAvailableCheck.Period","2"));
                // Example with the default of 2 days: 2 × 86,400,000 = 172,800,000 ms. A
                // collection created 1 day ago has creation time plus 172,800,000 still ahead of
                // now, so the result is false.
                if(collnCreatedTime + TimeUnit.DAYS.toMillis(gracePeriod) > MDMUtil.getCurrentTimeInMillis()){
                    logger.log(Level.INFO, "checkIsHasUpdateAvailableValid: The app was updated withIn {0} days. so return false for appGroupId - {1}", new Object[] {gracePeriod, appgroupId});
                    return false;
                }
                
                return true;
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception while checkIsHasUpdateAvailableValid - {0}", ex);
            }
            return false;
        }


        /**
         * Reads CURRENT_KIOSK_STATE from the data object's DeviceKioskStateInfo row. A missing row
         * or a null state counts as not in kiosk mode.
         */
        private Boolean checkIsAppInSingleAppKioskMode(DataObject individualAppDetailsDO, Long appGroupId) throws DataAccessException {
            Row deviceKioskStateInfoRow = individualAppDetailsDO.getRow("DeviceKioskStateInfo");
            if (deviceKioskStateInfoRow != null) {
                Integer stateFromDatabase = (Integer)deviceKioskStateInfoRow.get("CURRENT_KIOSK_STATE");
                
                if (stateFromDatabase != null && stateFromDatabase.equals(1)) {
                    return true;
                }  
            }
            return false;
        }

        
    }

    /**
     * Two-step lookup: MODEL_ID from the device info row of this resource, then MODEL_TYPE from
     * the matching model info row. A missing row throws to the caller.
     */
    private Integer getDeviceModelType(DataObject individualAppDetailsDO, Long resourceId) throws DataAccessException{
        Long modelID = (Long)individualAppDetailsDO.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).get("MODEL_ID");
        
        Integer deviceType = (Integer)individualAppDetailsDO.getRow("MdModelInfo", new Criteria(Column.getColumn("MdModelInfo", "MODEL_ID"), modelID, QueryConstants.EQUAL)).get("MODEL_TYPE");
        return deviceType;
    }

    /**
     * The device type is first mapped through getIOSDeviceModelType. Types outside
     * IOS_APP_DISTRIBUTION_ALLOWED_MODELS always return false.
     */
    private Boolean checkIsIOSVersionDistributed(Integer deviceType, Integer supportedDevice){
        Integer iOSDeviceModelType = MDMUtil.getInstance().getIOSDeviceModelType(deviceType);
        if(!MDMAppMgmtHandler.IOS_APP_DISTRIBUTION_ALLOWED_MODELS.contains(iOSDeviceModelType)){
            return false;
        }
        // Bitwise test on the supported-devices mask. Example: mask 2 with model type 4 gives
        // 2&2≠0 and 2&4=0, so true. Mask 6 with model type 4 gives 6&4=4, so false.
        if(((supportedDevice & 2) != 0) && ((supportedDevice & iOSDeviceModelType)  <= 0)){
            return true;
        }
        return false;
    }

    /**
     * Static, and reads the package type from the MdPackageToAppGroup row rather than the outer
     * packageType field. Every exit except the final provisioning-profile match returns false.
     */
    public static Boolean checkIsDeveloperModeNeeded(DataObject individualAppDetailsDO, Long appGroupId, Long appId, Long resourceId){
        try
        {
            Integer packageType = (Integer)individualAppDetailsDO.getRow("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)).get("PACKAGE_TYPE");
            if(!packageType.equals(2)){
                return false;
            }
            Long modelID = (Long)individualAppDetailsDO.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).get("MODEL_ID");
            Integer modelType = (Integer)individualAppDetailsDO.getRow("MdModelInfo", new Criteria(Column.getColumn("MdModelInfo", "MODEL_ID"), modelID, QueryConstants.EQUAL)).get("MODEL_TYPE");
            // Only model types 1 and 2 continue; any other type returns false before the OS
            // version is read.
            if(modelType != 1 && modelType != 2){
                return false;
            }

            String osVersion = (String)individualAppDetailsDO.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).get("OS_VERSION");
            VersionChecker versionChecker = new VersionChecker();
            // VersionChecker compares the device OS version against "16.0". Devices below it
            // return false.
            if(!versionChecker.isGreaterOrEqual(osVersion, "16.0")){
                return false;
            }
            
            // With no provisioning-profile row for the app, control falls through to the final
            // return false.
            Row MdAppToProvProfileRelRow = individualAppDetailsDO.getRow("MdAppToProvProfileRel", new Criteria(Column.getColumn("MdAppToProvProfileRel", "APP_ID"), appId, QueryConstants.EQUAL));
            if(MdAppToProvProfileRelRow != null){
                Long prov_id = (Long)MdAppToProvProfileRelRow.get("PROV_ID");
                Integer prov_type = (Integer)individualAppDetailsDO.getRow("AppleProvProfilesExtn", new Criteria(Column.getColumn("AppleProvProfilesExtn", "PROV_ID"), prov_id, QueryConstants.EQUAL)).get("PROV_PROV_SIGNED_TYPE");
                // Only signed types 1 and 2 mean developer mode is needed. A missing
                // AppleProvProfilesExtn row makes get throw, which is logged and yields false.
                if(prov_type == 1 || prov_type == 2){
                    return true;
                }
                return false;
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting the app type for developer mode remarks, {0}", ex);
        }
        return false;
    }

}
