package com.adventnet.sym.server.ldap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the listeners of Active Directory tree syncs and tells each of them of a finished sync, in
 * the order they were added; a listener that fails is logged and the rest are still told.
 */
public class ADTreeSyncHandler {

    private static final Logger LOGGER = Logger.getLogger("ADLogger");

    private static final ADTreeSyncHandler INSTANCE = new ADTreeSyncHandler();

    private final List<ADTreeSyncListener> listeners = new CopyOnWriteArrayList<>();

    public static ADTreeSyncHandler getInstance() {
        return INSTANCE;
    }

    public void addADTreeSyncListener(ADTreeSyncListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeADTreeSyncListener(ADTreeSyncListener listener) {
        listeners.remove(listener);
    }

    public void invokeADSyncCompleted(ADTreeSyncEvent event) {
        for (ADTreeSyncListener listener : listeners) {
            try {
                listener.adSyncCompleted(event);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "AD sync listener " + listener.getClass().getName() + " failed for " + event, ex);
            }
        }
    }

    public void invokeUnifiedADSyncCompleted(ADTreeSyncEvent[] events) {
        for (ADTreeSyncListener listener : listeners) {
            try {
                listener.unifiedADSyncCompleted(events);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "AD sync listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
