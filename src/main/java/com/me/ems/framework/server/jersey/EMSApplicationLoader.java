package com.me.ems.framework.server.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Registers with JAX-RS the controllers the loader holds for the framework's EMSAPI provider (the
 * API under /emsapi).
 */
public class EMSApplicationLoader extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        return JerseyControllerLoader.getInstance().getAllControllersForProvider(JerseyControllerLoader.FWProvider.EMSAPI);
    }
}
