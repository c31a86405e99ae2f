// Stands in for the maker's task engine run context: which scheduled task is running, with its input.
package com.adventnet.taskengine;

import java.util.Properties;

public class TaskContext {

    private final Long scheduleID;
    private final Long taskID;
    private final Properties taskInput;

    public TaskContext(Long scheduleID, Long taskID, Properties taskInput) {
        this.scheduleID = scheduleID;
        this.taskID = taskID;
        this.taskInput = taskInput;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public Long getTaskID() {
        return taskID;
    }

    public Properties getTaskInput() {
        return taskInput;
    }
}
