/*
 * Authenticates a request by verifying the JWT in the dmAuthJSON request parameter with
 * DMJWTVerifier. A decoded token lets the request through. An expired token, any other exception
 * or a null verify result is logged and ends in an IAMSecurityException rather than a false
 * return. Authorization always returns true, so the token check is the only gate this handler
 * applies.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.iam.security.IAMSecurityException;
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

public class DMAuthJSONUnifiedAuthenticationHandler implements UnifiedAuthenticationService
{
    private final java.util.logging.Logger logger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    public void init()
    {
    }

    @Override
    public boolean authentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        try
        {
            String dmAuthJSON = httpServletRequest.getParameter("dmAuthJSON");
            DecodedJWT response = new DMJWTVerifier().verify(dmAuthJSON);
            if(response != null)
            {
                return true;
            }
        }
        catch (TokenExpiredException ex)
        {
            logger.log(Level.SEVERE, "TokenExpiredException in DMAuthJSONUnifiedAuthenticationHandler: ",ex);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in DMAuthJSONUnifiedAuthenticationHandler: ",ex);
        }
        // Every failure path reaches this line: a null decode, an expired token or any other
        // exception. The request's fetcherid value and URI are logged before rejecting.
        logger.log(Level.INFO, "UnAuthenticated request in DMAuthJSONUnifiedAuthenticationHandler: {0}, {1}",new Object[]{MDMEnrollmentHandler.fetcherid(httpServletRequest), httpServletRequest.getRequestURI()});
        // Rejection is signalled by throwing, so authentication never returns false.
        throw new IAMSecurityException("AGENT_UNAUTHORIZED");
    }

    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        return true;
    }
}
