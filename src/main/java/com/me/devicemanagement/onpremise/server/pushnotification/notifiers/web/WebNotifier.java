package com.me.devicemanagement.onpremise.server.pushnotification.notifiers.web;

import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.Notifier;

/**
 * WebNotifier: For receiving push notification in Desktop applications(like web browser)
 */
public interface WebNotifier extends Notifier {

}
