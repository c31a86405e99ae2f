package com.adventnet.sym.server.ldap;

/**
 * A module's listener of Active Directory tree syncs: one domain's sync, and the end of a sync of
 * several domains together. ADTreeSyncHandler hands each sync to every registered listener.
 */
public interface ADTreeSyncListener {

    void adSyncCompleted(ADTreeSyncEvent adTreeSyncEvent);

    void unifiedADSyncCompleted(ADTreeSyncEvent[] adTreeSyncEvents);
}
