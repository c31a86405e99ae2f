package com.me.mdm.server.audit;

import com.me.devicemanagement.framework.server.queue.DCQueueData;

/**
 * An audit log handler that AuditLogHandler picks for a queued item by its queueDataType; it turns
 * the item into event log entries.
 */
public interface AuditLogHandlerInterface {

    void addEventLogEntry(DCQueueData data) throws Exception;
}
