package com.me.devicemanagement.framework.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the listeners told whenever an API key is generated or regenerated. A listener that
 * throws is logged and the remaining listeners are still called; a listener is registered once.
 */
public class APIKeyGeneratorHandler {

    private static final Logger LOGGER = Logger.getLogger(APIKeyGeneratorHandler.class.getName());
    private static final APIKeyGeneratorHandler INSTANCE = new APIKeyGeneratorHandler();

    private final List<APIKeyGeneratorListener> listeners = new CopyOnWriteArrayList<>();

    public static APIKeyGeneratorHandler getInstance() {
        return INSTANCE;
    }

    public void addAPIKeyGeneratorListener(APIKeyGeneratorListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAPIKeyGeneratorListener(APIKeyGeneratorListener listener) {
        listeners.remove(listener);
    }

    public void invokeAPIKeyAddOrUpdateListeners() {
        for (APIKeyGeneratorListener listener : listeners) {
            try {
                listener.addOrUpdateAPIKey();
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "API key listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
