/*
 * Declares the SDP logged-on user lookup by user and domain name; the default throws unless
 * overridden.
 */
package com.adventnet.sym.server.mesolutions.factory;

import java.util.Map;

public interface SDPAPIIntegInterface {
	public default Map getLoggedOnUserInfoMapFromSDP(String userName, String domainName) throws Exception{
		throw new Exception("Invalid Implementation is called");
	}
	
	
}
