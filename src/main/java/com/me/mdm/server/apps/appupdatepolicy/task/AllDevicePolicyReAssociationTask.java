/*
 * Scheduled task that looks up published profiles of type 12 whose latest collection is flagged as
 * an all device app update policy, and associates each customer's set of such profiles with that
 * customer's devices and distribution groups that have none of them yet. executeTask runs one
 * query and passes the resulting DataObject to distributePolicyToAllDevice. That method loops over
 * customers, runs a union query for the missing devices and groups, and splits the rows by
 * resource type. It then calls the distribution service once for the devices and once for the
 * groups. Errors are logged and never rethrown.
 */
package com.me.mdm.server.apps.appupdatepolicy.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;
import com.me.mdm.server.profiles.api.service.AppUpdatePolicyDistributionService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Associates the all device app update policies of each customer to the managed devices and
 * distribution groups that do not have them yet, without distributing app updates.
 */
public class AllDevicePolicyReAssociationTask implements SchedulerExecutionInterface {

    /**
     * Shared by both methods; every step logs here, so a run can be followed through its INFO
     * lines and its failures through the SEVERE ones.
     */
    private Logger appUpdateLogger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    /**
     * Scheduler entry point; taskProperties is never read. Any exception from the query or the
     * association is logged at SEVERE and swallowed, so the scheduler never sees this task fail.
     */
    @Override
    public void executeTask(Properties taskProperties) {
        try {
            appUpdateLogger.log(Level.INFO, "Entered into all device association task");
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            // The profile type check sits in the inner join condition, so only profiles of type 12
            // that have a recent published collection survive.
            query.addJoin(new Join("Profile", "RecentPubProfileToColln", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), Column.getColumn("RecentPubProfileToColln", "PROFILE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 12, QueryConstants.EQUAL)), Join.INNER_JOIN));
            query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            // A profile is kept only if its recent published collection is flagged
            // IS_ALL_DEVICE_POLICY true; profiles whose latest collection lacks the flag drop out.
            query.addJoin(new Join("RecentPubProfileToColln", "AutoAppUpdateConfigToCollection", new Criteria(Column.getColumn("RecentPubProfileToColln", "COLLECTION_ID"), new Column("AutoAppUpdateConfigToCollection", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AutoAppUpdateConfigToCollection", "IS_ALL_DEVICE_POLICY"), true, QueryConstants.EQUAL)), Join.INNER_JOIN));
            // The ProfileToCustomerRel columns are what distributePolicyToAllDevice reads back as
            // rows of that table to build the customer and profile lists.
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            appUpdateLogger.log(Level.INFO, "Going to fetch all device policy details");
            DataObject allDeviceProfileDetails = MDMUtil.getPersistence().get(query);
            appUpdateLogger.log(Level.INFO, "Fetched all device policy details");
            // An empty result means no customer has such a policy, so no association query runs at
            // all.
            if(!allDeviceProfileDetails.isEmpty()) {
                 distributePolicyToAllDevice(allDeviceProfileDetails);
            }

        } catch (Exception e) {
            appUpdateLogger.log(Level.SEVERE, "Exception while associating all device app update policy", e);
        }
    }

    /**
     * For each customer, finds the devices and distribution groups lacking all of its all device
     * profiles and associates the full profile list with them. Customers are handled one after
     * another, and the lookups for each customer are fresh queries.
     */
    private void distributePolicyToAllDevice(DataObject allDeviceProfileDetails) {
        try {
            appUpdateLogger.log(Level.INFO, "Going to associate all device policy profile");
            Iterator customerIter = allDeviceProfileDetails.getRows("ProfileToCustomerRel");
            // Distinct customer ids with nulls dropped; rows (P1,C1), (P2,C1), (P3,C2) give [C1,
            // C2], so each customer is processed once with all of its profiles.
            ArrayList<Long> customerList = (ArrayList) MDMDBUtil.getColumnValuesAsListExcludingNulls(customerIter, "CUSTOMER_ID").stream().distinct().collect(Collectors.toList());
            for (Long customerId : customerList) {
                // Reads this customer's profile ids from the same DataObject, with no new query,
                // and turns them into Longs; for C1 in the example above this yields [P1, P2].
                ArrayList profileList = (ArrayList) ((ArrayList<String>) MDMDBUtil.getColumnValueAsListFromDataObject(allDeviceProfileDetails, "ProfileToCustomerRel", "PROFILE_ID", new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).stream().map(Long::parseLong).collect(Collectors.toList());
                // Both IN criteria use the whole list, so a device or group that already has any
                // one of the customer's all device profiles is left out entirely.
                Criteria deviceProfileCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "PROFILE_ID"), profileList.toArray(), QueryConstants.IN);
                Criteria groupProfileCriteria = new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileList.toArray(), QueryConstants.IN);
                Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // managed devices of the customer that have none of the policies yet
                SelectQuery deviceSubQuery = new SelectQueryImpl(Table.getTable("Resource"));
                // The customer filter and managed status 2 are part of the inner join, so only
                // that customer's devices in that status are considered.
                deviceSubQuery.addJoin(new Join("Resource", "ManagedDevice", customerCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL)), Join.INNER_JOIN));
                // Left join plus the null check below works as an anti-join: a resource is kept
                // only when no RecentProfileForResource row matches it for any listed profile.
                deviceSubQuery.addJoin(new Join("Resource", "RecentProfileForResource", MDMDBUtil.andCriteria(deviceProfileCriteria, new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), QueryConstants.EQUAL)), Join.LEFT_JOIN));
                deviceSubQuery.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
                deviceSubQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                deviceSubQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
                // distribution groups of the customer that have none of the policies yet
                SelectQuery groupSubQuery = new SelectQueryImpl(Table.getTable("Resource"));
                // Only groups whose type is among the distribution group types from
                // MDMGroupHandler are candidates.
                groupSubQuery.addJoin(new Join("Resource", "CustomGroup", customerCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroup", "RESOURCE_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), MDMGroupHandler.getDistributionGroupType().toArray(), QueryConstants.IN)), Join.INNER_JOIN));
                groupSubQuery.addJoin(new Join("Resource", "RecentProfileForGroup", MDMDBUtil.andCriteria(groupProfileCriteria, new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("RecentProfileForGroup", "GROUP_ID"), QueryConstants.EQUAL)), Join.LEFT_JOIN));
                // Same anti-join pattern as for devices: a null GROUP_ID means the group has none
                // of the listed profiles.
                groupSubQuery.setCriteria(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), null, QueryConstants.EQUAL));
                groupSubQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                groupSubQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
                appUpdateLogger.log(Level.INFO,"Going to fetch device and group details");
                // Both sub-queries select RESOURCE_ID and RESOURCE_TYPE in the same order, which
                // keeps the union's columns aligned; the type is the only thing that tells devices
                // from groups in the merged rows.
                UnionQuery unionQuery = new UnionQueryImpl(deviceSubQuery, groupSubQuery, false);
                DMDataSetWrapper resourceAndGroupDetails = DMDataSetWrapper.executeQuery(unionQuery);
                appUpdateLogger.log(Level.INFO,"finished fetching device and group details");
                List<Long> deviceList = new ArrayList<>();
                List<Long> groupList = new ArrayList<>();
                // One service instance per customer, shared by the device and group calls below.
                AppUpdatePolicyDistributionService appUpdatePolicyDistributionService = new AppUpdatePolicyDistributionService();
                appUpdatePolicyDistributionService.setNeedToDistributeAppUpdate(false);
                // Associations are recorded under the system user, looked up again on each
                // customer's pass.
                Long userId = DMUserHandler.getDCSystemUserId();
                while (resourceAndGroupDetails.next()) {
                    Integer resType = (Integer) resourceAndGroupDetails.getValue("RESOURCE_TYPE");
                    // resource type 120 is a device, anything else is a group
                    if (resType == 120) {
                        deviceList.add((Long) resourceAndGroupDetails.getValue("RESOURCE_ID"));
                    } else {
                        groupList.add((Long) resourceAndGroupDetails.getValue("RESOURCE_ID"));
                    }
                }
                appUpdateLogger.log(Level.INFO,"finished separating groups and devices");
                // The service is called only when at least one device is missing the policies.
                if(!deviceList.isEmpty()) {
                    ProfileAssociationtoDeviceModel profileAssociationtoDeviceModel = new ProfileAssociationtoDeviceModel();
                    profileAssociationtoDeviceModel.setDeviceIds(deviceList);
                    profileAssociationtoDeviceModel.setProfileIds(profileList);
                    profileAssociationtoDeviceModel.setCustomerId(customerId);
                    profileAssociationtoDeviceModel.setUserId(userId);
                    // The association is marked as not network based and its event log entries are
                    // suppressed.
                    profileAssociationtoDeviceModel.setNetwork(false);
                    profileAssociationtoDeviceModel.setIsdisableEventLog(Boolean.TRUE);
                    // Its own try block, so a failed device association is logged and the group
                    // association for the same customer still runs.
                    try {
                        appUpdateLogger.log(Level.INFO,"going to associate to devices - profile list {0} ", profileList);
                        appUpdatePolicyDistributionService.associateProfilesToDevices(profileAssociationtoDeviceModel);
                        appUpdateLogger.log(Level.INFO,"finished device association");
                    } catch (Exception e) {
                        appUpdateLogger.log(Level.SEVERE,"exception in all device policy association", e);
                    }
                }
                // Same guard for groups: no call when every distribution group already has a
                // listed profile.
                if(!groupList.isEmpty()) {
                    ProfileAssociationToGroupModel profileAssociationToGroupModel= new ProfileAssociationToGroupModel();
                    profileAssociationToGroupModel.setGroupIds(groupList);
                    profileAssociationToGroupModel.setProfileIds(profileList);
                    profileAssociationToGroupModel.setCustomerId(customerId);
                    profileAssociationToGroupModel.setUserId(userId);
                    profileAssociationToGroupModel.setNetwork(false);
                    profileAssociationToGroupModel.setIsdisableEventLog(Boolean.TRUE);
                    // A failure here is logged and the loop continues with the next customer.
                    try {
                        appUpdateLogger.log(Level.INFO,"going to associate to groups - profile list {0}", profileList);
                        appUpdatePolicyDistributionService.associateProfilesToGroups(profileAssociationToGroupModel);
                        appUpdateLogger.log(Level.INFO,"finished group association");
                    }catch (Exception e){
                        appUpdateLogger.log(Level.SEVERE,"exception in all device policy association to groups", e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached only for errors outside the two association calls, such as a failed query or
            // id parsing; this ends the run for all remaining customers.
            appUpdateLogger.log(Level.SEVERE, "Exception while associating all device policy", e);
        }

    }
}
