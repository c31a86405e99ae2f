package com.me.mdm.agent.servlets.dep;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The admin enrollment messages of the Android agent for an Android admin enrollment template (types 20 to 23,
 * and migration type 50): the JSON message the agent posts goes to the admin enrollment handler, and the agent
 * gets its JSON answer. A body that is no JSON message is answered 400.
 */
public class DEPServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        JSONObject message;
        try {
            message = new JSONObject(String.valueOf(deviceRequest.deviceRequestData));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Admin enrollment request with no JSON message refused", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        JSONObject answer = new AdminEnrollmentHandler().processMessage(request.getRemoteAddr(), request.getHeader("User-Agent"), message);
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }
}
