/*
 * Hands out HelpDeskRequestInterface implementations: the one SdpFactoryProvider chooses, or a new
 * SdpodRequestImpl or SdpRequestImpl on each call.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;

public final class HelpDeskFactory {

	public static HelpDeskRequestInterface getRequestObject() {
		return SdpFactoryProvider.getSdpRequestObj();
	}
	
	public static HelpDeskRequestInterface getSDPODRequestObject() {

        return new SdpodRequestImpl();
    }

    public static HelpDeskRequestInterface getSDPRequestObject() {
        
        return new SdpRequestImpl();
    }
}
