/*
 * Registers and unregisters mobile devices for push notifications. Each method first passes the
 * request to the PushNotificationAPI obtained from ApiFactoryProvider. Local device records change
 * only when that call returns true. Registration maps the device to the current user through
 * UserDeviceMapper, and unregistration removes it by token through DeviceTableHandler. A false
 * result throws APIException with BAD_REQUEST and an operation-specific code; success returns a
 * response whose status is "Success".
 */
package com.me.ems.framework.common.api.v1.service;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationAPI;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.pushnotification.device.DeviceTableHandler;
import com.me.devicemanagement.framework.server.pushnotification.device.devicemap.UserDeviceMapper;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.DeviceInfo;
import com.me.ems.framework.common.api.v1.model.RegistrationResponse;
import com.me.ems.framework.common.api.v1.model.UnRegistrationResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class NotificationService {
    private static final Logger logger = Logger.getLogger("PushNotificationLogger");
    /**
     * Obtained once when the service object is constructed, and shared by both methods.
     */
    PushNotificationAPI notificationRegistration = ApiFactoryProvider.getNotificationService();

    private static class NotificationConstants {
        static final String SUCCESS = "Success";
    }

    public RegistrationResponse registerDevice(DeviceInfo deviceInfo)
            throws Exception {
        logger.log(Level.INFO, "Inside registerDevice method");

        RegistrationResponse registrationResponse = new RegistrationResponse();
        // The user ID comes from the auth context, not from deviceInfo, so a device is always
        // mapped to the calling user.
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        String deviceToken = deviceInfo.getDeviceToken();
        // Only 0 maps to ANDROID; any other value, such as 1 or 7, maps to IOS.
        NotificationPlatform platform = deviceInfo.getPlatform() == 0 ? NotificationPlatform.ANDROID : NotificationPlatform.IOS;
        String model = deviceInfo.getModel();
        String deviceName = deviceInfo.getDeviceName();

        // The same response object is handed to the API. notificationID and status are set on it
        // below only when the API returns true.
        boolean registrationStatus = notificationRegistration.handleRegistration(registrationResponse, deviceInfo);

        if (registrationStatus) {
            // The ID returned by the mapping is both logged and returned to the caller.
            Long notificationID = new UserDeviceMapper().mapNewDevice(userID, deviceToken, platform, model, deviceName);
            logger.log(Level.INFO, "Notification device registration successful and device details has been added to the DB, notificationDeviceID: {0}", new Object[]{notificationID});
            registrationResponse.setNotificationID(notificationID);
            registrationResponse.setStatus(NotificationConstants.SUCCESS);
            return registrationResponse;
        }
        logger.log(Level.SEVERE, "Registration failed");
        // Failure is reported by throwing, not by a response carrying a failure status, so callers
        // receive BAD_REQUEST with code PUSH_NOT_1000.
        throw new APIException(Response.Status.BAD_REQUEST, "PUSH_NOT_1000", "Exception while registering device: ");
    }

    public UnRegistrationResponse unRegisterDevice(DeviceInfo deviceInfo) throws Exception {
        logger.log(Level.INFO, "Inside unRegisterDevice method");

        UnRegistrationResponse unRegistrationResponse = new UnRegistrationResponse();
        String deviceToken = deviceInfo.getDeviceToken();

        boolean unRegistrationStatus = notificationRegistration.handleUnRegistration(deviceInfo);
        if (unRegistrationStatus) {
            // The record is removed by device token alone. If the API reports failure, the local
            // record is kept.
            new DeviceTableHandler().removeDevice(deviceToken);
            logger.log(Level.INFO, "Notification device unregistration successful and device details has been removed from the DB");
            unRegistrationResponse.setStatus(NotificationConstants.SUCCESS);
            return unRegistrationResponse;
        }
        logger.log(Level.SEVERE, "UnRegistration failed");
        // Callers receive BAD_REQUEST with code PUSH_NOT_1001.
        throw new APIException(Response.Status.BAD_REQUEST, "PUSH_NOT_1001", "Exception while unregistering device: ");
    }
}
