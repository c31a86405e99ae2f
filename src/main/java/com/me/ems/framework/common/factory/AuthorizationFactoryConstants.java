/*
 * Holds the fully qualified class names of the standalone and summary-server authorization
 * services, passed by name to ImplementationFactory by AuthorizationFactoryProvider.
 */
package com.me.ems.framework.common.factory;

/**
 * Constants related to AuthorizationService implementations
 */
public class AuthorizationFactoryConstants {
    
    public static final String STANDALONE_AUTHORIZATION_SERVICE = "com.me.ems.framework.common.api.filters.AuthorizationServiceImpl";
    public static final String SS_PS_AUTHORIZATION_SERVICE = "com.me.ems.framework.common.summaryserver.service.AuthorizationServiceImpl";
}
