package com.me.devicemanagement.framework.server.queue;

/**
 * Processes the items of one queue, one item at a time, in the order they were added.
 */
public abstract class DCQueueDataProcessor {

    public abstract void processData(DCQueueData qData);

    /** An item whose agent's security check failed; a queue's processor that records such items overrides it. */
    public void processSecurityValidationFailure(DCQueueData qData) {
    }
}
