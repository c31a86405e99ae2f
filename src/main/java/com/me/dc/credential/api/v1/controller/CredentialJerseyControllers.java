package com.me.dc.credential.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * The controllers of the credential API, served by the DC REST API. This source tree holds none of
 * them, so the set is empty.
 */
public class CredentialJerseyControllers {

    private CredentialJerseyControllers() {
    }

    public static JerseyControllerLoader.Provider getProvider() {
        return DCProvider.DCAPI;
    }

    public static Set<Class<?>> getJerseyControllers() {
        return new HashSet<>();
    }
}
