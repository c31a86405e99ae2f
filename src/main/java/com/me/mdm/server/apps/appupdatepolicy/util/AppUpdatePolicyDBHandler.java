/*
 * Builds and runs persistence queries over the app update policy tables. The methods share no
 * state beyond the logger and the policy type constant. getPackageToAppUpdateConfigQuery only
 * builds a query for the caller to run. The others run their query through DataAccess and collect
 * PACKAGE_ID values, or one model per policy, from the result rows.
 * getUpdateCollectionAtNetworkLevel wraps getNetworkAssociatedCollections, turning its models into
 * JSON and turning a read failure into a logged, possibly partial map. The three package lookups
 * return an empty result without reading the database when given null or empty input.
 */
package com.me.mdm.server.apps.appupdatepolicy.util;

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
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;
import com.me.mdm.server.apps.appupdatepolicy.model.AppUpdatePolicyNetworkListenerModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads of the app update policies (profiles of type 12): each policy's current collection holds
 * an update configuration (AutoAppUpdateConfigToCollection, with its deployment window), whose
 * details (AutoAppUpdateConfigDetails) belong to a customer and whose app list
 * (AutoAppUpdatePackageList) names the packages it covers. A policy associated to all devices is
 * flagged IS_ALL_DEVICE_POLICY.
 */
public class AppUpdatePolicyDBHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppUpdateMgmtLogger");
    /**
     * Matched against Profile.PROFILE_TYPE so that only app update policies are read.
     */
    private static final int APP_UPDATE_POLICY_TYPE = 12;

    /**
     * The update configuration of the customer with its packages (and their app groups), its
     * collection links and their deployment windows.
     */
    public static SelectQuery getPackageToAppUpdateConfigQuery(Long appUpdateConfigID, Long customerID) {
        // Left joins keep the configuration row even with no packages, no collection link or no
        // window. Requiring both the configuration id and the customer id yields no rows when the
        // configuration belongs to another customer.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AutoAppUpdateConfigDetails"));
        query.addJoin(new Join("AutoAppUpdateConfigDetails", "AutoAppUpdatePackageList", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AutoAppUpdatePackageList", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AutoAppUpdateConfigDetails", "AutoAppUpdateConfigToCollection", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate", new String[]{"DEPLOYMENT_TEMPLATE_ID"}, new String[]{"DEPLOYMENT_TEMPLATE_ID"}, Join.LEFT_JOIN));
        // Selecting every column of each joined table lets the resulting DataObject carry full
        // rows of all five tables.
        query.addSelectColumn(Column.getColumn("AutoAppUpdateConfigDetails", "*"));
        query.addSelectColumn(Column.getColumn("AutoAppUpdatePackageList", "*"));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "*"));
        query.addSelectColumn(Column.getColumn("AutoAppUpdateConfigToCollection", "*"));
        query.addSelectColumn(Column.getColumn("DeploymentWindowTemplate", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "APP_UPDATE_CONF_ID"), appUpdateConfigID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return query;
    }

    /**
     * The packages the current configurations of the given policies include.
     */
    public static Collection<Long> getSetOfAppsInGivenPolicies(Collection<Long> profileIds) throws DataAccessException {
        // A LinkedHashSet keeps a package once even when several policies include it, and keeps
        // first-seen order.
        Set<Long> packageIds = new LinkedHashSet<>();
        if (profileIds == null || profileIds.isEmpty()) {
            return packageIds;
        }
        // Starting from RecentProfileToColln restricts each policy to its current collection. The
        // inner joins drop policies whose collection has no configuration or whose configuration
        // has no packages.
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileToColln"));
        query.addJoin(new Join("RecentProfileToColln", "AutoAppUpdateConfigToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AutoAppUpdatePackageList", "*"));
        // Packages listed under any exclusion type other than INCLUDE are not returned.
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("AutoAppUpdatePackageList", "EXCLUSION_TYPE"), AppUpdatePolicyConstants.ExclusionType.INCLUDE, QueryConstants.EQUAL)));
        Iterator<Row> rows = DataAccess.get(query).getRows("AutoAppUpdatePackageList");
        while (rows.hasNext()) {
            packageIds.add((Long) rows.next().get("PACKAGE_ID"));
        }
        return packageIds;
    }

    /**
     * The given packages split into the managed Google Play ones ("AFWApps": Android packages
     * bought from the store portal) and the rest ("NON_AFW_APPS").
     */
    public static Map<String, List<Long>> splitAFWAppsFromGivenApps(Collection<Long> packageIds) throws DataAccessException {
        // Both keys are always put, with empty lists on null or empty input, so callers can read
        // either list directly.
        Map<String, List<Long>> split = new HashMap<>();
        List<Long> afwApps = new ArrayList<>();
        List<Long> nonAfwApps = new ArrayList<>();
        if (packageIds != null && !packageIds.isEmpty()) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackage"));
            query.addJoin(new Join("MdPackage", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdPackage", "*"));
            query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "*"));
            // A package counts as managed Google Play only if all of these hold. Because the join
            // is an inner join, a package with no MdPackageToAppGroup row never matches and lands
            // in the other list.
            query.setCriteria(new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdPackage", "PLATFORM_TYPE"), 2, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL"), Boolean.TRUE, QueryConstants.EQUAL)));
            Iterator<Row> rows = DataAccess.get(query).getRows("MdPackage");
            while (rows.hasNext()) {
                afwApps.add((Long) rows.next().get("PACKAGE_ID"));
            }
            // The complement follows input order and keeps input duplicates. For example, input
            // [5, 7, 9] with 7 found as managed gives NON_AFW_APPS [5, 9].
            for (Long packageId : packageIds) {
                if (!afwApps.contains(packageId)) {
                    nonAfwApps.add(packageId);
                }
            }
        }
        split.put("AFWApps", afwApps);
        split.put("NON_AFW_APPS", nonAfwApps);
        return split;
    }

    /**
     * The customer's update policies associated to all devices, by profile id, each as
     * {COLLECTION_ID, LAST_MODIFIED_BY}; empty when there are none or they cannot be read.
     */
    public static Map<Long, JSONObject> getUpdateCollectionAtNetworkLevel(Long customerId) {
        // Keyed by profile id, so a later model for the same profile replaces an earlier one.
        Map<Long, JSONObject> profileDetails = new HashMap<>();
        try {
            for (AppUpdatePolicyNetworkListenerModel model : getNetworkAssociatedCollections(customerId)) {
                JSONObject detail = new JSONObject();
                detail.put("COLLECTION_ID", model.getCollectionId());
                // The key is left out when the profile has no last modifier, so readers must treat
                // LAST_MODIFIED_BY as optional.
                if (model.getAssignedUser() != null) {
                    detail.put("LAST_MODIFIED_BY", model.getAssignedUser());
                }
                profileDetails.put(model.getProfileId(), detail);
            }
        } catch (Exception ex) {
            // Any exception is logged, and the entries added before it are returned instead of
            // being thrown.
            LOGGER.log(Level.SEVERE, "Exception while reading the all-device update policies of customer " + customerId, ex);
        }
        return profileDetails;
    }

    /**
     * The customer's update policies associated to all devices: profile, current collection and
     * the user who last modified the policy.
     */
    public static List<AppUpdatePolicyNetworkListenerModel> getNetworkAssociatedCollections(Long customerId) throws DataAccessException {
        // Policies must belong to the customer, be of the update policy type, not be in trash, and
        // have a current collection flagged IS_ALL_DEVICE_POLICY.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "AutoAppUpdateConfigToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.addSelectColumn(Column.getColumn("RecentProfileToColln", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), APP_UPDATE_POLICY_TYPE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("AutoAppUpdateConfigToCollection", "IS_ALL_DEVICE_POLICY"), Boolean.TRUE, QueryConstants.EQUAL)));
        // A single read brings the Profile and RecentProfileToColln rows together, and the
        // collection of each profile is looked up from it below.
        DataObject policyDO = DataAccess.get(query);
        List<AppUpdatePolicyNetworkListenerModel> models = new ArrayList<>();
        Iterator<Row> rows = policyDO.getRows("Profile");
        while (rows.hasNext()) {
            Row profileRow = rows.next();
            Long profileId = (Long) profileRow.get("PROFILE_ID");
            AppUpdatePolicyNetworkListenerModel model = new AppUpdatePolicyNetworkListenerModel();
            model.setProfileId(profileId);
            // Profile rows do not hold the collection, so it is taken from the
            // RecentProfileToColln row with the same profile id in the fetched DataObject.
            model.setCollectionId((Long) policyDO.getValue("RecentProfileToColln", "COLLECTION_ID",
                    new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileId, QueryConstants.EQUAL)));
            // May be null; getUpdateCollectionAtNetworkLevel checks for this before building its
            // JSON.
            model.setAssignedUser((Long) profileRow.get("LAST_MODIFIED_BY"));
            models.add(model);
        }
        return models;
    }

    /**
     * The given packages that one of the customer's update configurations includes.
     */
    public static List<Long> validateAppsWithUpdatePolicy(List<Long> packageIds, Long customerId) throws DataAccessException {
        List<Long> covered = new ArrayList<>();
        if (packageIds == null || packageIds.isEmpty()) {
            return covered;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AutoAppUpdatePackageList"));
        // The inner join to the configuration details is needed so the customer criterion can
        // filter on CUSTOMER_ID.
        query.addJoin(new Join("AutoAppUpdatePackageList", "AutoAppUpdateConfigDetails", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AutoAppUpdatePackageList", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("AutoAppUpdatePackageList", "EXCLUSION_TYPE"), AppUpdatePolicyConstants.ExclusionType.INCLUDE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        Iterator<Row> rows = DataAccess.get(query).getRows("AutoAppUpdatePackageList");
        while (rows.hasNext()) {
            Long packageId = (Long) rows.next().get("PACKAGE_ID");
            // A package included by several configurations appears once, in first-row order. For
            // example, rows 4, 4, 6 give [4, 6].
            if (!covered.contains(packageId)) {
                covered.add(packageId);
            }
        }
        return covered;
    }
}
