/*
 * Builds queue payloads that tell Google-managed Android devices to install, remove, configure or
 * policy-update apps, and records per-resource app and collection statuses as it goes. Most public
 * entry points first call the inherited initializeProps to fill the resource list, collection
 * list, app detail rows and the split into portal, non-portal and enterprise app collections, and
 * return early when resources or collections are empty. Only portal-purchased apps get a queue
 * payload; the other groups only receive status rows with remarks. initializeQueueData builds the
 * shared queueData field, and later setters add to it, so it must run first. The install path
 * returns that payload to its caller, while uninstall, configuration and device-policy paths post
 * it themselves through QueueHandler.
 */
package com.adventnet.sym.server.mdm.apps.android;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.apps.AppInstallationStatusHandler;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.MDMConfigQueryUtil;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.AppDetails;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.alerts.MDMAlertConstants;
import com.me.mdm.server.apps.AppDelegateScopeManagement.AppDelegateScopeDBHandler;
import com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel;
import com.me.mdm.server.apps.config.AppConfigDataPolicyHandler;
import com.me.mdm.server.apps.permission.config.PermissionConfigDataPolicyHandler;
import com.me.mdm.server.apps.tracks.AppTrackUtil;
import com.me.mdm.server.config.model.CollnCfgDataItemModel;
import com.me.mdm.server.config.model.WorkDataSecurityModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class GoogleAgentAppLicenseMgmtHandler extends AndroidAppLicenseMgmtHandler {

    /**
     * Rows loaded by initializeAppDetailsFromConfigColln. The code reads COLLECTION_ID (the
     * configuration collection), APP_COLLECTION_ID (the app it configures) and APP_CONFIG_PATH
     * from each row.
     */
    protected List<Map> appConfigDetails;
    /**
     * Payload under construction for the current call; each initializeQueueData call and each
     * invokeDevicePolicyAppUpdate call replace it with a new object.
     */
    private AppQueueData queueData;

    /**
     * Reads customerId, totalResourceList and appDetailsList from inherited state, so
     * initializeProps or initializeCollnData must have filled them first. Collection ids are left
     * for the caller to set, because each command targets a different id list.
     */
    private void initializeQueueData(String commandName) {
        queueData = new AppQueueData();
        queueData.setCommandName(commandName);
        queueData.setCustomerID(this.customerId);
        queueData.setResourceIds(this.totalResourceList);
        queueData.setAppDetails(this.constructAppDetails(appDetailsList));
        queueData.setIdentifierMap(getCollectionToIdentifierMap());
    }

    /**
     * Returns the install payload without posting it. When no portal apps are present, queueData
     * is not rebuilt in this call, so the return value is whatever the field already holds: null
     * for a fresh handler.
     */
    public AppQueueData handleInstallApplication(Properties properties) throws DataAccessException {
        super.initializeProps(properties, true);
        if ((MDMUtil.isCollectionEmpty(this.collectionList)) || (MDMUtil.isCollectionEmpty(this.totalResourceList))) {
            profileDistributionLog.log(Level.INFO, "assignAppForGoogleManagedDevices(): resourceList {0} Or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return null;
        }
        profileDistributionLog.log(Level.INFO, "assignAppForGoogleManagedDevices(): resourceList: {0} collectionId: {1}", new Object[]{this.totalResourceList, this.collectionList});

        // Only apps bought through the portal are queued; non-portal and enterprise apps are
        // handled solely by updateRemarksForColln below.
        if (!MDMUtil.isCollectionEmpty(this.portalAppsColln)) {
            
            initializeQueueData("InstallApplication");
            queueData.setCollectionIds(this.portalAppsColln);
            queueData.setSilentInstall(this.isSilentInstall);
            queueData.setDoNotUninstall(this.doNotUninstall);
            
            // Track ids are keyed by collection id. The update-mode map is keyed by resource id,
            // and its per-app entries are re-keyed from package id to collection id by
            // getOrDefaultAppUpdateMode.
            Map<Long, String> appTrackMapping = new AppTrackUtil().getLatestTrackForCollection(this.portalAppsColln);
            Map<Long, AFWDevicePolicyModel> resToAppUpdateMode = getOrDefaultAppUpdateMode();
            queueData.setAppUpdateMode(resToAppUpdateMode);
            queueData.setAccessibleTrackIds(appTrackMapping);
            setManagedConfigurationDetailsForApps(this.portalAppsColln);
            setPermissionConfigurationDetailsForApps(this.portalAppsColln);
            setConnectedApps();
        }

        // Runs even when no portal apps exist. The two hash maps start empty and are handed to
        // isNotifyMailHandling together with the update list.
        Map<Long, Map<String, List<Long>>> appUpdateDeviceDetails = getUpdateAvailableList(this.portalAppsColln, this.totalResourceList);
        updateRemarksForColln();
        HashMap<Long, String> resAppHash = new HashMap<>();
        HashMap<Long, String> resAppUpgradeHash = new HashMap<>();
        isNotifyMailHandling(appUpdateDeviceDetails, this.props, resAppHash, resAppUpgradeHash);
        return this.queueData;
    }

    @Override
    protected Long getAppDistributionMailTemplate()
    {
        return MDMAlertConstants.GOOGLE_AGENT_APP_DISTRIBUTION_MAIL_TEMPLATE;
    }

    /**
     * Returns the same template as getAppDistributionMailTemplate, so update notices for this
     * agent use the distribution mail.
     */
    @Override
    protected Long getAppUpdateMailTemplate()
    {
        return MDMAlertConstants.GOOGLE_AGENT_APP_DISTRIBUTION_MAIL_TEMPLATE ;
    }

    /**
     * Writes one status per resource and app group for each of the three app groups. Non-portal
     * and enterprise apps get status code 8 with a remark made of a message key, then "@@@", then
     * a link. Portal apps get status code 12 with the automatic-install key.
     */
    private void updateRemarksForColln() throws DataAccessException {
        profileDistributionLog.log(Level.INFO,"Updating remarks for portalApps {0},"
                + " non-portalApps {1}, enterpriseApps {2}", new Object[]{this.portalAppsColln, this.nonPortalAppsColln, this.enterpriseAppsColln});
        AppInstallationStatusHandler appInstallationStatusHandler = new AppInstallationStatusHandler();
        String remarks = "mdm.appmgmt.afw.googlemgmt.app_not_approved@@@<l>/webclient#/uems/mdm/manage/appRepo/appMgmt/android/managedGooglePlay";
        appInstallationStatusHandler.updateAppStatus(totalResourceList, this.nonPortalAppsColln, appGroupIdToAppId, collnIdToAppGroupId, appGroupToPackageType, 8, remarks, associatedAppSource, 2, isSilentInstall);
        remarks = "mdm.appmgmt.afw.googlemgmt.enterprise_to_private@@@<l>$(mdmUrl)/how-to/mdm-publish-enterprise-apps-as-private-apps-in-google-play.html";
        appInstallationStatusHandler.updateAppStatus(totalResourceList, this.enterpriseAppsColln, appGroupIdToAppId, collnIdToAppGroupId, appGroupToPackageType, 8,remarks, associatedAppSource, 2, isSilentInstall);
        appInstallationStatusHandler.updateAppStatus(totalResourceList, this.portalAppsColln, this.appGroupIdToAppId, this.collnIdToAppGroupId, this.appGroupToPackageType, 12,
        "dc.db.mdm.apps.status.automatic_install", associatedAppSource, 2, isSilentInstall);
        profileDistributionLog.log(Level.INFO, "List of portal apps to be distributed to resourcelist: {0} collectionId: {1}", new Object[]{this.totalResourceList, this.portalAppsColln});
    }

    /**
     * Maps collection id to package identifier for the payload. Collectors.toMap throws
     * IllegalStateException if two rows share a COLLECTION_ID, and NullPointerException if an
     * IDENTIFIER value is null.
     */
    private Map<Long, String> getCollectionToIdentifierMap() {
        Map<Long, String> collectionToIdentifierMap=appDetailsList.stream().collect(Collectors.toMap(map->(Long) map.get("COLLECTION_ID"),map->(String) map.get("IDENTIFIER")));
        return collectionToIdentifierMap;
    }

    /**
     * Copies only the keys a row actually contains, leaving the other AppDetails fields at their
     * defaults. For example, a row holding just COLLECTION_ID 9001 and IDENTIFIER "com.x" yields
     * an AppDetails with only those two fields set. A value of another type than the cast raises
     * ClassCastException.
     */
    public List<AppDetails> constructAppDetails(List<Map> appDetailsList){
        List<AppDetails> appDetails= new ArrayList<>();
        for (Map appDetail : appDetailsList) {
            AppDetails perAppDetail = new AppDetails();
            if(appDetail.containsKey("COLLECTION_ID")) {
                perAppDetail.setCollectionId((Long) appDetail.get("COLLECTION_ID"));
            }
            if(appDetail.containsKey("PACKAGE_ID")) {
                perAppDetail.setPackageId((Long) appDetail.get("PACKAGE_ID"));
            }
            if(appDetail.containsKey("APP_ID")) {
                perAppDetail.setAppId((Long) appDetail.get("APP_ID"));
            }
            if(appDetail.containsKey("APP_GROUP_ID")) {
                perAppDetail.setAppGroupId((Long) appDetail.get("APP_GROUP_ID"));
            }
            if(appDetail.containsKey("IDENTIFIER")) {
                perAppDetail.setIdentifier((String) appDetail.get("IDENTIFIER"));
            }
            if(appDetail.containsKey("IS_PURCHASED_FROM_PORTAL")) {
                perAppDetail.setIsPurchasedFromPortal((Boolean) appDetail.get("IS_PURCHASED_FROM_PORTAL"));
            }
            if(appDetail.containsKey("PACKAGE_TYPE")) {
                perAppDetail.setPackageType((Integer) appDetail.get("PACKAGE_TYPE"));
            }
            appDetails.add(perAppDetail);
        }
        return appDetails;
    }

    /**
     * Limits the rows to portal collections, maps PACKAGE_ID to COLLECTION_ID, fetches update
     * modes by package id, then re-keys them by collection id. Any exception is logged instead of
     * thrown. If the fetch fails, the result is an empty map; if only the re-keying fails, the
     * result is the package-keyed map from the fetch.
     */
    private Map<Long, AFWDevicePolicyModel> getOrDefaultAppUpdateMode() {
        Map<Long, AFWDevicePolicyModel> resToAppUpdateMode = new HashMap<>();
        try {
            Map<Long, Long> packageIdToCollnId = appDetailsList.stream()
                    .filter(map -> this.portalAppsColln.contains((Long) map.get("COLLECTION_ID")))
                    .collect(Collectors.toMap(map -> (Long) map.get("PACKAGE_ID"), map -> (Long) map.get("COLLECTION_ID")));
            resToAppUpdateMode = AppsUtil.getInstance().getAutoUpdateMode(this.totalResourceList, new ArrayList<>(packageIdToCollnId.keySet()));
            resToAppUpdateMode = reConstructAppUpdateModelForColln(this.totalResourceList, resToAppUpdateMode, packageIdToCollnId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in getOrDefaultAppUpdateMode {0}", ex);
        }
        return resToAppUpdateMode;
    }

    /**
     * Gives every resource in the list an entry, so resources without a stored policy get a new,
     * empty AFWDevicePolicyModel. Models that were fetched are changed in place: their app map is
     * replaced by the collection-keyed one.
     */
    private Map<Long, AFWDevicePolicyModel> reConstructAppUpdateModelForColln(List<Long> totalResourceList, Map<Long, AFWDevicePolicyModel> resToAppUpdateMode,
                                                                              Map<Long, Long> packageIdToCollnId) {
        Map<Long, AFWDevicePolicyModel> updatedResToAppUpdateMode = new HashMap<>();
        AFWDevicePolicyModel afwDevicePolicyModel;
        for (Long resId : totalResourceList) {
            afwDevicePolicyModel = new AFWDevicePolicyModel();

            if (resToAppUpdateMode.containsKey(resId)) {
                afwDevicePolicyModel = resToAppUpdateMode.get(resId);
                Map<Long, Integer> appToAppUpdateMode = reConstructAppUpdateMode(afwDevicePolicyModel.getAppToAppUpdateMode(), packageIdToCollnId);
                afwDevicePolicyModel.setAppToAppUpdateMode(appToAppUpdateMode);
            }
            updatedResToAppUpdateMode.put(resId, afwDevicePolicyModel);

        }
        return updatedResToAppUpdateMode;
    }

    /**
     * Swaps package-id keys for collection-id keys and keeps the mode values. For example, {501→2}
     * with packageIdToCollnId {501→9001} gives {9001→2}. A package missing from packageIdToCollnId
     * ends up under a null key. A null input gives an empty map.
     */
    private Map<Long, Integer> reConstructAppUpdateMode(Map<Long, Integer> appToAppUpdateMode, Map<Long, Long> packageIdToCollnId) {
        Map<Long, Integer> collnIdToAppUpdateMode = new HashMap<>();
        if (appToAppUpdateMode != null) {
            for (Long packageId : appToAppUpdateMode.keySet()) {
                collnIdToAppUpdateMode.put(packageIdToCollnId.get(packageId), appToAppUpdateMode.get(packageId));
            }
        }
        return collnIdToAppUpdateMode;
    }

    private void setManagedConfigurationDetailsForApps(List<Long> collectionList) {
        List<Map> configuredAppDetails = new AppConfigDataPolicyHandler().getConfiguredAppDetailsForCollectionIds(collectionList);
        // Duplicate COLLECTION_ID rows make toMap throw IllegalStateException.
        Map<Long,String> collectionToAppConfigPath = configuredAppDetails.stream().collect(Collectors.toMap(map->(Long) map.get("COLLECTION_ID"),map->(String) map.get("APP_CONFIG_PATH")));

        // An empty result leaves the managed configuration unset on the payload instead of setting
        // an empty map; the two permission setters below follow the same rule.
        if (!collectionToAppConfigPath.isEmpty()) {
            this.queueData.setManagedConfiguration(collectionToAppConfigPath);
        }
    }

    private void setPermissionConfigurationDetailsForApps(List<Long> collectionList) {
        Map<Long, Map<String, Integer>> permissionDetails = new PermissionConfigDataPolicyHandler().getPermissionDataForCollectionIds(collectionList);

        if (!permissionDetails.isEmpty()) {
            this.queueData.setManagedPermission(permissionDetails);
        }
        Map<Long, Map<String, Integer>> delegatedPermission = new AppDelegateScopeDBHandler().getDelegatedPermissionsForColln(collectionList);

        if (!delegatedPermission.isEmpty()) {
            this.queueData.setDelegatedPermission(delegatedPermission);
        }
    }

    /**
     * The arguments 1 and 568 are passed through as given to select the profile data. For each
     * resource, only the first item in its list, and that item's first config data item id, are
     * read. The code expects each list to be non-empty and that value to be a
     * WorkDataSecurityModel.
     */
    private void setConnectedApps() {
        Map<Long, List<CollnCfgDataItemModel>> connectedApps = new MDMConfigQueryUtil().getAppsAssociatedViaProfile(this.totalResourceList, 1,
                568);

        for (Long resId : connectedApps.keySet()) {
            CollnCfgDataItemModel collnCfgDataItem = connectedApps.get(resId).get(0);

            com.me.mdm.server.config.model.WorkDataSecurityModel workDataSecurityModel =
                    (WorkDataSecurityModel) collnCfgDataItem.getConfigDataItemModel().get(collnCfgDataItem.getConfigDataItemIds().get(0));

            this.queueData.setAllowConnectedApps(resId, workDataSecurityModel.getAllowConnectedApps());
            this.queueData.setConnectedApps(resId, workDataSecurityModel.getIdentifiers());
        }
    }
    
    /**
     * Portal apps are marked with status code 3 and the uninstall key before the payload is
     * posted. Non-portal and enterprise collections get neither a payload nor a status change
     * here.
     */
    @Override
    public void uninstallApps(CollectionCommandTaskData collectionCommandTaskData) throws DataAccessException {
        super.initializeProps(collectionCommandTaskData.getTaskProperties(), true);
        if ((MDMUtil.isCollectionEmpty(this.collectionList)) || (MDMUtil.isCollectionEmpty(this.totalResourceList))) {
            profileDistributionLog.log(Level.INFO, "removeAppsForGoogleManagedDevices(): resourceList {0} Or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return;
        }
        profileDistributionLog.log(Level.INFO, "removeAppsForGoogleManagedDevices(): resourceList: {0} collectionId: {1}", new Object[]{this.totalResourceList, this.collectionList});

        if (!MDMUtil.isCollectionEmpty(this.portalAppsColln)) {
            
            initializeQueueData("RemoveApplication");
            queueData.setCollectionIds(this.portalAppsColln);

            AppInstallationStatusHandler appInstallationStatusHandler = new AppInstallationStatusHandler();
            appInstallationStatusHandler.updateAppStatus(this.totalResourceList, this.portalAppsColln, this.appGroupIdToAppId, this.collnIdToAppGroupId,
                    this.appGroupToPackageType, 3, "dc.db.mdm.apps.status.uninstall", associatedAppSource, 2, isSilentInstall);
            new QueueHandler().postDataToQueue(queueData);
        }

    }

    /**
     * Turns configuration collections into the app collections they target, then reloads inherited
     * app data from those app collection ids. After this, the filters below compare
     * portalAppsColln against APP_COLLECTION_ID values.
     */
    private void initializeAppDetailsFromConfigColln() {
        this.appConfigDetails = new AppConfigDataPolicyHandler().getAppIdsForInstallAppConfiguration(this.collectionList);
        List<Long> totalAppCollnIds = this.appConfigDetails.stream().map(map -> (Long) map.get("APP_COLLECTION_ID")).collect(Collectors.toList());
        super.initializeCollnData(totalAppCollnIds);
    }

    /**
     * Works with two id spaces: configuration collection ids (COLLECTION_ID, which make up
     * collectionList) and app collection ids. For example, with collectionList [10,11], rows
     * {10→500} and {11→501}, and portal apps [500], collection 10 goes to the queue with status
     * code 3 "in progress", and collection 11 gets status code 8 with remark "--".
     */
    public void assignInstallAppConfiguration(Properties properties) throws DataAccessException {
        super.initializeProps(properties, false);
        if ((MDMUtil.isCollectionEmpty(this.totalResourceList) || MDMUtil.isCollectionEmpty(this.collectionList))) {
            logger.log(Level.INFO, "assignInstallAppConfiguration(): resourceList {0} Or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return;
        }

        logger.log(Level.INFO, "assignInstallAppConfiguration(): started for resourceList {0} , collectionList {1}", new Object[]{this.totalResourceList, this.collectionList});
        initializeAppDetailsFromConfigColln();
        List<Long> portalAppsInstallAppConfig = this.appConfigDetails.stream()
                .filter(map -> this.portalAppsColln.contains(map.get("APP_COLLECTION_ID")))
                .map(map -> (Long) map.get("COLLECTION_ID"))
                .collect(Collectors.toList());
        // Every configuration collection whose target app is not a portal app ends up in this
        // list, because the portal ones are removed from a copy of collectionList.
        List<Long> nonPortalAndEnterpriseApps = new ArrayList<>(this.collectionList);
        nonPortalAndEnterpriseApps.removeAll(portalAppsInstallAppConfig);

        if (!MDMUtil.isCollectionEmpty(this.portalAppsColln)) {
        	initializeQueueData("InstallApplicationConfiguration");
        	queueData.setCollectionIds(portalAppsInstallAppConfig);
        	// Built from all config rows, not only portal ones, and keyed by APP_COLLECTION_ID.
        	// Two rows that target the same app make toMap throw IllegalStateException.
        	Map<Long, String> collnIdToCommandFilePath = this.appConfigDetails.stream().collect(
        			Collectors.toMap(data -> (Long) data.get("APP_COLLECTION_ID"), data -> (String) data.get("APP_CONFIG_PATH")));
        	queueData.setManagedConfiguration(collnIdToCommandFilePath);
        	MDMCollectionStatusUpdate.updateStatusForCollntoRes(this.totalResourceList, portalAppsInstallAppConfig, 3, "mdm.profile.associate.in_progress");
            new QueueHandler().postDataToQueue(queueData);
        }
        if (!MDMUtil.isCollectionEmpty(nonPortalAndEnterpriseApps)) {
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(totalResourceList, nonPortalAndEnterpriseApps, 8, "--");
        }
    }

    /**
     * Mirrors assignInstallAppConfiguration, but only portal configurations are touched; the
     * others get no status update here.
     */
    public void removeAppConfiguration(Properties properties) throws DataAccessException {
        super.initializeProps(properties, false);
        if ((MDMUtil.isCollectionEmpty(this.totalResourceList) || MDMUtil.isCollectionEmpty(this.collectionList))) {
            logger.log(Level.INFO, "removeAppConfiguration(): resourceList {0} Or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return;
        }
        logger.log(Level.INFO, "removeAppConfiguration(): started for resourceList {0} , collectionList {1}", new Object[]{totalResourceList, collectionList});
        initializeAppDetailsFromConfigColln();
        List<Long> portalAppsInstallAppConfig = this.appConfigDetails.stream()
                .filter(map -> this.portalAppsColln.contains(map.get("APP_COLLECTION_ID")))
                .map(map -> (Long) map.get("COLLECTION_ID"))
                .collect(Collectors.toList());

        if (!MDMUtil.isCollectionEmpty(portalAppsInstallAppConfig)) {
        	initializeQueueData("RemoveApplicationConfiguration");
        	queueData.setCollectionIds(portalAppsInstallAppConfig);
        	MDMCollectionStatusUpdate.updateStatusForCollntoRes(this.totalResourceList, portalAppsInstallAppConfig, 3, "mdm.profile.dissociate.in_progress");
            new QueueHandler().postDataToQueue(queueData);
        }
    }

    /**
     * Does not call initializeProps. It sets totalResourceList itself, and the ids handled here
     * are package ids, so portalAppsColln and the payload's collection ids hold PACKAGE_ID values
     * in this path.
     */
    public void invokeDevicePolicyAppUpdate(Collection<Long> resourceIds, Collection<Long> appIds, Long customerId) throws Exception {
        if ((MDMUtil.isCollectionEmpty(resourceIds)) || (MDMUtil.isCollectionEmpty(appIds))) {
            logger.log(Level.INFO, "invokeDevicePolicyAppUpdate(): resourceList {0} Or collectionList {1} is empty", new Object[]{resourceIds, appIds});
            return;
        }

        logger.log(Level.INFO, "invokeDevicePolicyAppUpdate(): started for resourceList {0} , collectionList {1}", new Object[]{resourceIds, appIds});

        this.totalResourceList = new ArrayList<>(resourceIds);
        List<Long> packageIds = new ArrayList<>(appIds);
        HashMap packageDetails = AppsUtil.getInstance().getPackageDetailsFromPackageID(packageIds);
        constructAppDetailsFromPackage(packageDetails, packageIds);
        // Each package row must carry a non-null Boolean IS_PURCHASED_FROM_PORTAL; a null would
        // fail when unboxed in the filter.
        this.portalAppsColln = appDetailsList.stream().filter(map -> (Boolean) map.get("IS_PURCHASED_FROM_PORTAL")).map(map -> (Long) map.get("PACKAGE_ID")).collect(Collectors.toList());
        Map<Long, AFWDevicePolicyModel> resToAppUpdateMode = AppsUtil.getInstance().getAutoUpdateMode(this.totalResourceList, this.portalAppsColln);
        // Nothing is posted when no update policy exists for these resources and packages.
        if ((resToAppUpdateMode == null) || (resToAppUpdateMode.isEmpty())) {
            logger.log(Level.INFO, "AppUpdatePolicy is not available for the given resIds and packageIds, so not proceeding", new Object[]{this.totalResourceList, this.portalAppsColln});
            return;
        }
        this.queueData = new AppQueueData();
        this.queueData.setResourceIds(this.totalResourceList);
        this.queueData.setCollectionIds(this.portalAppsColln);
        this.queueData.setCommandName("AFW_DEVICE_POLICY_UPDATE");
        this.queueData.setCustomerID(customerId);
        this.queueData.setAppDetails(this.constructAppDetails(appDetailsList));
        // Unlike initializeQueueData, the identifier map here is keyed by package id. Duplicate
        // package ids make toMap throw IllegalStateException.
        Map<Long, String> packageToIdentifierMap=appDetailsList.stream().collect(Collectors.toMap(map->(Long) map.get("PACKAGE_ID"),map->(String) map.get("IDENTIFIER")));
        this.queueData.setIdentifierMap(packageToIdentifierMap);
        this.queueData.setAppUpdateMode(resToAppUpdateMode);
        new QueueHandler().postDataToQueue(this.queueData);
    }

    /**
     * Rebuilds appDetailsList in packageIds order and skips package ids that have no entry in
     * packageDetails. org.json's JSONObject.get throws JSONException if any of the four keys is
     * absent.
     */
    private void constructAppDetailsFromPackage(HashMap packageDetails, List<Long> packageIds) {
        appDetailsList = new ArrayList<>();
        for (Long packageID : packageIds) {
            if (packageDetails.containsKey(packageID)) {
                JSONObject packageObject = (JSONObject) packageDetails.get(packageID);
                Map appMap = new HashMap();
                appMap.put("PACKAGE_ID", packageObject.get("PACKAGE_ID"));
                appMap.put("IS_PURCHASED_FROM_PORTAL", packageObject.get("IS_PURCHASED_FROM_PORTAL"));
                appMap.put("PACKAGE_TYPE", packageObject.get("PACKAGE_TYPE"));
                appMap.put("IDENTIFIER", packageObject.get("IDENTIFIER"));
                appDetailsList.add(appMap);
            }
        }
    }
}
