package com.me.devicemanagement.framework.server.queue;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Processes the items of a queue in batches: a subclass works on a list of items at once (for example to
 * write them to the database together). Handed a single item, as the queue hands them, it processes a
 * batch of that one item.
 */
public abstract class BulkQDataProcessor extends DCQueueDataProcessor {

    /** Processes the batch of items, in the order they were added. */
    public abstract void processData(ArrayList<DCQueueData> qDataList);

    /** The items of the batch whose agents' security check failed. */
    public abstract void processSecurityValidationFailure(ArrayList<DCQueueData> qDataList);

    @Override
    public void processData(DCQueueData qData) {
        processData(new ArrayList<>(Collections.singletonList(qData)));
    }

    @Override
    public void processSecurityValidationFailure(DCQueueData qData) {
        processSecurityValidationFailure(new ArrayList<>(Collections.singletonList(qData)));
    }
}
