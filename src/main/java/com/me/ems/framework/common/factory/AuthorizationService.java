package com.me.ems.framework.common.factory;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.SecurityContext;

/**
 * Interface for AuthorizationServiceImpl
 * @see com.me.ems.framework.common.api.filters.AuthorizationServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.AuthorizationServiceImpl
 */
public interface AuthorizationService {
    
    /**
     * This method is to authorize the request for the given resource method
     * @param requestContext
     * @param httpServletRequest
     * @param securityContext
     * @param method
     * @param clazz
     * @throws IOException
     */
    void filter(ContainerRequestContext requestContext, HttpServletRequest httpServletRequest, SecurityContext securityContext, 
        Method method, Class clazz) throws IOException;
}
