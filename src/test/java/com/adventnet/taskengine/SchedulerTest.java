/*
 * Drives Scheduler with a task that releases a semaphore permit and keeps the context on each run,
 * so the tests can count runs and wait for them with timeouts. One test checks that a periodic
 * task runs with its input, stops under admin status 4 and resumes under status 3. Another checks
 * that a zero-interval schedule runs once, no earlier than its start time. A third schedules the
 * same id pair twice through separate Scheduler instances and expects only the second task to keep
 * running.
 */
package com.adventnet.taskengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SchedulerTest {

    /**
     * Each run adds one permit, so tryAcquire(n, ...) waits for n runs. The context is volatile so
     * the test thread sees the value written by the scheduler's thread.
     */
    private static final class CountingTask implements Task {
        final Semaphore runs = new Semaphore(0);
        volatile TaskContext context;

        @Override
        public void executeTask(TaskContext taskContext) {
            context = taskContext;
            runs.release();
        }

        @Override
        public void stopTask() {
        }
    }

    @Test
    void periodicTaskRunsWithItsInputWhileEnabled() throws Exception {
        Scheduler scheduler = new Scheduler();
        CountingTask task = new CountingTask();
        Properties input = new Properties();
        input.setProperty("customerId", "1");

        // The task is scheduled under ids 7 and 8, starting now with interval 20; three runs are
        // expected within five seconds.
        scheduler.scheduleTask(7L, 8L, task, input, System.currentTimeMillis(), 20);

        assertTrue(task.runs.tryAcquire(3, 5, TimeUnit.SECONDS));
        assertEquals(7L, task.context.getScheduleID());
        assertEquals("1", task.context.getTaskInput().getProperty("customerId"));

        // After status 4, the 60 ms sleep lets any run already under way finish. Draining then
        // discards its permits, so a permit in the next 150 ms can only come from a new run.
        scheduler.setScheduledTaskAdminStatus(7L, 8L, 4);
        Thread.sleep(60);
        task.runs.drainPermits();
        assertFalse(task.runs.tryAcquire(150, TimeUnit.MILLISECONDS));

        // Setting status 3 on the same id pair must bring the runs back.
        scheduler.setScheduledTaskAdminStatus(7L, 8L, 3);
        assertTrue(task.runs.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    void oneTimeTaskRunsOnceAtItsTime() throws Exception {
        Scheduler scheduler = new Scheduler();
        CountingTask task = new CountingTask();
        long start = System.currentTimeMillis();

        // Interval 0 with a start 150 ms ahead: one run, no earlier than that start.
        scheduler.scheduleTask(1L, 2L, task, new Properties(), start + 150, 0);

        assertTrue(task.runs.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 150);
        // No second permit within 200 ms confirms the task does not repeat.
        assertFalse(task.runs.tryAcquire(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void schedulingTheSameTaskAgainReplacesTheEarlierScheduling() throws Exception {
        CountingTask first = new CountingTask();
        CountingTask second = new CountingTask();

        // Two different Scheduler instances use the same id pair; the assertions below require the
        // second call to replace the first task.
        new Scheduler().scheduleTask(5L, 6L, first, new Properties(), System.currentTimeMillis(), 20);
        assertTrue(first.runs.tryAcquire(5, TimeUnit.SECONDS));
        new Scheduler().scheduleTask(5L, 6L, second, new Properties(), System.currentTimeMillis(), 20);

        assertTrue(second.runs.tryAcquire(2, 5, TimeUnit.SECONDS));
        Thread.sleep(60);
        // The sleep and drain discard runs of the first task that were under way at the
        // replacement, so a later permit would mean it still runs.
        first.runs.drainPermits();
        assertFalse(first.runs.tryAcquire(150, TimeUnit.MILLISECONDS));
    }
}
