package com.adventnet.sym.server.mdm.queue;

/**
 * The MDM data queues a message type is routed to, each standing for the queue named by the
 * MDMQueueConstants string of the same name.
 */
public enum QueueName {
    ACTIVE_EVENTS(MDMQueueConstants.ACTIVE_EVENTS);

    private final String queueName;

    QueueName(String queueName) {
        this.queueName = queueName;
    }

    /** The name under which the queue is registered, e.g. "active-events". */
    public String getQueueName() {
        return queueName;
    }
}
