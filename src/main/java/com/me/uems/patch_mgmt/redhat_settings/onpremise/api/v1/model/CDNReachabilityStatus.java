/*
 * Immutable result of a CDN reachability check: a flag plus a message, where the message falls
 * back to "Success" or "Failure" from the flag when none is given.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

public class CDNReachabilityStatus {
    private final boolean isCDNReachable;
    private final String message;

    public CDNReachabilityStatus(boolean isCDNReachable, String message) {
        this.isCDNReachable = isCDNReachable;
        this.message = message;
    }

    /**
     * Derives the message from the flag; for example, false gives "Failure".
     */
    public CDNReachabilityStatus(boolean isCDNReachable) {
        this.isCDNReachable = isCDNReachable;
        this.message = isCDNReachable ? "Success" : "Failure";
    }

    public boolean isCDNReachable() {
        return isCDNReachable;
    }

    public String getMessage() {
        return message;
    }
}
