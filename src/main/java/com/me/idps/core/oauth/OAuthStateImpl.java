package com.me.idps.core.oauth;

/**
 * The sign-ins of the directory code: INTEGRATION, integrating a directory domain.
 */
public enum OAuthStateImpl implements OauthState {
    INTEGRATION
}
