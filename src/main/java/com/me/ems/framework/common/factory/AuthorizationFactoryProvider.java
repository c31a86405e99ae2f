/*
 * Returns an AuthorizationService from ImplementationFactory, passing the standalone class name
 * first and the summary-server class name for both remaining arguments. The result is cast to
 * AuthorizationService, so a returned object of another type throws ClassCastException.
 */
package com.me.ems.framework.common.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

/**
 * Implementation version provider factory of Authorization
 * @see com.me.ems.framework.common.api.filters.AuthorizationServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.AuthorizationServiceImpl
 */
public class AuthorizationFactoryProvider {
    public static AuthorizationService getAuthorizationService() {
        AuthorizationService authorizationService = (AuthorizationService)ImplementationFactory.getImplementationClass(
            AuthorizationFactoryConstants.STANDALONE_AUTHORIZATION_SERVICE, 
            AuthorizationFactoryConstants.SS_PS_AUTHORIZATION_SERVICE, 
            AuthorizationFactoryConstants.SS_PS_AUTHORIZATION_SERVICE);
        return authorizationService;
    }
}
