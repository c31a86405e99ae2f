package com.me.devicemanagement.onpremise.server.common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the kinds of URL (patch, inventory and the like) whose domains the server checks it can reach
 * through its proxy.
 */
public class ProxyConfiguredHandler {
    private static ProxyConfiguredHandler handler = null;
    private final Set<String> urlTypesForDomainValidation = Collections.synchronizedSet(new LinkedHashSet<>());

    public static synchronized ProxyConfiguredHandler getInstance() {
        if (handler == null) {
            handler = new ProxyConfiguredHandler();
        }
        return handler;
    }

    public void addUrlTypeForDomainValidation(String urlType) {
        urlTypesForDomainValidation.add(urlType);
    }
}
