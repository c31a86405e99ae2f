package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

/**
 * Processes the items of one queue, one item at a time, in the order they were added.
 */
public abstract class DCQueueDataProcessor {

    /** The log a processor writes to; the queue's own processors log under this class's name. */
    protected Logger logger = Logger.getLogger(DCQueueDataProcessor.class.getName());

    public abstract void processData(DCQueueData qData);

    /** An item whose agent's security check failed; a queue's processor that records such items overrides it. */
    public void processSecurityValidationFailure(DCQueueData qData) {
    }
}
