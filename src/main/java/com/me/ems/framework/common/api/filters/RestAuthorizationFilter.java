package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.factory.AuthorizationFactoryProvider;

import java.io.IOException;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Authorizes each REST request, after its authentication, for the resource method it calls: the
 * authorization service of this server type checks the roles, customer, product and resource the
 * method's annotations ask for, and aborts the request when they are not met.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class RestAuthorizationFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        AuthorizationFactoryProvider.getAuthorizationService().filter(requestContext, this.servletRequest,
                requestContext.getSecurityContext(), this.resourceInfo.getResourceMethod(), this.resourceInfo.getResourceClass());
    }
}
