package com.me.devicemanagement.framework.server.authorization;

/**
 * Told when a role is added, changed or deleted.
 */
public interface RoleListener {

    void roleAdded(RoleEvent roleEvent);

    void roleDeleted(RoleEvent roleEvent);

    void roleUpdated(RoleEvent roleEvent);
}
