package com.me.devicemanagement.framework.server.authentication;

/**
 * Told when a user is added, changed or deleted, and when the computers a user manages change.
 */
public interface UserListener {

    void userAdded(UserEvent userEvent);

    void userModified(UserEvent userEvent);

    void userDeleted(UserEvent userEvent);

    void adminUserDeleted(UserEvent userEvent);

    void userManagedComputerChanged(ScopeEvent scopeEvent);
}
