/*
 * Authenticates device requests that carry a template token by validating it against the encrypted
 * purpose API key, then records the accepted token on the prepared device request. Authentication
 * never returns false: it returns true or throws an IAMSecurityException. When the check itself
 * throws, a 403 with a localized message is also sent. Authorization always passes.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.enrollment.servlet.MDMEnrollmentServlet;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDMTemplateUnifiedAuthenticationHandler implements UnifiedAuthenticationService {

    public Logger deviceDataLog = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        DeviceRequest devicerequest = null;
        try {
            // The device request is prepared first so the final log line can print it; if
            // preparation throws, it is logged as null.
            devicerequest = AuthenticationHandlerUtil.prepareDeviceRequest(request, Logger.getLogger("MDMEnrollment"));
            String encAPIKey = request.getParameter("encapiKey");
            String templateToken = request.getParameter("templateToken");
            if (MDMApiFactoryProvider.getMdmPurposeAPIKeyGenerator().validateTemplateTokenWithPurposeToken(encAPIKey, templateToken)) {
                // The token is stored only after validation succeeds.
                devicerequest.templateToken = templateToken;
                return true;
            }
        } catch (Exception e) {
            deviceDataLog.log(Level.SEVERE, "Exception in Template PurposeToken authentication: ", e);
            // Sending the error can fail itself, for example on an already committed response, so
            // it is guarded separately.
            try {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, I18N.getMsg("dm.mdmod.common.NOT_AUTHORIED_CONTACT_ADMINISTRATOR"));
            } catch (Exception ex) {
                deviceDataLog.log(Level.SEVERE, "Exception Occurred :", ex);
            }
        }

        // Reached both when validation returns false, with no error response sent, and after any
        // exception.
        deviceDataLog.log(Level.INFO, "UnAuthenticated request in Unified Template authentication: {0}, {1}, action : {2}", new Object[]{devicerequest, request.getRequestURI(), request.getParameter(MDMEnrollmentServlet.actionParam)});
        throw new IAMSecurityException("UNAUTHORISED");
    }

    @Override
    public void init() {

    }

    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        // Access is decided entirely by authentication.
        return true;
    }

}
