package com.adventnet.sym.server.sdp.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SdpFactoryProvider {

	private static final String STANDALONE_SDP_REQUEST_IMPL = "com.adventnet.sym.server.sdp.SdpRequestImpl"; //No I18N

	/**
	 * A new request object on every call. No probe or summary implementation exists, so every
	 * server type gets the standalone one.
	 */
	public static SdpRequestInterface getSdpRequestObj() {
		return (SdpRequestInterface) ImplementationFactory.getImplementationClass(
				STANDALONE_SDP_REQUEST_IMPL,
				STANDALONE_SDP_REQUEST_IMPL,
				STANDALONE_SDP_REQUEST_IMPL);
	}
}
