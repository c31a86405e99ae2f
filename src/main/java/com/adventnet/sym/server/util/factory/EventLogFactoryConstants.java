/*
 * Holds the fully qualified class names of the three event log implementations, which the provider
 * hands to the implementation factory as plain strings.
 */
package com.adventnet.sym.server.util.factory;

public class EventLogFactoryConstants {

    public static final String PROBE_EVENT_LOG_IMPL = "com.adventnet.sym.server.util.summaryserver.probe.ProbeDCEventLogUtil";
    public static final String SUMMARY_EVENT_LOG_IMPL = "com.adventnet.sym.server.util.summaryserver.summary.SummaryDCEventLogUtil";
    public static final String STANDALONE_EVENT_LOG_IMPL = "com.adventnet.sym.server.util.standalone.DCEventLogUtil";

}
