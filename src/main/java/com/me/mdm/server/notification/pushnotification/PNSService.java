package com.me.mdm.server.notification.pushnotification;

/**
 * A push notification service the agent app's notifications can go through.
 */
public abstract class PNSService {

    /**
     * Whether the service may be used now.
     */
    public abstract boolean isServiceAllowed();

    /**
     * A processor for one message, sent through the service.
     */
    public abstract AppNotificationProcessor getProcessor();
}
