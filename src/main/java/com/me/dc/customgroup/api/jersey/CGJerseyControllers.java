package com.me.dc.customgroup.api.jersey;

import java.util.HashSet;
import java.util.Set;

/**
 * The controllers of the custom group API. This source tree holds none of them, so the set is empty.
 */
public class CGJerseyControllers {

    private CGJerseyControllers() {
    }

    public static Set<Class<?>> cgJerseyControllers() {
        return new HashSet<>();
    }
}
