/*
 * Returns an APIAuthenticationService from ImplementationFactory, passing the DC_AUTH_HANDLER
 * class name first and SS_PS_AUTH_HANDLER for both remaining arguments. The result is cast, so a
 * returned object of another type throws ClassCastException.
 */
package com.me.ems.framework.common.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

/**
 * Implementation version provider factory of APIAuthenication
 * @see com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.APIAuthenticationServiceImpl
 */
public class AuthenticationFactoryProvider {
	public static APIAuthenticationService getAuthenticationProvider() {
		APIAuthenticationService apiAuthenticationService = (APIAuthenticationService)ImplementationFactory.getImplementationClass(
		    AuthenticationFactoryConstants.DC_AUTH_HANDLER,  
		    AuthenticationFactoryConstants.SS_PS_AUTH_HANDLER, 
		    AuthenticationFactoryConstants.SS_PS_AUTH_HANDLER);
		return apiAuthenticationService;
	}
}
