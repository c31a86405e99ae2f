package com.me.devicemanagement.framework.server.util;

/**
 * Status codes that the framework's API steps answer with (HTTP's).
 */
public class FrameworkStatusCodes {

    public static final int SUCCESS_RESPONSE_CODE = 200;

    public static final int NO_CONTENT_RESPONSE_CODE = 204;

    private FrameworkStatusCodes() {
    }
}
