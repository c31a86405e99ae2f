package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppUpdatePolicyPostAssociationListener {

	protected static Logger logger = Logger.getLogger("MDMProfileDistributionLog");

	public static AppUpdatePolicyPostAssociationListener getInstance() {
		return new AppUpdatePolicyPostAssociationListener();
	}

	/**
	 * Returns the AFW subclass only when platform is 2 and the portal flag is TRUE. A null for
	 * either argument yields this base class.
	 */
	public static AppUpdatePolicyPostAssociationListener getInstance(Integer platform,
			Boolean isPurchasedFromPortal) {
		if (platform != null && platform.equals(2) && isPurchasedFromPortal != null && isPurchasedFromPortal.equals(Boolean.TRUE)) {
			return new AFWAppUpdatePolicyPostAssociationListener();
		}
		else {
			return new AppUpdatePolicyPostAssociationListener();
		}
	}

	/**
	 * This Method is invoked once the resources is associated to App Update
	 * Policy. It updates the app version status of the resources and runs the
	 * anytime distribution for the given apps.
	 *
	 * @param resourceIds
	 * @param appIds
	 */
	public void invokePostAppUpdatePolicyAssociationListener(Collection<Long> resourceIds,
			Collection<Long> appIds,
			int resType, Long customerId) {
		logger.log(Level.INFO,
				"Post app update policy association listener called for resources {0} apps {1} resourceType {2}",
				new Object[] { resourceIds, appIds,resType });
		try {
			// Version status is updated before anytime distribution runs. Both share one try, so a
			// failure here skips distribution and is logged, never rethrown.
			AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(resType, resourceIds, appIds);

			new AnytimeAppUpdateHandler().executeAnytimeDistribution(new ArrayList<>(appIds),customerId,new ArrayList<>(resourceIds));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in invokePostAppUpdatePolicyAssociationListener", e);

		}
	}

}
