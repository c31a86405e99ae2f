package com.me.intelligence.onpremise.jersey;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the on-premise Endpoint Intelligence API's JAX-RS classes so they can be registered
 * together under EndpointIntelligenceProvider.EIAPI. No resource class (@Path) of that API stands in
 * this tree (com.me.intelligence holds none), so the set is empty.
 */
public class EndpointIntelligenceOPJerseyController {

    private EndpointIntelligenceOPJerseyController() {
    }

    /**
     * Builds a new set on each call.
     */
    public static Set<Class<?>> endpointIntelligenceJerseyController() {
        return new HashSet<>();
    }
}
