package com.me.devicemanagement.framework.server.queue;

/**
 * Processes the items of one queue, one item at a time, in the order they were added.
 */
public abstract class DCQueueDataProcessor {

    public abstract void processData(DCQueueData qData);
}
