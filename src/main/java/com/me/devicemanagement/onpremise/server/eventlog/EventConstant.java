package com.me.devicemanagement.onpremise.server.eventlog;

/**
 * Names the on-premise server's event log uses.
 */
public class EventConstant {

    /** The user events are logged under when the server itself, not a person, did the action. */
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";
}
