/*
 * Holds the fully qualified class names of the standalone, probe and summary tray-icon
 * implementations. ServletFactoryProvider passes these names to the implementation factory, which
 * picks the class to use.
 */
package com.adventnet.sym.webclient.statusupdate.factory;

public class ServletFactoryConstants {
	public static final String PROBE_AGENT_TRAY_ICON_IMPL = "com.adventnet.sym.webclient.statusupdate.summaryserver.probe.ProbeAgentTrayIconImpl";
	public static final String SUMMARY_AGENT_TRAY_ICON_IMPL = "com.adventnet.sym.webclient.statusupdate.summaryserver.summary.SummaryAgentTrayIconImpl";
	public static final String STANDALONE_AGENT_TRAY_ICON_IMPL = "com.adventnet.sym.webclient.statusupdate.standalone.AgentTrayIconImpl";

}
