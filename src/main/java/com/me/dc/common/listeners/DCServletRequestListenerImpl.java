/*
 * Flushes stored credentials when a request that was marked as an API login ends, using the
 * "isAPILogin" request attribute as the marker.
 */
package com.me.dc.common.listeners;

import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class DCServletRequestListenerImpl implements ServletRequestListener {
	
	private static final Logger LOGGER = Logger.getLogger(DCServletRequestListenerImpl.class.getName());
	@Override
	public void requestInitialized(ServletRequestEvent sre) {
		//Nothing to handle
	}
	
	@Override
	public void requestDestroyed(ServletRequestEvent sre) {
		try {
			boolean isAPILogin = false;
			Object obj = sre.getServletRequest().getAttribute("isAPILogin");
			if(obj != null)
			{
				// The value counts as true only if its text is "true", in any case.
				isAPILogin = Boolean.parseBoolean(obj.toString());
			}
			if(isAPILogin)
			{
				DCApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
			}
		}catch(Exception ex) {
			// Errors are logged at INFO so that a failed flush does not leave the listener.
			LOGGER.log(Level.INFO,"Exception flushing creds in req. listener",ex);
		}
	}

}
