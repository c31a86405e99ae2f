package com.me.devicemanagement.framework.server.authorization;

/**
 * Tells the role listeners about a role (UMRole) that was added, changed or deleted.
 */
public class RoleEvent {

    /** The role's UMRole.UM_ROLE_ID. */
    public Long roleID;

    public RoleEvent(Long roleID) {
        this.roleID = roleID;
    }
}
