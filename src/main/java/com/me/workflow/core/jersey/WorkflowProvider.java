package com.me.workflow.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

/**
 * A single-constant provider that identifies the workflow API controller set.
 */
public enum WorkflowProvider implements JerseyControllerLoader.Provider {
    WORKFLOWAPI
}
