/*
 * Holds the fully qualified class names, as plain strings, that ToolsFactoryProvider passes to
 * ImplementationFactory for each tools interface. The compiler does not check these strings, so
 * moving or renaming an implementation class requires updating the matching string here.
 */
package com.me.dc.tools.factory;

public class ToolsFactoryConstants {

    //RDS Constants
    public static final String REMOTE_CONTROL_SUMMARY_SERVICE = "com.me.dcop.tools.summaryserver.summary.remotecontrol.api.v1.service.SummaryRDSOnPremiseService";
    public static final String REMOTE_CONTROL_PROBE_SERVICE = "com.me.dc.tools.summaryserver.probe.remotecontrol.api.v1.service.ProbeRDSService";
    public static final String REMOTE_CONTROL_STANDALONE_SERVICE = "com.me.dc.tools.remotecontrol.api.v1.service.RDSService";
    public static final String DC_OD_REMOTE_CONTROL_SUMMARY_SERVICE = "com.me.dcod.tools.summaryserver.summary.remotecontrol.api.v1.service.SummaryRDSCloudService";
    /**
     * This holds the same string as REMOTE_CONTROL_PROBE_SERVICE, so both probe positions in
     * getRDSImpl name one class.
     */
    public static final String DC_OD_REMOTE_CONTROL_PROBE_SERVICE = "com.me.dc.tools.summaryserver.probe.remotecontrol.api.v1.service.ProbeRDSService";
    public static final String SUMMARY_RDS_HANDLER_IMPL = "com.me.dc.tools.summaryserver.summary.remotecontrol.api.v1.core.SummaryRDSHandlerImpl";
    public static final String PROBE_RDS_HANDLER_IMPL = "com.me.dc.tools.summaryserver.probe.remotecontrol.api.v1.core.ProbeRDSHandlerImpl";
    /**
     * The three handler names feed getRDSHandlerImpl, which casts the returned object to
     * RDSHandlerInterface, so a class that does not implement that interface fails the cast with
     * ClassCastException.
     */
    public static final String STANDALONE_RDS_HANDLER_IMPL = "com.me.dc.tools.standalone.remotecontrol.api.v1.core.RDSHandlerImpl";


    //Chat Constants
    public static final String OD_CHAT_SUMMARY_SERVICE = "com.me.dcod.tools.summaryserver.summary.chat.api.vi.service.SummaryChatCloudService";
    public static final String OP_CHAT_SUMMARY_SERVICE = "com.me.dcop.summaryserver.summary.chat.api.v1.service.SummaryChatService";
    public static final String CHAT_PROBE_SERVICE = "com.me.dc.tools.summaryserver.probe.chat.api.v1.service.ProbeChatService";
    /**
     * Chat has two summary names, OD_ and OP_, but only one probe name, which getChatImpl passes
     * in both the second and fourth positions.
     */
    public static final String CHAT_STANDALONE_SERVICE = "com.me.dc.tools.chat.api.v1.service.ChatService";


    //SystemManager Constants
    public static final String SYS_MGR_PROBE_SERVICE = "com.me.dc.tools.summaryserver.probe.systemmanager.api.v1.service.ProbeSystemManagerService";
    /**
     * System manager has no summary name, and getSystemManagerImpl passes this standalone name in
     * its third position as well.
     */
    public static final String SYS_MGR_STANDALONE_SERVICE = "com.me.dc.tools.systemmanager.api.v1.service.SystemManagerService";


    //ToolsCommon Constants
    public static final String TOOLS_COMMON_SUMMARY_SERVICE = "com.me.dc.tools.summaryserver.summary.common.api.v1.service.SummaryToolsService";
    public static final String TOOLS_COMMON_PROBE_SERVICE = "com.me.dc.tools.summaryserver.probe.common.api.v1.service.ProbeToolsService";
    public static final String TOOLS_COMMON_STANDALONE_SERVICE = "com.me.dc.tools.common.api.v1.service.ToolsService";








}
