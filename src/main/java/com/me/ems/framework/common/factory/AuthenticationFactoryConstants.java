/*
 * Holds the fully qualified class names of the two authentication handlers, which
 * AuthenticationFactoryProvider passes by name to ImplementationFactory.
 */
package com.me.ems.framework.common.factory;

/**
 * Constants related to ApiAuthenticationService Implementation
 */
public class AuthenticationFactoryConstants {
    
    public static final String SS_PS_AUTH_HANDLER = "com.me.ems.framework.common.summaryserver.service.APIAuthenticationServiceImpl";
    public static final String DC_AUTH_HANDLER = "com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl";
}
