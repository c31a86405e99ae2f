/*
 * For the given packages, finds the customer's devices that have those packages' apps in their
 * catalog and asks the rule engine which of them fall under an anytime policy. For each package in
 * that bucket, it sends the current version right away. The current version is found through the
 * package's app group, the group's collections and the profile's recent collection. Devices whose
 * catalog entry already reports that app as installed are dropped. The remaining devices get
 * approved status 5 and an InstallApplication association of that collection. Each step returns
 * quietly when there are no packages, no candidates, no anytime bucket or no version.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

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
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Distributes the current version of updated apps at once to the devices whose app update
 * policy lets them update at any time (the rule engine's "Anytime" devices). A package's current
 * version is the recent collection of its app's profile; a device already holding that version
 * (INSTALLED_APP_ID) is left out.
 */
public class AnytimeAppUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppUpdateMgmtLogger");
    /**
     * Written as APPROVED_VERSION_STATUS, the same value the catalog handlers use for the anytime
     * bucket.
     */
    private static final int ANYTIME_STATUS = 5;

    /**
     * The candidates are the customer's devices whose catalog holds the packages' apps; when
     * resources are given, only those devices and the device members of those groups.
     */
    public void executeAnytimeDistribution(List<Long> packageIds, Long customerId, List<Long> resourceIds) throws Exception {
        if (packageIds == null || packageIds.isEmpty()) {
            return;
        }
        List<Long> devices = getCandidateDevices(packageIds, customerId, resourceIds);
        LOGGER.log(Level.INFO, "Anytime distribution for packages {0} of customer {1} on devices {2}", new Object[]{packageIds, customerId, devices});
        if (devices.isEmpty()) {
            return;
        }
        // The engine splits the devices into named buckets per package. Only the "Anytime" bucket
        // is used here, and devices in other buckets are left alone. The 120 is the same value
        // passed below as group member type and profile origin.
        HashMap<String, HashMap<Long, List<Long>>> policyMap = BaseAppUpdatePolicyRuleEngine.getInstance(120).resolvePolicyConflicts(packageIds, devices);
        HashMap<Long, List<Long>> anytime = policyMap == null ? null : policyMap.get("Anytime");
        if (anytime == null) {
            return;
        }
        for (Long packageId : anytime.keySet()) {
            // The list is passed through a LinkedHashSet to drop duplicate ids while keeping their
            // order, and it is copied because distributeCurrentVersion removes entries from it;
            // for example [7, 9, 7] becomes [7, 9].
            distributeCurrentVersion(packageId, new ArrayList<>(new LinkedHashSet<>(anytime.get(packageId))), customerId);
        }
    }

    private void distributeCurrentVersion(Long packageId, List<Long> devices, Long customerId) throws Exception {
        // A package without an app group mapping has nothing to send.
        DataObject groupDO = DataAccess.get("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
        if (groupDO.isEmpty()) {
            return;
        }
        Long appGroupId = (Long) groupDO.getFirstValue("MdPackageToAppGroup", "APP_GROUP_ID");

        // The inner joins keep only the collections of the app group that are also their profile's
        // recent collection, and then fetch that collection's app. If several rows match, only the
        // first row is used, for both the collection and the app.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AppGroupToCollection"));
        query.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ProfileToCollection", "RecentProfileToColln", new String[]{"PROFILE_ID", "COLLECTION_ID"}, new String[]{"PROFILE_ID", "COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RecentProfileToColln", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
        DataObject versionDO = DataAccess.get(query);
        if (versionDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No distributed version of package {0} to send", packageId);
            return;
        }
        Row recentRow = versionDO.getFirstRow("RecentProfileToColln");
        Long profileId = (Long) recentRow.get("PROFILE_ID");
        Long collectionId = (Long) recentRow.get("COLLECTION_ID");
        Long appId = (Long) versionDO.getFirstValue("MdAppToCollection", "APP_ID");

        // Catalog entries of the app group where INSTALLED_APP_ID already equals the current app
        // mark devices that are up to date; for example devices [7, 9], with 9 already on the app,
        // leave [7].
        DataObject upToDateDO = DataAccess.get("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), devices.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"), appId, QueryConstants.EQUAL)));
        Iterator<Row> upToDate = upToDateDO.getRows("MdAppCatalogToResource");
        while (upToDate.hasNext()) {
            // get returns Object, so List.remove(Object) is chosen and the id is removed by value,
            // not by index.
            devices.remove(upToDate.next().get("RESOURCE_ID"));
        }
        if (devices.isEmpty()) {
            return;
        }

        AppUpdatesToDeviceHandler deviceHandler = new AppUpdatesToDeviceHandler();
        // The approval is written only for the devices that remain, and before the association,
        // with the current app and status 5.
        deviceHandler.updateApprovedAppIdAndItsStatus(deviceHandler.getCriteria(appGroupId, devices), appId, ANYTIME_STATUS);

        // A single profile mapped to its recent collection is associated with the devices as
        // individual resources (isGroup false) using the InstallApplication command.
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        profileCollectionMap.put(profileId, collectionId);
        Properties properties = new Properties();
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", devices);
        properties.put("commandName", "InstallApplication");
        properties.put("customerId", customerId);
        properties.put("isAppConfig", false);
        properties.put("isGroup", false);
        properties.put("profileOriginInt", 120);
        ProfileAssociateHandler.associateCollectionForResource(properties);
        LOGGER.log(Level.INFO, "Version {0} (collection {1}) of package {2} sent to devices {3}", new Object[]{appId, collectionId, packageId, devices});
    }

    /**
     * Collects the catalog entries of any of the packages' app groups for resources of the
     * customer. The LinkedHashSet collapses a device that matches several packages into one entry,
     * in first-seen order.
     */
    private List<Long> getCandidateDevices(List<Long> packageIds, Long customerId, List<Long> resourceIds) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
        query.addJoin(new Join("MdAppCatalogToResource", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppCatalogToResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
        Criteria criteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // A null list means no narrowing. An empty list gives an empty scope, so no devices are
        // returned. Otherwise the scope is the given ids plus the member ids MDMGroupHandler
        // returns for them.
        if (resourceIds != null) {
            Set<Long> scope = new LinkedHashSet<>(resourceIds);
            if (!resourceIds.isEmpty()) {
                scope.addAll(MDMGroupHandler.getMemberIdListForGroups(resourceIds, 120));
            }
            if (scope.isEmpty()) {
                return new ArrayList<>();
            }
            criteria = criteria.and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), scope.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        Set<Long> devices = new LinkedHashSet<>();
        Iterator<Row> rows = DataAccess.get(query).getRows("MdAppCatalogToResource");
        while (rows.hasNext()) {
            devices.add((Long) rows.next().get("RESOURCE_ID"));
        }
        return new ArrayList<>(devices);
    }
}
