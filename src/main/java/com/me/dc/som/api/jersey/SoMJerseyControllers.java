/*
 * Gathers the controller classes of the scope-of-management API into a new set on each call; at
 * present the set holds only SmartAdviserController.
 */
package com.me.dc.som.api.jersey;

import com.me.dc.som.api.v1.controller.SmartAdviserController;

import java.util.HashSet;
import java.util.Set;

/**
 * The controllers of the scope-of-management API.
 */
public class SoMJerseyControllers {

    private SoMJerseyControllers() {
    }

    public static Set<Class<?>> somJerseyControllers() {
        // Each call builds its own mutable set, so a caller that adds to it changes no other
        // caller's set.
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(SmartAdviserController.class);
        return hashSet;
    }
}
