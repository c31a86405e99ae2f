/*
 * String keys for the NAT and server address and HTTPS port settings, plus a logger name for
 * server settings.
 */
package com.me.ems.onpremise.server.core;

public class NATSettingsConstants {
    public static final String NAT_ADDRESS                  = "natAddress";
    public static final String NAT_HTTPS_PORT               = "natHttpsPort";
    public static final String SERVER_ADDRESS               = "serverAddress";
    public static final String HTTPS_PORT                   = "httpsPort";
    public static final String SERVER_SETTINGS_LOGGER                   = "ServerSettingsLogger";
}
