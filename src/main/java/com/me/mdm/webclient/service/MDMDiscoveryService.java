package com.me.mdm.webclient.service;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The discovery of the Android agent of an Android admin enrollment template (types 20 to 23, and migration type
 * 50; action discovery of the enrollment servlet): the agent, provisioned with the server's address and the
 * template's token, learns where it enrolls. The answer has the form of the admin enrollment messages
 * (MsgResponseType, Status Acknowledged, MessageResponse): this server's address (ServerURL), the enrollment address
 * of the template (EnrollmentURL, with the template's token and key, where the agent's admin enrollment messages go)
 * and the template's type (TemplateType).
 */
public class MDMDiscoveryService extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        JSONObject messageResponse = new JSONObject();
        try {
            String serverUrl = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();
            messageResponse.put("ServerURL", serverUrl);
            messageResponse.put("EnrollmentURL", serverUrl + "/mdm/client/v1/enroll?templateToken=" + encode(deviceRequest.templateToken)
                    + "&encapiKey=" + encode(request.getParameter("encapiKey")));
            messageResponse.put("TemplateType", EnrollmentTemplateHandler.getTemplateTypeForTemplateToken(deviceRequest.templateToken));
        } catch (Exception ex) {
            throw new ServletException("The enrollment of the template cannot be discovered", ex);
        }
        LOGGER.log(Level.INFO, "Android discovery answered for template type {0}", messageResponse.opt("TemplateType"));
        JSONObject answer = new JSONObject();
        answer.put("MsgResponseType", "DiscoveryResponse");
        answer.put("Status", "Acknowledged");
        answer.put("MessageResponse", messageResponse);
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        doGet(request, response, deviceRequest);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
