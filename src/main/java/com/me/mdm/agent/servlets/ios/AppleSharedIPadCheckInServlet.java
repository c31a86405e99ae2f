/*
 * Passes shared iPad check-in PUT requests to the inherited Mac check-in handling and overrides
 * getDevicePlatform so that inherited code reads the sharedipadOS platform value.
 */
package com.me.mdm.agent.servlets.ios;

import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppleSharedIPadCheckInServlet extends MacCheckInServlet {

    protected String className = "SharedIPadCheckInServlet";
    protected String devicePlatform = "sharedipadOS";

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        // Adds no behaviour of its own, so the PUT body is processed entirely by the parent
        // check-in flow.
        super.doPut(request, response, deviceRequest);
    }

    @Override
    protected String getDevicePlatform() {
        return devicePlatform;
    }
}
