// Stands in for the maker's task engine pool registry: one thread pool per name, made on first use.
package com.adventnet.taskengine.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PersistenceUtil {

    private static final Map<String, ThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<>();

    /** The named pool; it starts with one core thread, and its core size may be raised. */
    public static ThreadPoolExecutor getExecutor(String poolName) {
        return EXECUTORS.computeIfAbsent(poolName, name -> new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
    }
}
