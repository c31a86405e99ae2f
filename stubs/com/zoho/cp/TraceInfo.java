// Stand-in for the maker's connection pool: where and since when a connection is in use.
package com.zoho.cp;

public class TraceInfo implements Comparable<TraceInfo> {

    private final String threadName;
    private final long openedAt;
    private final StackTraceElement[] stackTrace;

    public TraceInfo(String threadName, long openedAt, StackTraceElement[] stackTrace) {
        this.threadName = threadName;
        this.openedAt = openedAt;
        this.stackTrace = stackTrace;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getOpenedAt() {
        return openedAt;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /** Oldest first. */
    @Override
    public int compareTo(TraceInfo other) {
        int byTime = Long.compare(openedAt, other.openedAt);
        return byTime != 0 ? byTime : Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(threadName).append(" since ").append(openedAt);
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                out.append("\n\tat ").append(element);
            }
        }
        return out.toString();
    }
}
