/*
 * Implements the workflow factory interface by passing the in-progress event update straight to
 * the static WorkflowOPImpl method.
 */
package com.me.intelligence.galderel.workflow;

import com.me.intelligence.core.workflow.WorkflowFactoryAPI;
import com.me.workflow.onpremise.utils.WorkflowOPImpl;

public class WorkflowFactoryOPImpl implements WorkflowFactoryAPI {

    @Override
    public void updateInProgressEvents() {
        WorkflowOPImpl.updateInProgressEvents();
    }

}
