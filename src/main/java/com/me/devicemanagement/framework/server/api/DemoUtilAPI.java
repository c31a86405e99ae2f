package com.me.devicemanagement.framework.server.api;

/**
 * Whether the server runs as a demo, where changes are refused.
 */
public interface DemoUtilAPI {

    boolean isDemoMode();
}
