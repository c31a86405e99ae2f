package com.me.mdm.agent.servlets.windows;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.handlers.WpRequestHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The discovery service of Windows enrollment (MS-MDE2) for a Windows Azure template (types 30 to 33, action
 * discover of the enrollment servlet). A GET only tells the device the service is there (an empty 200). A POST
 * carries the device's SOAP Discover message, which the Windows request handler (WpRequestHandler, request type
 * discover) answers with its DiscoverResponse; a body that is no Discover message gets its SOAP fault with 400.
 */
public class WpDiscoverServlet extends UserAuthenticatedRequestServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        answer(response, deviceRequest, "discover");
    }

    /**
     * Answers the request of the type (its parameters, templateToken, encapiKey and any genericID, are in the request
     * map) with the SOAP message of the Windows request handler: 200, or for a fault 400 when the device sent a wrong
     * message (s:Sender) and 500 otherwise, as SOAP 1.2 over HTTP has it.
     */
    static void answer(HttpServletResponse response, DeviceRequest deviceRequest, String requestType) throws ServletException, IOException {
        deviceRequest.deviceRequestType = requestType;
        String answer;
        try {
            answer = new WpRequestHandler().processRequest(deviceRequest);
        } catch (Exception ex) {
            throw new ServletException("The Windows " + requestType + " request cannot be answered", ex);
        }
        response.setStatus(!answer.contains("<s:Fault>") ? HttpServletResponse.SC_OK
                : answer.contains("<s:Value>s:Sender</s:Value>") ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("application/soap+xml; charset=utf-8");
        response.getWriter().write(answer);
    }
}
