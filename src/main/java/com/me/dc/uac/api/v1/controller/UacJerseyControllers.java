/*
 * Lists the REST controller classes of the user access module together with the provider they are
 * loaded under, for use by JerseyControllerLoader.
 */
package com.me.dc.uac.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class UacJerseyControllers {

    public static JerseyControllerLoader.Provider getProvider(){
        return DCProvider.DCAPI;
    }

    /**
     * A new HashSet is built on each call, so callers get a separate set each time, and its
     * iteration order is not defined.
     */
    public static Set<Class<?>> getJerseyControllers() {
        Set<Class<?>> jerseyControllers = new HashSet<>();
        jerseyControllers.add(DCUserController.class);
        jerseyControllers.add(RoleManagementController.class);
        jerseyControllers.add(ADUserSyncSettingsController.class);
        return jerseyControllers;
    }

}
