/*
 * Callback contract for hooks run before and after a queue item is handled; the metadata overloads
 * forward the metadata's queue name to the name-based methods.
 */
package com.me.devicemanagement.framework.server.queue.dev;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;

public interface DevCsezQueueListener {
    void handlePre(String queueName, DCQueueData qData);

    default void handlePre(DCQueueMetaData qMeta, DCQueueData qData) {
        // Null metadata means no callback is made at all.
        if (qMeta != null) {
            handlePre(qMeta.queueName, qData);
        }
    }

    void handlePost(String queueName, DCQueueData qData);

    default void handlePost(DCQueueMetaData qMeta, DCQueueData qData) {
        if (qMeta != null) {
            handlePost(qMeta.queueName, qData);
        }
    }
}
