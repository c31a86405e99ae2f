package com.adventnet.sym.server.mdm.group;

import java.util.Arrays;

/**
 * Members added to or removed from an MDM group, as handed to the MDMGroupMemberListener
 * implementations.
 */
public class MDMGroupMemberEvent {

    public Long groupID;
    public Long customerId;
    public Long[] memberIds;
    /** The user who changed the membership. */
    public Long userId;
    /** True when the members came with the creation of the group. */
    public boolean isNewGroup;
    /** True when the work-mode switch itself changed the membership; null counts as false. */
    public Boolean isSwitchMode;

    public MDMGroupMemberEvent(Long groupID, Long customerId, Long[] memberIds, Long userId) {
        this.groupID = groupID;
        this.customerId = customerId;
        this.memberIds = memberIds;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "MDMGroupMemberEvent[groupID=" + groupID + ", customerId=" + customerId + ", memberIds=" + Arrays.toString(memberIds)
                + ", userId=" + userId + ", isNewGroup=" + isNewGroup + ", isSwitchMode=" + isSwitchMode + "]";
    }
}
