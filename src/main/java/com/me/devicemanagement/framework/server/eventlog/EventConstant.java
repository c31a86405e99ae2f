package com.me.devicemanagement.framework.server.eventlog;

/**
 * Names the event log uses.
 */
public class EventConstant {

    /** The login events are logged under when the server itself, not a person, did the action. */
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";
}
