/*
 * Scheduled task that runs one HighCPUUsageDetector cycle when no peak back-off is pending.
 */
package com.me.galderel.server.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

public class HighCPUUsageDetectorExecutor implements Task {


    @Override
    public void executeTask(TaskContext taskContext) {
        if (HighCPUUsageDetector.checkForExecution()) {
            execute();
        }
    }

    @Override
    public void stopTask() {

    }

    /**
     * Synchronized, so overlapping triggers cannot interleave on the detector's shared static
     * state. logThreads needs the fresh sample, and the persisting step needs the updated peak
     * fields.
     */
    static synchronized void execute() {
        HighCPUUsageDetector.reinitializeHighCPUJson();
        HighCPUUsageDetector.calculateJvmPercentage();
        HighCPUUsageDetector.logThreads();
        HighCPUUsageDetector.checkDBForPrevCPUUsage();

    }


}
