/*
 * Contract for a push notifier: synchronous and asynchronous delivery of a Notification, the send
 * step itself, and handling of the result map that a send produces.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.notifiers;

import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;

import java.util.HashMap;

public interface Notifier {

    void notify(Notification notification) throws Exception;

    void notifyAsync(Notification notification) throws Exception;

    void sendNotificationToDevices(Notification notification) throws Exception;

    void processResult(HashMap results);

}
