package com.me.ems.onpremise.security.securegatewayserver.core;

/**
 * State of the secure gateway server.
 */
public class SecureGatewayServerUtils {

    /** Whether a gateway server is installed: its last install or uninstall report left sgsStatus "true". */
    public static boolean isSecureGatewayServerConfigured() {
        return Boolean.parseBoolean(SecureGatewayServerPropertiesUtils.getSGSProperty("sgsStatus"));
    }

    /**
     * The gateway setting of the key as a flag, from the settings held in memory
     * (SecureGatewayServerPropertiesUtils): true only when it is set to "true".
     */
    public static Boolean getKeyFromCache(String key) {
        return Boolean.parseBoolean(SecureGatewayServerPropertiesUtils.getSGSProperty(key));
    }

    /** Whether the web console is reached through the installed gateway server ("ui.fws.enabled"). */
    public static boolean isSgsUiAccessEnabled() {
        return isSecureGatewayServerConfigured() && getKeyFromCache("ui.fws.enabled");
    }
}
