/*
 * Push-notification device registration for API requests. The public methods read the parameters
 * of an APIRequest, check the ones that are required, and pass the work to UserDeviceMapper or
 * DeviceTableHandler. Each method returns a JSONObject: on success it holds a result field, and on
 * any failure it holds an error code and description built by sendError. No exception leaves the
 * public methods, and the only state kept is the logger.
 */
package com.adventnet.sym.server.pushnotification;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.pushnotification.device.DeviceTableHandler;
import com.me.devicemanagement.framework.server.pushnotification.device.devicemap.UserDeviceMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationAPIDataCollector {

    private Logger logger = Logger.getLogger("DCAPILogger");

    /**
     * Android and iOS registration differ only in the platform flag passed to registerDevice.
     */
    public JSONObject registerAndroidDevice(APIRequest request) {
        return registerDevice(request, true);
    }

    public JSONObject registerIOSDevice(APIRequest request) {
        return registerDevice(request, false);
    }

    private JSONObject registerDevice(APIRequest request, boolean isAndroid) {
        try {
            // The parameter list must hold a Long under "userid". Any other type throws a
            // ClassCastException, which the catch turns into 925004.
            Long userID = (Long) request.getParameterList().get(NotificationAPIConstants.USER_ID);
            if (userID == null) {
                // Missing-value checks run in order, so with both values absent the caller sees
                // only 925001.
                return sendError("925001", "No User ID found to map the device to");
            }
            String deviceToken = (String) request.getParameterList().get(NotificationAPIConstants.DEVICE_TOKEN);
            if (deviceToken == null) {
                return sendError("925002", "No Device Token sent");
            }
            NotificationPlatform platform = isAndroid ? NotificationPlatform.ANDROID : NotificationPlatform.IOS;
            String model = (String) request.getParameterList().get(NotificationAPIConstants.MODEL);
            String deviceName = (String) request.getParameterList().get(NotificationAPIConstants.DEVICE);
            JSONObject response = new JSONObject();
            // The new mapping's id is returned to the caller as notification_device_id. Model and
            // device name are passed on even when null.
            long notificationID = new UserDeviceMapper().mapNewDevice(userID, deviceToken, platform, model, deviceName);
            response.put(NotificationAPIConstants.NOTIFICATION_DEVICE_ID, notificationID);
            return response;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while adding device", e);
            // Known exception types are mapped to their own codes: a DataAccessException gives
            // 925005, reported as a duplicate token. Every other type falls through to the generic
            // 925003.
            if (e instanceof ClassCastException) {
                return sendError("925004", "Error parsing data. Check whether correct input data is sent");
            }
            else if (e instanceof DataAccessException) {
                return sendError("925005", "Error device token already exists");
            }
            return sendError("925003", "Error occurred while adding device token. Check DCAPI Log");
        }
    }

    public JSONObject unRegisterDevice(APIRequest requestObject) {
        try {
            String deviceToken = (String) requestObject.getParameterList().get(NotificationAPIConstants.DEVICE_TOKEN);
            if (deviceToken == null) {
                return sendError("925002", "No Device Token sent");
            }
            // Only the token identifies the device here; the user id is not checked.
            new DeviceTableHandler().removeDevice(deviceToken);
            JSONObject response = new JSONObject();
            response.put("status", "Device removed successfully");
            return response;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while unRegisterDevice device", e);
            return sendError("925006", "Error occurred while removing device token. Check DCAPI Log");
        }
    }

    public JSONObject updateDeviceToken(APIRequest requestObject) {
        try {
            // The new token is checked before the old one, so a request missing both gets 925002.
            String deviceToken = (String) requestObject.getParameterList().get(NotificationAPIConstants.DEVICE_TOKEN);
            if (deviceToken == null) {
                return sendError("925002", "No Device Token sent");
            }
            String oldDeviceToken = (String) requestObject.getParameterList().get(NotificationAPIConstants.OLD_DEVICE_TOKEN);
            if (oldDeviceToken == null) {
                return sendError("925008", "No Old Device Token sent");
            }
            new DeviceTableHandler().updateDeviceToken(oldDeviceToken, deviceToken);
            JSONObject response = new JSONObject();
            response.put("status", "Device updated successfully");
            return response;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while updateDeviceToken device", e);
            // A DataAccessException from the update is reported as 925009, an unknown old token.
            // All other errors give 925007.
            if (e instanceof DataAccessException) {
                return sendError("925009", "Device token does not exist");
            }
            return sendError("925007", "Error occurred while updating device token. Check DCAPI Log");
        }
    }

    /**
     * Builds the error body {"error_code": code, "error_description": text}. If put throws, the
     * error is logged and the object is returned as far as it was filled, possibly empty.
     */
    private JSONObject sendError(String errorCode, String errorDescription) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", errorCode);
            jsonObject.put("error_description", errorDescription);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while sendError", e);
        }
        return jsonObject;
    }

    /**
     * Request and response parameter names used by the methods above. Values are exact-match keys
     * into the APIRequest parameter list and the response JSON.
     */
    class NotificationAPIConstants {

        // User ID of the user whose devices are getting registered
        static final String USER_ID = "userid";

        // Device Token is mandatory for adding a new device
        static final String DEVICE_TOKEN = "device_token";

        // Old Device Token
        static final String OLD_DEVICE_TOKEN = "old_device_token";

        // Model of the device
        static final String MODEL = "model";

        // The name of the Device
        static final String DEVICE = "device_name";

        // Notification Device ID
        static final String NOTIFICATION_DEVICE_ID = "notification_device_id";

    }
}
