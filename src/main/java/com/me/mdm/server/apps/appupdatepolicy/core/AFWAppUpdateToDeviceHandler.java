/*
 * Applies app update policies to managed Android devices. The rule engine sorts the devices into
 * no policy, anytime and maintenance-window groups for the collection's package, and each group
 * gets its own approved-app and status update. The result splits the input into scheduled and
 * not-scheduled lists. Maintenance-window devices that need deferral are flagged with
 * setIsUpdateAvailable, and their resource ids and package id go into two instance sets.
 * updateDevicePolicy queues those collected ids later, so it must run after
 * handleAppUpdatesForResourceBasedOnPolicy on the same instance.
 * invokeDevicePolicyUpdateBasedOnAndroidMgmtType pushes app updates to devices grouped by Android
 * management type.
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
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy.AFWManualDistributionStrategy;
import com.me.mdm.server.factory.android.GoogleMgmtFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class AFWAppUpdateToDeviceHandler extends AppUpdatesToDeviceHandler {

    public static final String AFW_DEVICE_POLICY_UPDATE="AFW_DEVICE_POLICY_UPDATE";

    /**
     * Package ids whose maintenance-window devices were scheduled. It grows across calls on this
     * instance and is read by updateDevicePolicy; being a set, a package handled twice is kept
     * once.
     */
    Collection<Long> packageIds = new HashSet<Long>();
    /**
     * Resource ids scheduled for a maintenance window, collected alongside packageIds; a device
     * scheduled in several calls appears once.
     */
    Collection<Long> resourceIds = new HashSet<Long>();

    /**
     * Returns the devices in resourceList that have a catalog entry under the given profile where
     * one of two things holds: the approved app sits in a different collection of that profile, or
     * the approved app is in this collection and an update is already flagged. An empty list comes
     * back when no row matches.
     */
    @Override
    public List<Long> getResourceListForWhichTheAppToBeScheduled(final List resourceList, final Long profileId,
                                                                 final Long collectionID) throws Exception {
        List<Long> scheduleList=new ArrayList<>();
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
        // The extension table supplies IS_UPDATE_AVAILABLE per device and app group, so the join
        // uses both key columns.
        selectQuery.addJoin(new Join("MdAppCatalogToResource","MdAppCatalogToResourceExtn",new String[]{"RESOURCE_ID","APP_GROUP_ID"},new String[]{"RESOURCE_ID","APP_GROUP_ID"},Join.INNER_JOIN));

        // Joining APPROVED_APP_ID to APP_ID ties each catalog row to the collection holding its
        // approved app, and ProfileToCollection then links that collection to its profile.
        selectQuery.addJoin(new Join("MdAppCatalogToResource","MdAppToCollection",new String[]{"APPROVED_APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MdAppToCollection","ProfileToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));

        Criteria cResIDs=new Criteria(Column.getColumn("MdAppCatalogToResource","RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN);
        Criteria cProfileID=new Criteria(Column.getColumn("ProfileToCollection","PROFILE_ID"),profileId,QueryConstants.EQUAL);
        Criteria cCollectionIDinProfile=new Criteria(Column.getColumn("ProfileToCollection","COLLECTION_ID"),collectionID,QueryConstants.NOT_EQUAL);
        Criteria cUpdateAvailable=new Criteria(Column.getColumn("MdAppCatalogToResourceExtn","IS_UPDATE_AVAILABLE"),true,QueryConstants.EQUAL);
        Criteria cCollectionIDinAppCollection=new Criteria(Column.getColumn("MdAppToCollection","COLLECTION_ID"),collectionID,QueryConstants.EQUAL);

        // Approved app from another collection of the profile, or an update already pending for this collection
        Criteria criteria = cResIDs.and(cProfileID).and(cCollectionIDinProfile.or(cUpdateAvailable.and(cCollectionIDinAppCollection)));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("MdAppCatalogToResource","RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("MdAppCatalogToResource","APP_GROUP_ID"));

        // Only RESOURCE_ID and APP_GROUP_ID are selected, and the returned ids are read from the
        // base table's rows.
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("MdAppCatalogToResource");
            scheduleList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return scheduleList;

    }

    /**
     * Supplies no extra criteria (null) for the associate version status update.
     */
    @Override
    protected Criteria getAssociateVersionStatusUpdateCriteria() {
        return null;
    }

    /**
     * Decides how the collection's app update reaches each device. The property values go through
     * String.valueOf and then Boolean.valueOf, so a missing key becomes "null" and reads as false,
     * and only a case-insensitive "true" counts. With forceUpdate, every input device gets status
     * 5 with no approved app id. With isSchedule and no forceUpdate, nothing is written and all
     * devices come back not scheduled. Otherwise the rule engine decides the split.
     */
    @Override
    public HashMap handleAppUpdatesForResourceBasedOnPolicy(List resourceList, Long profileID, Long collectionID, Properties props) throws Exception {

        logger.log(Level.INFO,"handleAppUpdatesForResourceBasedOnPolicy AFW Device called with props {0} for resourceList {1} profile Id {2} collection Id {3}",new Object[]{props,resourceList,profileID,collectionID});
        // A copy of the input, so removing scheduled devices leaves the caller's list untouched;
        // no-policy and anytime devices stay in it.
        List<Long> notScheduledDevices = new ArrayList(resourceList);
        List<Long> scheduledDeviceList=new ArrayList<Long>();

        if(Boolean.valueOf(String.valueOf(props.get("forceUpdate")))){

            // In the forced path only the app group is needed, since the update goes straight to
            // every input device.
            Long appGroupId = MDMUtil.getInstance().getAppGroupIDFromCollection(collectionID);
            updateApprovedAppIdAndItsStatus(getCriteria(appGroupId,resourceList),null,5);

        }else if(!Boolean.valueOf(String.valueOf(props.get("isSchedule")))){

            Long packageId = AppsUtil.getInstance().getPackageIdFromCollectionId(collectionID);
            Long appGroupId = MDMUtil.getInstance().getAppGroupIDFromCollection(collectionID);
            Long appId = MDMUtil.getInstance().getAppIdFromCollectionId(collectionID);

            // Resolves policy for this single package. The result maps a policy category to
            // package id, and then to the device ids in that category.
            HashMap<String, HashMap<Long, List<Long>>> policyMap = BaseAppUpdatePolicyRuleEngine.getInstance(120, new AFWManualDistributionStrategy()).resolvePolicyConflicts(Arrays.asList(packageId), resourceList);
            if (policyMap != null && !policyMap.isEmpty()) {

                // A category that is absent, or lacks this package, yields null, and its branch
                // below is skipped.
                List<Long> devicesWithoutPolicy = policyMap.containsKey("PolicyNotAssociated") ? policyMap.get("PolicyNotAssociated").getOrDefault(packageId, null) : null;
                List<Long> anytimeDevices = policyMap.containsKey("Anytime") ? policyMap.get("Anytime").getOrDefault(packageId, null) : null;
                List<Long> maintenanceWindowDevices = policyMap.containsKey("Scheduled") ? policyMap.get("Scheduled").getOrDefault(packageId, null) : null;

                if (devicesWithoutPolicy != null) {
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, devicesWithoutPolicy), null, 1);
                }

                if (anytimeDevices != null) {
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, anytimeDevices), null, 5);
                }

                // Devices restricted to a maintenance window are scheduled and their device policy is updated later
                if (maintenanceWindowDevices != null) {
                    // The deferral query reads the catalog rows before the update below passes
                    // appId for these devices.
                    scheduledDeviceList = getResourceListForWhichTheAppToBeScheduled(maintenanceWindowDevices,profileID,collectionID);
                    // Every maintenance-window device gets status 2 with this collection's app id,
                    // whether or not it was found to need scheduling.
                    updateApprovedAppIdAndItsStatus(getCriteria(appGroupId, maintenanceWindowDevices), appId, 2);
                    setIsUpdateAvailable(appGroupId, scheduledDeviceList);

                    // Example: input [11,12,13] with window devices [12,13], of which only 13
                    // matches the query, gives not-scheduled [11,12] and scheduled [13].
                    notScheduledDevices.removeAll(scheduledDeviceList);

                    // Kept so that updateDevicePolicy can queue a policy update for these devices
                    // and this package.
                    packageIds.add(packageId);
                    resourceIds.addAll(scheduledDeviceList);

                }

            }

        }

        // scheduledList stays empty unless the maintenance-window branch ran.
        HashMap<String,List<Long>> returnMap = new HashMap<>();
        returnMap.put("notScheduledList",notScheduledDevices);
        returnMap.put("scheduledList",scheduledDeviceList);
        logger.log(Level.INFO,"scheduleAppUpdatesForResourceBasedOnPolicy post processing data {0}",returnMap);
        return  returnMap;
    }

    /**
     * Sends all resources and packages gathered by earlier calls to the queue producer in one
     * batch, and does nothing if either set is empty.
     */
    @Override
    public void updateDevicePolicy(Long customerID) throws Exception{

        if(!resourceIds.isEmpty() && !packageIds.isEmpty()){

            AppUpdatePolicyQueueProducer.produceAFWDevicePolicyUpdateData(resourceIds,packageIds,customerID);

        }

    }

    /**
     * Points entries of the app group that match the given release labels at associateAppId,
     * passing null for the status.
     */
    @Override
    public void associateAppUpdateForResource(List releaseLabelIds,Long appGroupId,Long associateAppId) throws Exception{

        updateApprovedAppIdAndItsStatus(getAppGroupReleaseLabelCriteria(appGroupId,releaseLabelIds), associateAppId, null);

    }

    /**
     * Groups the resources by Android management type, then asks each type's app management
     * command handler to push appIds to its devices for the customer.
     */
    public void invokeDevicePolicyUpdateBasedOnAndroidMgmtType(Collection<Long> totalResourceList,Collection<Long> appIds, Long customerID) throws Exception{

        Map<Integer, List<Long>> resourceListOnAndroidMgmtType = ManagedDeviceHandler.getInstance().getAndroidResourceListOnMgmtType((List) totalResourceList,customerID);
        Iterator agentTypeItr = resourceListOnAndroidMgmtType.keySet().iterator();
        while (agentTypeItr.hasNext()) {
            int androidMgmtAgentType = (Integer) agentTypeItr.next();
            List<Long> getResourceIds = resourceListOnAndroidMgmtType.get(androidMgmtAgentType);
            new GoogleMgmtFactoryProvider().getAppMgmtCommandHandler(2, androidMgmtAgentType)
                    .invokeDevicePolicyAppUpdate(getResourceIds, appIds, customerID);
        }

    }
}
