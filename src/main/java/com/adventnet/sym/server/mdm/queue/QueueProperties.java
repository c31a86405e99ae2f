package com.adventnet.sym.server.mdm.queue;

/**
 * Where a queue data goes: the name of the queue and the command (message type) it carries there.
 */
public class QueueProperties {

    private final String queueName;
    private final String commandName;

    public QueueProperties(String queueName, String commandName) {
        this.queueName = queueName;
        this.commandName = commandName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getCommandName() {
        return commandName;
    }
}
