/*
 * Looks up RestResponseHandler on the matched resource method, then on its class. It calls a newly
 * made instance of the named RestResponseApi with the request, response, resource info and servlet
 * request. The method's annotation takes precedence over the class's.
 */
package com.me.dmj.core.filter;

import com.me.dmj.core.annotations.RestResponseHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Hands each response of a controller (or method) marked {@link RestResponseHandler} to its handler.
 */
@Provider
public class DmjRestResponseFilter implements ContainerResponseFilter {

    private static final Logger LOGGER = Logger.getLogger(DmjRestResponseFilter.class.getName());

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // Without a matched resource method there is no annotation to read, so the response passes
        // untouched.
        if (resourceInfo == null || resourceInfo.getResourceMethod() == null) {
            return;
        }
        RestResponseHandler handler = resourceInfo.getResourceMethod().getAnnotation(RestResponseHandler.class);
        if (handler == null) {
            handler = resourceInfo.getResourceClass().getAnnotation(RestResponseHandler.class);
        }
        if (handler == null) {
            return;
        }
        try {
            // The handler class needs an accessible no-argument constructor, and a new handler is
            // made for every response. A failure to create it is only logged and the response goes
            // out as it is. An exception thrown by handleResponse itself is not caught here.
            handler.restResponseImpl().getDeclaredConstructor().newInstance().handleResponse(requestContext, responseContext, resourceInfo, servletRequest);
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the response handler " + handler.restResponseImpl().getName(), ex);
        }
    }
}
