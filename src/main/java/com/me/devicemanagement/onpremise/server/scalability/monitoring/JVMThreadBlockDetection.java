/*
 * Each due run takes one dump of all threads with their lock details and keeps a blocked-since
 * record only for threads still BLOCKED on the same lock as on the last run. A record is reported
 * once, when its age reaches the threshold, and then deadlocks are checked. monitor() turns the
 * result into the next due time. The settings object and the blocked-thread map are the only state
 * carried from run to run.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.me.devicemanagement.framework.utility.var.SInstance;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.JVMThreadBlockMonitoringSettings;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds threads of this server that stay blocked on a lock: on each due run it looks at every thread,
 * remembers since when each one has been waiting to enter a monitor, and logs the stack and the lock
 * owner of those blocked for detectionThresholdInMin or more (and of any deadlock) to
 * THREAD_DUMP_LOGGER. While a thread is blocked the next run comes after reducedIntervalInMin, else
 * after intervalInMin.
 */
public class JVMThreadBlockDetection extends Monitor {
    public static final Logger THREAD_DUMP_LOGGER = Logger.getLogger("DMThreadDump");
    private static final SInstance<JVMThreadBlockDetection> instance = new SInstance<>();
    /**
     * Read once, when the single instance is built; if it is null, monitor() returns at once on
     * every call.
     */
    private final JVMThreadBlockMonitoringSettings settings;
    /** Each thread seen blocked on the last run, to when it was first seen blocked on the same lock. */
    private final Map<Long, BlockedSince> blockedThreads = new HashMap<>();

    /**
     * The reported flag makes a thread that stays blocked on one lock logged only once, however
     * many runs see it.
     */
    private static final class BlockedSince {
        private final String lockName;
        private final long since;
        private boolean reported = false;

        private BlockedSince(String lockName, long since) {
            this.lockName = lockName;
            this.since = since;
        }
    }

    private JVMThreadBlockDetection() {
        this.settings = MonitoringTask.MONITORING_SETTINGS.threadBlockMonitoring;
    }

    public static JVMThreadBlockDetection getInstance() {
        return instance.getOrSet(JVMThreadBlockDetection::new);
    }

    @Override
    public void monitor() {
        final long startTime = System.currentTimeMillis();
        // A call that is too early, comes while a run is marked in progress, or comes while the
        // setting is off does no work and keeps the current due time.
        if (this.settings == null || !this.settings.enabled || this.monitoringInProgress || startTime < this.nextExecutionTimeMills) {
            return;
        }
        this.monitoringInProgress = true;
        boolean anyBlocked = false;
        try {
            anyBlocked = detectBlockedThreads(startTime);
        } catch (final Exception e) {
            scalabilityLogger.log(Level.SEVERE, "Exception in thread block detection", e);
        }
        // Example: with intervalInMin 30 and reducedIntervalInMin 5, a run that sees any blocked
        // thread is followed 5 minutes later. A reduced value of 0 or less falls back to 30. If
        // detection threw, anyBlocked stays false and the normal interval applies.
        final int interval = anyBlocked && this.settings.reducedIntervalInMin > 0 ? this.settings.reducedIntervalInMin : this.settings.intervalInMin;
        // The next due time counts from the start of this run, not from its end.
        this.nextExecutionTimeMills = startTime + TimeUnit.MINUTES.toMillis(interval);
        this.monitoringInProgress = false;
    }

    private boolean detectBlockedThreads(final long now) {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Example: a threshold of 10 minutes gives 600000 ms.
        final long threshold = TimeUnit.MINUTES.toMillis(this.settings.detectionThresholdInMin);
        final Map<Long, BlockedSince> stillBlocked = new HashMap<>();
        for (final ThreadInfo info : threadMXBean.dumpAllThreads(true, true)) {
            // Only threads waiting to enter a monitor count; threads in wait(), sleep or park are
            // in WAITING or TIMED_WAITING and are ignored.
            if (info == null || info.getThreadState() != Thread.State.BLOCKED) {
                continue;
            }
            // String.valueOf turns a missing lock name into "null", so the equals check below
            // cannot fail on null.
            final String lockName = String.valueOf(info.getLockName());
            BlockedSince blocked = this.blockedThreads.get(info.getThreadId());
            // A thread first seen blocked, or now blocked on a different lock, starts a fresh
            // record timed from this run.
            if (blocked == null || !blocked.lockName.equals(lockName)) {
                blocked = new BlockedSince(lockName, now);
            }
            stillBlocked.put(info.getThreadId(), blocked);
            // Example: threshold 10 min, first seen at 12:00, run at 12:10 reports it because the
            // check is >=. Age counts from the first run that saw it, so the real wait can be
            // longer.
            if (!blocked.reported && now - blocked.since >= threshold) {
                blocked.reported = true;
                scalabilityLogger.log(Level.WARNING, "Thread {0} is blocked on {1} held by {2} for {3} min or more",
                        new Object[]{info.getThreadName(), lockName, info.getLockOwnerName(), this.settings.detectionThresholdInMin});
                THREAD_DUMP_LOGGER.log(Level.WARNING, "Blocked thread : {0}", info.toString());
                // A negative owner id means no owning thread is known. The owner may also have
                // ended before this call, which leaves a null entry.
                final ThreadInfo owner = info.getLockOwnerId() < 0 ? null : threadMXBean.getThreadInfo(new long[]{info.getLockOwnerId()}, true, true)[0];
                if (owner != null) {
                    THREAD_DUMP_LOGGER.log(Level.WARNING, "Lock owner : {0}", owner.toString());
                }
            }
        }
        // Replacing the map drops threads no longer blocked, so a later block starts a new record.
        this.blockedThreads.clear();
        this.blockedThreads.putAll(stillBlocked);
        // Deadlocks have no once-only flag and are logged on every run while they last.
        final long[] deadlocked = threadMXBean.findDeadlockedThreads();
        if (deadlocked != null) {
            scalabilityLogger.log(Level.SEVERE, "{0} threads are deadlocked", deadlocked.length);
            for (final ThreadInfo info : threadMXBean.getThreadInfo(deadlocked, true, true)) {
                THREAD_DUMP_LOGGER.log(Level.SEVERE, "Deadlocked thread : {0}", String.valueOf(info));
            }
        }
        // A thread blocked for less than the threshold still counts here and shortens the next
        // interval.
        return !stillBlocked.isEmpty();
    }
}
