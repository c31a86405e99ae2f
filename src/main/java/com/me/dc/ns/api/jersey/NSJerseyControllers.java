/*
 * Builds the set of resource classes for the NS Jersey API, currently just NSController, as a new
 * mutable HashSet on each call.
 */
package com.me.dc.ns.api.jersey;

import com.me.dc.ns.api.v1.controller.NSController;

import java.util.HashSet;
import java.util.Set;

public class NSJerseyControllers {
    private NSJerseyControllers() {
    }

    public static Set<Class<?>> nsJerseyControllers() {
        Set<Class<?>> nsJerseyControllers = new HashSet<Class<?>>();
        nsJerseyControllers.add(NSController.class);
        return nsJerseyControllers;
    }

}
