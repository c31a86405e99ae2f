package com.me.devicemanagement.framework.server.queue;

/**
 * What a queue is: its name and the class that processes its items, with the tables its items may be kept in.
 */
public class DCQueueMetaData {

    public String queueName;

    public String processorClassName;

    public String queueTableName;

    public String queueExtnTableName;
}
