package com.me.devicemanagement.framework.utility.var;

import java.util.function.Supplier;

/**
 * Holds a class's single instance, made on first use; safe to share between threads. Two threads
 * asking at once get the same instance, made once.
 */
public final class SInstance<T> {

    private volatile T value;

    /** The instance, made by the supplier when there is none yet. */
    public T getOrSet(Supplier<T> supplier) {
        T current = value;
        if (current == null) {
            synchronized (this) {
                current = value;
                if (current == null) {
                    current = supplier.get();
                    value = current;
                }
            }
        }
        return current;
    }
}
