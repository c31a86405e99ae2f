// Stands in for the maker's task engine scheduler: runs each scheduled task at its time, once or every
// period, on a ScheduledExecutorService, while its admin status leaves it enabled. The program has one
// task engine: every Scheduler object works on the same scheduled tasks.
package com.adventnet.taskengine;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    /** Admin status of a scheduled task that runs at its times. */
    public static final int ENABLED = 3;
    /** Admin status of a scheduled task that is skipped until enabled again. */
    public static final int DISABLED = 4;

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "TaskEngine");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, ScheduledTask> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ADMIN_STATUS = new ConcurrentHashMap<>();

    /**
     * Runs the task first at startTime (milliseconds since the epoch; a past time runs it at once), then
     * every period milliseconds, or only once when the period is 0. The task gets the schedule's and
     * task's ids and the input in its TaskContext. Scheduling the same schedule and task again replaces
     * the earlier scheduling.
     */
    public void scheduleTask(Long scheduleId, Long taskId, Task task, Properties taskInput, long startTime, long period) {
        String key = key(scheduleId, taskId);
        ScheduledTask scheduled = new ScheduledTask(task, new TaskContext(scheduleId, taskId, taskInput));
        long delay = Math.max(0, startTime - System.currentTimeMillis());
        Runnable run = () -> {
            if (ADMIN_STATUS.getOrDefault(key, ENABLED) == ENABLED) {
                scheduled.run();
            }
        };
        synchronized (TASKS) {
            scheduled.future = period > 0
                    ? EXECUTOR.scheduleAtFixedRate(run, delay, period, TimeUnit.MILLISECONDS)
                    : EXECUTOR.schedule(run, delay, TimeUnit.MILLISECONDS);
            ScheduledTask earlier = TASKS.put(key, scheduled);
            if (earlier != null) {
                earlier.future.cancel(false);
            }
        }
    }

    /**
     * Enables (ENABLED) or disables (DISABLED) the task of the schedule. Disabling asks a run that is
     * under way to stop, and later firings are skipped until the task is enabled again.
     */
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int status) {
        String key = key(scheduleId, taskId);
        ADMIN_STATUS.put(key, status);
        ScheduledTask scheduled = TASKS.get(key);
        if (status == DISABLED && scheduled != null && scheduled.running) {
            scheduled.task.stopTask();
        }
    }

    private static String key(Long scheduleId, Long taskId) {
        return scheduleId + ":" + taskId;
    }

    private static final class ScheduledTask {
        private final Task task;
        private final TaskContext context;
        private volatile boolean running;
        private ScheduledFuture<?> future;

        private ScheduledTask(Task task, TaskContext context) {
            this.task = task;
            this.context = context;
        }

        private void run() {
            running = true;
            try {
                task.executeTask(context);
            } catch (RuntimeException e) {
                // A failed run is logged; a periodic task still fires at its next time.
                LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " failed", e);
            } finally {
                running = false;
            }
        }
    }
}
