package com.adventnet.sym.server.mdm.group;

/**
 * A change of an MDM custom group, as handed to the MDMCustomGroupListner implementations.
 */
public class GroupEvent {

    public Long groupID;
    public Long customerID;

    public GroupEvent(Long groupID, Long customerID) {
        this.groupID = groupID;
        this.customerID = customerID;
    }

    @Override
    public String toString() {
        return "GroupEvent[groupID=" + groupID + ", customerID=" + customerID + "]";
    }
}
