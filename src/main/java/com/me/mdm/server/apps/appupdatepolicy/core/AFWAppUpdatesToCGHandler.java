/*
 * Applies app update policies to groups, following the device flow with MdAppCatalogToGroup as the
 * catalog table. Only when neither forceUpdate nor isSchedule is true does the rule engine split
 * the groups by policy for the collection's package. Each split then gets its status written, and
 * maintenance-window groups are filtered to those needing deferral, flagged and moved to the
 * scheduled list. Nothing is collected for a later device policy update, so each call stands
 * alone.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.AFWManualDistributionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class AFWAppUpdatesToCGHandler extends AppUpdateToCGHandler {
    /**
     * Returns the group resources whose catalog entry under the profile either approves an app
     * from another collection of that profile or approves this collection's app with an update
     * flagged. Unlike the device query, IS_UPDATE_AVAILABLE is read from the group catalog table
     * itself, so no extension join is needed.
     */
    @Override
    public List<Long> getResourceListForWhichTheAppToBeScheduled(final List resourceList, final Long profileId,
                                                                 final Long collectionID) throws Exception {
        List<Long> scheduleList=new ArrayList<>();
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("MdAppCatalogToGroup"));
        // APPROVED_APP_ID links each group entry to its approved app's collection, which
        // ProfileToCollection ties to a profile.
        selectQuery.addJoin(new Join("MdAppCatalogToGroup","MdAppToCollection",new String[]{"APPROVED_APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MdAppToCollection","ProfileToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));

        Criteria cResIDs=new Criteria(Column.getColumn("MdAppCatalogToGroup","RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN);
        Criteria cProfileID=new Criteria(Column.getColumn("ProfileToCollection","PROFILE_ID"),profileId,QueryConstants.EQUAL);
        Criteria cCollectionIDinProfile=new Criteria(Column.getColumn("ProfileToCollection","COLLECTION_ID"),collectionID,QueryConstants.NOT_EQUAL);
        Criteria cUpdateAvailable=new Criteria(Column.getColumn("MdAppCatalogToGroup","IS_UPDATE_AVAILABLE"),true,QueryConstants.EQUAL);
        Criteria cCollectionIDinAppCollection=new Criteria(Column.getColumn("MdAppToCollection","COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
        // Approved app from another collection of the profile, or an update already pending for this collection
        Criteria criteria = cResIDs.and(cProfileID).and(cCollectionIDinProfile.or(cCollectionIDinAppCollection.and(cUpdateAvailable)));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("MdAppCatalogToGroup","RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("MdAppCatalogToGroup","APP_GROUP_ID"));
        // The result stays empty when no row matches; only RESOURCE_ID values of the group catalog
        // rows are returned.
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("MdAppCatalogToGroup");
            scheduleList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return scheduleList;

    }

    /**
     * No extra criteria (null) are supplied for the associate version status update.
     */
    @Override
    protected Criteria getAssociateVersionStatusUpdateCriteria() {
        return null;
    }

    /**
     * Splits the input resources into scheduled and not-scheduled lists for this collection. A
     * true forceUpdate or isSchedule, compared case-insensitively after String.valueOf, skips all
     * work, so every resource comes back not scheduled; a missing key counts as false.
     */
    @Override
    public HashMap handleAppUpdatesForResourceBasedOnPolicy(List resourceList, Long profileID, Long collectionID, Properties props) throws Exception {

        logger.log(Level.INFO, "handleAppUpdatesForResourceBasedOnPolicy AFW CG called with props {0} for resourceList {1} profile Id {2} collection Id {3}", new Object[]{props, resourceList, profileID, collectionID});
        // Copied so that removals never touch the caller's list.
        List<Long> notScheduledDevices = new ArrayList<>(resourceList);
        List<Long> scheduledDeviceList = new ArrayList<>();

        if (!Boolean.valueOf(String.valueOf(props.get("forceUpdate"))) && !Boolean.valueOf(String.valueOf(props.get("isSchedule")))) {

            Long packageId = AppsUtil.getInstance().getPackageIdFromCollectionId(collectionID);
            Long appGroupId = MDMUtil.getInstance().getAppGroupIDFromCollection(collectionID);
            Long appId = MDMUtil.getInstance().getAppIDFromCollection(collectionID);

            // The engine returns policy category, then package id, then resource ids, for the
            // single package given.
            HashMap<String, HashMap<Long, List<Long>>> policyMap = BaseAppUpdatePolicyRuleEngine.getInstance(101, new AFWManualDistributionStrategy()).resolvePolicyConflicts(Arrays.asList(packageId), resourceList);

            if (policyMap != null && !policyMap.isEmpty()) {

                // Missing categories or packages give null, which skips the matching update.
                List<Long> devicesWithoutPolicy = policyMap.containsKey("PolicyNotAssociated") ? policyMap.get("PolicyNotAssociated").getOrDefault(packageId, null) : null;
                List<Long> anytimeDevices = policyMap.containsKey("Anytime") ? policyMap.get("Anytime").getOrDefault(packageId, null) : null;
                List<Long> maintenanceWindowDevices = policyMap.containsKey("Scheduled") ? policyMap.get("Scheduled").getOrDefault(packageId, null) : null;

                if (devicesWithoutPolicy != null) {
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, devicesWithoutPolicy), null, 1);
                }

                if (anytimeDevices != null) {
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, anytimeDevices), null, 5);
                }

                // Resources restricted to a maintenance window are scheduled
                if (maintenanceWindowDevices != null) {
                    // Queried before the update below passes appId, so it sees the catalog rows as
                    // they were.
                    scheduledDeviceList = getResourceListForWhichTheAppToBeScheduled(maintenanceWindowDevices, profileID, collectionID);
                    // All maintenance-window resources get status 2 and this collection's app id,
                    // including those the query did not select.
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, maintenanceWindowDevices), appId, 2);
                    setIsUpdateAvailable(appGroupId, scheduledDeviceList);
                    // Example: input [7,8] with window resources [8] that the query returns as [8]
                    // gives not-scheduled [7] and scheduled [8].
                    notScheduledDevices.removeAll(scheduledDeviceList);
                }

            }

        }

        // scheduledList is empty unless maintenance-window resources were found.
        HashMap<String, List<Long>> returnMap = new HashMap<>();
        returnMap.put("notScheduledList", notScheduledDevices);
        returnMap.put("scheduledList", scheduledDeviceList);
        logger.log(Level.INFO, "scheduleAppUpdatesForResourceBasedOnPolicy post processing data {0}", returnMap);
        return returnMap;
    }

}
