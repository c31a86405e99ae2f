package com.adventnet.sym.server.mdm.group;

/**
 * A module's listener of MDM group membership changes (registered with MDMGroupHandler).
 */
public interface MDMGroupMemberListener {

    void groupMemberAdded(MDMGroupMemberEvent groupMemberEvent);

    void groupMemberRemoved(MDMGroupMemberEvent groupMemberEvent);
}
