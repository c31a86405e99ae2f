package com.me.ems.summaryserver.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.summaryserver.common.probeadministration.ProbeDetailsAPI;
import com.me.ems.summaryserver.common.sync.ProbeSyncAPI;
import com.me.ems.summaryserver.probe.pushtosummary.PushToSummaryInitializer;
import com.me.ems.summaryserver.summary.probedistribution.ProbeDistributionInitializer;

/**
 * Hands out the implementations of a summary server setup (a summary server and its probes), set by key
 * like the other factories. A standalone server sets none, and each getter then gives null.
 */
public class ProbeMgmtFactoryProvider {

    public static final String PROBE_DETAILS_API_CLASS = "PROBE_DETAILS_API_CLASS";
    public static final String PROBE_DISTRIBUTION_INITIALIZER_CLASS = "PROBE_DISTRIBUTION_INITIALIZER_CLASS";
    public static final String PUSH_TO_SUMMARY_INITIALIZER_CLASS = "PUSH_TO_SUMMARY_INITIALIZER_CLASS";
    public static final String PROBE_SYNC_API_CLASS = "PROBE_SYNC_API_CLASS";

    public static ProbeDetailsAPI getProbeDetailsAPI() {
        return (ProbeDetailsAPI) ApiFactoryProvider.getImplClassInstance(PROBE_DETAILS_API_CLASS);
    }

    public static ProbeDistributionInitializer getProbeDistributionInitializer() {
        return (ProbeDistributionInitializer) ApiFactoryProvider.getImplClassInstance(PROBE_DISTRIBUTION_INITIALIZER_CLASS);
    }

    public static PushToSummaryInitializer getPushToSummaryInitializer() {
        return (PushToSummaryInitializer) ApiFactoryProvider.getImplClassInstance(PUSH_TO_SUMMARY_INITIALIZER_CLASS);
    }

    public static ProbeSyncAPI getProbeSyncAPI() {
        return (ProbeSyncAPI) ApiFactoryProvider.getImplClassInstance(PROBE_SYNC_API_CLASS);
    }
}
