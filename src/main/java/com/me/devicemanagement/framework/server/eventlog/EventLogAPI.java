package com.me.devicemanagement.framework.server.eventlog;

import java.util.Map;

/**
 * The product's event log as the framework uses it.
 */
public interface EventLogAPI {

    /**
     * Logs an event about mobile devices: eventId, userName, resourceMap, remarks, remarksArg and customerId
     * of the details.
     */
    void addEventLogForMobileDevice(Map<String, Object> details);

    /** The view the audit log API reads the event log through. */
    String getViewNameForEventLogAPI();
}
