// Stand-in for the maker's platform security library: every ZSecThreadLocal, to clear the current
// thread's values of all of them at once.
package com.zoho.security.threadlocal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ZSecThreadLocalRegistry {

    private static final Set<ZSecThreadLocal<?>> LOCALS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static void register(ZSecThreadLocal<?> local) {
        LOCALS.add(local);
    }

    /** Removes the current thread's value of every ZSecThreadLocal. */
    public static void resetThreadLocals() {
        synchronized (LOCALS) {
            for (ZSecThreadLocal<?> local : LOCALS) {
                local.remove();
            }
        }
    }
}
