package com.me.idps.core.oauth;

/**
 * What a directory OAuth sign-in is for; kept with the sign-in's state (OauthImpl) by its name.
 */
public interface OauthState {

    String name();
}
