/*
 * Submits AsyncExecReq tasks to a thread pool picked from each task's ThreadPoolExecutorModel and
 * stores the returned Future in the task, so the caller can later wait on getResult. It also logs
 * which timed task in a batch ran longest. The pools are static, so all callers share them.
 */
package com.me.dmj.core.asynch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs {@link AsyncExecReq} tasks in thread pools: one shared pool for dynamic use, one fixed pool a size.
 */
public class ExecutionService {

    /**
     * With a core size of 0 and a SynchronousQueue, each submission either reuses an idle thread
     * or starts a new one, and idle threads end after 60 seconds. The threads are daemon threads,
     * so they do not keep the JVM running.
     */
    private static final ExecutorService DYNAMIC_POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "dmj-async");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Fixed pools are keyed by thread count, so tasks asking for the same size share one pool.
     */
    private static final Map<Integer, ExecutorService> FIXED_POOLS = new ConcurrentHashMap<>();

    public static <T> void executeAsynchronously(AsyncExecReq<T> task) {
        ThreadPoolExecutorModel model = task.getExecutorModel();
        // A null or dynamic model goes to the shared pool. Otherwise the size is raised to at
        // least 1, so a poolSize of 0 or -3 lands in the 1-thread pool, and the pool for each size
        // is created only once.
        ExecutorService pool = model == null || model.isDynamicUse() ? DYNAMIC_POOL
                : FIXED_POOLS.computeIfAbsent(Math.max(1, model.getPoolSize()), size -> Executors.newFixedThreadPool(size, runnable -> {
                    Thread thread = new Thread(runnable, "dmj-async-" + size);
                    thread.setDaemon(true);
                    return thread;
                }));
        // getResult throws IllegalStateException while the future is null, so the future has to be
        // set here before the caller waits.
        task.setFuture(pool.submit(task));
    }

    /**
     * Logs the timed task (nulls passed over) that ran longest.
     */
    public static void printSlowestTaskDetails(Logger logger, AsyncExecReq[] tasks) {
        AsyncExecReq slowest = null;
        for (AsyncExecReq task : tasks) {
            // Only finished timed tasks count, since getDuration is -1 until a run ends. The
            // strict greater-than keeps the earliest of equal durations.
            if (task != null && task.isTimed() && task.getDuration() >= 0 && (slowest == null || task.getDuration() > slowest.getDuration())) {
                slowest = task;
            }
        }
        if (slowest != null) {
            logger.log(Level.INFO, "{0} slowest task {1} took {2} ms", new Object[]{slowest.getRequestTrace(), slowest.getClass().getSimpleName(), slowest.getDuration()});
        }
    }
}
