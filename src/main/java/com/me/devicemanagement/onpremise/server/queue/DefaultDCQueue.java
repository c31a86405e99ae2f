package com.me.devicemanagement.onpremise.server.queue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server's default processing queues (DCQueueHandler's): which of them are held back (suspended) with
 * items waiting.
 */
public class DefaultDCQueue {

    /** For each suspended queue, the items waiting in it; queues that run are left out. */
    public static Map<String, Integer> getQueueBlockedSummary() {
        Map<String, Integer> blocked = new TreeMap<>();
        for (String queueName : DCQueueHandler.getQueueNames()) {
            DCQueue queue = DCQueueHandler.getQueue(queueName);
            if (queue.isQueueSuspended()) {
                blocked.put(queueName, (int) Math.min(Integer.MAX_VALUE, queue.getMemoryCount()));
            }
        }
        return blocked;
    }

    private DefaultDCQueue() {
    }
}
