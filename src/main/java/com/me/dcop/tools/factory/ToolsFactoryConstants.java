/*
 * Holds the fully qualified class names that ToolsFactoryProvider passes to ImplementationFactory,
 * with standalone, probe and summary variants for each tools service. The RDS service has only
 * standalone and summary variants.
 */
package com.me.dcop.tools.factory;

public class ToolsFactoryConstants {
    /**
     * These strings must match real class names exactly, since they are used as class names rather
     * than as type references, so a typo is not caught when the code compiles.
     */
    public static final String RDS_ONPREMISE_SUMMARY_SERVICE = "com.me.dcop.tools.summaryserver.summary.remotecontrol.api.v1.service.SummaryRDSOnPremiseService";	
    public static final String RDS_ONPREMISE_STANDALONE_SERVICE = "com.me.dcop.tools.remotecontrol.api.v1.service.RDSOnPremiseService";	
    public static final String SM_ONPREMISE_SUMMARY_SERVICE = "com.me.dcop.tools.summaryserver.summary.systemmanager.api.v1.service.SummarySystemManagerOnPremiseService";
    public static final String SM_ONPREMISE_PROBE_SERVICE = "com.me.dcop.tools.summaryserver.probe.systemmanager.api.v1.service.ProbeSystemManagerOnPremiseService";
    public static final String SM_ONPREMISE_STANDALONE_SERVICE = "com.me.dcop.tools.systemmanager.api.v1.service.SystemManagerOnPremiseService";
    public static final String REGISTRY_SUMMARY_SERVICE = "com.me.dcop.tools.summaryserver.summary.systemmanager.api.v1.service.SummaryRegistryService";
    public static final String REGISTRY_PROBE_SERVICE = "com.me.dcop.tools.summaryserver.probe.systemmanager.api.v1.service.ProbeRegistryService";
    public static final String REGISTRY_STANDALONE_SERVICE = "com.me.dcop.tools.systemmanager.api.v1.service.RegistryService";
}
