package com.me.mdm.agent.servlets.windows;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.handlers.windows.WpAdminEnrollmentRequestHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The terms of use page of Windows Azure enrollment (action termsOfUse of the enrollment servlet): the device's
 * sign-in broker (redirect_uri, an ms-appx-web address) opens it with the user's sign-in token of the cloud
 * directory, and is sent back with the outcome. Only that directory's sign-in service can verify the token and this
 * server has none, so the broker is sent back refused (error unauthorized_client) with the reason; a request
 * without a broker address is answered 400.
 */
public class WpTermsOfUseServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        String redirectUri = request.getParameter("redirect_uri");
        if (redirectUri == null || !redirectUri.startsWith("ms-appx-web://")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        LOGGER.log(Level.WARNING, "Windows terms of use of request {0} refused: {1}", new Object[]{request.getParameter("client-request-id"), WpAdminEnrollmentRequestHandler.NO_SIGN_IN_SERVICE});
        response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=unauthorized_client&error_description="
                + URLEncoder.encode(WpAdminEnrollmentRequestHandler.NO_SIGN_IN_SERVICE, StandardCharsets.UTF_8));
    }
}
