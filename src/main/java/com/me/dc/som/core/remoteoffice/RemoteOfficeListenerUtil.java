package com.me.dc.som.core.remoteoffice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners the modules register at start for remote office changes.
 */
public class RemoteOfficeListenerUtil {

    private static final List<RemoteOfficeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private RemoteOfficeListenerUtil() {
    }

    public static void addRemoteOfficeListener(RemoteOfficeListener listener) {
        LISTENERS.add(listener);
    }
}
