/*
 * Creates an app update policy in one write: a Profile of type 12 tied to the customer, one
 * Collection set as that profile's current collection, and an AutoAppUpdateConfigDetails row with
 * its package config, linked to that collection. All nine rows are gathered in one data object and
 * stored by a single DataAccess.add. The profile id is set in the model only after that call
 * returns. Any failure while building or storing the rows is logged and reported as COM0004.
 */
package com.me.mdm.server.apps.appupdatepolicy.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyModel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app update policies of a customer: a profile of type 12 whose current collection
 * (RecentProfileToColln) is linked to an update configuration (AutoAppUpdateConfigDetails with its
 * policy and distribution types, AutoAppUpdatePackageConfig with its app inclusion type).
 */
public class AppUpdatePolicyService {

    /**
     * Same logger name as the app update handlers below, so policy creation and distribution log
     * to the same place.
     */
    private static final Logger LOGGER = Logger.getLogger("MDMAppUpdateMgmtLogger");

    private static final int APP_UPDATE_POLICY_TYPE = 12;

    /**
     * Creates the model's policy for its customer, by its user, and sets its profile id in the
     * model; COM0005 without a policy name.
     */
    public void addAppUpdatePolicy(AppUpdatePolicyModel model) throws APIHTTPException {
        // This check runs before the try block, so a blank name keeps its COM0005 error instead of
        // becoming COM0004, and no row is built; for example "   " trims to empty and fails with
        // field policy_name.
        if (model.getPolicyName() == null || model.getPolicyName().trim().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"policy_name"});
        }
        try {
            long now = System.currentTimeMillis();
            DataObject dataObject = new WritableDataObject();
            Row profile = new Row("Profile");
            // The trimmed name is stored as both the profile name and the collection name, so "
            // Weekly " is saved as "Weekly" in both.
            profile.set("PROFILE_NAME", model.getPolicyName().trim());
            profile.set("PROFILE_TYPE", APP_UPDATE_POLICY_TYPE);
            profile.set("IS_MOVED_TO_TRASH", Boolean.FALSE);
            profile.set("LAST_MODIFIED_BY", model.getUserId());
            dataObject.addRow(profile);
            Row customerRel = new Row("ProfileToCustomerRel");
            // The relation rows take their ids from the profile, collection and config rows built
            // in this same data object, so all of them must be added before the single add call
            // below.
            customerRel.set("PROFILE_ID", profile.get("PROFILE_ID"));
            customerRel.set("CUSTOMER_ID", model.getCustomerId());
            dataObject.addRow(customerRel);

            Row collection = new Row("Collection");
            collection.set("COLLECTION_NAME", model.getPolicyName().trim());
            collection.set("CREATION_TIME", now);
            collection.set("MODIFIED_TIME", now);
            dataObject.addRow(collection);
            Row profileToCollection = new Row("ProfileToCollection");
            profileToCollection.set("PROFILE_ID", profile.get("PROFILE_ID"));
            profileToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            dataObject.addRow(profileToCollection);
            // Recording the pair in RecentProfileToColln makes this collection the profile's
            // current version, which is what lookups joining on RecentProfileToColln read.
            Row recentCollection = new Row("RecentProfileToColln");
            recentCollection.set("PROFILE_ID", profile.get("PROFILE_ID"));
            recentCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            dataObject.addRow(recentCollection);
            Row collectionCustomerRel = new Row("CollnToCustomerRel");
            collectionCustomerRel.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            collectionCustomerRel.set("CUSTOMER_ID", model.getCustomerId());
            dataObject.addRow(collectionCustomerRel);

            Row config = new Row("AutoAppUpdateConfigDetails");
            config.set("CUSTOMER_ID", model.getCustomerId());
            config.set("DISTRIBUTION_TYPE", model.getDistributionType());
            config.set("POLICY_TYPE", model.getPolicyType());
            dataObject.addRow(config);
            // The package config and the config-to-collection link both take the config row's
            // APP_UPDATE_CONF_ID, which binds the inclusion type and the policy and distribution
            // types to the new collection.
            Row packageConfig = new Row("AutoAppUpdatePackageConfig");
            packageConfig.set("APP_UPDATE_CONF_ID", config.get("APP_UPDATE_CONF_ID"));
            packageConfig.set("APP_INCLUSION_TYPE", model.getAppInclusionType());
            dataObject.addRow(packageConfig);
            Row configToCollection = new Row("AutoAppUpdateConfigToCollection");
            configToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
            configToCollection.set("APP_UPDATE_CONF_ID", config.get("APP_UPDATE_CONF_ID"));
            dataObject.addRow(configToCollection);

            DataAccess.add(dataObject);
            // The id is read from the profile row after the add, and the log line then reports it.
            model.setProfileId((Long) profile.get("PROFILE_ID"));
            LOGGER.log(Level.INFO, "App update policy {0} added as profile {1}", new Object[]{model.getPolicyName(), model.getProfileId()});
        } catch (Exception ex) {
            // The cause goes only to this log, together with the model's string form; the caller
            // sees just COM0004.
            LOGGER.log(Level.SEVERE, "Exception while adding the app update policy " + model, ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
