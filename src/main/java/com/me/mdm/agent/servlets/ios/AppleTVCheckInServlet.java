/*
 * Handles Apple TV check-ins with the inherited iOS check-in logic for both POST and PUT, and
 * changes only the platform value that getDevicePlatform returns.
 */
package com.me.mdm.agent.servlets.ios;

import com.adventnet.sym.webclient.mdm.IOSCheckInServlet;
import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppleTVCheckInServlet extends IOSCheckInServlet {

    protected String devicePlatform = "tvOS";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        // POST and PUT add nothing here and go straight to the parent implementation.
        super.doPost(request, response, deviceRequest);
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        super.doPut(request, response, deviceRequest);
    }
    
    /**
     * Any inherited code that calls getDevicePlatform receives tvOS through this override.
     */
    @Override
    protected String getDevicePlatform() {
        return devicePlatform;
    }
}
