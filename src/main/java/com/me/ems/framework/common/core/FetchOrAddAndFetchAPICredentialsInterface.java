package com.me.ems.framework.common.core;

/**
 * Gives the API key of a login for a scope group, creating it when the login has none.
 */
public interface FetchOrAddAndFetchAPICredentialsInterface {

    String fetchOrAddAndFetchAPICredentials(Long loginId, Integer scopeType);
}
