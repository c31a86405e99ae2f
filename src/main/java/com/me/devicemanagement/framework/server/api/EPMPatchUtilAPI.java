package com.me.devicemanagement.framework.server.api;

/**
 * The server's patch settings that the framework's patch downloads read: the patch crawler's parameters.
 */
public interface EPMPatchUtilAPI {

    /** The crawler parameter's value, or null when it is not set. */
    String getPatchCrawlerParamsValue(String paramName);

    /** The User-Agent set for the patch downloads; null when none is set. */
    String getUserAgent();
}
