package com.me.mdm.agent.servlets.windows;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The enrollment (policy and enrollment service, action checkin of the enrollment servlet) of Windows devices of a
 * Windows Azure template (types 30 to 33), where discovery (WpDiscoverServlet) sends them, answered by the Windows
 * request handler (WpRequestHandler, request type checkin). The device proves its user with the sign-in token of its
 * cloud directory, which only that directory's sign-in service can verify; this server has none, so the enrollment is
 * refused with a SOAP fault that says so (a type 33 checkin without genericID goes to the user-credentials handler and
 * is refused as that handler refuses it).
 */
public class WpCheckInServlet extends UserAuthenticatedRequestServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        WpDiscoverServlet.answer(response, deviceRequest, "checkin");
    }
}
