/*
 * Acts as one shared PushNotificationHandler that fans out each expired-token callback to every
 * handler registered in PNSCallbackListenerHandler.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.rtcp;

import com.zohocorp.onpremise.rtcplatform.api.PushNotificationHandler;

public class PNSCallbackListenerImpl extends PushNotificationHandler {
	
	private static final PNSCallbackListenerImpl callBackListenerImpl = new PNSCallbackListenerImpl();
	
	public static PNSCallbackListenerImpl getInstance() {
		return callBackListenerImpl;
	}
	
	@Override
	public void handleExpiredIOSToken(String rtid, String notificationId, String iOSConfigType) {
		// Handlers run in registration order; with none registered the event is dropped, and a
		// handler that throws stops delivery to the ones after it.
		PNSCallbackListenerHandler.getInstance().getCallbackListenerList().forEach(listener -> listener.handleExpiredIOSToken(rtid, notificationId, iOSConfigType));
	}
	
	@Override
	public void handleExpiredAndroidToken(String rtid, String notificationId, String androidType) {
		PNSCallbackListenerHandler.getInstance().getCallbackListenerList().forEach(listener -> listener.handleExpiredAndroidToken(rtid, notificationId, androidType));
	}

}
