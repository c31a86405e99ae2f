/*
 * Subclasses name the catalog table, optionally a separate table for IS_UPDATE_AVAILABLE, and the
 * resource type; every query and update here is built from those names. The main path is
 * handleAppUpdatesForResourceBasedOnPolicy: the rule engine for the resource type groups the
 * resources by policy kind, and each group gets its approved app and version status through one
 * bulk UpdateQuery. Resources under a maintenance window are narrowed by
 * getResourceListForWhichTheAppToBeScheduled, flagged and removed from the list to distribute.
 * Writes go through criteria-based UpdateQuery, so no catalog rows are loaded to change them.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the group, user and device catalogs share: a catalog table keyed by RESOURCE_ID and
 * APP_GROUP_ID with the approved app (APPROVED_APP_ID), its status (APPROVED_VERSION_STATUS) and
 * the distributed app (PUBLISHED_APP_ID), and a flag IS_UPDATE_AVAILABLE for an update that waits
 * for the maintenance window. Status values: 1 no policy, 2 scheduled, 5 anytime, 6 manual.
 */
abstract class AppCatalogUpdatesHandler implements AppUpdatesToResourceInterface {

    protected Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    /**
     * The catalog table of the resource type.
     */
    protected abstract String getCatalogTable();

    /**
     * The table holding IS_UPDATE_AVAILABLE for a catalog entry.
     */
    protected String getUpdateAvailableTable() {
        // Defaults to the catalog table itself; when a subclass returns another table, the
        // scheduling query joins it on RESOURCE_ID and APP_GROUP_ID.
        return getCatalogTable();
    }

    /**
     * The resource type the rule engine resolves policies for.
     */
    protected abstract int getResourceType();

    /**
     * Extra condition on the entries whose version status an association change may set; null
     * for none. An entry whose approved app is already the distributed one has no update to
     * give a status to.
     */
    protected Criteria getAssociateVersionStatusUpdateCriteria() {
        // Example: approved null matches; approved 8 with published 7 matches; approved 7 with
        // published 7 does not, so that entry keeps its status.
        return new Criteria(Column.getColumn(getCatalogTable(), "APPROVED_APP_ID"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(getCatalogTable(), "APPROVED_APP_ID"), Column.getColumn(getCatalogTable(), "PUBLISHED_APP_ID"), QueryConstants.NOT_EQUAL));
    }

    protected Criteria getCriteria(Long appGroupId, List resourceList) {
        // The resource list must not be null, since it is turned into an array for the IN
        // condition.
        return new Criteria(Column.getColumn(getCatalogTable(), "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(getCatalogTable(), "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
    }

    /**
     * Entries of the app group whose distributed version belongs to one of the release labels.
     */
    protected Criteria getAppGroupReleaseLabelCriteria(Long appGroupId, List releaseLabelIds) throws DataAccessException {
        // Versions of the group that belong to collections tagged with any of the labels.
        List<Long> appIds = getAppIdsOfReleaseLabels(appGroupId, releaseLabelIds);
        return new Criteria(Column.getColumn(getCatalogTable(), "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(getCatalogTable(), "PUBLISHED_APP_ID"), appIds.isEmpty() ? new Long[]{-1L} : appIds.toArray(), QueryConstants.IN));
    }

    /**
     * A null app group drops the group condition, giving app ids across all groups for the labels,
     * as used by getResourcesWhichHasUpdatesForGivenApp.
     */
    private List<Long> getAppIdsOfReleaseLabels(Long appGroupId, Collection releaseLabelIds) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AppGroupToCollection"));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), releaseLabelIds.toArray(), QueryConstants.IN);
        if (appGroupId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        List<Long> appIds = new ArrayList<>();
        // An app in several matching collections is added once per collection; repeats only repeat
        // values in the later IN lists.
        Iterator<Row> rows = DataAccess.get(query).getRows("MdAppToCollection");
        while (rows.hasNext()) {
            appIds.add((Long) rows.next().get("APP_ID"));
        }
        return appIds;
    }

    /**
     * Sets the approved app and its status of the entries the criteria selects; a null value
     * leaves its column as it is.
     */
    protected void updateApprovedAppIdAndItsStatus(Criteria criteria, Long appId, Integer status) throws DataAccessException {
        // With nothing to set, no UpdateQuery is issued at all.
        if (appId == null && status == null) {
            return;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl(getCatalogTable());
        if (appId != null) {
            updateQuery.setUpdateColumn("APPROVED_APP_ID", appId);
        }
        if (status != null) {
            updateQuery.setUpdateColumn("APPROVED_VERSION_STATUS", status);
        }
        updateQuery.setCriteria(criteria);
        DataAccess.update(updateQuery);
    }

    /**
     * Flags an update as waiting for the maintenance window on the resources' entries of the app
     * group.
     */
    protected void setIsUpdateAvailable(Long appGroupId, List<Long> resourceList) throws DataAccessException {
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        // Written to the update-available table, which may be a different table from the catalog.
        UpdateQuery updateQuery = new UpdateQueryImpl(getUpdateAvailableTable());
        updateQuery.setUpdateColumn("IS_UPDATE_AVAILABLE", Boolean.TRUE);
        updateQuery.setCriteria(new Criteria(Column.getColumn(getUpdateAvailableTable(), "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(getUpdateAvailableTable(), "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)));
        DataAccess.update(updateQuery);
    }

    @Override
    public Collection<Long> getResourcesWhichHasUpdatesForGivenApp(List<Long> packageIds, Optional<Collection<Long>> releaseLabelIds) throws Exception {
        // A set, so a resource with several matching entries is returned once; null or empty
        // package ids give an empty set without a query.
        Set<Long> resourceIds = new HashSet<>();
        if (packageIds == null || packageIds.isEmpty()) {
            return resourceIds;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(getCatalogTable()));
        query.addJoin(new Join(getCatalogTable(), "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(getCatalogTable(), "*"));
        Criteria criteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);
        // A null or empty Optional means no release label filter.
        if (releaseLabelIds != null && releaseLabelIds.isPresent()) {
            List<Long> appIds = getAppIdsOfReleaseLabels(null, releaseLabelIds.get());
            criteria = criteria.and(new Criteria(Column.getColumn(getCatalogTable(), "PUBLISHED_APP_ID"), appIds.isEmpty() ? new Long[]{-1L} : appIds.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        Iterator<Row> rows = DataAccess.get(query).getRows(getCatalogTable());
        while (rows.hasNext()) {
            resourceIds.add((Long) rows.next().get("RESOURCE_ID"));
        }
        return resourceIds;
    }

    @Override
    public void updateApprovedAppVersionStatus(HashMap<Long, List<Long>> packageToResources, Integer status) throws Exception {
        if (packageToResources == null) {
            return;
        }
        for (Long packageId : packageToResources.keySet()) {
            List<Long> resources = packageToResources.get(packageId);
            // Each package's app group is read from MdPackageToAppGroup; packages with no group
            // row, or with a null or empty resource list, are skipped.
            DataObject groupDO = DataAccess.get("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
            if (groupDO.isEmpty() || resources == null || resources.isEmpty()) {
                continue;
            }
            // Only the first app group found for the package is used.
            Criteria criteria = getCriteria((Long) groupDO.getFirstValue("MdPackageToAppGroup", "APP_GROUP_ID"), resources);
            // The subclass's extra condition is added when present, so with the default one
            // entries already on the distributed app keep their status.
            Criteria extra = getAssociateVersionStatusUpdateCriteria();
            updateApprovedAppIdAndItsStatus(extra == null ? criteria : criteria.and(extra), null, status);
            logger.log(Level.INFO, "Approved version status {0} set for package {1} on resources {2}", new Object[]{status, packageId, resources});
        }
    }

    /**
     * Entries of the resources whose approved app is from another collection of the profile, or
     * whose update for this collection already waits.
     */
    @Override
    public List<Long> getResourceListForWhichTheAppToBeScheduled(List resourceList, Long profileId, Long collectionID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(getCatalogTable()));
        // Join only when IS_UPDATE_AVAILABLE lives in its own table.
        if (!getUpdateAvailableTable().equals(getCatalogTable())) {
            query.addJoin(new Join(getCatalogTable(), getUpdateAvailableTable(), new String[]{"RESOURCE_ID", "APP_GROUP_ID"}, new String[]{"RESOURCE_ID", "APP_GROUP_ID"}, Join.INNER_JOIN));
        }
        // Links each entry's approved app to its collections and those to the profile's
        // collections.
        query.addJoin(new Join(getCatalogTable(), "MdAppToCollection", new String[]{"APPROVED_APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        // Example with collectionID 12: an approved app in the profile's collection 11 qualifies;
        // one in collection 12 qualifies only if IS_UPDATE_AVAILABLE is TRUE.
        Criteria otherCollection = new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionID, QueryConstants.NOT_EQUAL);
        Criteria pendingForThis = new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(getUpdateAvailableTable(), "IS_UPDATE_AVAILABLE"), Boolean.TRUE, QueryConstants.EQUAL));
        query.setCriteria(new Criteria(Column.getColumn(getCatalogTable(), "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, QueryConstants.EQUAL))
                .and(otherCollection.or(pendingForThis)));
        query.addSelectColumn(Column.getColumn(getCatalogTable(), "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn(getCatalogTable(), "APP_GROUP_ID"));
        List<Long> scheduleList = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(query).getRows(getCatalogTable());
        // One resource can match through several rows; the contains check keeps it once, in
        // first-seen order.
        while (rows.hasNext()) {
            Long resourceId = (Long) rows.next().get("RESOURCE_ID");
            if (!scheduleList.contains(resourceId)) {
                scheduleList.add(resourceId);
            }
        }
        return scheduleList;
    }

    /**
     * Unless the update is forced or already a scheduled run (props forceUpdate, isSchedule), the
     * resources' policies decide: without a policy or with an anytime policy the new version goes
     * out now (status 1 or 5); with a manual one it waits for the administrator (6); with a
     * maintenance window it is approved with status 2 and, where it must wait, flagged and left
     * out of the distribution.
     */
    @Override
    public HashMap handleAppUpdatesForResourceBasedOnPolicy(List resourceList, Long profileID, Long collectionID, Properties props) throws Exception {
        logger.log(Level.INFO, "handleAppUpdatesForResourceBasedOnPolicy for type {0} with props {1} for resourceList {2} profile Id {3} collection Id {4}",
                new Object[]{getResourceType(), props, resourceList, profileID, collectionID});
        // Starts from a copy holding every resource, so the caller's list is not changed; manual
        // and scheduled resources are removed from it below.
        List<Long> notScheduled = new ArrayList<>(resourceList);
        List<Long> scheduled = new ArrayList<>();
        // A missing prop becomes the text "null", which parses as false, so the policy branch runs
        // unless one of the props is "true" (any case).
        if (!Boolean.valueOf(String.valueOf(props.get("forceUpdate"))) && !Boolean.valueOf(String.valueOf(props.get("isSchedule")))) {
            Long packageId = AppsUtil.getInstance().getPackageIdFromCollectionId(collectionID);
            Long appGroupId = MDMUtil.getInstance().getAppGroupIDFromCollection(collectionID);
            Long appId = MDMUtil.getInstance().getAppIdFromCollectionId(collectionID);
            // The engine returns, per policy kind, a map from package id to the resources it
            // applies to; only this collection's package is asked about.
            HashMap<String, HashMap<Long, List<Long>>> policyMap = BaseAppUpdatePolicyRuleEngine.getInstance(getResourceType()).resolvePolicyConflicts(Arrays.asList(packageId), resourceList);
            List<Long> withoutPolicy = getBucket(policyMap, "PolicyNotAssociated", packageId);
            List<Long> anytime = getBucket(policyMap, "Anytime", packageId);
            List<Long> manual = getBucket(policyMap, "ManualDistribution", packageId);
            List<Long> maintenanceWindow = getBucket(policyMap, "Scheduled", packageId);
            // Resources without a policy get this collection's app approved with status 1 and stay
            // in the distribution list.
            if (withoutPolicy != null) {
                updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, withoutPolicy), appId, 1);
            }
            if (anytime != null) {
                updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, anytime), appId, 5);
            }
            // Manual policy sets status 6 but leaves the approved app unchanged, and those
            // resources are not distributed now.
            if (manual != null) {
                updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, manual), null, 6);
                notScheduled.removeAll(manual);
            }
            if (maintenanceWindow != null) {
                // Must run before the update on the next line: the query reads each entry's
                // current APPROVED_APP_ID, which that update overwrites with this collection's
                // app.
                scheduled = getResourceListForWhichTheAppToBeScheduled(maintenanceWindow, profileID, collectionID);
                updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, maintenanceWindow), appId, 2);
                // Only the resources that must wait are flagged; the others in this group get
                // status 2 and the new app but are still distributed now. Example: resources a, b,
                // c with b manual and c waiting return notScheduled [a] and scheduled [c].
                setIsUpdateAvailable(appGroupId, scheduled);
                notScheduled.removeAll(scheduled);
            }
        }
        HashMap<String, List<Long>> returnMap = new HashMap<>();
        returnMap.put("notScheduledList", notScheduled);
        returnMap.put("scheduledList", scheduled);
        return returnMap;
    }

    private List<Long> getBucket(HashMap<String, HashMap<Long, List<Long>>> policyMap, String status, Long packageId) {
        // Null when the map or the policy kind is missing, or when that kind has no entry for the
        // package.
        return policyMap != null && policyMap.containsKey(status) ? policyMap.get(status).get(packageId) : null;
    }

    @Override
    public void associateAppUpdateForResource(List releaseLabelIds, Long appGroupId, Long associateAppId) throws Exception {
        // The status column is left as it is because a null status is passed.
        updateApprovedAppIdAndItsStatus(getAppGroupReleaseLabelCriteria(appGroupId, releaseLabelIds), associateAppId, null);
    }
}
