/*
 * Holds the fully qualified class names of the SDP API integration and notification helpers for
 * the probe, summary and standalone server roles. IntegFactoryProvider passes these strings to
 * ImplementationFactory, so renaming or moving one of those classes means updating its string
 * here.
 */
package com.adventnet.sym.server.mesolutions.factory;

public class IntegFactoryConstants {
	public static final String PROBE_SDP_API_INTEGRATION_UTIL = "com.adventnet.sym.server.mesolutions.summaryserver.probe.util.ProbeSDPAPIIntegUtil"; //No I18N
	public static final String SUMMARY_SDP_API_INTEGRATION_UTIL = "com.adventnet.sym.server.mesolutions.summaryserver.summary.util.SummarySDPAPIIntegUtil"; //NO I18N;
	public static final String STANDALONE_SDP_API_INTEGRATION_UTIL = "com.adventnet.sym.server.mesolutions.standalone.util.SDPAPIIntegUtil"; //NO I18N
	public static final String PROBE_NOTIFICATION_UTIL = "com.adventnet.sym.server.mesolutions.summaryserver.probe.notification.NotificationTaskUtil"; //NO I18N
	public static final String SUMMARY_NOTIFICATION_UTIL = "com.adventnet.sym.server.mesolutions.summaryserver.summary.notification.NotificationTaskUtil"; //NO I18N
	public static final String STANDALONE_NOTIFICATION_UTIL = "com.adventnet.sym.server.mesolutions.standalone.notification.NotificationTaskUtil"; //NO I18N
}
