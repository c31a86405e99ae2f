/*
 * Builds an alert for the current customer under the system user, points it at the medium named
 * PUSH_NOTIFICATION and hands it to the alerts handler to send. Any exception is logged at SEVERE
 * and not rethrown, so callers get no sign that sending failed.
 */
package com.me.mdm.server.pushnotification;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.notifications.core.handlers.PushNotificationAlertsHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushNotificationUtil {

	private static final Logger LOGGER = Logger.getLogger("PushNotificationLogger");

	public static void sendPushNotification(Long eventCode, Properties properties) {
		try {
			PushNotificationAlertsHandler pushNotificationAlertsHandler = new PushNotificationAlertsHandler();
			AlertDetails alertDetails = new AlertDetails(eventCode, CustomerInfoUtil.getInstance().getCustomerId(), DMUserHandler.getDCSystemUserId(), false);
			// The medium id is looked up by name on every call rather than cached.
			alertDetails.mediumID = new TemplatesUtil().getMediumIdByName("PUSH_NOTIFICATION");
			// The caller's properties are attached as given and travel with the alert to the
			// handler.
			alertDetails.alertProps = properties;
			pushNotificationAlertsHandler.sendAlert(alertDetails);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PushNotificationUtil :: sendPushNotification :: Exception while sending push notification - ", e);
		}
	}

}
