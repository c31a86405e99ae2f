package com.me.ems.summaryserver.common;

/**
 * What the cloud edition of the summary server tells about the running account. Implemented by
 * the cloud edition and named for DM_SS_CLOUD_IMPL_CLASS; a server that names none runs no cloud
 * summary account.
 */
public interface SSCloudFactoryProvider {

    /** Whether the running account is a summary server account of the cloud edition. */
    boolean isSummaryAppAccountCloud();
}
