/*
 * Authenticates enrollment requests in two stages: first the erid and encapiKey check of
 * MDMEridUnifiedAuthenticationHandlerWithRedirect, then a signed dmAuthJSON token verified by
 * DMJWTVerifier, whose erid claim must equal the request's erid. A false result from the first
 * stage returns false without reading the token. Any exception ends in a logged
 * IAMSecurityException, and an expired token gets an error page first. Authorization grants
 * everything, so all checks live in authentication.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.server.enrollment.MDMEnrollmentHandler;
import com.me.mdm.server.jwt.DMJWTVerifier;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDMEnrollmentDMAuthJSONUnifiedHandler implements UnifiedAuthenticationService {

    private final Logger logger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    public void init() {
    }

    @Override
    public boolean authentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        try {
            // The delegate either returns its key check result or throws, and a throw here skips
            // the token check entirely.
            Boolean isValidRequest = new MDMEridUnifiedAuthenticationHandlerWithRedirect().authentication(httpServletRequest, httpServletResponse);
            if (isValidRequest) {
                String dmAuthJSON = httpServletRequest.getParameter("dmAuthJSON");
                Long erid = MDMEnrollmentHandler.fetcherid(httpServletRequest);
                DecodedJWT decodedJWT = new DMJWTVerifier().verify (dmAuthJSON);
                // The claim is read as a string and parsed, so a missing or non-numeric erid claim
                // throws and ends in the generic catch rather than returning false.
                Long eridFromToken = Long.valueOf(decodedJWT.getClaim("erid").asString());
                // Long.equals compares values, so an erid of 42 from the request and "42" in the
                // token match.
                return erid.equals(eridFromToken);
            }
            return false;
        } catch (TokenExpiredException ex) {
            logger.log(Level.SEVERE, "TokenExpiredException in DMAuthJSONUnifiedAuthenticationHandler: ", ex);
            // Lets the error page tell an expired link apart from other failures; the method still
            // throws below after rendering it.
            httpServletRequest.setAttribute("isJwtTokenExpired",true);
            MDMEnrollmentUtil.loadErrorPage(httpServletRequest,httpServletResponse,httpServletRequest.getHeader("user-agent"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in MDMEnrollmentDMAuthJSONUnifiedHandler: ", ex);
        }
        logger.log(Level.INFO, "UnAuthenticated request in MDMEnrollmentDMAuthJSONUnifiedHandler: {0}, {1}", new Object[]{MDMEnrollmentHandler.fetcherid(httpServletRequest), httpServletRequest.getRequestURI()});
        throw new IAMSecurityException("AGENT_UNAUTHORIZED");
    }

    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        return true;
    }

}
