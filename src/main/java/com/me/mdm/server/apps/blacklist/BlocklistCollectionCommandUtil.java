/*
 * Marks the resources of a collection command task with the allow-list status, using a blocklist
 * scope and a per-platform chunk of resources and profile collections read from the task's
 * properties. It first merges the task's applicable-resource map with any direct-removal resources
 * into a copy. It stores that merged map back into the properties and passes it to each platform's
 * status update.
 */
package com.me.mdm.server.apps.blacklist;

import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlocklistCollectionCommandUtil {

    private static final Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    public static void allowListApps(final CollectionCommandTaskData collectionCommandTaskData) throws Exception {

        logger.log(Level.INFO, "Allow-list status update in collection command task -> {0}", new Object[]{collectionCommandTaskData});

        final Properties properties = collectionCommandTaskData.getTaskProperties();
        final Integer scope = (Integer) properties.get("blocklistScope");
        final HashMap platformMap = (HashMap) properties.get("resProfileChunk");

        // A scope of -1, or a missing or empty chunk, means nothing was prepared, so the method
        // returns without updating any status.
        if ((scope == -1) || (platformMap == null || platformMap.isEmpty())) {
            logger.log(Level.INFO, "Skipping allowListApps method, Since ResProfileChunk or Scope not initialized");
            return;
        }

        // Copying keeps the merge below from changing the map held by the task data.
        HashMap<Long, List> collnToAppRes = new HashMap<>(collectionCommandTaskData.getCollectionToApplicableResource());
        HashMap<Long, List> directRemovalRes = (HashMap<Long, List>) properties.getOrDefault("collnToProfileDirectRemovalResources", null);
        HashMap<Long, List> collnToDirRemovalRes = directRemovalRes == null ? null : new HashMap<>(directRemovalRes);
        addDirectRemRes(collnToDirRemovalRes, collnToAppRes);
        properties.put("mergedCollnToAppRes", collnToAppRes);
        // Keys are built by suffixing the platform number, so platform 2 reads "ResourceList2" and
        // "ProfileCollection2".
        for (int i : BlacklistAppHandler.platforms) {
            List<Long> resourceList = ((List<Long>) platformMap.get("ResourceList" + i));
            HashMap<Long, Long> profileCollectionMap = ((HashMap<Long, Long>) platformMap.get("ProfileCollection" + i));
            // A platform without both entries in the chunk has nothing to update and is skipped.
            if (resourceList == null || profileCollectionMap == null) {
                continue;
            }
            // Only the map's values, the collection ids, are passed on.
            List profileCollectionList = new ArrayList<>(profileCollectionMap.values());
            // 6 is the allow-list status
            new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(resourceList, profileCollectionList,
                    6, scope, collnToAppRes);
        }
        logger.log(Level.INFO, "Allow-list status update in collection command task successfully completed. collectionCommandTaskData -> {0}", new Object[]{collectionCommandTaskData});
    }

    /**
     * Merges in place into collnToAppRes with fresh lists, leaving the caller's lists unchanged;
     * duplicates are kept, so {5:[a]} merged with {5:[a,c], 7:[b]} gives {5:[a,a,c], 7:[b]}.
     */
    public static void addDirectRemRes(HashMap<Long, List> collnToNotAppRes, HashMap<Long, List> collnToAppRes) {

        try {
            logger.log(Level.INFO, "Adding direct removal resources with collnToApplicableRes map. collnToAppRes -> {0}, collnToNotAppRes -> {1}", new Object[]{collnToAppRes, collnToNotAppRes});
            if (collnToNotAppRes == null || collnToNotAppRes.isEmpty()) {
                return;
            }
            for (final Map.Entry<Long, List> notAppRes : collnToNotAppRes.entrySet()) {
                Long collnId = notAppRes.getKey();
                if (collnToAppRes.containsKey(collnId)) {
                    List resList = new ArrayList<>(collnToAppRes.get(collnId));
                    resList.addAll(notAppRes.getValue());
                    collnToAppRes.put(collnId, resList);
                    continue;
                }
                collnToAppRes.put(collnId, new ArrayList<>(notAppRes.getValue()));
            }
            logger.log(Level.INFO, "Resources with status NOT_APPLICABLE, YET_TO_APPLY and NOTIFIED merged successfully. Merged map : collnToAppRes -> {0}", new Object[]{collnToAppRes});
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred on addDirectRemRes() -> ", ex);
        }
    }
}
