package com.me.devicemanagement.framework.server.admin;

import com.me.devicemanagement.framework.server.api.AuthenticationKeyHandlerAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * The base of the API key handlers (AuthenticationKeyHandler and its subclasses); getInstance hands out
 * the one the server uses (ApiFactoryProvider.getAuthKeyHandlerAPI: the product's, else
 * DMAuthenticationKeyHandler).
 */
public abstract class AbstractAuthenticationKeyHandler implements AuthenticationKeyHandlerAPI {

    public static AuthenticationKeyHandlerAPI getInstance() {
        return ApiFactoryProvider.getAuthKeyHandlerAPI();
    }
}
