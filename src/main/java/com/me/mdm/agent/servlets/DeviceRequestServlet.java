/*
 * Hands each GET, POST and PUT the servlet container delivers to a three-argument form of the same
 * method, which also gets a DeviceRequest prepared from the request. Preparation always runs
 * first, even for a method the subclass does not serve. A subclass serves a method by overriding
 * its three-argument form; otherwise the base form answers 405.
 */
package com.me.mdm.agent.servlets;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.AuthenticationHandlerUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet of the requests managed devices send: each HTTP method gets the request's DeviceRequest (the one
 * the authentication handler prepared, when it did). A method a servlet does not serve answers 405.
 */
public abstract class DeviceRequestServlet extends HttpServlet {

    /**
     * This logger is passed to every preparation call, and a subclass may reassign it.
     */
    protected Logger deviceRequestLogger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // An IOException thrown during preparation reaches the container before any three-argument
        // override runs.
        doGet(request, response, prepareDeviceRequest(request, deviceRequestLogger));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response, prepareDeviceRequest(request, deviceRequestLogger));
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPut(request, response, prepareDeviceRequest(request, deviceRequestLogger));
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        // sendError commits the response, so an override should not call this after writing its
        // own answer.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Every entry point gets its DeviceRequest here, so a subclass can override this to change how
     * all three methods prepare it.
     */
    public DeviceRequest prepareDeviceRequest(HttpServletRequest request, Logger logger) throws IOException {
        return AuthenticationHandlerUtil.prepareDeviceRequest(request, logger);
    }
}
