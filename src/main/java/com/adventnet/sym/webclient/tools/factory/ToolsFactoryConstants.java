/*
 * Holds fully qualified class names in summary, probe and standalone variants for the two tools
 * implementations. ToolsFactoryProvider passes each group of three to ImplementationFactory, so a
 * renamed or moved implementation class has to be updated here too.
 */
package com.adventnet.sym.webclient.tools.factory;

public class ToolsFactoryConstants {

	public static final String SUMMARY_RDS_SCR_REC_TRANSFORMER = "com.adventnet.sym.webclient.tools.summaryserver.summary.SummaryRdsScrRecTransformer";
	public static final String PROBE_RDS_SCR_REC_TRANSFORMER = "com.adventnet.sym.webclient.tools.summaryserver.probe.ProbeRdsScrRecTransformer";
	public static final String STANDALONE_RDS_SCR_REC_TRANSFORMER = "com.adventnet.sym.webclient.tools.standalone.RdsScrRecTransformer";
	
	public static final String SUMMARY_REMOTE_DESKTOP_IMPL = "com.adventnet.sym.webclient.tools.summaryserver.summary.SummaryRemoteDesktopImpl";
	public static final String PROBE_REMOTE_DESKTOP_IMPL = "com.adventnet.sym.webclient.tools.summaryserver.probe.ProbeRemoteDesktopImpl";
	public static final String STANDALONE_REMOTE_DESKTOP_IMPL = "com.adventnet.sym.webclient.tools.standalone.RemoteDesktopImpl";
	
}
