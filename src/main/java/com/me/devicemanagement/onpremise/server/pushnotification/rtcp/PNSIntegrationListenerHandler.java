/*
 * Holds a single process-wide list of PNSIntegrationListener objects; nothing here calls the
 * listeners, so callers read getListenerList to notify them.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.rtcp;

import java.util.ArrayList;
import java.util.List;

public class PNSIntegrationListenerHandler {
	
	private static final List<PNSIntegrationListener> listenerList = new ArrayList<PNSIntegrationListener>();
	private static final PNSIntegrationListenerHandler listenerHandler = new PNSIntegrationListenerHandler();
	
	public static PNSIntegrationListenerHandler getInstance() {
		return listenerHandler;
	}
	
	public List<PNSIntegrationListener> getListenerList() {
		return listenerList;
	}
	
	/**
	 * There is no duplicate check, so a listener added twice appears twice in the list.
	 */
	public void addListener(PNSIntegrationListener listener) {
		listenerList.add(listener);
	}

}
