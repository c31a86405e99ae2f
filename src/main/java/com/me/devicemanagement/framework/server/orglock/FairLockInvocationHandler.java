package com.me.devicemanagement.framework.server.orglock;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs work under a fair lock of the object given: callers locking the same object (the very object, not an equal
 * one) run one at a time, in the order they came.
 */
public class FairLockInvocationHandler {

    private static final Map<Object, ReentrantLock> LOCKS = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Runs the work with the lock object held and hands back its result; what the work throws is thrown on.
     */
    public static Object execute(Object lockObject, FairLockImpAPI fairLockImpAPI) throws Exception {
        ReentrantLock lock = LOCKS.computeIfAbsent(lockObject, key -> new ReentrantLock(true));
        lock.lock();
        try {
            return fairLockImpAPI.run(lockObject);
        } finally {
            lock.unlock();
        }
    }
}
