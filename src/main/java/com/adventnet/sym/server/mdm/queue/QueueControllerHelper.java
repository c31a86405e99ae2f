package com.adventnet.sym.server.mdm.queue;

import com.adventnet.sym.server.mdm.queue.asyncaction.AsyncActionQueueMessageTypes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Chooses the queue of an MDM queue data from its data type and its data. The data is a JSON text
 * whose MessageType is the command it carries; an async action (ASYNC_QUEUE_ACTIONS) goes to the
 * queue its message type is routed to (AsyncActionQueueMessageTypes), every other data to the MDM
 * data queue (QUEUE_MDM_DATA).
 */
public class QueueControllerHelper {

    private static final Logger LOGGER = Logger.getLogger("MDMQueueBriefLogger");

    private static QueueControllerHelper instance = null;

    public static synchronized QueueControllerHelper getInstance() {
        if (instance == null) {
            instance = new QueueControllerHelper();
        }
        return instance;
    }

    public QueueProperties getQueueName(int queueDataType, String queueData) {
        String messageType = null;
        try {
            if (queueData != null && queueData.trim().startsWith("{")) {
                messageType = new JSONObject(queueData).optString("MessageType", null);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Queue data of type {0} is no JSON: {1}", new Object[]{queueDataType, ex.getMessage()});
        }
        String queueName = MDMQueueConstants.QUEUE_MDM_DATA;
        if (queueDataType == MDMQueueConstants.ASYNC_QUEUE_ACTIONS && messageType != null) {
            QueueName asyncQueue = AsyncActionQueueMessageTypes.valueOf(messageType).getQueueName();
            if (asyncQueue != null) {
                queueName = asyncQueue.getQueueName();
            }
        }
        return new QueueProperties(queueName, messageType);
    }
}
