package com.me.ems.framework.common.api.filters;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.factory.AuthenticationFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Authenticates each REST request before anything else runs: the user signed in on the request's
 * session (or on the running thread) becomes the principal of the request's security context, as a
 * {@link User}; a request with no signed-in user is answered 401, unless its resource method is
 * open to everyone (@PermitAll, as the login page's details), which then runs without a principal.
 * Whether the request is a login API call is kept in the request property "isAPILogin", read when
 * the response is sent.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class RestAuthenticationFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = Logger.getLogger(RestAuthenticationFilter.class.getName());

    /** The session attribute that holds the signed-in user's credential. */
    private static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential";

    @Context
    private HttpServletRequest servletRequest;

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        try {
            requestContext.setProperty("isAPILogin", AuthenticationFactoryProvider.getAuthenticationProvider().isAPILogin(requestContext));
        } catch (ServletException ex) {
            throw new IOException(ex);
        }
        Credential credential = null;
        HttpSession session = this.servletRequest == null ? null : this.servletRequest.getSession(false);
        if (session != null) {
            credential = (Credential) session.getAttribute(CREDENTIAL_ATTRIBUTE);
        }
        if (credential == null) {
            credential = AuthUtil.getUserCredential();
        }
        if (credential == null && this.resourceInfo != null && this.resourceInfo.getResourceMethod() != null
                && this.resourceInfo.getResourceMethod().isAnnotationPresent(PermitAll.class)) {
            return;
        }
        if (credential == null) {
            LOGGER.log(Level.INFO, "Unauthenticated REST request to {0}", requestContext.getUriInfo().getPath());
            requestContext.abortWith(APIResponse.errorResponse(
                    new APIException(Response.Status.UNAUTHORIZED, "USER0005", "dc.rest.authentication.unauthorized")));
            return;
        }
        AuthUtil.setUserCredential(credential);
        setUserSecurityContext(requestContext, credential);
    }

    /** Hands the signed-in user on as the request's security principal (an EMS User; its e-mail address is empty when it has none). */
    public static void setUserSecurityContext(ContainerRequestContext requestContext, Credential credential) {
        User user = new User();
        user.setUserID(credential.getUserId());
        user.setLoginID(credential.getLoginId());
        user.setName(credential.getLoginName());
        user.setDomainName(credential.getDomainName());
        String email = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getUserEmailID(credential.getUserId());
        user.setEmail(email == null ? "" : email);
        user.setAllRoles(credential.getRoles());
        boolean secure = requestContext.getSecurityContext() != null && requestContext.getSecurityContext().isSecure();
        requestContext.setSecurityContext(new UserSecurityContext(user, secure));
    }

    /** The security context of an authenticated REST request. */
    private static final class UserSecurityContext implements SecurityContext {

        private final User user;
        private final boolean secure;

        UserSecurityContext(User user, boolean secure) {
            this.user = user;
            this.secure = secure;
        }

        @Override
        public Principal getUserPrincipal() {
            return this.user;
        }

        @Override
        public boolean isUserInRole(String role) {
            return this.user.isUserInRole(role);
        }

        @Override
        public boolean isSecure() {
            return this.secure;
        }

        @Override
        public String getAuthenticationScheme() {
            return SecurityContext.FORM_AUTH;
        }
    }
}
