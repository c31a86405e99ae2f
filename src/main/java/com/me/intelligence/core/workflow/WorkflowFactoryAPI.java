package com.me.intelligence.core.workflow;

/**
 * This Interface is to perform relevant Workflow operations, such as updating in-progress events.
 */
public interface WorkflowFactoryAPI {
		/**
		 * Takes no input and returns nothing, so implementations find the events themselves.
		 */
		void updateInProgressEvents();
}
