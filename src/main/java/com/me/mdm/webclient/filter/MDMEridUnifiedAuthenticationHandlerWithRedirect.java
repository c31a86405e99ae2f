/*
 * Authenticates a device request by matching its encapiKey parameter to the enrollment request id
 * (erid) taken from the same request, using MDMDeviceAPIKeyGenerator. The validator's answer, true
 * or false, is returned as is. Only an exception reaches the tail, which sends a 403 with a
 * localized message, logs the erid and URI, and throws IAMSecurityException. Authorization always
 * allows, so this check is the whole gate.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.core.auth.MDMDeviceAPIKeyGenerator;
import com.me.mdm.server.enrollment.MDMEnrollmentHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDMEridUnifiedAuthenticationHandlerWithRedirect implements UnifiedAuthenticationService {

    private final Logger logger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    public void init() {
    }

    @Override
    public boolean authentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

        // Declared outside the try so the log after the catch can report it; it stays null when
        // fetching the erid throws.
        Long enrollmentRequestId = null;
        try {
            enrollmentRequestId = MDMEnrollmentHandler.fetcherid(httpServletRequest);
            String encapiKey = httpServletRequest.getParameter("encapiKey");
            if(encapiKey == null) {
                // The fallback covers a query string whose separator arrived as "&amp;", which
                // leaves the key named "amp;encapiKey".
                encapiKey = httpServletRequest.getParameter("amp;encapiKey");
                logger.log(Level.INFO, "Encapikey is null for erid {0} in MDMEridUnifiedAuthenticationHandlerWithRedirect, So checked => amp;Encapikey  is presents  {1}",
                        new Object[]{enrollmentRequestId, encapiKey != null});
            }
            // When both parameter names are absent, a null key is passed straight to the
            // validator.
            return MDMDeviceAPIKeyGenerator.getInstance().isValidApiKeyForEnrollmentRequestId(enrollmentRequestId, encapiKey);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Unified Erid authentication: ", ex);
            // A failure while sending the error is only logged, so the IAMSecurityException below
            // is still thrown.
            try {
                httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, I18N.getMsg("dm.mdmod.common.NOT_AUTHORIED_CONTACT_ADMINISTRATOR"));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IOException Occurred :", e);
            }
        }
        logger.log(Level.INFO, "UnAuthenticated request in Unified Erid authentication: {0}, {1}",
                new Object[]{enrollmentRequestId, httpServletRequest.getRequestURI()});
        throw new IAMSecurityException("AGENT_UNAUTHORIZED");
    }

    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        return true;
    }
}
