/*
 * Packs an operation into one JSON object: its class name under OPERATION_CLASS and its toJSON()
 * output under OPERATION_DATA, the two keys the processor reads back. The operation's class
 * therefore needs a public constructor taking a JSONObject, or it cannot be rebuilt on the queue's
 * side.
 */
package com.me.mdm.uem.queue;

import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Hands a modern management operation to the modern management queue, where
 * ModernMgmtOperationQueueProcessor runs it. The operation type is the queue item's data type.
 */
public class ModernMgmtQueueOperation {

    /**
     * Package-private so ModernMgmtOperationQueueProcessor reads the same keys; renaming one here
     * changes what the processor looks up.
     */
    static final String OPERATION_CLASS = "OPERATION_CLASS";

    static final String OPERATION_DATA = "OPERATION_DATA";

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private final int operationType;

    private final ModernMgmtOperationData operationData;

    public ModernMgmtQueueOperation(int operationType, ModernMgmtOperationData operationData) {
        this.operationType = operationType;
        this.operationData = operationData;
    }

    public void addToModernMgmtOperationQueue() throws Exception {
        JSONObject queueJSON = new JSONObject();
        queueJSON.put(OPERATION_CLASS, operationData.getClass().getName());
        queueJSON.put(OPERATION_DATA, operationData.toJSON());
        DCQueueData queueData = new DCQueueData();
        queueData.postTime = System.currentTimeMillis();
        // Post time and type make the item's name, e.g. postTime 1000 and type 5 give
        // "1000-modernmgmt-5.txt".
        queueData.fileName = queueData.postTime + "-modernmgmt-" + operationType + ".txt";
        queueData.queueDataType = operationType;
        queueData.queueData = queueJSON.toString();
        DCQueue queue = DCQueueHandler.getQueue(MDMQueueConstants.MODERN_MGMT);
        // An exception here reaches the caller, and the log line below is then not written.
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, "ModernMgmtOperation", queue);
        LOGGER.log(Level.INFO, "Queued modern management operation {0} of type {1}", new Object[]{operationData.getClass().getSimpleName(), operationType});
    }
}
