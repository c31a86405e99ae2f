package com.me.mdm.server.deployment.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The app deployment policy settings of the resources an app collection is deployed to: whether the app is
 * installed silently (force install) and whether the user may not remove it (do not uninstall). The
 * settings of a collection and resource are kept in AppDeploymentPolicyResourceRel; a resource without a
 * row has neither. The two settings are handed on together as a deployment key: bit 1 force install, bit 2
 * do not uninstall.
 */
public class AppDeploymentPolicyHandler {

    private static final int FORCE_INSTALL = 1;
    private static final int DO_NOT_UNINSTALL = 2;

    /**
     * For each collection, the resources by the deployment key of their settings; every collection is in
     * the result, and every resource under one key of it.
     */
    public HashMap<Long, HashMap<Integer, List<Long>>> getAssociatedAppDeploymentDetails(List<Long> appCollectionIds, List<Long> resourceIds) throws Exception {
        HashMap<Long, HashMap<Long, Integer>> keys = new HashMap<>();
        if (!appCollectionIds.isEmpty() && !resourceIds.isEmpty()) {
            DataObject dataObject = MDMUtil.getPersistence().get("AppDeploymentPolicyResourceRel",
                    new Criteria(Column.getColumn("AppDeploymentPolicyResourceRel", "COLLECTION_ID"), appCollectionIds.toArray(), QueryConstants.IN)
                            .and(new Criteria(Column.getColumn("AppDeploymentPolicyResourceRel", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)));
            Iterator rows = dataObject.getRows("AppDeploymentPolicyResourceRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                keys.computeIfAbsent((Long) row.get("COLLECTION_ID"), id -> new HashMap<>()).put((Long) row.get("RESOURCE_ID"),
                        constructDeploymentKey((Boolean) row.get("FORCE_INSTALL"), (Boolean) row.get("DO_NOT_UNINSTALL")));
            }
        }
        HashMap<Long, HashMap<Integer, List<Long>>> details = new HashMap<>();
        for (Long collectionId : appCollectionIds) {
            HashMap<Long, Integer> collectionKeys = keys.getOrDefault(collectionId, new HashMap<>());
            HashMap<Integer, List<Long>> byKey = new HashMap<>();
            for (Long resourceId : resourceIds) {
                Integer key = collectionKeys.getOrDefault(resourceId, constructDeploymentKey(false, false));
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(resourceId);
            }
            details.put(collectionId, byKey);
        }
        return details;
    }

    public static Boolean isForceInstall(Integer deploymentKey) {
        return (deploymentKey & FORCE_INSTALL) != 0;
    }

    public static Boolean isDoNotUninstall(Integer deploymentKey) {
        return (deploymentKey & DO_NOT_UNINSTALL) != 0;
    }

    public static Integer constructDeploymentKey(Boolean forceInstall, Boolean doNotUninstall) {
        return (Boolean.TRUE.equals(forceInstall) ? FORCE_INSTALL : 0) | (Boolean.TRUE.equals(doNotUninstall) ? DO_NOT_UNINSTALL : 0);
    }
}
