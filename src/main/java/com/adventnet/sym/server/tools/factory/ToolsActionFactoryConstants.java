/*
 * Holds fully qualified class names for the tools handler implementations, in summary, probe and
 * standalone triples that ToolsActionFactory hands to ImplementationFactory. They are plain
 * strings, so the compiler does not check that the classes exist, and moving one of these classes
 * needs its constant changed too.
 */
package com.adventnet.sym.server.tools.factory;

public class ToolsActionFactoryConstants {

    /**
     * Each group of three serves one interface; ToolsActionFactory passes them in standalone,
     * probe, summary order, the reverse of how they are listed here.
     */
    public static final String SUMMARY_RDS_SHADOW_USERS_SES_HANDLER = "com.adventnet.sym.server.tools.summaryserver.summary.rds.SummaryRDSShadowUserSesHandlerImpl";
    public static final String PROBE_RDS_SHADOW_USERS_SES_HANDLER = "com.adventnet.sym.server.tools.summaryserver.probe.rds.ProbeRDSShadowUserSesHandlerImpl";
    public static final String STANDALONE_RDS_SHADOW_USERS_SES_HANDLER = "com.adventnet.sym.server.tools.standalone.rds.RDSShadowUserSesHandlerImpl";

    public static final String SUMMARY_RDS_VIEWER_LISTENER_IMPL = "com.adventnet.sym.server.tools.summaryserver.summary.SummaryRDSViewerListener";
    public static final String PROBE_RDS_VIEWER_LISTENER_IMPL = "com.adventnet.sym.server.tools.summaryserver.probe.ProbeRDSViewerListener";
    public static final String STANDALONE_RDS_VIEWER_LISTENER_IMPL = "com.adventnet.sym.server.tools.standalone.RDSViewerListener";

    public static final String SUMMARY_LIVECONNECT_IMPL = "com.adventnet.sym.server.tools.summaryserver.summary.liveconnect.SummaryLiveConnectImpl";
    public static final String PROBE_LIVECONNECT_IMPL = "com.adventnet.sym.server.tools.summaryserver.probe.liveconnect.ProbeLiveConnectImpl";
    public static final String STANDALONE_LIVECONNECT_IMPL = "com.adventnet.sym.server.tools.standalone.liveconnect.LiveConnectImpl";

    public static final String SUMMARY_REMOTE_REGISTRY_IMPL = "com.adventnet.sym.server.tools.summaryserver.summary.registry.SummaryRemoteRegistryImpl";
    public static final String PROBE_REMOTE_REGISTRY_IMPL = "com.adventnet.sym.server.tools.summaryserver.probe.registry.ProbeRemoteRegistryImpl";
    public static final String STANDALONE_REMOTE_REGISTRY_IMPL = "com.adventnet.sym.server.tools.standalone.registry.RemoteRegistryImpl";

}
