package com.me.devicemanagement.framework.server.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered user listeners, in the order they were added, about changes of users. A listener that
 * fails is logged and the others are still told.
 */
public class UserListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static UserListenerHandler userListenerHandler = null;

    private final List<UserListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized UserListenerHandler getInstance() {
        if (userListenerHandler == null) {
            userListenerHandler = new UserListenerHandler();
        }
        return userListenerHandler;
    }

    public void addUserListener(UserListener listener) {
        listeners.add(listener);
    }

    public void removeUserListener(UserListener listener) {
        listeners.remove(listener);
    }

    /** Drops every listener: those of a stopped server's services, which a later start in the same process adds again. */
    public void removeAllUserListeners() {
        listeners.clear();
    }

    private void invoke(String event, Consumer<UserListener> call) {
        for (UserListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "User listener " + listener.getClass().getName() + " failed on " + event, ex);
            }
        }
    }

    public void invokeUsedAddedListeners(UserEvent userEvent) {
        invoke("userAdded", listener -> listener.userAdded(userEvent));
    }

    public void invokeuserModifiedListeners(UserEvent userEvent) {
        invoke("userModified", listener -> listener.userModified(userEvent));
    }

    public void invokeuserDeletedListeners(UserEvent userEvent) {
        invoke("userDeleted", listener -> listener.userDeleted(userEvent));
    }

    public void invokeAdminUserDeletedListeners(UserEvent userEvent) {
        invoke("adminUserDeleted", listener -> listener.adminUserDeleted(userEvent));
    }

    public void invokeUserManagedComputersChangedListeners(ScopeEvent scopeEvent) {
        invoke("userManagedComputerChanged", listener -> listener.userManagedComputerChanged(scopeEvent));
    }
}
