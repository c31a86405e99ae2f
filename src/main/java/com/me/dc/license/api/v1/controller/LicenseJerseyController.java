/*
 * Registers controllers with the Jersey loader. getProvider names the DCAPI provider, and
 * getJerseyControllers returns a new set on each call holding only LicenseController.
 */
package com.me.dc.license.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class LicenseJerseyController
{
    public static JerseyControllerLoader.Provider getProvider() {
        return DCProvider.DCAPI;
    }
    
    public static Set<Class<?>> getJerseyControllers() {
        Set<Class<?>> controllerSet = new HashSet<Class<?>>();
        controllerSet.add(LicenseController.class);
        return controllerSet;
    }
}
