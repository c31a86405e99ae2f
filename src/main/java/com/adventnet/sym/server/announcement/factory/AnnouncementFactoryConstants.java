/*
 * Holds the fully qualified class names of the standalone, probe and summary announcement
 * implementations, which AnnouncementFactoryProvider hands to ImplementationFactory so it can pick
 * one.
 */
package com.adventnet.sym.server.announcement.factory;

public class AnnouncementFactoryConstants {

	public static final String SUMMARY_DC_API_ANNOUNCEMENT =
	"com.adventnet.sym.server.announcement.summaryserver.summary.SummaryDCAPIAnnouncementExecutor";

	public static final String PROBE_DC_API_ANNOUNCEMENT =
	"com.adventnet.sym.server.announcement.summaryserver.probe.ProbeDCAPIAnnouncementExecutor";

	public static final String STANDALONE_DC_API_ANNOUNCEMENT =
	"com.adventnet.sym.server.announcement.standalone.DCAPIAnnouncementExecutor";

}
