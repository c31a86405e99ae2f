/*
 * Lists the async action message kinds and maps each kind to the queue it is routed to. The static
 * block fills the map when the enum class is initialised, and all three kinds map to
 * ACTIVE_EVENTS.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction;

import com.adventnet.sym.server.mdm.queue.QueueName;

import java.util.HashMap;
import java.util.Map;

public enum AsyncActionQueueMessageTypes {
    IDLE_REQUEST_ACTION_IOS_SERVER_SERVLET,
    IDLE_REQUEST_ACTION_IOS_NATIVE_APP_COMMAND,
    IOS_APP_GET_COMMANDS_INITIALIZATION;

    private static Map<AsyncActionQueueMessageTypes, QueueName> messageTypeToQueueMap;

    static {

        messageTypeToQueueMap =
                new HashMap<AsyncActionQueueMessageTypes, QueueName>() {{
                    put(IDLE_REQUEST_ACTION_IOS_SERVER_SERVLET, QueueName.ACTIVE_EVENTS);
                    put(IDLE_REQUEST_ACTION_IOS_NATIVE_APP_COMMAND, QueueName.ACTIVE_EVENTS);
                    put(IOS_APP_GET_COMMANDS_INITIALIZATION, QueueName.ACTIVE_EVENTS);
                }};
    }

    public QueueName getQueueName() {
        // Returns null for any constant that has no entry in the map.
        return messageTypeToQueueMap.get(this);
    }
}
