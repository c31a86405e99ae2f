/*
 * Holds the one shared alerts queue handler.
 */
package com.me.emsalerts.notifications.core;

/**
 * Hands out the alert notifications' handlers.
 */
public class AlertsAPIFactory {

    /**
     * Created once per class load, so every caller feeds the same single-threaded queue.
     */
    private static final AlertsQueueHandler ALERTS_QUEUE_HANDLER = new AlertsQueueHandler();

    public static AlertsQueueHandler getAlertsQueueHandler() {
        return ALERTS_QUEUE_HANDLER;
    }
}
