package com.me.mdm.server.command;

/**
 * A command pending for a device, as a device's command queue orders them: the highest PRIORITY
 * first and, among equal priorities, the one added first (ADDED_AT) - the order in which the
 * commands of MdCommandsToDevice are given to the device.
 */
public class CommandQueueItem implements Comparable<CommandQueueItem> {

    private final Long commandId;
    private final int priority;
    private final long addedAt;

    public CommandQueueItem(Long commandId, int priority, long addedAt) {
        this.commandId = commandId;
        this.priority = priority;
        this.addedAt = addedAt;
    }

    public Long getCommandId() {
        return commandId;
    }

    @Override
    public int compareTo(CommandQueueItem other) {
        if (priority != other.priority) {
            return Integer.compare(other.priority, priority);
        }
        return Long.compare(addedAt, other.addedAt);
    }
}
