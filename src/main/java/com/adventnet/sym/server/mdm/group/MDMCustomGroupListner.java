package com.adventnet.sym.server.mdm.group;

/**
 * A module's listener of MDM custom group changes (registered with MDMGroupHandler).
 */
public interface MDMCustomGroupListner {

    void customGroupAdded(GroupEvent groupEvent);

    /** Before the group and its members are deleted. */
    void customGroupPreDelete(GroupEvent groupEvent);

    void customGroupDeleted(GroupEvent groupEvent);

    void customGroupModified(GroupEvent groupEvent);
}
