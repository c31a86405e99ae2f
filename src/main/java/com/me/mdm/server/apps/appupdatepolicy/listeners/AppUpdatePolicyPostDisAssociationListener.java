/*
 * Runs follow-up work after resources leave an app update policy: it refreshes the app version
 * status for the affected resources and apps, then runs anytime distribution for those apps.
 * getInstance returns the AFW subclass for platform 2 apps purchased from the portal and the base
 * class otherwise.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppUpdatePolicyPostDisAssociationListener {
   
    protected static Logger logger = Logger.getLogger("MDMProfileDistributionLog");
    
    public static AppUpdatePolicyPostDisAssociationListener getInstance() {
        return new AppUpdatePolicyPostDisAssociationListener();
    }
    
    public static AppUpdatePolicyPostDisAssociationListener getInstance(Integer platform,
                                                                        Boolean isPurchasedFromPortal) {
        // Both values are null-checked first, so a null platform or a null flag falls back to the
        // base listener.
        if (platform != null && isPurchasedFromPortal != null && platform.equals(2) &&
            isPurchasedFromPortal.equals(Boolean.TRUE)) {
            return new AFWAppUpdatePolicyPostDisAssociationListener();
        }
        else 
            return new AppUpdatePolicyPostDisAssociationListener();
    }
    
    /**
     * This Method is invoked once the resources is diassociated  to App Update
     * Policy. It updates the app version status of the resources and runs the
     * anytime distribution for the given apps.
     *
     * @param resourceIds
     * @param appIds
     */
    public void invokePostPolicyDisAssociationListener(Collection<Long> resourceIds,
                                                            Collection<Long> appIds,int resType,Long customerId) {
		logger.log(Level.INFO,
				"Post app update policy disassociation listener called for resources {0} apps {1} resourceType {2}",
				new Object[] { resourceIds, appIds,resType });
		// The status update runs before distribution; an exception in the first step skips the
		// second, and any exception is logged rather than rethrown to the caller.
		try {
			AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(resType, resourceIds,
					appIds);

			new AnytimeAppUpdateHandler().executeAnytimeDistribution(new ArrayList<>(appIds), customerId,
					new ArrayList<>(resourceIds));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in invokePostPolicyDisAssociationListener", e);
		}
	}

}
