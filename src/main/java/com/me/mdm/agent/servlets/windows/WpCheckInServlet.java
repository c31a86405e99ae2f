package com.me.mdm.agent.servlets.windows;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The enrollment (policy and enrollment service, action checkin of the enrollment servlet) of Windows devices of a
 * Windows Azure template (types 30 to 33), where discovery (WpDiscoverServlet) sends them. The device proves its
 * user with the sign-in token of its cloud directory; only that directory's sign-in service can verify the token,
 * and this server has none, so every such request is refused with a SOAP authentication fault that says so.
 */
public class WpCheckInServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static final String FAULT_ACTION = "http://www.w3.org/2005/08/addressing/soap/fault";
    static final String NO_SIGN_IN_SERVICE = "The sign-in token of the device's directory cannot be verified: this server has no sign-in service to check it";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        Document message = WpDiscoverServlet.parse(deviceRequest == null ? null : String.valueOf(deviceRequest.deviceRequestData));
        String messageId = message == null ? null : WpDiscoverServlet.text(message, WpDiscoverServlet.ADDRESSING_NAMESPACE, "MessageID");
        LOGGER.log(Level.WARNING, "Windows enrollment {0} refused: {1}", new Object[]{messageId, NO_SIGN_IN_SERVICE});
        WpDiscoverServlet.writeEnvelope(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FAULT_ACTION, messageId,
                "<s:Fault><s:Code><s:Value>s:Receiver</s:Value><s:Subcode><s:Value>s:Authentication</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
                + NO_SIGN_IN_SERVICE + "</s:Text></s:Reason></s:Fault>");
    }
}
