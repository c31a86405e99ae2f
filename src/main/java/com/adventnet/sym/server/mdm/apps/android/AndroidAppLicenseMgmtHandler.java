package com.adventnet.sym.server.mdm.apps.android;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.AppDetails;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.alerts.MDMAlertConstants;
import com.me.mdm.server.apps.android.afw.task.AFWRetryTask;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * App distribution to the customer's Android devices through the Google management queue
 * (QueueHandler, handled by AppMgmtRequestHandler), and the retries the queue's processor
 * (PlayEMMQueueProcessor) hands on: a store app whose removal from a profile-owner device is
 * still in progress (CollnToResources STATUS 3, remark dc.db.mdm.apps.status.uninstall) is
 * posted for removal again, and an app whose automatic (silent) installation still waits on a
 * device (STATUS 12, remark dc.db.mdm.apps.status.automatic_install) is posted for install
 * again. Each app collection is posted on its own, for the devices it waits on.
 * GoogleMgmtFactoryProvider hands it out for the devices of the product's own agent, and its
 * Google-managed subclass for those devices.
 * <p>
 * For the collection command task of the product's own agent it also distributes and removes the
 * apps of app collections: the apps are published in the devices' app catalogs
 * (MdAppCatalogToResource), which the agent installs from on its catalog sync; store apps approved
 * for the organisation (IS_PURCHASED_FROM_PORTAL) go through the Google management queue as above,
 * silently where the distribution asks for it. A device that does not hold the app has its
 * removal done here at once (catalog entry dropped, collection removed) and needs no command.
 */
public class AndroidAppLicenseMgmtHandler {

    protected Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");
    protected Logger profileDistributionLog = Logger.getLogger("MDMProfileDistributionLog");

    /** The task properties of the distribution (resourceList, collectionList, customerId, isSilentInstall, doNotUninstall). */
    protected Properties props;
    protected Long customerId;
    protected List<Long> totalResourceList = new ArrayList<Long>();
    protected List<Long> collectionList = new ArrayList<Long>();
    protected Boolean isSilentInstall = Boolean.FALSE;
    protected Boolean doNotUninstall = Boolean.FALSE;
    /** Where the association came from (task property toBeAssociatedAppSource); null when not given. */
    protected Integer associatedAppSource;
    /** One map per app collection: COLLECTION_ID, APP_ID, APP_GROUP_ID, IDENTIFIER, PACKAGE_ID, IS_PURCHASED_FROM_PORTAL, PACKAGE_TYPE. */
    protected List<Map> appDetailsList = new ArrayList<Map>();
    /** App collections of store apps approved for the organisation, of enterprise apps (PACKAGE_TYPE 2), and of the other store apps. */
    protected List<Long> portalAppsColln = new ArrayList<Long>();
    protected List<Long> enterpriseAppsColln = new ArrayList<Long>();
    protected List<Long> nonPortalAppsColln = new ArrayList<Long>();
    protected HashMap<Long, Long> appGroupIdToAppId = new HashMap<Long, Long>();
    protected HashMap<Long, Long> collnIdToAppGroupId = new HashMap<Long, Long>();
    protected HashMap<Long, Integer> appGroupToPackageType = new HashMap<Long, Integer>();

    private static final int ANDROID = 2;
    private static final int IN_PROGRESS = 3;
    private static final String UNINSTALL_REMARK = "dc.db.mdm.apps.status.uninstall";
    private static final int AUTOMATIC_INSTALL = 12;
    private static final String AUTOMATIC_INSTALL_REMARK = "dc.db.mdm.apps.status.automatic_install";
    private static final int REMOVED = 6;
    private static final String REMOVED_REMARK = "dc.db.mdm.collection.Successfully_removed_the_policy";
    private static final int ENTERPRISE_APP = 2;

    /**
     * The app removal retry AFWRetryTask queued (CUSTOMER_ID, BUSINESSSTORE_ID): the removals in
     * progress on the customer's profile-owner devices are posted again, and the business store's
     * pending-retry mark is cleared so that a later refusal can schedule a new retry.
     */
    public void handleUninstallAppRetryRequest(JSONObject queueData) throws Exception {
        Long customerId = queueData.getLong("CUSTOMER_ID");
        AFWRetryTask retryTask = new AFWRetryTask();
        Map<Long, List<Long>> pending = getWaitingDevicesByCollection(customerId, IN_PROGRESS, UNINSTALL_REMARK);
        for (Map.Entry<Long, List<Long>> entry : pending.entrySet()) {
            List<Long> resourceIds = new ArrayList<Long>();
            for (Long resourceId : entry.getValue()) {
                if (retryTask.isDeviceApplicableForUninstallRetry(resourceId, entry.getKey())) {
                    resourceIds.add(resourceId);
                }
            }
            if (!resourceIds.isEmpty()) {
                postAppCommand("RemoveApplication", customerId, entry.getKey(), resourceIds, null);
            }
        }
        if (queueData.has("BUSINESSSTORE_ID")) {
            MDBusinessStoreUtil.addOrUpdateBusinessStoreParam(AFWRetryTask.RetryCommands.REMOVE_APPLICATION_RETRY_PO, "", queueData.getLong("BUSINESSSTORE_ID"));
        }
        logger.log(Level.INFO, "App removal retry of customer {0}: collections {1}", new Object[]{customerId, pending.keySet()});
    }

    /**
     * The redistribution of the apps whose automatic (silent) installation waits on the
     * customer's (CUSTOMER_ID) Android devices: each is posted for silent install again.
     */
    public void redistributeAppsPendingSilentInstallation(JSONObject queueData) throws Exception {
        Long customerId = queueData.getLong("CUSTOMER_ID");
        Map<Long, List<Long>> pending = getWaitingDevicesByCollection(customerId, AUTOMATIC_INSTALL, AUTOMATIC_INSTALL_REMARK);
        for (Map.Entry<Long, List<Long>> entry : pending.entrySet()) {
            postAppCommand("InstallApplication", customerId, entry.getKey(), entry.getValue(), Boolean.TRUE);
        }
        logger.log(Level.INFO, "Pending silent installs of customer {0} redistributed: collections {1}", new Object[]{customerId, pending.keySet()});
    }

    /**
     * Applies the app update policy of the apps (package ids) to the devices' device policy. The
     * devices of the product's own agent keep theirs in Google's Play EMM service, which this
     * server does not reach for it: nothing is sent, and it is logged.
     */
    public void invokeDevicePolicyAppUpdate(Collection<Long> resourceIds, Collection<Long> appIds, Long customerId) throws Exception {
        logger.log(Level.INFO, "Device policy app update of packages {0} for agent-managed devices {1} of customer {2} not sent: Google's Play EMM service is outside this server",
                new Object[]{appIds, resourceIds, customerId});
    }

    /**
     * Takes the distribution's devices, app collections and options from the task properties; with
     * isAppCollection the collections are app collections and their apps are loaded
     * (initializeCollnData), otherwise the caller loads the apps its collections stand for.
     */
    protected void initializeProps(Properties properties, boolean isAppCollection) {
        this.props = properties;
        this.customerId = (Long) properties.get("customerId");
        this.totalResourceList = properties.get("resourceList") == null ? new ArrayList<Long>() : new ArrayList<Long>((List<Long>) properties.get("resourceList"));
        this.collectionList = properties.get("collectionList") == null ? new ArrayList<Long>() : new ArrayList<Long>((List<Long>) properties.get("collectionList"));
        this.isSilentInstall = Boolean.TRUE.equals(properties.get("isSilentInstall"));
        this.doNotUninstall = Boolean.TRUE.equals(properties.get("doNotUninstall"));
        this.associatedAppSource = (Integer) properties.get("toBeAssociatedAppSource");
        if (isAppCollection) {
            initializeCollnData(this.collectionList);
        }
    }

    /**
     * Loads the apps of the app collections (MdAppToCollection, MdAppDetails, MdAppToGroupRel,
     * MdPackageToAppGroup) into appDetailsList and the id maps, and sorts the collections into
     * portal, enterprise and other store apps. A failed read is logged and leaves them empty.
     */
    protected void initializeCollnData(List<Long> appCollectionIds) {
        this.appDetailsList = new ArrayList<Map>();
        this.portalAppsColln = new ArrayList<Long>();
        this.enterpriseAppsColln = new ArrayList<Long>();
        this.nonPortalAppsColln = new ArrayList<Long>();
        this.appGroupIdToAppId = new HashMap<Long, Long>();
        this.collnIdToAppGroupId = new HashMap<Long, Long>();
        this.appGroupToPackageType = new HashMap<Long, Integer>();
        if (appCollectionIds == null || appCollectionIds.isEmpty()) {
            return;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
            query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdAppToCollection", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdAppToGroupRel", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
            query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
            query.addSelectColumn(Column.getColumn("MdAppToGroupRel", "*"));
            query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), appCollectionIds.toArray(), QueryConstants.IN));
            DataObject dataObject = DataAccess.get(query);
            for (Iterator<Row> rows = dataObject.getRows("MdAppToCollection"); rows.hasNext(); ) {
                Row collectionRow = rows.next();
                Long collectionId = (Long) collectionRow.get("COLLECTION_ID");
                Long appId = (Long) collectionRow.get("APP_ID");
                if (this.collnIdToAppGroupId.containsKey(collectionId)) {
                    continue;
                }
                Row appRow = dataObject.getRow("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), appId, QueryConstants.EQUAL));
                Row groupRow = dataObject.getRow("MdAppToGroupRel", new Criteria(Column.getColumn("MdAppToGroupRel", "APP_ID"), appId, QueryConstants.EQUAL));
                Long appGroupId = (Long) groupRow.get("APP_GROUP_ID");
                Row packageRow = dataObject.getRow("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
                Map appDetails = new HashMap();
                appDetails.put("COLLECTION_ID", collectionId);
                appDetails.put("APP_ID", appId);
                appDetails.put("APP_GROUP_ID", appGroupId);
                appDetails.put("IDENTIFIER", appRow.get("IDENTIFIER"));
                Boolean portal = packageRow != null && Boolean.TRUE.equals(packageRow.get("IS_PURCHASED_FROM_PORTAL"));
                Integer packageType = packageRow == null ? null : (Integer) packageRow.get("PACKAGE_TYPE");
                if (packageRow != null) {
                    appDetails.put("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
                    appDetails.put("PACKAGE_TYPE", packageType);
                }
                appDetails.put("IS_PURCHASED_FROM_PORTAL", portal);
                this.appDetailsList.add(appDetails);
                this.collnIdToAppGroupId.put(collectionId, appGroupId);
                this.appGroupIdToAppId.put(appGroupId, appId);
                this.appGroupToPackageType.put(appGroupId, packageType);
                if (portal) {
                    this.portalAppsColln.add(collectionId);
                } else if (packageType != null && packageType == ENTERPRISE_APP) {
                    this.enterpriseAppsColln.add(collectionId);
                } else {
                    this.nonPortalAppsColln.add(collectionId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot read the apps of collections " + appCollectionIds, ex);
        }
    }

    /**
     * Distributes the app collections of the task properties to the devices of the product's own
     * agent: each app is published in the devices' app catalogs, and the approved store apps of a
     * silent distribution wait on automatic installation (STATUS 12) and are posted for silent
     * install through the Google management queue.
     */
    public void assignAppForDevices(Properties properties) throws Exception {
        initializeProps(properties, true);
        if (this.totalResourceList.isEmpty() || this.collectionList.isEmpty()) {
            profileDistributionLog.log(Level.INFO, "assignAppForDevices(): resourceList {0} or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return;
        }
        Map<Long, Map<String, List<Long>>> appUpdateDeviceDetails = getUpdateAvailableList(this.collectionList, this.totalResourceList);
        publishInAppCatalog(this.totalResourceList, this.collectionList);
        if (this.isSilentInstall) {
            for (Long collectionId : this.portalAppsColln) {
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(this.totalResourceList, collectionId, AUTOMATIC_INSTALL, AUTOMATIC_INSTALL_REMARK);
                postAppCommand("InstallApplication", this.customerId, collectionId, this.totalResourceList, Boolean.TRUE);
            }
        }
        profileDistributionLog.log(Level.INFO, "Apps of collections {0} published for devices {1}; silently installed store apps {2}",
                new Object[]{this.collectionList, this.totalResourceList, this.isSilentInstall ? this.portalAppsColln : new ArrayList<Long>()});
        isNotifyMailHandling(appUpdateDeviceDetails, this.props, new HashMap<Long, String>(), new HashMap<Long, String>());
    }

    /**
     * Removes the task's app collections: the approved store apps are marked as being removed
     * (STATUS 3, dc.db.mdm.apps.status.uninstall) on their devices and posted for removal through
     * the Google management queue.
     */
    public void uninstallApps(CollectionCommandTaskData collectionCommandTaskData) throws DataAccessException {
        initializeProps(collectionCommandTaskData.getTaskProperties(), true);
        if (this.totalResourceList.isEmpty() || this.collectionList.isEmpty()) {
            profileDistributionLog.log(Level.INFO, "uninstallApps(): resourceList {0} or collectionList {1} is empty", new Object[]{totalResourceList, collectionList});
            return;
        }
        HashMap<Long, List> applicable = collectionCommandTaskData.getCollectionToApplicableResource();
        for (Long collectionId : this.portalAppsColln) {
            List<Long> resourceIds = applicable != null && applicable.get(collectionId) != null ? new ArrayList<Long>(applicable.get(collectionId)) : this.totalResourceList;
            if (resourceIds.isEmpty()) {
                continue;
            }
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceIds, collectionId, IN_PROGRESS, UNINSTALL_REMARK);
            try {
                postAppCommand("RemoveApplication", this.customerId, collectionId, resourceIds, null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Cannot post the removal of collection " + collectionId, ex);
            }
        }
    }

    /**
     * The devices, by app collection, whose removal needs no command: they do not hold any version
     * of the app (MdInstalledAppResourceRel), so the app leaves their catalog here and the
     * collection is marked removed (STATUS 6).
     */
    public HashMap<Long, List> handleDirectAppRemoval(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        HashMap<Long, List> directRemoval = new HashMap<Long, List>();
        HashMap<Long, List> applicable = collectionCommandTaskData.getCollectionToApplicableResource();
        List collections = collectionCommandTaskData.getCollectionList();
        if (applicable == null || collections == null) {
            return directRemoval;
        }
        initializeCollnData(new ArrayList<Long>(collections));
        for (Object collection : collections) {
            Long collectionId = (Long) collection;
            Long appGroupId = this.collnIdToAppGroupId.get(collectionId);
            List resourceIds = applicable.get(collectionId);
            if (appGroupId == null || resourceIds == null || resourceIds.isEmpty()) {
                continue;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdInstalledAppResourceRel"));
            query.addJoin(new Join("MdInstalledAppResourceRel", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)));
            List<Long> notInstalled = new ArrayList<Long>(resourceIds);
            for (Iterator<Row> rows = DataAccess.get(query).getRows("MdInstalledAppResourceRel"); rows.hasNext(); ) {
                notInstalled.remove(rows.next().get("RESOURCE_ID"));
            }
            if (notInstalled.isEmpty()) {
                continue;
            }
            DataAccess.delete(new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), notInstalled.toArray(), QueryConstants.IN)));
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(notInstalled, collectionId, REMOVED, REMOVED_REMARK);
            directRemoval.put(collectionId, notInstalled);
        }
        profileDistributionLog.log(Level.INFO, "Apps removed directly from devices that do not hold them: {0}", directRemoval);
        return directRemoval;
    }

    /**
     * For each app collection, the devices that get the app new ("install": they hold no version
     * of it) and those that get it as an update ("update": they hold another version), from the
     * installed apps of the devices (MdInstalledAppResourceRel).
     */
    protected Map<Long, Map<String, List<Long>>> getUpdateAvailableList(List<Long> appCollectionIds, List<Long> resourceIds) throws DataAccessException {
        Map<Long, Map<String, List<Long>>> devicesByCollection = new HashMap<Long, Map<String, List<Long>>>();
        if (appCollectionIds == null || appCollectionIds.isEmpty() || resourceIds == null || resourceIds.isEmpty() || this.appGroupIdToAppId.isEmpty()) {
            return devicesByCollection;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdInstalledAppResourceRel"));
        query.addJoin(new Join("MdInstalledAppResourceRel", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToGroupRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"), this.appGroupIdToAppId.keySet().toArray(), QueryConstants.IN)));
        DataObject installed = DataAccess.get(query);
        for (Long collectionId : appCollectionIds) {
            Long appGroupId = this.collnIdToAppGroupId.get(collectionId);
            if (appGroupId == null) {
                continue;
            }
            List<Long> newInstall = new ArrayList<Long>();
            List<Long> update = new ArrayList<Long>();
            for (Long resourceId : resourceIds) {
                Long installedAppId = null;
                for (Iterator<Row> rows = installed.getRows("MdInstalledAppResourceRel", new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)); rows.hasNext(); ) {
                    Row row = rows.next();
                    Row groupRow = installed.getRow("MdAppToGroupRel", new Criteria(Column.getColumn("MdAppToGroupRel", "APP_ID"), row.get("APP_ID"), QueryConstants.EQUAL));
                    if (groupRow != null && appGroupId.equals(groupRow.get("APP_GROUP_ID"))) {
                        installedAppId = (Long) row.get("APP_ID");
                    }
                }
                if (installedAppId == null) {
                    newInstall.add(resourceId);
                } else if (!installedAppId.equals(this.appGroupIdToAppId.get(appGroupId))) {
                    update.add(resourceId);
                }
            }
            Map<String, List<Long>> devices = new HashMap<String, List<Long>>();
            devices.put("install", newInstall);
            devices.put("update", update);
            devicesByCollection.put(collectionId, devices);
        }
        return devicesByCollection;
    }

    /**
     * When the distribution asks to notify (task property isNotify), fills resAppHash and
     * resAppUpgradeHash with the names of the apps each device gets new and as an update, and mails
     * each device's user (ManagedUser.EMAIL_ADDRESS) the customer's mail of the distribution
     * (getAppDistributionMailTemplate) and of the update (getAppUpdateMailTemplate): the subject
     * and description stored for that alert (CustomerTechAlertTypeRel), with $user_name$,
     * $device_name$ and $app_name$ filled in. Returns whether it notified.
     */
    protected boolean isNotifyMailHandling(Map<Long, Map<String, List<Long>>> appUpdateDeviceDetails, Properties properties, HashMap<Long, String> resAppHash, HashMap<Long, String> resAppUpgradeHash) throws DataAccessException {
        if (properties == null || !Boolean.TRUE.equals(properties.get("isNotify"))) {
            return false;
        }
        for (Map.Entry<Long, Map<String, List<Long>>> entry : appUpdateDeviceDetails.entrySet()) {
            String appName = getAppName(entry.getKey());
            addAppName(resAppHash, entry.getValue().get("install"), appName);
            addAppName(resAppUpgradeHash, entry.getValue().get("update"), appName);
        }
        sendAppMails(resAppHash, getAppDistributionMailTemplate());
        sendAppMails(resAppUpgradeHash, getAppUpdateMailTemplate());
        return true;
    }

    /** The customer's mail (alert type) for the distribution of apps to a device's user. */
    protected Long getAppDistributionMailTemplate() {
        return MDMAlertConstants.ANDROID_APP_DISTRIBUTION_MAIL_TEMPLATE;
    }

    /** The customer's mail (alert type) for the update of apps on a device. */
    protected Long getAppUpdateMailTemplate() {
        return MDMAlertConstants.ANDROID_APP_UPGRADATION_MAIL_TEMPLATE;
    }

    private String getAppName(Long collectionId) throws DataAccessException {
        Long appGroupId = this.collnIdToAppGroupId.get(collectionId);
        DataObject app = DataAccess.get("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), this.appGroupIdToAppId.get(appGroupId), QueryConstants.EQUAL));
        return app.isEmpty() ? String.valueOf(collectionId) : (String) app.getFirstValue("MdAppDetails", "APP_NAME");
    }

    private static void addAppName(HashMap<Long, String> resApps, List<Long> resourceIds, String appName) {
        if (resourceIds != null) {
            for (Long resourceId : resourceIds) {
                resApps.put(resourceId, resApps.containsKey(resourceId) ? resApps.get(resourceId) + ", " + appName : appName);
            }
        }
    }

    private void sendAppMails(HashMap<Long, String> resApps, Long alertType) throws DataAccessException {
        if (resApps.isEmpty()) {
            return;
        }
        DataObject template = DataAccess.get("CustomerTechAlertTypeRel", new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "CUSTOMER_ID"), this.customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL)));
        if (template.isEmpty()) {
            logger.log(Level.INFO, "Customer {0} has no mail for alert {1}; devices {2} not notified", new Object[]{this.customerId, alertType, resApps.keySet()});
            return;
        }
        String subject = (String) template.getFirstValue("CustomerTechAlertTypeRel", "SUBJECT");
        String description = (String) template.getFirstValue("CustomerTechAlertTypeRel", "DESCRIPTION");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUserToDevice"));
        query.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedUserToDevice", "Resource", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedUserToDevice", "*"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), resApps.keySet().toArray(), QueryConstants.IN));
        DataObject users = DataAccess.get(query);
        AlertMailGeneratorUtil mailer = new AlertMailGeneratorUtil(logger);
        for (Iterator<Row> rows = users.getRows("ManagedUserToDevice"); rows.hasNext(); ) {
            Row userToDevice = rows.next();
            Row user = users.getRow("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), userToDevice.get("MANAGED_USER_ID"), QueryConstants.EQUAL));
            Row device = users.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), userToDevice.get("MANAGED_DEVICE_ID"), QueryConstants.EQUAL));
            String email = user == null ? null : (String) user.get("EMAIL_ADDRESS");
            if (email == null || email.trim().isEmpty()) {
                continue;
            }
            Properties values = new Properties();
            values.put("$user_name$", user.get("DISPLAY_NAME") == null ? email : user.get("DISPLAY_NAME"));
            values.put("$device_name$", device == null ? "" : device.get("NAME"));
            values.put("$app_name$", resApps.get((Long) userToDevice.get("MANAGED_DEVICE_ID")));
            mailer.sendAlertMail(this.customerId, mailer.expandedSubDescription(values, subject), mailer.expandedSubDescription(values, description), "MDM", email, null, null, null, null);
        }
    }

    /** Publishes the collections' apps (PUBLISHED_APP_ID, APPROVED_APP_ID) in the devices' app catalogs. */
    private void publishInAppCatalog(List<Long> resourceIds, List<Long> collectionIds) throws Exception {
        for (Long collectionId : collectionIds) {
            Long appGroupId = this.collnIdToAppGroupId.get(collectionId);
            if (appGroupId == null) {
                continue;
            }
            Long appId = this.appGroupIdToAppId.get(appGroupId);
            DataObject catalog = DataAccess.get("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)));
            for (Long resourceId : resourceIds) {
                Row row = catalog.getRow("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                boolean isNew = row == null;
                if (isNew) {
                    row = new Row("MdAppCatalogToResource");
                    row.set("RESOURCE_ID", resourceId);
                    row.set("APP_GROUP_ID", appGroupId);
                }
                row.set("PUBLISHED_APP_ID", appId);
                row.set("APPROVED_APP_ID", appId);
                row.set("UPDATED_AT", System.currentTimeMillis());
                if (isNew) {
                    catalog.addRow(row);
                } else {
                    catalog.updateRow(row);
                }
            }
            DataAccess.update(catalog);
        }
    }

    /** The customer's Android devices with the collection status and remark, by app collection. */
    private Map<Long, List<Long>> getWaitingDevicesByCollection(Long customerId, int status, String remark) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
        query.addJoin(new Join("CollnToResources", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CollnToResources", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), ANDROID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), status, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CollnToResources", "REMARKS"), remark, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Map<Long, List<Long>> byCollection = new TreeMap<Long, List<Long>>();
        for (Iterator<Row> rows = dataObject.getRows("CollnToResources"); rows.hasNext(); ) {
            Row row = rows.next();
            Long collectionId = (Long) row.get("COLLECTION_ID");
            List<Long> resourceIds = byCollection.get(collectionId);
            if (resourceIds == null) {
                resourceIds = new ArrayList<Long>();
                byCollection.put(collectionId, resourceIds);
            }
            resourceIds.add((Long) row.get("RESOURCE_ID"));
        }
        return byCollection;
    }

    /** Posts the app command of the collection's app (MdAppToCollection, MdAppDetails) for the devices. */
    private void postAppCommand(String commandName, Long customerId, Long collectionId, List<Long> resourceIds, Boolean isSilentInstall) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
        query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        Row appRow = dataObject.getFirstRow("MdAppDetails");
        if (appRow == null || appRow.get("IDENTIFIER") == null) {
            logger.log(Level.WARNING, "No app identifier for collection {0}; {1} not posted", new Object[]{collectionId, commandName});
            return;
        }
        AppDetails appDetails = new AppDetails();
        appDetails.setCollectionId(collectionId);
        appDetails.setAppId((Long) appRow.get("APP_ID"));
        appDetails.setIdentifier((String) appRow.get("IDENTIFIER"));
        List<AppDetails> appDetailsList = new ArrayList<AppDetails>();
        appDetailsList.add(appDetails);
        Map<Long, String> identifierMap = new TreeMap<Long, String>();
        identifierMap.put(collectionId, appDetails.getIdentifier());
        List<Long> collectionIds = new ArrayList<Long>();
        collectionIds.add(collectionId);

        AppQueueData appQueueData = new AppQueueData();
        appQueueData.setCommandName(commandName);
        appQueueData.setCustomerID(customerId);
        appQueueData.setResourceIds(resourceIds);
        appQueueData.setCollectionIds(collectionIds);
        appQueueData.setAppDetails(appDetailsList);
        appQueueData.setIdentifierMap(identifierMap);
        if (isSilentInstall != null) {
            appQueueData.setSilentInstall(isSilentInstall);
        }
        new QueueHandler().postDataToQueue(appQueueData);
    }
}
