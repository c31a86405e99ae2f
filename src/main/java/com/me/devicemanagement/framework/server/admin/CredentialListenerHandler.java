package com.me.devicemanagement.framework.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the credential listeners and tells each of them when a credential is added or modified.
 * A listener that throws is logged and the remaining listeners are still called. Null listeners
 * are ignored and a listener is registered at most once.
 */
public class CredentialListenerHandler {

    private static final Logger LOGGER = Logger.getLogger(CredentialListenerHandler.class.getName());
    private static CredentialListenerHandler handler = null;

    private final List<CredentialListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CredentialListenerHandler getInstance() {
        if (handler == null) {
            handler = new CredentialListenerHandler();
        }
        return handler;
    }

    public void addCredentialListener(CredentialListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCredentialListener(CredentialListener listener) {
        listeners.remove(listener);
    }

    public List<CredentialListener> getCredentialListeners() {
        return java.util.Collections.unmodifiableList(listeners);
    }

    public void invokeCredentialAddedListeners(Long credentialId, Long customerId) {
        for (CredentialListener listener : listeners) {
            try {
                listener.credentialAdded(credentialId, customerId);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Credential listener " + listener.getClass().getName() + " failed on credentialAdded " + credentialId, ex);
            }
        }
    }

    public void invokeCredentialModifiedListeners(Long credentialId) {
        for (CredentialListener listener : listeners) {
            try {
                listener.credentialModified(credentialId);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Credential listener " + listener.getClass().getName() + " failed on credentialModified " + credentialId, ex);
            }
        }
    }
}
