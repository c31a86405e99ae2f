package com.me.sensors.jersey;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the sensors API's JAX-RS classes so they can be registered together under
 * SensorsProvider.SENSORSAPI. No resource class (@Path) of that API stands in this tree
 * (com.me.sensors holds none), so the set is empty.
 */
public class SensorsJerseyController {

    private SensorsJerseyController() {
    }

    /**
     * Builds a new set on each call.
     */
    public static Set<Class<?>> sensorsJerseyController() {
        return new HashSet<>();
    }
}
