package com.me.dc.saml.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * <code>JerseyControllers</code> represents the complete list of supported jersey endpoints
 */
public class SamlJerseyControllers {
    /**
     * Return the provider details for this endpoint
     *
     * @return the provider type
     */
    public static JerseyControllerLoader.Provider getProvider() {
        // These controllers are served under the DCAPI provider.
        return DCProvider.DCAPI;
    }

    /**
     * Return the jersey endpoints
     *
     * @return the jersey endpoints as a set of {@link Class} objects
     */
    public static Set<Class<?>> getJerseyControllers() {
        // Each call builds a new set. Only the IdP and SP controllers are listed.
        Set<Class<?>> controllers = new HashSet<>();
        controllers.add(SamlIDPController.class);
        controllers.add(SamlSPController.class);
        return controllers;
    }
}
