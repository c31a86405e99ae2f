/*
 * Contract for sending EOS and security summary mails, reporting their tracking parameters and
 * downloading a dependency package.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import org.json.JSONObject;

public interface OfflineBreachNotificationAPI {

	void sendEOSNotificationMail();
	void sendSecuritySummaryReport();
	JSONObject getEOSMETrackParams();
	JSONObject getSecuritySummaryMETrackParams();
	boolean downloadDependencyPackage();
	
}
