package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A SoMListener that ignores every change; a module's listener extends it and overrides only the
 * changes it acts on.
 */
public abstract class AbstractSoMListenerImpl implements SoMListener {

    @Override
    public void computersAdded(SoMEvent[] somEvents) {
    }

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
    }

    @Override
    public void computerAgentMoved(SoMEvent[] somEvents) {
    }

    @Override
    public void computerDuplicated(SoMEvent[] somEvents) {
    }

    @Override
    public void computersAgentStatusChanged(SoMEvent[] somEvents) {
    }

    @Override
    public void computersManaged(SoMEvent[] somEvents) {
    }

    @Override
    public void computersNotManaged(SoMEvent[] somEvents) {
    }

    @Override
    public void computerRenamed(SoMEvent[] somEvents) {
    }

    @Override
    public void domainsAdded(SoMEvent[] somEvents) {
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
    }

    @Override
    public void domainsUpdated(SoMEvent[] somEvents) {
    }

    @Override
    public void domainsManaged(SoMEvent[] somEvents) {
    }

    @Override
    public void domainsNotManaged(SoMEvent[] somEvents) {
    }

    @Override
    public void firstComputerAdded(SoMEvent[] somEvents) {
    }

    @Override
    public void allComputersDeleted(SoMEvent[] somEvents) {
    }

    @Override
    public void firstMacComputerAdded(SoMEvent[] somEvents) {
    }

    /** Software that inventory found for the first time (their ids). */
    public void softwareNewlyAdded(ArrayList softwareList) {
    }

    /** The resource ids the events name, in order; events or ids that are null are skipped, and a null array gives none. */
    protected static List<Long> getResourceIds(SoMEvent[] somEvents) {
        List<Long> resourceIds = new ArrayList<>();
        if (somEvents != null) {
            for (SoMEvent somEvent : somEvents) {
                if (somEvent != null && somEvent.resourceID != null) {
                    resourceIds.add(somEvent.resourceID);
                }
            }
        }
        return resourceIds;
    }
}
