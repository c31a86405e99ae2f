package com.me.workflow.onpremise.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The workflow engine of the endpoint automation add-on, on premise: after a restart it takes up
 * the events whose workflows were still in progress. The engine and its events are not part of
 * this build; this is the plain stand-in for a server without it, where no event is in progress.
 */
public class WorkflowOPImpl {

    private static final Logger LOGGER = Logger.getLogger(WorkflowOPImpl.class.getName());

    private WorkflowOPImpl() {
    }

    /** Takes up the in-progress events: none without the engine. */
    public static void updateInProgressEvents() {
        LOGGER.log(Level.INFO, "No workflow engine: no in-progress events to update");
    }
}
