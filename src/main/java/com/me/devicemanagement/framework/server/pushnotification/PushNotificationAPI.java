package com.me.devicemanagement.framework.server.pushnotification;

import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.ems.framework.common.api.v1.model.DeviceInfo;
import com.me.ems.framework.common.api.v1.model.RegistrationResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Channel for delivering push notifications to registered devices, addressed by device id. Every
 * method declares Exception, so implementations may fail with any checked exception and callers
 * must handle it. The JSONObject form of sending is deprecated; the other send method takes the
 * same device ids with a CustomNotificationPayload.
 */
public interface PushNotificationAPI {
	/**
	 * This method is invoked to register device to push notification channel Eg: SNS
	 *
	 * @param registrationResponse (APNS/FCM token)
	 * @param deviceInfo
	 * @return boolean after registering
	 */
	public boolean handleRegistration(RegistrationResponse registrationResponse, DeviceInfo deviceInfo) throws Exception;

	/**
	 * This method is invoked to remove device from push notification channel Eg: SNS
	 *
	 * @param deviceInfo
	 * @return boolean after unregistering
	 */
	public boolean handleUnRegistration(DeviceInfo deviceInfo) throws Exception;

	/**
	 * This method is invoked after preparing the custom payload
	 *
	 * @param deviceIdList               - Device Ids in which notification need
	 *                                   to be sent
	 * @param customNotificationPayload- Message payload
	 */
	public void sendPushNotificationWithCustomPayload(List<Long> deviceIdList, CustomNotificationPayload customNotificationPayload) throws Exception;

	/**
	 * This method is invoked either we have to add payload from code or from file.
	 *
	 * @param deviceIds      - Device Ids in which notification need to be sent
	 * @param payload        - Notification message to be sent for both iOS and
	 *                       Android devices
	 * @param customPayloads
	 * @deprecated
	 */
	@Deprecated
	public void sendPushNotification(List<Long> deviceIds, JSONObject payload, JSONObject customPayloads) throws Exception;

}
