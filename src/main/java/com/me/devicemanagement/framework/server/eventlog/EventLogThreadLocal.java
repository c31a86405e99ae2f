package com.me.devicemanagement.framework.server.eventlog;

/**
 * Where the request being served comes from, for the action log (EventLog.EVENT_SOURCE_IP):
 * set when a request starts and cleared when it ends, per thread. Null outside a request.
 */
public final class EventLogThreadLocal {

    private static final ThreadLocal<String> SOURCE_IP = new ThreadLocal<>();
    private static final ThreadLocal<String> SOURCE_HOST = new ThreadLocal<>();

    private EventLogThreadLocal() {
    }

    public static void setSourceIpAddress(String ipAddress) {
        SOURCE_IP.set(ipAddress);
    }

    public static String getSourceIpAddress() {
        return SOURCE_IP.get();
    }

    public static void setSourceHostName(String hostName) {
        SOURCE_HOST.set(hostName);
    }

    public static String getSourceHostName() {
        return SOURCE_HOST.get();
    }

    /** Forgets the source of this thread's request. */
    public static void clear() {
        SOURCE_IP.remove();
        SOURCE_HOST.remove();
    }
}
