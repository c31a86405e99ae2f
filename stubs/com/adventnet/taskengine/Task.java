// Stands in for the maker's task engine task contract: the scheduler runs executeTask at each firing
// and calls stopTask when the scheduled task is disabled.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext);

    void stopTask();
}
