/*
 * Base class for alert listeners that deliver alerts as mobile push notifications.
 * constructAlertDataAndSend returns an empty map when the alert lists no user ids. Otherwise it
 * hands off to the interface's default flow. constructAlertData seeds the product name, while
 * validateAndLog and postAlertHandling pass their input through unchanged. sendAlerts reads
 * recipients and display fields from the prepared properties, builds a custom notification payload
 * and pushes it. Failures are reported in the returned map rather than thrown. Static helpers wrap
 * text in markup tags for message bodies.
 */
package com.me.devicemanagement.framework.server.alerts.mobilenotification;

import com.me.devicemanagement.framework.server.alerts.AlertDataListener;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MobileAlertDataListener implements AlertDataListener{

	/**
	 * Logs under the shared name "AlertDataHandler" rather than this class's name.
	 */
	protected static Logger logger = Logger.getLogger("AlertDataHandler");
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String NOTIFICATION_TYPE = "notification_type";
	public static final String MODULE_ID = "moduleId";
	public static final String N_TYPE = "n_type";
	public static final String SUMMARY = "summary";
	public static final String SUMMARY_TYPE = "summary_type";

	@Override
	public Properties constructAlertData(JSONObject alertDetails) throws Exception {
		Properties alertProps = new Properties();
		alertProps.put("$product_name$",
				ProductUrlLoader.getInstance().getValue("productname"));
		return alertProps;
	}

	@Override
	public HashMap<String, Object> constructAlertDataAndSend(
			JSONObject alertDetails) throws Exception {
		// optJSONArray yields null both when the key is missing and when it is not an array, so
		// either case skips sending.
		JSONArray userIds = alertDetails.optJSONArray("userIDs");
		if (userIds == null || userIds.length() == 0) {
			return new HashMap<>();
		}

		return AlertDataListener.super.constructAlertDataAndSend(alertDetails);
	}

	@Override
	public JSONObject validateAndLog(JSONObject alertDetails) {
		return alertDetails;
	}

	@Override
	public HashMap<String, Object> postAlertHandling(JSONObject alertDetails,
                                                     HashMap<String, Object> alertResponse) {
		return alertResponse;
	}
	
	@Override
	public HashMap<String, Object> sendAlerts(JSONObject alertDetails,Properties alertProps) {
		HashMap alertResponse = new HashMap<>();
		// The cast sits outside the try, so an eventCode that is present but not a Long throws
		// ClassCastException to the caller.
		Long eventCode = (Long) alertProps.get("eventCode");
		try {

			List notifyUserId = new ArrayList<>();
			// Recipients are read from alertProps, not alertDetails. A missing or non-array entry
			// throws inside the try and ends as a status "error" response.
			for (Object userId : (JSONArray) alertProps.get("userIDs")) {
				notifyUserId.add(userId);
			}

			// A missing message becomes "" and a missing moduleId becomes 0. The summary is parsed
			// from its toString as JSON, so "{\"count\":3}" becomes a map with count=3. Invalid
			// JSON throws and results in status "error".
			CustomNotificationPayload customNotificationPayload = new CustomNotificationPayload.Builder()
			.withTitle((String) alertProps.get(TITLE))
			.withMessage((alertProps.get(MESSAGE) == null) ? "" : (String) alertProps.get(MESSAGE))
			.withPayload(new CustomPayload.Builder(CustomPayload.NotificationType.INFORMATION)
			.withModuleId((alertProps.get(MODULE_ID) == null) ? 0 : (int) alertProps.get(MODULE_ID))
			.withNType((String) alertProps.get(N_TYPE))
			
			.withSummary((alertProps.get(SUMMARY) == null) ? new HashMap<String, Object>() : new JSONObject(alertProps.get(SUMMARY).toString()).toMap())
			.build())
			.build();

		
			DMSecurityLogger.info(logger,  MobileAlertDataListener.class.getName(), "sendAlertMail", "sending mobile alert with data: {0}", alertProps);
			PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(notifyUserId, customNotificationPayload);
			logger.log(Level.INFO, "Alert sent for AlertType {0}", eventCode);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while sending mobile alert for Alert type = " + eventCode, ex);
			// On success the map stays empty, so callers can only tell success by the absence of a
			// "status" key.
			alertResponse.put("status", "error");
		}
		return alertResponse;
	}

	public static String makeBold(String message) {
		return "<b>" + message + "</b>";
	}

	/**
	 * Puts the break tag before the message, so nextLine("Done") gives "</br>Done".
	 */
	public static String nextLine(String message) {
		return "</br>" + message;
	}

	public static String addFooter(String message) {
		return "<footer>" + message + "</footer>";
	}
}
