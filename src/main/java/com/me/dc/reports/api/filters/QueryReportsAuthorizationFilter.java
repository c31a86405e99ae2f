/*
 * Aborts a JAX-RS request with a 401 error response when query reports are off, unless the matched
 * resource method is whitelisted. The filter runs only for resources carrying QueryReportEnabled,
 * and its priority places it after the authentication stage.
 */
package com.me.dc.reports.api.filters;

import com.adventnet.sym.webclient.reports.query.QueryReportUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.reports.api.annotations.QueryReportEnabled;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@QueryReportEnabled
@Priority(Priorities.AUTHENTICATION + 1000)
public class QueryReportsAuthorizationFilter implements ContainerRequestFilter {
	
	/**
	 * Injected by the JAX-RS runtime, so it gives the resource method matched for the current
	 * request.
	 */
	@Context
	private ResourceInfo resourceInfo;
	
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Built on every call, including calls where the request is let through.
		Response UNAUTHORIZED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.REPORT_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		Method resourceMethod = resourceInfo.getResourceMethod();
        boolean isQueryReportEnabled = isQueryReportEnabled(resourceMethod);
        if (!isQueryReportEnabled) {
        	requestContext.abortWith(UNAUTHORIZED);
        } 
	}

    private boolean isQueryReportEnabled(Method resourceMethod) {

        // Only the method's own annotation is read, so a class-level isWhitelisted value is never
        // consulted here.
        QueryReportEnabled queryReportEnabled = resourceMethod.getAnnotation(QueryReportEnabled.class);
        if (queryReportEnabled == null) { // No method-level annotation: depend only on the global query report setting.
            return QueryReportUtil.isQueryReportEnabled();
        }
        // With isWhitelisted true and the global setting off, this returns true and the request
        // goes on.
        return queryReportEnabled.isWhitelisted() || QueryReportUtil.isQueryReportEnabled();
    }
}
