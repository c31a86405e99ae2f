package com.me.devicemanagement.onpremise.server.settings.cca;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered listeners that client certificate authentication was switched on or off. A failing listener
 * is logged and the others are still told.
 */
public class CcaChangeEvent {

    /** Told when client certificate authentication is switched on (true) or off (false). */
    public interface CcaChangeListener {
        void ccaChanged(boolean isCcaEnabled);
    }

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    private static CcaChangeEvent instance;
    private final List<CcaChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CcaChangeEvent getInstance() {
        if (instance == null) {
            instance = new CcaChangeEvent();
        }
        return instance;
    }

    public void addCcaChangeListener(CcaChangeListener listener) {
        listeners.add(listener);
    }

    public void invokeCcaChangeListeners(boolean isCcaEnabled) {
        for (CcaChangeListener listener : listeners) {
            try {
                listener.ccaChanged(isCcaEnabled);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Client certificate authentication listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
