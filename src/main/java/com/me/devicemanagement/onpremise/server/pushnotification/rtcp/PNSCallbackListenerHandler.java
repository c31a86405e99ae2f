/*
 * Keeps one process-wide registry of push-notification callback handlers, which
 * PNSCallbackListenerImpl reads to relay expired-token events to each handler.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.rtcp;

import com.zohocorp.onpremise.rtcplatform.api.PushNotificationHandler;

import java.util.ArrayList;
import java.util.List;

public class PNSCallbackListenerHandler {
	
	private static final List<PushNotificationHandler> callbackListenerList = new ArrayList<PushNotificationHandler>();
	private static final PNSCallbackListenerHandler callbackListenerHandler = new PNSCallbackListenerHandler();
	
	public static PNSCallbackListenerHandler getInstance() {
		return callbackListenerHandler;
	}
	
	/**
	 * Returns the live list, not a copy, so handlers added after this call are visible to the
	 * caller.
	 */
	public List<PushNotificationHandler> getCallbackListenerList() {
		return callbackListenerList;
	}
	
	public void addCallbackListener(PushNotificationHandler callbackListener) {
		callbackListenerList.add(callbackListener);
	}

}
