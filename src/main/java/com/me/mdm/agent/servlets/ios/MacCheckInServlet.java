package com.me.mdm.agent.servlets.ios;

import com.adventnet.sym.webclient.mdm.IOSCheckInServlet;

import java.util.Arrays;
import java.util.List;

/**
 * The check-in service of macOS devices: the Apple check-in (IOSCheckInServlet) for the macOS platform, whose
 * devices also send their bootstrap token (SetBootstrapToken).
 */
public class MacCheckInServlet extends IOSCheckInServlet {

    protected String className = "MacCheckInServlet";
    protected String devicePlatform = "macOS";

    @Override
    protected String getDevicePlatform() {
        return devicePlatform;
    }

    @Override
    protected List<String> getSupportedMessageTypes() {
        return Arrays.asList("Authenticate", "TokenUpdate", "CheckOut", "SetBootstrapToken");
    }
}
