package com.me.devicemanagement.framework.server.admin;

/**
 * Told when domains are added to, removed from, changed on, or start or stop being managed by the server.
 */
public interface DomainListener {

    void domainsAdded(SoMEvent[] somEvents);

    void domainsDeleted(SoMEvent[] somEvents);

    void domainsUpdated(SoMEvent[] somEvents);

    void domainsManaged(SoMEvent[] somEvents);

    void domainsNotManaged(SoMEvent[] somEvents);
}
