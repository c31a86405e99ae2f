package com.me.ems.framework.common.factory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * This interface is to get implementation version of APIAuthenticationServiceImpl
 * @see com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.APIAuthenticationServiceImpl
 */
public interface APIAuthenticationService {
    /**
     * This method is to check if request is from Login API
     * @param requestContext
     * @throws ServletException
     * @throws IOException
     */
    default boolean isAPILogin(ContainerRequestContext requestContext) throws ServletException, IOException {
        // Returning false treats no request as a Login API request unless an implementation
        // overrides this.
        return false;
    }
}
