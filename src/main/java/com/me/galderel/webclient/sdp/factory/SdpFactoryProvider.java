/*
 * Returns handler and utility instances by passing a group of three class names from
 * SdpFactoryConstants to ImplementationFactory and casting the result. Every call passes its names
 * in the same order: standalone, probe, summary.
 */
package com.me.galderel.webclient.sdp.factory;

import com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil;
import com.me.ems.framework.server.factory.ImplementationFactory;

public class SdpFactoryProvider {

	/**
	 * If the class that is returned does not implement this interface, the cast throws
	 * ClassCastException.
	 */
	public static SDPDCRequestHandlerInterface getSdpDCRequestHandler() {
		return (SDPDCRequestHandlerInterface) ImplementationFactory.getImplementationClass(SdpFactoryConstants.STANDALONE_SDP_DC_REQ_HANDLER, SdpFactoryConstants.PROBE_SDP_DC_REQ_HANDLER, SdpFactoryConstants.SUMMARY_SDP_DC_REQ_HANDLER);
	}

	public static DCRequestHandlerInterface getDCRequestHandler() {
		return (DCRequestHandlerInterface) ImplementationFactory.getImplementationClass(SdpFactoryConstants.STANDALONE_DC_REQ_HANDLER, SdpFactoryConstants.PROBE_DC_REQ_HANDLER, SdpFactoryConstants.SUMMARY_DC_REQ_HANDLER);
	}

	/**
	 * Unlike the other two methods, this one casts to a concrete class, so any returned object
	 * must be a DCRequestHandlerUtil or a subclass of it.
	 */
	public static DCRequestHandlerUtil getDCRequestHandlerUtil() {
		return (DCRequestHandlerUtil) ImplementationFactory.getImplementationClass(SdpFactoryConstants.STANDALONE_DC_REQ_HANDLER_UTIL, SdpFactoryConstants.PROBE_DC_REQ_HANDLER_UTIL, SdpFactoryConstants.SUMMARY_DC_REQ_HANDLER_UTIL);
	}

}
