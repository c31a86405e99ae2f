/*
 * Turns a queued item back into a running operation: the item's text is parsed as JSON, the class
 * named under OPERATION_CLASS is loaded and checked, then built through its constructor taking a
 * JSONObject with the OPERATION_DATA object, and run. Any failure along the way (bad JSON, an
 * unknown class, no such constructor, or an exception thrown by the operation itself) is logged
 * and not rethrown.
 */
package com.me.mdm.uem.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the operations ModernMgmtQueueOperation queues: rebuilds each operation from the class and
 * JSON it was queued with and calls its processData(). Only ModernMgmtOperationData classes are
 * rebuilt.
 */
public class ModernMgmtOperationQueueProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            JSONObject queueJSON = new JSONObject(String.valueOf(qData.queueData));
            Class<?> operationClass = Class.forName(queueJSON.getString(ModernMgmtQueueOperation.OPERATION_CLASS));
            // The check comes before any constructor is called, so a class outside the interface
            // is never instantiated; that item is only logged and skipped.
            if (!ModernMgmtOperationData.class.isAssignableFrom(operationClass)) {
                LOGGER.log(Level.WARNING, "Skipping queue item {0}: {1} is not a modern management operation", new Object[]{qData.fileName, operationClass.getName()});
                return;
            }
            ModernMgmtOperationData operation = (ModernMgmtOperationData) operationClass.getConstructor(JSONObject.class)
                    .newInstance(queueJSON.getJSONObject(ModernMgmtQueueOperation.OPERATION_DATA));
            LOGGER.log(Level.INFO, "Processing modern management operation {0} of type {1}", new Object[]{operationClass.getSimpleName(), qData.queueDataType});
            operation.processData();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to process modern management queue item " + qData.fileName, ex);
        }
    }
}
