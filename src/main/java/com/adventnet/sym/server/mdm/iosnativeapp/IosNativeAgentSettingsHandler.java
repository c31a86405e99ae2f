package com.adventnet.sym.server.mdm.iosnativeapp;

import java.util.List;

/**
 * Whether a customer uses the MDM app (native agent) on its Apple devices. The tree keeps no
 * per-customer setting for it, only each device's installation status (IosNativeAppHandler), so
 * the agent counts as enabled for a customer once it is installed on one of its managed iOS devices.
 */
public class IosNativeAgentSettingsHandler {

    private static IosNativeAgentSettingsHandler handler = null;

    public static synchronized IosNativeAgentSettingsHandler getInstance() {
        if (handler == null) {
            handler = new IosNativeAgentSettingsHandler();
        }
        return handler;
    }

    public Boolean isIOSNativeAgentEnable(Long customerId) {
        List<Long> devices = IosNativeAppHandler.getManagedIOSDeviceList(customerId);
        return !devices.isEmpty() && !IosNativeAppHandler.getIosAgentInstalledDevices(devices).isEmpty();
    }
}
