package com.me.ems.onpremise.security.securegatewayserver.core;

/**
 * State of the secure gateway server.
 */
public class SecureGatewayServerUtils {

    /** Whether a gateway server is installed: its last install or uninstall report left sgsStatus "true". */
    public static boolean isSecureGatewayServerConfigured() {
        return Boolean.parseBoolean(SecureGatewayServerPropertiesUtils.getSGSProperty("sgsStatus"));
    }
}
