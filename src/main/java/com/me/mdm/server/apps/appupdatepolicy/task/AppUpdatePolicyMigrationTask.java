/*
 * Rebuilds the default store app update policy as a scheduled task. executeTask first removes
 * every profile named "Store Apps - update policy" that is joined to an update configuration,
 * along with its collections and configurations. It then creates one new policy with that name for
 * each customer that still has an update configuration not linked to any collection. Each new
 * policy is added under the admin user and is then associated with devices. Deletion has to come
 * first because the lookup for existing policies matches on the same profile name that the
 * creation step assigns.
 */
package com.me.mdm.server.apps.appupdatepolicy.task;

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
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.ReportBiDeletedDataUtil;
import com.me.mdm.server.apps.appupdatepolicy.api.AppUpdatePolicyService;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;
import com.me.mdm.server.profiles.api.service.AppUpdatePolicyDistributionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler entry point; the task keeps no state between runs apart from its two loggers.
 */
public class AppUpdatePolicyMigrationTask implements SchedulerExecutionInterface{

    /**
     * Receives the deletion and creation messages; the device association step logs to the
     * separate distribution logger below.
     */
    private Logger appUpdateLogger = Logger.getLogger("MDMAppUpdateMgmtLogger");
    private Logger profileDistributionLogger = Logger.getLogger("MDMProfileDistributionLog");

    /**
     * Finds matching profiles through inner joins along Profile, ProfileToCollection, Collection,
     * AutoAppUpdateConfigToCollection and AutoAppUpdateConfigDetails. A profile with the default
     * name is returned only when every link in this chain exists. The result holds the profile,
     * collection and configuration ids that the deletion uses.
     */
    public DataObject getStoreAppPolicyDO() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Profile"));
        selectQuery.addJoin(new Join("Profile","ProfileToCollection",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ProfileToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection","AutoAppUpdateConfigToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AutoAppUpdateConfigToCollection","AutoAppUpdateConfigDetails",new String[]{"APP_UPDATE_CONF_ID"},new String[]{"APP_UPDATE_CONF_ID"},Join.INNER_JOIN));
        // Matches the name that createStoreAppPolicy gives new policies, so each run finds the
        // policies that an earlier run created.
        selectQuery.setCriteria(new Criteria(new Column("Profile", "PROFILE_NAME"), "Store Apps - update policy", QueryConstants.EQUAL, Boolean.FALSE));
        selectQuery.addSelectColumn(new Column("Profile", "PROFILE_ID"));
        selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
        selectQuery.addSelectColumn(new Column("AutoAppUpdateConfigDetails", "APP_UPDATE_CONF_ID"));
       return DataAccess.get(selectQuery);
    }

    /**
     * Does nothing when no default policy is found. Otherwise all three id lists are read from the
     * fetched DataObject before any delete, so the later deletes do not depend on rows that
     * earlier deletes remove.
     */
    private void deleteStoreAppPolicies() throws DataAccessException {
        DataObject storeAppPolicy = getStoreAppPolicyDO();
        if (!storeAppPolicy.isEmpty()) {
            List profileIds = DBUtil.getColumnValuesAsList(storeAppPolicy.getRows("Profile"), "PROFILE_ID");
            List collectionIds = DBUtil.getColumnValuesAsList(storeAppPolicy.getRows("Collection"), "COLLECTION_ID");
            List appConfigIds = DBUtil.getColumnValuesAsList(storeAppPolicy.getRows("AutoAppUpdateConfigDetails"), "APP_UPDATE_CONF_ID");

            appUpdateLogger.log(Level.INFO,"Deleting policy Id {0}",new Object[]{profileIds});
            // The profile ids go to the report worker while they are still known, before their
            // Profile rows are deleted.
            ReportBiDeletedDataUtil.invokeInsertWorker("RecentProfileForResource", profileIds.toArray(), "PROFILE_ID");
            DataAccess.delete("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN));

            appUpdateLogger.log(Level.INFO,"Deleting collections {0} of app update policy",new Object[]{collectionIds});
            // Collections and configurations are deleted by their own collected ids, not through
            // the Profile delete.
            DataAccess.delete("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));

            appUpdateLogger.log(Level.INFO,"Deleting app update configurations {0} for app update policy",new Object[]{appConfigIds});
            DataAccess.delete("AutoAppUpdateConfigDetails", new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "APP_UPDATE_CONF_ID"), appConfigIds.toArray(), QueryConstants.IN));
        }
    }

    /**
     * Returns the distinct ids of customers that own at least one update configuration with no
     * collection link, in first-seen order. The list is empty when there are none.
     */
    public List<Long> getAutoAppUpdatePolicyEnabledCustomers() throws DataAccessException{
        List<Long> customerIds = new ArrayList<>();

        // Configurations not linked to any collection
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoAppUpdateConfigDetails"));
        // The left join keeps configurations that have no AutoAppUpdateConfigToCollection row.
        // Their COLLECTION_ID comes back null, and the criteria below selects exactly those rows.
        selectQuery.addJoin(new Join("AutoAppUpdateConfigDetails"
                ,"AutoAppUpdateConfigToCollection"
                ,new String[]{"APP_UPDATE_CONF_ID"}
                ,new String[]{"APP_UPDATE_CONF_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(
                new Column("AutoAppUpdateConfigToCollection","COLLECTION_ID")
                ,null,QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("AutoAppUpdateConfigDetails","APP_UPDATE_CONF_ID"));
        selectQuery.addSelectColumn(new Column("AutoAppUpdateConfigDetails","CUSTOMER_ID"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()){
            // One entry per customer, even when it has several unlinked configuration rows.
            customerIds = new ArrayList<>(new LinkedHashSet<Long>(DBUtil.getColumnValuesAsList(dataObject.getRows("AutoAppUpdateConfigDetails"), "CUSTOMER_ID")));
        }
        return customerIds;
    }

    /**
     * For each customer found, adds a policy with automatic distribution, the ANYTIME policy type
     * and inclusion type 2, acting as the admin user, and then associates it with devices. A
     * failure for one customer throws out of the loop: customers handled before it keep their new
     * policy, and customers after it get none.
     */
    private void createStoreAppPolicy() throws DataAccessException{
        List<Long> customerIds = getAutoAppUpdatePolicyEnabledCustomers();
        for (Long customer : customerIds) {
            AppUpdatePolicyModel appUpdatePolicyModel = new AppUpdatePolicyModel();
            appUpdatePolicyModel.setCustomerId(customer);
            // The admin user id is looked up on each pass. Its login id and user name fill in both
            // the policy model and the association model.
            Long userId = MDMUtil.getAdminUserId();
            appUpdatePolicyModel.setUserId(userId);
            Long loginId = DMUserHandler.getLoginIdForUserId(userId);
            appUpdatePolicyModel.setLogInId(loginId);
            appUpdatePolicyModel.setUserName(DMUserHandler.getUserName(loginId));
            appUpdatePolicyModel.setPolicyName("Store Apps - update policy");
            appUpdatePolicyModel.setDistributionType(AppUpdatePolicyConstants.DistributionType.AUTOMATIC_DISTRIBUTION);
            appUpdatePolicyModel.setPolicyType(AppUpdatePolicyConstants.PolicyType.ANYTIME);
            appUpdatePolicyModel.setAppInclusionType(2);
            appUpdatePolicyModel.setUserId(userId);
            appUpdateLogger.log(Level.INFO,"Adding default store app policy for customer {0} with props {1}",new Object[]{customer, appUpdatePolicyModel.toString()});
            new AppUpdatePolicyService().addAppUpdatePolicy(appUpdatePolicyModel);
            appUpdateLogger.log(Level.INFO,"Default store app policy successfully created for customer {0} with props {1}",new Object[]{customer, appUpdatePolicyModel});
            // The profile id is read from the model after addAppUpdatePolicy returns, and that id
            // is the only profile passed to the association.
            profileDistributionLogger.log(Level.INFO, "Distributing store apps policy {0} to all devices", new Object[]{appUpdatePolicyModel.getProfileId()});
            ProfileAssociationtoDeviceModel profileAssociationtoDeviceModel = new ProfileAssociationtoDeviceModel();
            profileAssociationtoDeviceModel.setProfileIds(Collections.singletonList(appUpdatePolicyModel.getProfileId()));
            profileAssociationtoDeviceModel.setAssociation(Boolean.TRUE);
            profileAssociationtoDeviceModel.setNetwork(Boolean.TRUE);
            // The association request carries the same customer and user identity as the policy it
            // distributes.
            profileAssociationtoDeviceModel.setCustomerId(customer);
            profileAssociationtoDeviceModel.setLogInId(loginId);
            profileAssociationtoDeviceModel.setUserName(DMUserHandler.getUserName(loginId));
            profileAssociationtoDeviceModel.setUserId(userId);
            AppUpdatePolicyDistributionService appUpdatePolicyDistributionService = new AppUpdatePolicyDistributionService();
            appUpdatePolicyDistributionService.associateProfilesToDevices(profileAssociationtoDeviceModel);
        }
    }

    @Override
    public void executeTask(Properties properties) {
        try {
            Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerIds != null) {
                // Deleting before creating keeps the name lookup in deleteStoreAppPolicies from
                // picking up policies created in this same run.
                deleteStoreAppPolicies();
                createStoreAppPolicy();
            }
        }catch(Exception exception){
            appUpdateLogger.log(Level.SEVERE,"Exception in AppUpdatePolicyMigrationTask",exception);
        }
    }
}
