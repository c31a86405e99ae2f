/*
 * Applies app update policies to users, following the group flow with MdAppCatalogToUser as the
 * catalog table. When neither forceUpdate nor isSchedule is true, the rule engine sorts the users
 * by policy for the collection's package. Users without a policy get status 1 and anytime users
 * get status 5. Maintenance-window users get status 2 with the collection's app, and those the
 * scheduling query selects are flagged and moved to the scheduled list. Each call works only from
 * its arguments; no state is kept between calls.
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

public class AFWAppUpdatesToUserHandler extends AppUpdatesToUserHandler {

    /**
     * Selects users from resourceList whose catalog entry in the profile either approves an app
     * from another of its collections or approves this collection's app with IS_UPDATE_AVAILABLE
     * set. The list is empty when nothing matches.
     */
    @Override
    public List<Long> getResourceListForWhichTheAppToBeScheduled(List resourceList, Long profileId, Long collectionID) throws Exception {
        List<Long> scheduleList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppCatalogToUser"));
        // The two joins resolve the approved app to its collection and that collection to its
        // profile, so the profile and collection filters below can apply.
        selectQuery.addJoin(new Join("MdAppCatalogToUser", "MdAppToCollection", new String[]{"APPROVED_APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MdAppToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        Criteria cResIDs = new Criteria(Column.getColumn("MdAppCatalogToUser", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
        Criteria cProfileID = new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
        Criteria cCollectionIDinProfile = new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionID, QueryConstants.NOT_EQUAL);
        Criteria cUpdateAvailable = new Criteria(Column.getColumn("MdAppCatalogToUser", "IS_UPDATE_AVAILABLE"), true, QueryConstants.EQUAL);
        Criteria cCollectionIDinAppCollection = new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);

        // Approved app from another collection of the profile, or an update already pending for this collection
        Criteria criteria=cResIDs.and(cProfileID).and(cCollectionIDinProfile.or(cUpdateAvailable.and(cCollectionIDinAppCollection)));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("MdAppCatalogToUser", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("MdAppCatalogToUser", "APP_GROUP_ID"));

        // Only RESOURCE_ID and APP_GROUP_ID are fetched; the ids come from the user catalog rows.
        DataObject dataObject = DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("MdAppCatalogToUser");
            scheduleList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return scheduleList;
    }

    /**
     * Returns null, giving no extra criteria for the associate version status update.
     */
    @Override
    protected Criteria getAssociateVersionStatusUpdateCriteria() {
        return null;
    }

    /**
     * Returns scheduledList and notScheduledList for the given users. If forceUpdate or isSchedule
     * reads as true, after String.valueOf and a case-insensitive Boolean.valueOf, no policy work
     * happens and every user is returned not scheduled.
     */
    @Override
    public HashMap handleAppUpdatesForResourceBasedOnPolicy(List resourceList, Long profileID, Long collectionID, Properties props) throws Exception {

        logger.log(Level.INFO, "handleAppUpdatesForResourceBasedOnPolicy AFW User called with props {0} for resourceList {1} profile Id {2} collection Id {3}", new Object[]{props, resourceList, profileID, collectionID});
        // A copy of the input, so scheduled users can be removed without changing resourceList.
        List<Long> notScheduledDevices = new ArrayList<>(resourceList);
        List<Long> scheduledDeviceList = new ArrayList<>();

        if (!Boolean.valueOf(String.valueOf(props.get("forceUpdate"))) && !Boolean.valueOf(String.valueOf(props.get("isSchedule")))) {

            Long packageId = AppsUtil.getInstance().getPackageIdFromCollectionId(collectionID);
            Long appGroupId = MDMUtil.getInstance().getAppGroupIDFromCollection(collectionID);
            Long appId = MDMUtil.getInstance().getAppIDFromCollection(collectionID);
           
            // Only one package is resolved, so each category in the result holds at most this
            // package's users.
            HashMap<String, HashMap<Long, List<Long>>> policyMap = BaseAppUpdatePolicyRuleEngine.getInstance(2, new AFWManualDistributionStrategy()).resolvePolicyConflicts(Arrays.asList(packageId), resourceList);

            if (policyMap != null && !policyMap.isEmpty()) {

                // A category missing from the map, or one without this package, leaves the list
                // null so its update is skipped.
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
                    // Runs before the status update passes appId, so it reads the catalog rows as
                    // they are before it.
                    scheduledDeviceList = getResourceListForWhichTheAppToBeScheduled(maintenanceWindowDevices, profileID, collectionID);
                    // Every maintenance-window user is written with status 2 and the collection's
                    // app id, scheduled or not.
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, maintenanceWindowDevices), appId, 2);
                    setIsUpdateAvailable(appGroupId, scheduledDeviceList);
                    // Example: input [21,22,23] with window users [22,23], where the query returns
                    // [23], leaves not-scheduled [21,22] and scheduled [23].
                    notScheduledDevices.removeAll(scheduledDeviceList);

                }

            }

        }

        // scheduledList is empty unless the maintenance-window branch ran and found users.
        HashMap<String, List<Long>> returnMap = new HashMap<>();
        returnMap.put("notScheduledList", notScheduledDevices);
        returnMap.put("scheduledList", scheduledDeviceList);
        logger.log(Level.INFO, "scheduleAppUpdatesForResourceBasedOnPolicy post processing data {0}", returnMap);
        return returnMap;
    }

}
