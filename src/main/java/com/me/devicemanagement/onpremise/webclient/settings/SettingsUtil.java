package com.me.devicemanagement.onpremise.webclient.settings;

import com.me.dc.server.core.NATSettingsUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;

/**
 * Checks of the on-premise server's settings pages.
 */
public class SettingsUtil {

    /** Whether the number can be a port the server is reached on (NATSettingsUtil's rule). */
    public static boolean checkPortNoValidity(long portNo) {
        return NATSettingsUtil.checkPortNoValidity(portNo);
    }

    /** Whether a NAT address is saved. */
    public static boolean isNATConfigured() {
        Object address = NATHandler.getNATConfigurationProperties().get("NAT_ADDRESS");
        return address != null && !address.toString().trim().isEmpty();
    }
}
