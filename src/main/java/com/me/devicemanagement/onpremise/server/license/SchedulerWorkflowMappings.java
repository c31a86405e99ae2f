/*
 * Holds one `SchedulerClasses` row's schedule name, workflow name and class name, which the
 * processor matches against mapping rules.
 */
package com.me.devicemanagement.onpremise.server.license;

/**
 * Has no `equals` or `hashCode`, so sets of these objects compare them by identity.
 */
public class SchedulerWorkflowMappings
{
    final String schedulerName;

    final String workflowName;

    final String schedulerClass;

    public SchedulerWorkflowMappings(String schedulerName, String workflowName, String schedulerClass) {
        this.schedulerName = schedulerName;
        this.workflowName = workflowName;
        this.schedulerClass = schedulerClass;
    }

    public String getSchedulerName()
    {
        return schedulerName;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public String getSchedulerClass()
    {
        return schedulerClass;
    }
}
