/*
 * Finds the groups and the devices whose recent profile is the modified policy at its old
 * collection. For each non-empty set, it builds association properties that map the profile to the
 * new collection and hands them to ProfileAssociateHandler. It then queues policy association data
 * for that set under the matching resource type. Groups and devices are handled independently, and
 * an empty set skips both its association and its queue entry. Both holder lists are read before
 * any association is made.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries a modified app update policy (profile type 12) to the groups and devices that hold its
 * previous collection: they get the new collection, and the policy association work (version
 * statuses, anytime distribution) is queued for them as for a new association.
 */
public class AppUpdatePolicyPostModificationListener {

    private static final Logger LOGGER = Logger.getLogger("MDMAppUpdateMgmtLogger");
    /**
     * Profile type of app update policies, passed to ProfileUtil to look up the command name sent
     * with the association.
     */
    private static final int APP_UPDATE_POLICY_TYPE = 12;

    public static void invokePostPolicyModificationListener(Long customerId, Long newCollectionId, Long oldCollectionId,
                                                            Long profileId, String userName, Long loggedOnUser) throws Exception {
        LOGGER.log(Level.INFO, "Policy {0} modified: collection {1} replaces {2}", new Object[]{profileId, newCollectionId, oldCollectionId});
        // Only holders still on the old collection are moved; rows already on another collection
        // or marked for delete are left alone.
        List<Long> groups = getHolders("RecentProfileForGroup", "GROUP_ID", profileId, oldCollectionId);
        List<Long> devices = getHolders("RecentProfileForResource", "RESOURCE_ID", profileId, oldCollectionId);

        // One single-entry map is shared by the group and device property sets, so both associate
        // the same profile with the new collection.
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        profileCollectionMap.put(profileId, newCollectionId);
        if (!groups.isEmpty()) {
            Properties properties = getProperties(profileCollectionMap, groups, customerId, userName, loggedOnUser, true);
            ProfileAssociateHandler.associateCollectionForGroup(properties);
            // 101 is the resource type AppUpdateToCGHandler reports, so the queued work is handled
            // against the group catalog.
            AppUpdatePolicyQueueProducer.producePolicyAssociationQueueData(Collections.singletonList(profileId), groups, customerId, 101);
        }
        if (!devices.isEmpty()) {
            Properties properties = getProperties(profileCollectionMap, devices, customerId, userName, loggedOnUser, false);
            ProfileAssociateHandler.associateCollectionForResource(properties);
            // 120 is the resource type AppUpdatesToDeviceHandler reports, so the queued work is
            // handled against the device catalog.
            AppUpdatePolicyQueueProducer.producePolicyAssociationQueueData(Collections.singletonList(profileId), devices, customerId, 120);
        }
    }

    private static Properties getProperties(HashMap<Long, Long> profileCollectionMap, List<Long> resources, Long customerId,
                                            String userName, Long loggedOnUser, boolean isGroup) {
        Properties properties = new Properties();
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", resources);
        properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(APP_UPDATE_POLICY_TYPE, 1));
        properties.put("customerId", customerId);
        // These flags mark the association as an update policy configuration rather than an app
        // configuration.
        properties.put("isAppConfig", false);
        properties.put("isAppUpdatePolicyConfig", true);
        // isGroup tells the association whether resourceList holds group ids or device ids.
        properties.put("isGroup", isGroup);
        // Properties is a Hashtable and rejects null values with a NullPointerException, so each
        // optional key is added only when its value is present.
        if (loggedOnUser != null) {
            properties.put("loggedOnUser", loggedOnUser);
        }
        if (userName != null) {
            properties.put("loggedOnUserName", userName);
        }
        return properties;
    }

    /**
     * The resources whose recent profile is the policy at the given collection, not being removed.
     */
    private static List<Long> getHolders(String table, String resourceColumn, Long profileId, Long collectionId) throws DataAccessException {
        // All three conditions must hold: same policy, same collection, and not marked for delete.
        Criteria criteria = new Criteria(Column.getColumn(table, "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "COLLECTION_ID"), collectionId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(table, "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL));
        List<Long> holders = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            // Each matching row adds its id from the given column, read as a Long.
            holders.add((Long) rows.next().get(resourceColumn));
        }
        return holders;
    }
}
