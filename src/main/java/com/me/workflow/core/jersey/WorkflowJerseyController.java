package com.me.workflow.core.jersey;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the workflow API's JAX-RS classes so they can be registered together under
 * WorkflowProvider.WORKFLOWAPI. No resource class (@Path) of that API stands in this tree
 * (com.me.workflow holds none), so the set is empty.
 */
public class WorkflowJerseyController {

    private WorkflowJerseyController() {
    }

    /**
     * Builds a new set on each call.
     */
    public static Set<Class<?>> workflowJerseyController() {
        return new HashSet<>();
    }
}
