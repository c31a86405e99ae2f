/*
 * Declares the SDP reachability check, whose default throws unless overridden.
 */
package com.adventnet.sym.server.mesolutions.factory;

public interface NotificationTaskUtilInterface {
	
	public default boolean isSDPServerRunning(String urlStr) throws Exception{
		throw new Exception("Invalid Implementation is called");
	}
}
