/*
 * Handles updates to a set of AFW app packages for a customer, in a fixed order. Resources of type
 * 101 that have updates for these apps go through the associated-app version status listener
 * first. Type 2 resources follow, minus those the first pass returned under key 2. Anytime
 * distribution then runs for the apps, and finally devices of apps that carry an update policy get
 * conflict resolution and a device policy update. An exception in the earlier steps is logged and
 * skips every later step.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;
import com.me.mdm.server.apps.appupdatepolicy.core.AppUpdatesToResourceHandler;
import com.me.mdm.server.apps.appupdatepolicy.util.AppUpdatePolicyDBHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AFWAppUpdateListeners {
    private static final Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    public static void invokeAFWAppUpdateListeners(List<Long> appPackgeIds, Long customerID){
        try {
            logger.log(Level.INFO,"AFW app update listener invoked for apps {0}",new Object[]{appPackgeIds});
            Collection<Long> groupIds = AppUpdatesToResourceHandler.getInstance(101).getResourcesWhichHasUpdatesForGivenApp(appPackgeIds, Optional.empty());
            Map<Integer,Collection<Long>> groupAppUpdates = AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(101, groupIds, appPackgeIds);
            Collection<Long> userIds = AppUpdatesToResourceHandler.getInstance(2).getResourcesWhichHasUpdatesForGivenApp(appPackgeIds, Optional.empty());
            //already resolved for the above group
            Collection<Long> resolvedUserIds = groupAppUpdates.get(2);
            userIds.removeAll(resolvedUserIds);
            AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(2, userIds, appPackgeIds);
            AnytimeAppUpdateHandler anytimeAppUpdateHandler=new AnytimeAppUpdateHandler();
            // Passes null as the resource list, whereas the post-association listener passes the
            // specific resources it handled.
            anytimeAppUpdateHandler.executeAnytimeDistribution(appPackgeIds,customerID,null);
            // Resolving Conflict & updating Android Enterprise AFW Devices policy for All Devices
            resolveConflictAndUpdateAFWDevicePolicy(appPackgeIds, customerID);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception AFWAppUpdates listener",e);
        }
    }

    /**
     * Narrows the packages to those that AppUpdatePolicyDBHandler validates for the customer,
     * working on a copy of the caller's list; if none remain, nothing happens. Devices associated
     * with the remaining apps' groups are merged into a set, so a device linked to several updated
     * apps is handled once. That set goes to the static resolver with resource type 120 and
     * conflict resolution turned on. This method's own catch keeps a failure here from reaching
     * invokeAFWAppUpdateListeners.
     */
    private static void resolveConflictAndUpdateAFWDevicePolicy(List<Long> packageIds, Long customerID) {
        try {
            List<Long> appsToBeConsidered = new ArrayList<>(packageIds);
            appsToBeConsidered = AppUpdatePolicyDBHandler.validateAppsWithUpdatePolicy(appsToBeConsidered, customerID);
            if(!MDMUtil.isCollectionEmpty(appsToBeConsidered)){
                List<Long> appGroupIds = AppsUtil.getInstance().getAppGroupIdsFromPackageIds(appsToBeConsidered);
                HashMap<Long, List> appVsDevice = new AppsUtil().getDevicesAssociatedWithApps(appGroupIds, customerID, 2);
                logger.log(Level.INFO, "Update detected apps to corresponding devices {0}", appVsDevice);
                Set<Long> resourceIds = new HashSet();
                for (List resource : appVsDevice.values()) {
                    resourceIds.addAll(resource);
                }
                logger.log(Level.INFO, "Resolving Policy conflict for Update detected PackageIds : {0}, ResourceIds : {1}", new Object[]{appsToBeConsidered, resourceIds});
                new AFWAppUpdatePolicyPostAssociationListener();
                AFWAppUpdatePolicyPostAssociationListener.resolveConflictAndUpdateAFWDevicePolicy(resourceIds, appsToBeConsidered, 120, customerID, Boolean.TRUE);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in resolveConflictAndUpdateAFWDevicePolicy", ex);
        }
    }
}
