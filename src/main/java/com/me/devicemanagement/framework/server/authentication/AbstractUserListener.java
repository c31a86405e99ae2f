package com.me.devicemanagement.framework.server.authentication;

/**
 * A user listener that takes no action on any event; a listener extends it and overrides the events it acts on.
 */
public abstract class AbstractUserListener implements UserListener {

    @Override
    public void userAdded(UserEvent userEvent) {
    }

    @Override
    public void userModified(UserEvent userEvent) {
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
    }

    @Override
    public void userManagedComputerChanged(ScopeEvent scopeEvent) {
    }
}
