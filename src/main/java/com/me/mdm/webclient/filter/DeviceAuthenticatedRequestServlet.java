package com.me.mdm.webclient.filter;

import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet of the requests an enrolled device sends, which the device authentication handlers let in on the
 * device's own key: each HTTP method gets the request's DeviceRequest as the handler prepared it. A method a
 * servlet does not serve answers 405.
 */
public abstract class DeviceAuthenticatedRequestServlet extends HttpServlet {

    protected Logger deviceRequestLogger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response, AuthenticationHandlerUtil.prepareDeviceRequest(request, deviceRequestLogger));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response, AuthenticationHandlerUtil.prepareDeviceRequest(request, deviceRequestLogger));
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPut(request, response, AuthenticationHandlerUtil.prepareDeviceRequest(request, deviceRequestLogger));
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
