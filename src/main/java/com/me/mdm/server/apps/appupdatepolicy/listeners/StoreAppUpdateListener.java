/*
 * Handles a store app update for one customer: it runs the inherited app update listeners for the
 * given app ids with no resource filter, then starts anytime distribution of those same apps for
 * that customer.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AnytimeAppUpdateHandler;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

public class StoreAppUpdateListener extends BaseAppUpdateListener {

    public void invokeStoreAppUpdateListeners(List<Long> appIds, Long customerId) throws Exception {
        logger.log(Level.INFO, "Invoking store app update Listeners for app ids {0} with customer id {1}", new Object[]{appIds,customerId});
        Optional<Collection<Long>> optionalResourceIds = Optional.empty(); // App Update doesn't have resource conditions
        invokeAppUpdateListener(optionalResourceIds, appIds);
        new AnytimeAppUpdateHandler().executeAnytimeDistribution(appIds, customerId, null);
    }

}
