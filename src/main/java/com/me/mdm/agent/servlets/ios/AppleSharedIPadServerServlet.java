/*
 * Handles shared iPad server PUT requests by setting the class name and passing them to the
 * inherited multi-user server handling.
 */
package com.me.mdm.agent.servlets.ios;

import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppleSharedIPadServerServlet extends MacServerServlet {

    protected String className = "SharedIPadServerServlet";
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        // This runs on every PUT, so the field's initial value is replaced before the multi-user
        // handling starts.
        className = "AppleSharedIPadServerServlet";
        handleMultiUserServerServlet(request, response, deviceRequest);
    }
    
}
