package com.me.mdm.agent.servlets.dep;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.json.JSONObject;

/**
 * The MDM service configuration Apple Configurator reads for an Apple Configurator enrollment template (type 11,
 * action service): where the device enrolls (the template's enrollment URL, served like an automated device
 * enrollment), where the anchor certificates of that URL are (action certificate) and where its trust profile is
 * (action trustprofile), each with the request's templateToken and encapiKey.
 */
public class IOSACDEPMDMServiceServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static String enrollmentUrl(HttpServletRequest request, String action) throws Exception {
        UriBuilder builder = UriBuilder.fromUri(MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl())
                .path("/mdm/client/v1/enroll")
                .queryParam("templateToken", request.getParameter("templateToken"))
                .queryParam("encapiKey", request.getParameter("encapiKey"));
        if (action != null) {
            builder.queryParam("action", action);
        }
        return builder.build().toString();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        try {
            JSONObject serviceConfig = new JSONObject();
            serviceConfig.put("dep_enrollment_url", enrollmentUrl(request, null));
            serviceConfig.put("dep_anchor_certs_url", enrollmentUrl(request, "certificate"));
            serviceConfig.put("trust_profile_url", enrollmentUrl(request, "trustprofile"));
            response.setContentType("application/json");
            response.getWriter().write(serviceConfig.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "The MDM service configuration could not be made", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
