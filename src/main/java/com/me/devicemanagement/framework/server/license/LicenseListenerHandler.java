package com.me.devicemanagement.framework.server.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the licence listeners and tells each of them of a licence change, in the order they were added; a listener
 * that fails is logged and the rest are still told.
 */
public class LicenseListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    private static final LicenseListenerHandler INSTANCE = new LicenseListenerHandler();

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    public static LicenseListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addLicenseListener(LicenseListener listener) {
        listeners.add(listener);
    }

    public void removeLicenseListener(LicenseListener listener) {
        listeners.remove(listener);
    }

    public void invokeLicenseChangedListeners(LicenseEvent licenseEvent) {
        for (LicenseListener listener : listeners) {
            try {
                listener.licenseChanged(licenseEvent);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Licence listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
