package com.me.mdm.server.audit;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The processor of the audit log queue (mdm-audit-log): hands each item to the audit log handler
 * that AuditLogHandler picks by its queueDataType. An item of a type no handler takes is dropped.
 */
public class AuditLogQueueProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            AuditLogHandlerInterface handler = AuditLogHandler.getInstance(qData);
            if (handler == null) {
                LOGGER.log(Level.WARNING, "No audit log handler for queue data type {0}", qData.queueDataType);
                return;
            }
            handler.addEventLogEntry(qData);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the audit log entry of " + qData.fileName, ex);
        }
    }
}
