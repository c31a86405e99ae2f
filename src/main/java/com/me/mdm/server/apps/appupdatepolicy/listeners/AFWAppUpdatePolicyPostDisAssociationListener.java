/*
 * Handles the AFW case after an app update policy is disassociated. It runs the associated-app
 * version status listener for the resources and apps, then requests a device policy update from
 * AFWAppUpdateToDeviceHandler only for the resources that the first listener call returned under
 * key 120, not for every resource passed in. Exceptions, including one raised when key 120 has no
 * entry, are logged and not rethrown.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AFWAppUpdateToDeviceHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

public class AFWAppUpdatePolicyPostDisAssociationListener extends AppUpdatePolicyPostDisAssociationListener{

    @Override
    public void invokePostPolicyDisAssociationListener(Collection<Long> resourceIds, Collection<Long> appPackageIds, int resourceType, Long customerId) {
        logger.log(Level.INFO, "Post AFW app update policy disassociation listener called for resources {0} apps {1} resourceType {2}", new Object[]{resourceIds, appPackageIds, resourceType});
        try {
            Map<Integer,Collection<Long>> resourceAppStatusUpdate = AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(resourceType, resourceIds, appPackageIds, Integer.valueOf(2), Boolean.TRUE);
            AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(resourceType, resourceIds, appPackageIds, Integer.valueOf(2), Boolean.TRUE);

            // Request to update Enterprise AFW Profile from App status
            new AFWAppUpdateToDeviceHandler().invokeDevicePolicyUpdateBasedOnAndroidMgmtType(new ArrayList<>(resourceAppStatusUpdate.get(120)), appPackageIds, customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in invokePostPolicyDisAssociationListener - AFW", ex);
        }
    }


}
