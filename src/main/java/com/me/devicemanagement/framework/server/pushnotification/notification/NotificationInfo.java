package com.me.devicemanagement.framework.server.pushnotification.notification;

import java.io.Serializable;

/**
 * What a push notification shows: its title, message and sound, the key under which a newer one
 * replaces it on the device (collapse id), and the data the app reads from it (payload, sent as text).
 */
public class NotificationInfo implements Serializable {

    private final String title;
    private final String message;
    private final String sound;
    private final String collapseID;
    private final String payload;

    /** payload is kept as its text (for example a JSON object's); null for none. */
    public NotificationInfo(String title, String message, String sound, String collapseID, Object payload) {
        this.title = title;
        this.message = message;
        this.sound = sound;
        this.collapseID = collapseID;
        this.payload = payload == null ? null : payload.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSound() {
        return sound;
    }

    public String getCollapseID() {
        return collapseID;
    }

    public String getPayload() {
        return payload;
    }
}
