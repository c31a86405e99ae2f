/*
 * Holds the path segments used under the ns resource path and the versioned vendor JSON media
 * types for NS responses.
 */
package com.me.dc.ns.api.v1.utils;

public class NSControllerConstants {
    /**
     * Same value as the literal root path on NSController.
     */
    public static final String NS_MODULE = "ns";

    public static final String TLS_STATUS = "tlsStatus";
    public static final String SETTINGS = "settings";

    public static final String NS_TLS_STATUS = "application/nsTlsStatus.v1+json";
    public static final String NS_TLS_STATUS_UPDATE = "application/nsTlsStatusUpdate.v1+json";

    public static final String NS_SETTINGS = "application/nsSettings.v1+json";
    public static final String NS_SETTINGS_UPDATE = "application/nsSettingsUpdate.v1+json";
    public static final String POLLING = "polling";
}
