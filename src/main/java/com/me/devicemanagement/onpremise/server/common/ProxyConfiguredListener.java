package com.me.devicemanagement.onpremise.server.common;

import java.util.Properties;

/**
 * A part of the product that the server's proxy settings concern.
 */
public interface ProxyConfiguredListener {

    /** The proxy settings were saved (proxyHost, proxyPort and the like). */
    void proxyConfigured(Properties proxyDetails);

    /** Names the kinds of URL of the part whose domains are to be checked through the proxy. */
    void addUrlsForDomainValidation();
}
