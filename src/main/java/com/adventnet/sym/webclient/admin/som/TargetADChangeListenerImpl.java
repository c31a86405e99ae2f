package com.adventnet.sym.webclient.admin.som;

import com.adventnet.sym.server.ldap.ADTreeDeleteListener;
import com.adventnet.sym.server.ldap.ADTreeSyncEvent;
import com.adventnet.sym.server.ldap.ADTreeSyncListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Active Directory changes seen by the definition of the scope of management's targets: domain
 * syncs (registered for MSP or SAS only) and objects removed from a domain's tree. Nothing beside
 * this listener shows bookkeeping that the target definition keeps of them, so it only logs the
 * changes.
 */
public class TargetADChangeListenerImpl implements ADTreeSyncListener, ADTreeDeleteListener {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void adSyncCompleted(ADTreeSyncEvent adTreeSyncEvent) {
        LOGGER.log(Level.INFO, "TargetADChangeListenerImpl: AD sync completed {0}", adTreeSyncEvent);
    }

    @Override
    public void unifiedADSyncCompleted(ADTreeSyncEvent[] adTreeSyncEvents) {
        LOGGER.log(Level.INFO, "TargetADChangeListenerImpl: unified AD sync completed for {0} domains", adTreeSyncEvents == null ? 0 : adTreeSyncEvents.length);
    }

    @Override
    public void adObjectsDeleted(ADTreeSyncEvent adTreeSyncEvent, List<Long> resourceIds) {
        LOGGER.log(Level.INFO, "TargetADChangeListenerImpl: AD objects {0} deleted in {1}", new Object[]{resourceIds, adTreeSyncEvent});
    }
}
