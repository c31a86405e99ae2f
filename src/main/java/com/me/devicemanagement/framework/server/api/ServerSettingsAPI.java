package com.me.devicemanagement.framework.server.api;

import java.util.Properties;

/**
 * The server's network settings: the proxy it reaches the internet through, the NAT address agents reach it at,
 * and the kind of certificate its web server uses.
 */
public interface ServerSettingsAPI {

    Properties getProxyConfiguration();

    Properties getProxyConfiguration(String url, Properties proxyDetails);

    Properties getNATConfigurationProperties();

    int getCertificateType();
}
