/*
 * Handles the AFW case after an app update policy is associated. It resolves version conflicts for
 * the resources, sends the resulting device set to AFWAppUpdateToDeviceHandler for a device policy
 * update, then runs anytime distribution for the same apps and the resources originally given. It
 * also offers a check that is true only when both the Google API retry handler's common
 * device-policy update and the UpdateDevicePolicyFromAppStatus feature flag are enabled.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.android.afw.GoogleApiRetryHandler;
import com.me.mdm.server.apps.appupdatepolicy.core.AFWAppUpdateToDeviceHandler;
import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

public class AFWAppUpdatePolicyPostAssociationListener extends AppUpdatePolicyPostAssociationListener {

    @Override
    public void invokePostAppUpdatePolicyAssociationListener(Collection<Long> resourceIds, Collection<Long> appPackageIds, int associatedResourceType, Long customerId) {
        logger.log(Level.INFO,"Post afw app update policy association listener called for resources {0} apps {1} resourceType {2}",new Object[]{resourceIds,appPackageIds,associatedResourceType});
        try{
            // The resolver catches its own exceptions, so anytime distribution below still runs if
            // conflict resolution fails.
            resolveConflictAndUpdateAFWDevicePolicy(resourceIds,appPackageIds,associatedResourceType,customerId,Boolean.TRUE);

            AnytimeAppUpdateHandler anytimeAppUpdateHandler=new AnytimeAppUpdateHandler();
            anytimeAppUpdateHandler.executeAnytimeDistribution(new ArrayList<>(appPackageIds),customerId,new ArrayList<>(resourceIds));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in invokePostAppUpdatePolicyAssociationListener - AFW",ex);
        }

    }

    /**
     * With resolveConflict true, the given resources are replaced by the collection the status
     * listener returns under key 120, so only those reach the device policy update; with false,
     * the given resources are used as they are. Exceptions are logged and not rethrown.
     */
    public static void resolveConflictAndUpdateAFWDevicePolicy(Collection<Long> resourceIds, Collection<Long> appPackageIds, int associatedResourceType, Long customerId, Boolean resolveConflict) {
        try {
            if (resolveConflict) {
                Long startedTime = System.currentTimeMillis();
                Map<Integer,Collection<Long>> resourceAppStatusUpdate = AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(associatedResourceType, resourceIds, appPackageIds, Integer.valueOf(2), Boolean.TRUE);
                resourceIds = new ArrayList<>(resourceAppStatusUpdate.get(120));
                logger.log(Level.INFO, "Resolving policy conflict completed for resourceIds {0}, appIds {1} in : {2} ms", new Object[]{resourceIds, appPackageIds, System.currentTimeMillis() - startedTime});
            }

            // Request to update Enterprise AFW Profile from App status
            new AFWAppUpdateToDeviceHandler().invokeDevicePolicyUpdateBasedOnAndroidMgmtType(resourceIds, appPackageIds, customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in resolveConflictAndUpdateAFWDevicePolicy", ex);
        }
    }
    /**
     * An exception during either check leaves the result FALSE, and the outcome is logged either
     * way.
     */
    public Boolean validateUpdateDevicePolicyFromStatus(){
        Boolean isValid = Boolean.FALSE;
        try {
            Boolean isFeatureSupported = new GoogleApiRetryHandler().isUpdateDevicePolicyCommonEnabled();
            Boolean isEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("UpdateDevicePolicyFromAppStatus");

            if(isFeatureSupported && isEnabled){
                isValid = Boolean.TRUE;
            }

        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception in validateUpdateDevicePolicyFromStatus()",ex);
        }
        logger.log(Level.INFO,"validateUpdateDevicePolicyFromStatus {0}",isValid);
        return isValid;
    }
}
