/*
 * Holds fully qualified class names, grouped in threes as standalone, probe and summary variants
 * of the same role. SdpFactoryProvider passes each group to ImplementationFactory. The names are
 * plain strings, so the compiler does not check them.
 */
package com.me.galderel.webclient.sdp.factory;

public class SdpFactoryConstants {

	/**
	 * Renaming or moving one of these classes breaks the lookup at run time and not at compile
	 * time.
	 */
	public static final String PROBE_SDP_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.summaryserver.probe.ProbeSDPDCRequestHandler";
	public static final String SUMMARY_SDP_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.summaryserver.summary.SummarySDPDCRequestHandler";
	public static final String STANDALONE_SDP_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.standalone.SDPDCRequestHandler";

	public static final String PROBE_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.summaryserver.probe.ProbeDCRequestHandler";
	public static final String SUMMARY_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.summaryserver.summary.SummaryDCRequestHandler";
	public static final String STANDALONE_DC_REQ_HANDLER = "com.me.galderel.webclient.sdp.standalone.DCRequestHandler";

	/**
	 * The standalone name here matches the DCRequestHandlerUtil type that SdpFactoryProvider casts
	 * the result to.
	 */
	public static final String STANDALONE_DC_REQ_HANDLER_UTIL = "com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil";
	public static final String SUMMARY_DC_REQ_HANDLER_UTIL = "com.me.galderel.webclient.sdp.summaryserver.summary.util.SummaryDCRequestHandlerUtil";
	public static final String PROBE_DC_REQ_HANDLER_UTIL = "com.me.galderel.webclient.sdp.summaryserver.probe.util.ProbeDCRequestHandlerUtil";



}
