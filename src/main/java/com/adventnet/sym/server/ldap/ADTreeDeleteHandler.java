package com.adventnet.sym.server.ldap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the listeners of Active Directory objects deleted from the server's copy of the tree and
 * tells each of them, in the order they were added; a listener that fails is logged and the rest
 * are still told.
 */
public class ADTreeDeleteHandler {

    private static final Logger LOGGER = Logger.getLogger("ADLogger");

    private static final ADTreeDeleteHandler INSTANCE = new ADTreeDeleteHandler();

    private final List<ADTreeDeleteListener> listeners = new CopyOnWriteArrayList<>();

    public static ADTreeDeleteHandler getInstance() {
        return INSTANCE;
    }

    public void addADTreeDeleteListener(ADTreeDeleteListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeADTreeDeleteListener(ADTreeDeleteListener listener) {
        listeners.remove(listener);
    }

    public void invokeADObjectsDeleted(ADTreeSyncEvent event, List<Long> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        for (ADTreeDeleteListener listener : listeners) {
            try {
                listener.adObjectsDeleted(event, resourceIds);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "AD delete listener " + listener.getClass().getName() + " failed for " + event, ex);
            }
        }
    }
}
