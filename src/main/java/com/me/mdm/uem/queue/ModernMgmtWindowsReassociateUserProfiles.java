/*
 * Re-queues user-based Windows profiles for one device when their earlier distribution was marked
 * not applicable for the user. processData turns the stored JSON into a SyncML alert and resolves
 * the device's resource ID from its UDID. It then builds a select query in three steps (columns,
 * joins, criteria) and runs it. Each matching row becomes its own ProfileRedistributionHandler run
 * with the "InstallProfile" action, carrying the user who first associated the profile. Failures
 * are logged rather than thrown.
 */
package com.me.mdm.uem.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.agent.handlers.windows.WindowsSyncMLAlert;
import com.me.mdm.server.config.task.ProfileRedistributionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModernMgmtWindowsReassociateUserProfiles implements ModernMgmtOperationData {
    /**
     * The JSON payload given at construction; it is both the source of the SyncML alert and what
     * toJSON returns.
     */
    JSONObject properties;
    Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    // Config ids of the user based Windows profiles
    public static List<Integer> userProfileList = new ArrayList<Integer>() {{
        add(606);
        add(603);
    }};
    // Collection statuses that qualify for re-applying
    public static List<Integer> collectionStatusList = new ArrayList<Integer>() {{
        add(7);
        add(11);
        add(10);
    }};
    public ModernMgmtWindowsReassociateUserProfiles(JSONObject jsonObject) {
        this.properties =jsonObject;
    }

    @Override
    public void processData() {
        try {
            logger.log(Level.INFO, "User Based Windows Profile Will be re-associated Now");
            // The alert supplies the device UDID, used for the resource lookup, and the customer
            // ID attached to every redistributed entry.
            reApplyUserBasedProfilesForResource(new WindowsSyncMLAlert().getSyncMLAlertObj(properties));
            logger.log(Level.INFO, "User Based Windows has been re-associated to the resource");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occurred while Re-applying Windows User based Profiles ", e);
        }
    }

    /**
     * The AaaUser columns only resolve once addJoinsForReApplyUserProfile has added its joins, so
     * the caller passes this query straight into that method.
     */
    private SelectQuery getSelectQueryForReApplyUserProfile() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        return selectQuery;
    }

    private SelectQuery addJoinsForReApplyUserProfile(SelectQuery selectQuery) {
        // Joining on both COLLECTION_ID and RESOURCE_ID ties the collection status row to this
        // same device, not to any device sharing the collection.
        selectQuery.addJoin(new Join("RecentProfileForResource", "CollnToResources", new String[]{"COLLECTION_ID", "RESOURCE_ID"}, new String[]{"COLLECTION_ID", "RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RecentProfileForResource", "ResourceToProfileHistory", new String[]{"RESOURCE_ID", "COLLECTION_ID"}, new String[]{"RESOURCE_ID", "COLLECTION_ID"}, Join.INNER_JOIN));
        // ASSOCIATED_BY links the history row to the user who associated the profile; as an inner
        // join, it drops rows with no matching user, so those profiles are not re-applied.
        selectQuery.addJoin(new Join("ResourceToProfileHistory", "AaaUser", new String[]{"ASSOCIATED_BY"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    private SelectQuery addReapplyCriteria(SelectQuery selectQuery, Long resourceID) {
        // All five conditions are ANDed. A row needs this device, not marked for delete, a config
        // id in userProfileList, a status in collectionStatusList and exactly the
        // not-applicable-for-user remark. For example, a row with status 7 but any other remark is
        // skipped.
        Criteria selectCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), userProfileList.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), collectionStatusList.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("CollnToResources", "REMARKS"), "mdm.profile.windows.not_applicable_for_user", QueryConstants.EQUAL));
        selectQuery.setCriteria(selectCriteria);
        return selectQuery;
    }

    private void reApplyUserBasedProfilesForResource(WindowsSyncMLAlert windowsSyncMLAlert) {
        try {
            // The same resourceID filters the query and is copied into every redistributed entry.
            Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(windowsSyncMLAlert.getDeviceUDID());

            SelectQuery selectQuery = addJoinsForReApplyUserProfile(getSelectQueryForReApplyUserProfile());
            selectQuery = addReapplyCriteria(selectQuery, resourceID);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            logger.log(Level.INFO, "[reApplyUserBasedProfilesForResource] Query Returned rows {0}", dmDataSetWrapper.getSize());
            while (dmDataSetWrapper.next()) {
                Long collectionID = (Long) dmDataSetWrapper.getValue("COLLECTION_ID");
                Long profileID = (Long) dmDataSetWrapper.getValue("PROFILE_ID");
                Long customerID = Long.valueOf(windowsSyncMLAlert.getCustomerId());
                Long associatedUserID = (Long) dmDataSetWrapper.getValue("USER_ID");
                String associatedUserName = (String) dmDataSetWrapper.getValue("FIRST_NAME");
                ProfileRedistributionHandler.DeviceProfileProperties deviceProfileProperties
                        = new ProfileRedistributionHandler.DeviceProfileProperties(profileID, collectionID, resourceID, associatedUserID,
                        associatedUserName, customerID);
                // A fresh one-element list per row means each collection is redistributed by a
                // separate handler call. An exception on one row jumps to the outer catch, so the
                // rows after it are not processed.
                List<ProfileRedistributionHandler.DeviceProfileProperties> deviceProfilePropertiesList = new ArrayList<>();
                deviceProfilePropertiesList.add(deviceProfileProperties);
                ProfileRedistributionHandler profileRedistributionHandler = new ProfileRedistributionHandler(deviceProfilePropertiesList, "InstallProfile");
                logger.log(Level.INFO, "The Following Collection {0} will be redistributed for the resource {1} with associated user {2}, userID : {3}", new Object[]{collectionID, resourceID, associatedUserName, associatedUserID});
                profileRedistributionHandler.execute();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occurred while reapplying failed collection to resource", e);
        }
    }

    @Override
    public JSONObject toJSON() {
        // Returns the object given to the constructor, not a copy.
        return properties;
    }

}
