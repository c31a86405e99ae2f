package com.me.devicemanagement.framework.server.api;

/**
 * Sign-in through outside identity providers (OAuth): what the login page offers a client.
 */
public interface IdPsAPI {

    /**
     * The OAuth sign-in options for a client at that address with that browser (shape chosen by the
     * edition), or null when none is offered.
     */
    Object getOAuthLoginDetails(String clientIP, String userAgent);
}
