package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

/**
 * A module's listener of changes to the scope of management: computers added, deleted, managed,
 * renamed or moved, and domains added, updated or deleted. SoMHandler hands each change to every
 * registered listener.
 */
public interface SoMListener {

    void computersAdded(SoMEvent[] somEvents);

    void computersDeleted(SoMEvent[] somEvents);

    void computerAgentMoved(SoMEvent[] somEvents);

    void computerDuplicated(SoMEvent[] somEvents);

    void computersAgentStatusChanged(SoMEvent[] somEvents);

    void computersManaged(SoMEvent[] somEvents);

    void computersNotManaged(SoMEvent[] somEvents);

    void computerRenamed(SoMEvent[] somEvents);

    void domainsAdded(SoMEvent[] somEvents);

    void domainsDeleted(SoMEvent[] somEvents);

    void domainsUpdated(SoMEvent[] somEvents);

    void domainsManaged(SoMEvent[] somEvents);

    void domainsNotManaged(SoMEvent[] somEvents);

    void firstComputerAdded(SoMEvent[] somEvents);

    void allComputersDeleted(SoMEvent[] somEvents);

    void firstMacComputerAdded(SoMEvent[] somEvents);
}
