package com.me.dmj.core;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;

/**
 * Work a controller wants done after each of its responses (named by RestResponseHandler).
 */
public interface RestResponseApi {
    void handleResponse(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext, ResourceInfo resourceInfo, HttpServletRequest httpRequest);
}
