/*
 * Pairs a long counter with the time in milliseconds of its last change and prints as time,value.
 */
package com.me.devicemanagement.onpremise.server.queue.metrack;

import java.util.concurrent.atomic.AtomicLong;

public class TimeValueTracker {

    /**
     * Milliseconds of the last change; stays 0 until the first set, reset, increment or decrement.
     */
    private long currentTime;

    private AtomicLong currentValue;

    private static final String CURRENT_TIME = "time";
    private static final String CURRENT_VALUE = "value";

    public TimeValueTracker() {
        currentValue = new AtomicLong(0);
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime() {
        this.currentTime = System.currentTimeMillis();
    }


    public void setCurrentValue(long value) {
        setCurrentTime();
        currentValue = new AtomicLong(value);
    }

    public void resetCount() {
        currentValue = new AtomicLong(0);
        setCurrentTime();
    }

    public long getCurrentValue() {
        return currentValue.get();
    }

    public void addCurrentCount() {
        setCurrentTime();
        currentValue.incrementAndGet();
    }


    /**
     * The decrement has no floor, so the value goes below 0 when decrements outnumber increments.
     */
    public void decreaseCurrentCount() {
        setCurrentTime();
        currentValue.decrementAndGet();
    }

    @Override
    public String toString() {
        return currentTime + "," + currentValue.get();
    }
}
