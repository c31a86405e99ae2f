/*
 * Holds the shared list of RoleListener objects that RoleHandler calls after a role is added,
 * changed or deleted. Each invoke method passes its call to invoke, which tries every listener in
 * turn so that one failing listener does not stop the rest.
 */
package com.me.devicemanagement.framework.server.authorization;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered role listeners, in the order they were added, about changes of roles. A listener that
 * fails is logged and the others are still told.
 */
public class RoleListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static RoleListenerHandler roleListenerHandler = null;

    /**
     * Copy-on-write, so each notification loops over a snapshot and a listener registered during
     * it hears only later events.
     */
    private final List<RoleListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized RoleListenerHandler getInstance() {
        if (roleListenerHandler == null) {
            roleListenerHandler = new RoleListenerHandler();
        }
        return roleListenerHandler;
    }

    public void addRoleListener(RoleListener listener) {
        listeners.add(listener);
    }

    public void removeRoleListener(RoleListener listener) {
        listeners.remove(listener);
    }

    private void invoke(String event, Consumer<RoleListener> call) {
        for (RoleListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught; the log names the listener class and the event,
                // so the failing listener can be found.
                LOGGER.log(Level.SEVERE, "Role listener " + listener.getClass().getName() + " failed on " + event, ex);
            }
        }
    }

    public void invokeRoleAddedListeners(RoleEvent roleEvent) {
        invoke("roleAdded", listener -> listener.roleAdded(roleEvent));
    }

    public void invokeRoleUpdatedListeners(RoleEvent roleEvent) {
        invoke("roleUpdated", listener -> listener.roleUpdated(roleEvent));
    }

    public void invokeRoleDeletedListeners(RoleEvent roleEvent) {
        invoke("roleDeleted", listener -> listener.roleDeleted(roleEvent));
    }
}
