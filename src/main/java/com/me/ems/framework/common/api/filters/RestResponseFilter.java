package com.me.ems.framework.common.api.filters;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Ends each REST request: drops the signed-in user that authentication put on the serving thread, so
 * that the next request on the thread does not run as that user, and logs the request's status.
 */
@Provider
public class RestResponseFilter implements ContainerResponseFilter {

    private static final Logger API_LOGGER = Logger.getLogger("restAPILogger");

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        AuthUtil.setUserCredential(null);
        String separator = " | ";
        API_LOGGER.log(Level.INFO, "{0}{1}{2}{3}{4}", new Object[] { responseContext.getStatus(), separator, requestContext.getMethod(),
                separator, requestContext.getUriInfo().getAbsolutePath() });
    }
}
