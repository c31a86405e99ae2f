package com.me.devicemanagement.framework.utility.var;

/**
 * A value that can be set once and then only read; safe to share between threads. Setting it
 * again is ignored (the first value stays), so two threads racing to set it agree on one value.
 */
public final class WriteOnce<T> {

    private volatile boolean set;
    private T value;

    /** Sets the value unless one was set before; returns whether this call set it. */
    public synchronized boolean set(T newValue) {
        if (set) {
            return false;
        }
        value = newValue;
        set = true;
        return true;
    }

    public boolean isSet() {
        return set;
    }

    /**
     * The value.
     *
     * @throws IllegalStateException when it was never set
     */
    public synchronized T get() {
        if (!set) {
            throw new IllegalStateException("The value has not been set");
        }
        return value;
    }
}
