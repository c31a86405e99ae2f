package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.uems.patch_mgmt.listener.PMPSoMADListenerImpl;

/**
 * Keeps the domains synced by the AD update scheduler (ADDomainToSync) in step with the domains
 * of the scope of management. The bookkeeping is the domain listener's of the patch edition,
 * PMPSoMADListenerImpl; this listener hands it the domain changes that SoMHandler reports.
 */
public class SoMAdSyncListener extends AbstractSoMListenerImpl {

    private final PMPSoMADListenerImpl domainSyncListener = new PMPSoMADListenerImpl();

    @Override
    public void domainsAdded(SoMEvent[] somEvents) {
        domainSyncListener.domainsAdded(somEvents);
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
        domainSyncListener.domainsDeleted(somEvents);
    }

    @Override
    public void domainsUpdated(SoMEvent[] somEvents) {
        domainSyncListener.domainsUpdated(somEvents);
    }

    @Override
    public void domainsManaged(SoMEvent[] somEvents) {
        domainSyncListener.domainsManaged(somEvents);
    }

    @Override
    public void domainsNotManaged(SoMEvent[] somEvents) {
        domainSyncListener.domainsNotManaged(somEvents);
    }
}
