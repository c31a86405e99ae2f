/*
 * Handles an enterprise app update by first refreshing version status through the base listener,
 * then running anytime distribution for the packages with no resource list.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

public class EnterpriseAppUpdateListener extends BaseAppUpdateListener{

	public void invokeEnterpriseAppUpdateListeners(List<Long> labelIds,List<Long> packageId,Long customerId) throws Exception {
		logger.log(Level.INFO,"Invoking enterprise app update listeners for labelIds {0} ,packageID {1} , customer id {2}",new Object[]{labelIds,packageId,customerId});
		// A null and an empty label list are both turned into an empty Optional, so the two cases
		// are handled the same way.
		Optional<Collection<Long>> optional = labelIds != null && labelIds.isEmpty()==false ? Optional.ofNullable(labelIds) : Optional.empty();
		super.invokeAppUpdateListener(optional,packageId);
		//invoking anytime distribution for the updated apps
		new AnytimeAppUpdateHandler().executeAnytimeDistribution(packageId,customerId,null);
	}
}
