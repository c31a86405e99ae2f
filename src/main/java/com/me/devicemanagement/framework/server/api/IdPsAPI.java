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

    /** Operation of handle: whether the domain (the argument) is one whose users sign in through an identity provider. */
    int IS_IDP_DOMAIN = 4;

    /**
     * Answers an operation of the edition's identity provider handling for the argument; without identity
     * providers no domain is theirs, so IS_IDP_DOMAIN answers false, and an operation not handled answers null.
     */
    default Object handle(int operation, String argument) {
        return operation == IS_IDP_DOMAIN ? Boolean.FALSE : null;
    }
}
