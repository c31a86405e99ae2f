/*
 * Registers as the JAX-RS application's resource classes all controllers that
 * JerseyControllerLoader holds for the DCAPI provider.
 */
package com.me.dc.common.core;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

public class DCApplicationLoader extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        return JerseyControllerLoader.getInstance().getAllControllersForProvider(DCProvider.DCAPI);
    }
}
