package com.me.dc.common.api.filters;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.security.DCSecurityContext;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.factory.AuthenticationFactoryProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Makes the signed-in user the principal of a DC REST request: the user of the request's login, read
 * with DCCoreUserService, in a DCSecurityContext. A request without a known user answers 401. A
 * request signed in through the login API is marked isAPILogin (as request property and servlet
 * attribute), so its credentials are dropped when it ends.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class DCRestAuthenticationFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = Logger.getLogger(DCRestAuthenticationFilter.class.getName());

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        DCUser dcUser = null;
        try {
            boolean isAPILogin = AuthenticationFactoryProvider.getAuthenticationProvider().isAPILogin(requestContext);
            requestContext.setProperty("isAPILogin", isAPILogin);
            servletRequest.setAttribute("isAPILogin", isAPILogin);
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID != null) {
                dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginID);
            }
        } catch (ServletException | RuntimeException ex) {
            LOGGER.log(Level.INFO, "RestAuthenticationFilter: cannot read the user of the request", ex);
        }
        if (dcUser == null) {
            requestContext.abortWith(DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHENTICATED, "dc.rest.authentication.unauthenticated"));
            return;
        }
        requestContext.setSecurityContext(new DCSecurityContext(dcUser, servletRequest.getScheme()));
    }
}
