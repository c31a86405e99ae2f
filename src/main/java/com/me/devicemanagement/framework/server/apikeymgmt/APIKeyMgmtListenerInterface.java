package com.me.devicemanagement.framework.server.apikeymgmt;

/**
 * Keeps a user's API keys within what the user may do.
 */
public interface APIKeyMgmtListenerInterface {

    /** Narrows the scopes of the user's API keys to the user's present scopes, dropping keys left with none. */
    void updateAPIKeyScopes(Long loginId, String userName);
}
