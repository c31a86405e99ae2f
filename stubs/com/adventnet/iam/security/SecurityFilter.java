// Stand-in for the maker's request security filter (the sign-in part of the host; not rebuilt beyond that): each
// request runs as the user signed in on its session, or as the user its HTTP Basic Authorization names when the
// password matches (com.adventnet.authentication.PAM, against the users in the database). A wrong password is
// answered 401. Without either, the request runs signed out and the product's filters decide. A signed-in user's
// request goes on with the user's login name as its principal and the user's roles as its roles. Each request
// carries the web application's folder as the attribute ZSEC_CONTEXT_PATH, the key of its URL rules in
// SecurityFilterProperties.FILTER_INSTANCES. A request whose path an init parameter of the filter names first passes the
// product's authentication handler (UnifiedAuthenticationService) that the parameter's value names: its authentication and
// authorization, answered 403 when either refuses. A signed-out request to a console page whose servlet web.xml declares with
// the rule authentication=required (an init parameter of the servlet) is answered 401. A request that the product refuses
// with IAMSecurityException is answered 403, or as the product already answered it.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityFilter implements Filter {

    private final Map<String, UnifiedAuthenticationService> authenticationHandlers = new HashMap<>();

    @Override
    public void init(FilterConfig config) throws ServletException {
        for (String path : Collections.list(config.getInitParameterNames())) {
            try {
                UnifiedAuthenticationService handler = (UnifiedAuthenticationService) Class.forName(config.getInitParameter(path)).getDeclaredConstructor().newInstance();
                handler.init();
                authenticationHandlers.put(path, handler);
            } catch (ReflectiveOperationException ex) {
                throw new ServletException("No authentication handler " + config.getInitParameter(path), ex);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        request.setAttribute("ZSEC_CONTEXT_PATH", SecurityFilterProperties.getContextKey(request));
        SecurityFilterProperties.getInstance(request);
        String authorization = request.getHeader("Authorization");
        try {
            if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                try {
                    PAM.login(userAndPassword[0], userAndPassword.length > 1 ? userAndPassword[1] : null, "System", request);
                } catch (Exception ex) {
                    ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid loginName/password");
                    return;
                }
            } else {
                HttpSession session = request.getSession(false);
                Object credential = session == null ? null : session.getAttribute(PAM.CREDENTIAL);
                AuthUtil.setUserCredential(credential instanceof Credential ? (Credential) credential : null);
            }
            Credential signedIn = AuthUtil.getUserCredential();
            if (signedIn == null && "required".equals(servletInitParameter(request, "authentication"))) {
                ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED, "NOT_AUTHENTICATED");
                return;
            }
            try {
                UnifiedAuthenticationService handler = authenticationHandlers.get(request.getRequestURI().substring(request.getContextPath().length()));
                if (handler != null && !(handler.authentication(request, (HttpServletResponse) resp) && handler.authorization(request, (HttpServletResponse) resp))) {
                    if (!resp.isCommitted()) {
                        ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN);
                    }
                    return;
                }
                chain.doFilter(signedIn == null ? req : new SignedInRequest(request, signedIn), resp);
            } catch (IAMSecurityException refused) {
                if (!resp.isCommitted()) {
                    ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN, refused.getErrorCode());
                }
            }
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    /** The init parameter of the servlet that the request is mapped to; null when it has none. */
    private static String servletInitParameter(HttpServletRequest request, String name) {
        String servletName = request.getHttpServletMapping() == null ? null : request.getHttpServletMapping().getServletName();
        javax.servlet.ServletRegistration servlet = servletName == null ? null : request.getServletContext().getServletRegistration(servletName);
        return servlet == null ? null : servlet.getInitParameter(name);
    }

    /** The request of a signed-in user: its principal is the user's login name, its roles the user's roles. */
    private static final class SignedInRequest extends javax.servlet.http.HttpServletRequestWrapper {

        private final Credential credential;

        private SignedInRequest(HttpServletRequest request, Credential credential) {
            super(request);
            this.credential = credential;
        }

        @Override
        public java.security.Principal getUserPrincipal() {
            return credential::getLoginName;
        }

        @Override
        public String getRemoteUser() {
            return credential.getLoginName();
        }

        @Override
        public boolean isUserInRole(String role) {
            return credential.isUserInRole(role);
        }
    }
}
