/*
 * Maps each async action message type to a processor class and creates a new processor by
 * reflection on every lookup, so handlers keep no state between messages. The private constructor
 * leaves only the static lookup. The processor classes are package-private, and they can still be
 * instantiated because they share this package.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction.processor.implementations;

import com.adventnet.sym.server.mdm.queue.asyncaction.AsyncActionQueueMessageTypes;
import com.adventnet.sym.server.mdm.queue.asyncaction.processor.AsyncActionQueueProcessor;

import java.util.HashMap;
import java.util.Map;

public class AsyncActionQueueProcessorFactory {

    private AsyncActionQueueProcessorFactory() {

    }

    /**
     * newInstance needs an accessible no-argument constructor in each class listed here.
     */
    private static final Map<AsyncActionQueueMessageTypes, Class<? extends  AsyncActionQueueProcessor>>  messageTypeToQueueProcessor = new HashMap<AsyncActionQueueMessageTypes, Class<? extends  AsyncActionQueueProcessor>>() {
        {
            put(AsyncActionQueueMessageTypes.IDLE_REQUEST_ACTION_IOS_SERVER_SERVLET, IOSIdleRequestActionQueueProcesor.class);
            put(AsyncActionQueueMessageTypes.IDLE_REQUEST_ACTION_IOS_NATIVE_APP_COMMAND, IOSNativeAppCommandIdleRequestActionQueueProcessor.class);
            put(AsyncActionQueueMessageTypes.IOS_APP_GET_COMMANDS_INITIALIZATION, IOSAppGetCommandsInitQueueProcessor.class);
        }
    };

 public static AsyncActionQueueProcessor getImplementation(AsyncActionQueueMessageTypes asyncActionQueueMessageType) throws InstantiationException, IllegalAccessException {
     // Every current enum constant has an entry; a type added without one would make get return
     // null and throw NullPointerException here.
     return  messageTypeToQueueProcessor.get(asyncActionQueueMessageType).newInstance();
 }
}
