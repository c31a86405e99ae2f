/*
 * Answers app repository questions by building DataAccess queries over the app, package,
 * collection and device tables and reading the first matching row or walking all rows. Most
 * lookups catch every exception, log it at WARNING and fall back: null, -1 for getPackageId, false
 * for the boolean checks, or an empty collection; getInstalledAppStatusFromIdentifier,
 * calculateCheckSumForAppFiles and getAutoUpdateMode let their exceptions reach the caller
 * instead. Several methods are built on others: getPackageId backs both isAppExistsInPackage
 * overloads, getPackagesWithAppGroups feeds the name and detail maps, and
 * getPackageIdFromCollectionId feeds isStoreApp. Apart from the lazily created instance and the
 * logger, no state is kept between calls.
 */
package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups on the apps of the app repository: an app group (MdAppGroupDetails, one app by its
 * bundle identifier and platform for a customer), the package that holds it (MdPackage,
 * MdPackageToAppGroup), its versions (MdAppDetails, MdPackageToAppData) and the profile whose
 * collection distributes it (AppGroupToCollection, ProfileToCollection). A failed lookup is
 * logged and answers null (or an empty result).
 */
public class AppsUtil {

    /**
     * Public and static, so every method here and any caller that reaches it write to the same
     * MDMAppMgmtLogger.
     */
    public static Logger logger = Logger.getLogger("MDMAppMgmtLogger");
    private static AppsUtil appsUtil = null;

    /**
     * Creates the instance on the first call and hands the same one back afterwards; synchronized
     * stops two threads that arrive together from each creating one. The instance holds no fields
     * of its own, so it only routes calls.
     */
    public static synchronized AppsUtil getInstance() {
        if (appsUtil == null) {
            appsUtil = new AppsUtil();
        }
        return appsUtil;
    }

    /** The app group of the customer's app with this identifier on the platform, or null. */
    public Long getAppGroupIDFromIdentifier(String identifier, Integer platformType, Long customerId) {
        try {
            // All three criteria are ANDed, so a match needs the same identifier, platform and
            // customer; with more than one matching row, whichever row the data object holds first
            // gives the answer.
            Criteria criteria = new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get("MdAppGroupDetails", criteria);
            // An empty data object means no such group for this customer and platform, so null is
            // returned rather than an exception.
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("MdAppGroupDetails", "APP_GROUP_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the app group of " + identifier, ex);
            return null;
        }
    }

    /**
     * The version code (APP_NAME_SHORT_VERSION) of the latest version (the last added) of the
     * customer's app with this bundle identifier; null when it has none.
     */
    public String getLatestAppVersionCodeForBundleIdentifier(Long customerId, String bundleIdentifier) {
        try {
            // The join chain runs group to collection to app-to-collection to app details, so only
            // versions that some collection distributes are found; an app group whose versions sit
            // in no collection answers null.
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
            query.addJoin(new Join("MdAppGroupDetails", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
            // Only identifier and customer are filtered, not the platform, so versions of
            // same-identifier apps on every platform compete for the result.
            query.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), bundleIdentifier, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            // The flag false sorts APP_ID the other way from ascending; the method relies on the
            // data object keeping that order so the first MdAppDetails row is the one with the
            // highest APP_ID.
            query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("MdAppDetails", "APP_ID"), false));
            DataObject dataObject = DataAccess.get(query);
            // The value is cast to String; a missing row gives null, the same answer as a failed
            // query.
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("MdAppDetails", "APP_NAME_SHORT_VERSION");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the latest version of " + bundleIdentifier, ex);
            return null;
        }
    }

    /** The package of the customer that holds the app with this identifier on the platform, or -1 when there is none. */
    public Long getPackageId(String identifier, Integer platformType, Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackage"));
            query.addJoin(new Join("MdPackage", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdPackage", "PACKAGE_ID"));
            // The identifier is matched on the app group while platform and customer are matched
            // on the package, so a package of another customer holding an app with the same
            // identifier is not found.
            query.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdPackage", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            // -1 rather than null marks "no package", both here and on failure; callers compare
            // against -1L and would miss a null.
            return dataObject.isEmpty() ? -1L : (Long) dataObject.getFirstValue("MdPackage", "PACKAGE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the package of " + identifier, ex);
            return -1L;
        }
    }

    /** True when the customer has a package holding the app with this identifier on the platform. */
    public boolean isAppExistsInPackage(String identifier, Integer platformType, Long customerId) {
        // The primitive literal -1L makes Java unbox the returned Long and compare values, so the
        // test holds for any Long object carrying -1; it would fail with a null, which
        // getPackageId never returns.
        return getPackageId(identifier, platformType, customerId) != -1L;
    }

    /** The app group of the package, or null. */
    public Long getAppGroupId(Long packageId) {
        // Reuses the list lookup with a one-element list; with several groups for the package, the
        // first one in row order wins.
        List<Long> appGroupIds = getAppGroupIdsFromPackageIds(java.util.Collections.singletonList(packageId));
        return appGroupIds.isEmpty() ? null : appGroupIds.get(0);
    }

    /**
     * Reads MdPackageToAppGroup rows whose PACKAGE_ID is IN the given list and returns each
     * APP_GROUP_ID once, in the order first seen.
     */
    public List<Long> getAppGroupIdsFromPackageIds(List<Long> packageIds) {
        List<Long> appGroupIds = new ArrayList<>();
        try {
            // The toArray call is inside the try, so a null list throws, is caught and logged, and
            // an empty list comes back.
            DataObject dataObject = DataAccess.get("MdPackageToAppGroup",
                    new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN));
            Iterator<Row> rows = dataObject.getRows("MdPackageToAppGroup");
            while (rows.hasNext()) {
                Long appGroupId = (Long) rows.next().get("APP_GROUP_ID");
                // The list check drops repeats, so packages 10 and 11 that both map to group 7
                // give [7] rather than [7, 7].
                if (!appGroupIds.contains(appGroupId)) {
                    appGroupIds.add(appGroupId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the app groups of packages " + packageIds, ex);
        }
        return appGroupIds;
    }

    /** The packages' MdPackageToAppGroup rows with the MdAppGroupDetails rows of their app groups. */
    private DataObject getPackagesWithAppGroups(List<Long> packageIds) throws Exception {
        // Throws instead of catching; both callers wrap it in their own try and log failures
        // there.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // Selecting every column of both tables puts rows of both into one data object, so callers
        // can match a package row to its group row in memory without a second query.
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "*"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN));
        return DataAccess.get(query);
    }

    /** Package id to the display name of its app. */
    public Map<Long, String> getAppsNameFromPackageIds(List<Long> packageIds) {
        Map<Long, String> appNames = new HashMap<>();
        try {
            DataObject dataObject = getPackagesWithAppGroups(packageIds);
            Iterator<Row> rows = dataObject.getRows("MdPackageToAppGroup");
            while (rows.hasNext()) {
                Row packageRow = rows.next();
                // getRow with a criteria searches the fetched data object, not the database, for
                // the group row with this package row's APP_GROUP_ID.
                Row groupRow = dataObject.getRow("MdAppGroupDetails",
                        new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), packageRow.get("APP_GROUP_ID"), QueryConstants.EQUAL));
                if (groupRow != null) {
                    // A package mapped to more than one app group is put once per row, so the last
                    // row read decides its name.
                    appNames.put((Long) packageRow.get("PACKAGE_ID"), (String) groupRow.get("GROUP_DISPLAY_NAME"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the app names of packages " + packageIds, ex);
        }
        return appNames;
    }

    /**
     * For each app group, the customer's managed devices of the platform whose app catalog holds
     * it (MdAppCatalogToResource); app groups on no device have no entry.
     */
    public HashMap<Long, List> getDevicesAssociatedWithApps(List appGroupIds, Long customerId, int platformType) {
        HashMap<Long, List> appToDevices = new HashMap<Long, List>();
        // A null or empty list returns the empty map at once, before any query is built.
        if (appGroupIds == null || appGroupIds.isEmpty()) {
            return appToDevices;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
            query.addJoin(new Join("MdAppCatalogToResource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // Rows must belong to the listed groups, to devices of the given platform with
            // MANAGED_STATUS equal to 2, and to resources of the customer; ManagedDevice and
            // Resource only contribute RESOURCE_ID, which the joins need.
            query.setCriteria(new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            Iterator rows = DataAccess.get(query).getRows("MdAppCatalogToResource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // computeIfAbsent creates a device list on a group's first row; rows (group 5,
                // device 100), (5, 101), (6, 100) give {5: [100, 101], 6: [100]}, and a repeated
                // (5, 100) is skipped by the contains check.
                List devices = appToDevices.computeIfAbsent((Long) row.get("APP_GROUP_ID"), key -> new ArrayList());
                if (!devices.contains(row.get("RESOURCE_ID"))) {
                    devices.add(row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the devices of app groups " + appGroupIds, ex);
        }
        return appToDevices;
    }

    /**
     * The installation status (MdAppCatalogToResource.STATUS, 2 installed) of the app with this
     * identifier in the device's app catalog; null when the device's catalog does not hold it.
     */
    public Integer getInstalledAppStatusFromIdentifier(Long resourceId, String identifier) throws Exception {
        // Unlike the other lookups, failures propagate to the caller instead of being logged here.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
        query.addJoin(new Join("MdAppCatalogToResource", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        // Identifier is not narrowed by platform, so if the device's catalog holds several groups
        // with this identifier, the first row's STATUS is returned.
        return dataObject.isEmpty() ? null : (Integer) dataObject.getFirstValue("MdAppCatalogToResource", "STATUS");
    }

    /** Whether the collection distributes a store app: its package is not an enterprise one (PACKAGE_TYPE 2). */
    public boolean isStoreApp(Long collectionId) {
        // A collection without a package answers false before the second query runs.
        Long packageId = getPackageIdFromCollectionId(collectionId);
        if (packageId == null) {
            return false;
        }
        try {
            DataObject dataObject = DataAccess.get("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
            Object packageType = dataObject.isEmpty() ? null : dataObject.getFirstValue("MdPackageToAppGroup", "PACKAGE_TYPE");
            // A missing PACKAGE_TYPE also answers false; any other value is read as a Number, so
            // type 2 gives false while 0 or 1 gives true.
            return packageType != null && ((Number) packageType).intValue() != 2;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the package type of collection " + collectionId, ex);
            return false;
        }
    }

    /** The package whose app the collection distributes, or null. */
    public Long getPackageIdFromCollectionId(Long collectionId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
            // Joins on APP_ID from the collection's app to the package data row that holds it;
            // with several rows the first PACKAGE_ID is returned.
            query.addJoin(new Join("MdAppToCollection", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdPackageToAppData", "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("MdPackageToAppData", "PACKAGE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the package of collection " + collectionId, ex);
            return null;
        }
    }

    /** The bundle identifier of the app (MdAppDetails), or null. */
    public String getAppIdentifier(Long appId) {
        try {
            DataObject dataObject = DataAccess.get("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), appId, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("MdAppDetails", "IDENTIFIER");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the identifier of app " + appId, ex);
            return null;
        }
    }

    /** The customer's profile whose collection distributes the package's app group, or null. */
    public Long getProfileIdForPackage(Long packageId, Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
            query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            // MdPackage is joined only so the customer can be checked on the package; the profile
            // comes from the first ProfileToCollection row, so a group distributed by several
            // collections yields just one profile.
            query.addJoin(new Join("MdPackageToAppGroup", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ProfileToCollection", "PROFILE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find the profile of package " + packageId, ex);
            return null;
        }
    }
    /** The apps shown to a customer: those of its app groups (MdAppGroupDetails.CUSTOMER_ID). */
    public Criteria showAppCriteria(Long customerId) {
        // Only the criteria is returned; the caller must AND it onto a query that already includes
        // MdAppGroupDetails.
        return new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    /**
     * True when the customer has the app with this identifier on the platform in a package: in the package given,
     * or in any of its packages when packageId is null or anyPackage is set.
     */
    public boolean isAppExistsInPackage(String identifier, Integer platformType, Long customerId, Long packageId, boolean anyPackage) {
        // First checks that some package of the customer holds the app at all; without one, the
        // package argument is never looked at.
        Long found = getPackageId(identifier, platformType, customerId);
        if (found == -1L) {
            return false;
        }
        // For a specific package, its app groups must contain the group found by identifier: if
        // the app sits in package 40 as group 7 and packageId is 41 holding group 8, [8] does not
        // contain 7 and the answer is false.
        return packageId == null || anyPackage || getAppGroupIdsFromPackageIds(java.util.Collections.singletonList(packageId)).contains(getAppGroupIDFromIdentifier(identifier, platformType, customerId));
    }

    /**
     * Installs the customer's store app of this identifier on the devices: the install command of each collection
     * that distributes the app's group is queued for them (InstallApplication;Collection=id). An app that is not in
     * the customer's app repository, or that no collection distributes, is logged and nothing is queued.
     */
    public void autoDistributeStoreAppToDevice(String identifier, int platformType, Long userId, Long customerId, List deviceIds) {
        // Returns before any query when there are no devices, so nothing is logged for an empty
        // list.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return;
        }
        try {
            Long appGroupId = getAppGroupIDFromIdentifier(identifier, platformType, customerId);
            if (appGroupId == null) {
                logger.log(Level.INFO, "App {0} is not in the app repository of customer {1}; not distributed", new Object[]{identifier, customerId});
                return;
            }
            // Every collection mapped to the group is collected, so an app distributed by several
            // collections gets one install command per collection.
            DataObject dataObject = DataAccess.get("AppGroupToCollection", new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
            List<Long> collectionIds = new ArrayList<>();
            Iterator<Row> rows = dataObject.getRows("AppGroupToCollection");
            while (rows.hasNext()) {
                collectionIds.add((Long) rows.next().get("COLLECTION_ID"));
            }
            if (collectionIds.isEmpty()) {
                logger.log(Level.INFO, "No collection distributes app {0}; not distributed", identifier);
                return;
            }
            com.adventnet.sym.server.mdm.command.DeviceCommandRepository repository = com.adventnet.sym.server.mdm.command.DeviceCommandRepository.getInstance();
            // The command list for all collections is built first and then assigned to the whole
            // device list in one call; userId is only logged.
            repository.assignCommandToDevices(repository.getCollectionIdsCommandList(collectionIds, "InstallApplication"), deviceIds);
            logger.log(Level.INFO, "App {0} distributed to devices {1} by user {2}", new Object[]{identifier, deviceIds, userId});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot distribute app " + identifier, ex);
        }
    }

    /**
     * Stores the SHA-256 of each of the customer's app files (MdPackageToAppData.APP_FILE_LOC) in
     * ChecksumValues, under the file's path.
     */
    public void calculateCheckSumForAppFiles(Long customerId) throws Exception {
        // Exceptions from the query or the checksum step reach the caller, unlike the lookups
        // above.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
        query.addJoin(new Join("MdAppGroupDetails", "MdPackageToAppData", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("MdPackageToAppData", "*"));
        DataObject dataObject = DataAccess.get(query);
        List<String> filePaths = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows("MdPackageToAppData");
        while (rows.hasNext()) {
            String appFileLoc = (String) rows.next().get("APP_FILE_LOC");
            // Null and empty locations are skipped, and a file shared by several app versions is
            // listed once so its checksum is computed once.
            if (appFileLoc != null && !appFileLoc.isEmpty() && !filePaths.contains(appFileLoc)) {
                filePaths.add(appFileLoc);
            }
        }
        // The whole list goes to the checksum utility in one call after the loop; the logged count
        // is the number of distinct paths.
        com.adventnet.sym.server.util.ChecksumUtil.getInstance().calculateChecksumForFiles(filePaths);
        logger.log(Level.INFO, "Checksums of {0} app files of customer {1} calculated", new Object[]{filePaths.size(), customerId});
    }

    /**
     * Package id to its details (PACKAGE_ID, IS_PURCHASED_FROM_PORTAL, PACKAGE_TYPE and its app's
     * IDENTIFIER) from MdPackageToAppGroup and MdAppGroupDetails; packages not found are left out.
     */
    public HashMap getPackageDetailsFromPackageID(List<Long> packageIds) {
        HashMap<Long, org.json.JSONObject> packageDetails = new HashMap<>();
        try {
            // One query fetches package and group rows together; each package row is then paired
            // with its group row in memory.
            DataObject dataObject = getPackagesWithAppGroups(packageIds);
            Iterator<Row> rows = dataObject.getRows("MdPackageToAppGroup");
            while (rows.hasNext()) {
                Row packageRow = rows.next();
                Long packageId = (Long) packageRow.get("PACKAGE_ID");
                Row groupRow = dataObject.getRow("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), packageRow.get("APP_GROUP_ID"), QueryConstants.EQUAL));
                org.json.JSONObject details = new org.json.JSONObject();
                details.put("PACKAGE_ID", packageId);
                // Boolean.TRUE.equals turns a null or false column into false, so the key always
                // holds a boolean.
                details.put("IS_PURCHASED_FROM_PORTAL", Boolean.TRUE.equals(packageRow.get("IS_PURCHASED_FROM_PORTAL")));
                details.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
                // org.json drops a key put with a null value, so a package without a group row has
                // no IDENTIFIER key at all; a null PACKAGE_TYPE is dropped the same way.
                details.put("IDENTIFIER", groupRow == null ? null : groupRow.get("IDENTIFIER"));
                // A package mapped to several groups is put once per row, so the last row read
                // replaces the earlier details.
                packageDetails.put(packageId, details);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the details of packages " + packageIds, ex);
        }
        return packageDetails;
    }

    /**
     * The app update settings the devices' app update policies give the packages, by device, for
     * the Android Enterprise device policy: the device policy rule engine resolves each device's
     * policy per package (BaseAppUpdatePolicyRuleEngine, resource type 120); an app updated at any
     * time gets mode 5 (high priority), one whose updates the administrator distributes gets 6
     * (postponed), and one updated in the policy's window keeps the default mode with the device
     * taking the window (DeploymentWindowTemplate) of its scheduled policy. Devices without a
     * policy for any of the packages are left out.
     */
    public Map<Long, com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel> getAutoUpdateMode(List<Long> resourceIds, List<Long> packageIds) throws Exception {
        Map<Long, com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel> resToAppUpdateMode = new HashMap<>();
        // Empty or null lists return an empty map before the rule engine is called.
        if (resourceIds == null || resourceIds.isEmpty() || packageIds == null || packageIds.isEmpty()) {
            return resToAppUpdateMode;
        }
        // The engine answers status name to package id to the devices whose policy gives that
        // package that status.
        HashMap<String, HashMap<Long, List<Long>>> statusToPackageDevices = com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine
                .getInstance(120).resolvePolicyConflicts(packageIds, resourceIds);
        List<Long> scheduledDevices = new ArrayList<>();
        for (Map.Entry<String, HashMap<Long, List<Long>>> status : statusToPackageDevices.entrySet()) {
            // Anytime maps to 5, ManualDistribution to 6 and Scheduled to 0; any other status key
            // is skipped entirely, so its devices get no entry from it.
            Integer mode = "Anytime".equals(status.getKey()) ? Integer.valueOf(5) : "ManualDistribution".equals(status.getKey()) ? Integer.valueOf(6)
                    : "Scheduled".equals(status.getKey()) ? Integer.valueOf(0) : null;
            if (mode == null) {
                continue;
            }
            // Example: {"Anytime": {30: [100]}, "Scheduled": {31: [100, 101]}} gives device 100
            // modes 30→5 and 31→0, device 101 mode 31→0, and both devices go on the scheduled
            // list.
            for (Map.Entry<Long, List<Long>> packageDevices : status.getValue().entrySet()) {
                for (Long resourceId : packageDevices.getValue()) {
                    com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel model = resToAppUpdateMode.get(resourceId);
                    if (model == null) {
                        model = new com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel();
                        resToAppUpdateMode.put(resourceId, model);
                    }
                    model.setAppToAppUpdateMode(packageDevices.getKey(), mode);
                    // mode is unboxed for the comparison; each scheduled device is listed once
                    // however many packages it has, since the window is kept per device, not per
                    // package.
                    if (mode == 0 && !scheduledDevices.contains(resourceId)) {
                        scheduledDevices.add(resourceId);
                    }
                }
            }
        }
        if (!scheduledDevices.isEmpty()) {
            // Only scheduled devices need a window, so the query runs only when there is at least
            // one; it joins each device's recent profile collection to its update configuration
            // and deployment window.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            query.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdateConfigDetails", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate", new String[]{"DEPLOYMENT_TEMPLATE_ID"}, new String[]{"DEPLOYMENT_TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
            query.addSelectColumn(Column.getColumn("AutoAppUpdateConfigToCollection", "*"));
            query.addSelectColumn(Column.getColumn("DeploymentWindowTemplate", "*"));
            // Profile rows marked for delete are excluded, and the POLICY_TYPE filter is why
            // AutoAppUpdateConfigDetails is joined though none of its columns are selected.
            query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), scheduledDevices.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "POLICY_TYPE"), com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants.PolicyType.SCHEDULED, QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            Iterator<Row> rows = dataObject.getRows("RecentProfileForResource");
            while (rows.hasNext()) {
                Row profileRow = rows.next();
                com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel model = resToAppUpdateMode.get((Long) profileRow.get("RESOURCE_ID"));
                // The policy and window rows are found in the fetched data object by COLLECTION_ID
                // and DEPLOYMENT_TEMPLATE_ID; a missing policy row leaves the window row null and
                // the device untouched.
                Row policyRow = dataObject.getRow("AutoAppUpdateConfigToCollection", new Criteria(Column.getColumn("AutoAppUpdateConfigToCollection", "COLLECTION_ID"), profileRow.get("COLLECTION_ID"), QueryConstants.EQUAL));
                Row windowRow = policyRow == null ? null : dataObject.getRow("DeploymentWindowTemplate", new Criteria(Column.getColumn("DeploymentWindowTemplate", "DEPLOYMENT_TEMPLATE_ID"), policyRow.get("DEPLOYMENT_TEMPLATE_ID"), QueryConstants.EQUAL));
                // Rows keep writing the window until one gives a start time; after that, later
                // scheduled profiles of the same device are ignored.
                if (model != null && windowRow != null && model.getWindowStartTime() == null) {
                    // Values are read as Number and widened to long so either integer column type
                    // works; a null start or end stays null.
                    model.setWindowStartTime(windowRow.get("WINDOW_START_TIME") == null ? null : ((Number) windowRow.get("WINDOW_START_TIME")).longValue());
                    model.setWindowEndTime(windowRow.get("WINDOW_END_TIME") == null ? null : ((Number) windowRow.get("WINDOW_END_TIME")).longValue());
                    model.setTimeZone((String) windowRow.get("TIME_ZONE"));
                }
            }
        }
        return resToAppUpdateMode;
    }
}
