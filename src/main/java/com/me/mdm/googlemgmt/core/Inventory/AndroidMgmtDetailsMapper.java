/*
 * Turns a Device from the Android Management API into the JSON that the agent message pipeline
 * already reads, so devices managed through the API go through the same handlers as devices that
 * report themselves. buildEnrollmentMessage wraps its result in a DeviceRequest keyed by the last
 * part of the device's resource name. That request is routed to the Android message queue type and
 * carries the customer and management type in its request map. When the token data does not tie
 * the device to this customer, it carries an EnrollmentFailure payload instead.
 * getInventoryDetails builds a plain JSONObject and logs mapping exceptions rather than throwing
 * them. The shared instance keeps no per-call state, so both methods depend only on their
 * arguments.
 */
package com.me.mdm.googlemgmt.core.Inventory;

import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.DeviceSettings;
import com.google.api.services.androidmanagement.v1.model.HardwareInfo;
import com.google.api.services.androidmanagement.v1.model.SoftwareInfo;
import com.me.mdm.agent.Model.DeviceInfoModel;
import com.me.mdm.agent.Model.EnrollmentMessage;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.googlemgmt.Model.AdditionalDataModel;
import com.me.mdm.googlemgmt.Model.DeviceDetailsInvModel;
import com.me.mdm.googlemgmt.Model.DeviceSecurityInfoModel;
import com.me.mdm.googlemgmt.Utils.AMAPIEnrollmentUtil;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Maps what the Android Management API reports of a device to the messages an Android agent sends
 * the server: the enrollment message (EnrollmentMessage with its DeviceInfo) and the asset scan's
 * device details (DeviceDetails, DeviceDetailsInvModel) and security details (SecurityDetails,
 * DeviceSecurityInfoModel).
 */
public class AndroidMgmtDetailsMapper {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    /**
     * Created lazily on first use; getInstance is synchronized, so callers that arrive together on
     * the first call still share one instance.
     */
    private static AndroidMgmtDetailsMapper instance = null;

    public static synchronized AndroidMgmtDetailsMapper getInstance() {
        if (instance == null) {
            instance = new AndroidMgmtDetailsMapper();
        }
        return instance;
    }

    /**
     * The enrollment message of the device, for the enrollment request its enrollment token data
     * names. A device whose token data names no request of the customer gets an EnrollmentFailure
     * message instead.
     */
    public DeviceRequest buildEnrollmentMessage(Integer googleMgmtType, Long customerId, Device device) throws Exception {
        // For example, the name enterprises/E1/devices/3a9f gives the udid 3a9f; a null name gives
        // a null udid.
        String udid = DeviceUtil.getInstance().getDeviceID(device.getName());
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.udid = udid;
        deviceRequest.repositoryType = MDMQueueConstants.ANDROID_MSG_QUEUE_TYPE;
        deviceRequest.requestMap.put("CUSTOMER_ID", customerId);
        deviceRequest.requestMap.put("GoogleMgmtType", googleMgmtType);
        // Missing token data gives null and goes down the failure path. Malformed JSON throws out
        // of this method, because only unknown keys are tolerated.
        AdditionalDataModel tokenData = device.getEnrollmentTokenData() == null ? null
                : new AMAPIEnrollmentUtil().parseJSONString(device.getEnrollmentTokenData(), AdditionalDataModel.class);
        // Three cases fail: no token data, no enrollment request id, or token data of a different
        // customer. For example, token data of customer 7 seen while syncing customer 9 fails.
        // customerId must not be null here.
        if (tokenData == null || tokenData.getEnrollmentRequestID() == null || !customerId.equals(tokenData.getCustomerID())) {
            LOGGER.log(Level.INFO, "Device {0} enrolled without an enrollment request of customer {1}", new Object[]{udid, customerId});
            JSONObject failure = new JSONObject();
            failure.put("MessageType", "EnrollmentFailure");
            failure.put("UDID", udid);
            failure.put("ErrorMsg", "No enrollment request in the enrollment token data");
            // The failure payload still leaves with this udid and no template token, so the queue
            // consumer records a failed enrollment instead of silently dropping the device.
            deviceRequest.deviceRequestData = failure;
            return deviceRequest;
        }
        deviceRequest.templateToken = tokenData.getTemplateToken();
        HardwareInfo hardware = device.getHardwareInfo();
        SoftwareInfo software = device.getSoftwareInfo();
        // Both the model and the model name come from the hardware model. Each getter is guarded
        // because hardwareInfo or softwareInfo can be absent from the API response.
        DeviceInfoModel deviceInfo = new DeviceInfoModel()
                .setModel(hardware == null ? null : hardware.getModel())
                .setModelName(hardware == null ? null : hardware.getModel())
                .setProductName(hardware == null ? null : hardware.getHardware())
                .setManufacture(hardware == null ? null : hardware.getManufacturer())
                .setOsVersion(software == null ? null : software.getAndroidVersion())
                .build(device);
        // The enrolled time is null when enrollmentTime is missing or empty, and a value that is
        // not RFC 3339 throws out of this method. The agent version is taken from the Android
        // Device Policy app's version name and code, the code widened to long and null when
        // absent.
        EnrollmentMessage message = new EnrollmentMessage.Builder()
                .setUdid(udid)
                .setEnrollmentReqID(tokenData.getEnrollmentRequestID())
                .setDeviceEnrolledTime(DeviceUtil.getInstance().convertZuluToMillis(device.getEnrollmentTime()))
                .setAgentVersion(software == null ? null : software.getAndroidDevicePolicyVersionName())
                .setAgentVersionCode(software == null || software.getAndroidDevicePolicyVersionCode() == null ? null
                        : software.getAndroidDevicePolicyVersionCode().longValue())
                .setDeviceInfoModel(deviceInfo)
                .build();
        deviceRequest.deviceRequestData = message.toJSON();
        return deviceRequest;
    }

    /** The asset scan data of the device: its DeviceDetails and SecurityDetails. */
    public JSONObject getInventoryDetails(Device device, Long customerId) {
        // Returned even after a failure, holding whatever keys were put before it. For example,
        // DeviceDetails is kept when the security mapping throws.
        JSONObject inventory = new JSONObject();
        try {
            HardwareInfo hardware = device.getHardwareInfo();
            SoftwareInfo software = device.getSoftwareInfo();
            DeviceDetailsInvModel details = new DeviceDetailsInvModel();
            details.setDeviceInfoModel(new DeviceInfoModel()
                    .setModel(hardware == null ? null : hardware.getModel())
                    .setModelName(hardware == null ? null : hardware.getModel())
                    .setProductName(hardware == null ? null : hardware.getHardware())
                    .setManufacture(hardware == null ? null : hardware.getManufacturer())
                    .setOsVersion(software == null ? null : software.getAndroidVersion())
                    .build(device));
            details.setUdid(DeviceUtil.getInstance().getDeviceID(device.getName()));
            details.setOsName("Android");
            details.setBuildVersion(software == null ? null : software.getAndroidBuildNumber());
            if (device.getMemoryInfo() != null) {
                if (device.getMemoryInfo().getTotalRam() != null) {
                    // Bytes are converted to GiB as a float; for example, 4294967296 bytes of RAM
                    // gives 4.0. Storage uses the same unit. Either value stays unset when its
                    // memory figure is missing.
                    details.setTotalRam(device.getMemoryInfo().getTotalRam() / (1024f * 1024f * 1024f));
                }
                if (device.getMemoryInfo().getTotalInternalStorage() != null) {
                    details.setDeviceCapacity(device.getMemoryInfo().getTotalInternalStorage() / (1024f * 1024f * 1024f));
                }
            }
            inventory.put("DeviceDetails", details.toJSON());
            DeviceSecurityInfoModel security = new DeviceSecurityInfoModel();
            DeviceSettings settings = device.getDeviceSettings();
            if (settings != null) {
                // Boolean.TRUE.equals turns a missing setting into false. Without any settings,
                // every flag keeps the model's default.
                security.setAdbEnabled(Boolean.TRUE.equals(settings.getAdbEnabled()));
                security.setDeveloperSettingsEnabled(Boolean.TRUE.equals(settings.getDevelopmentSettingsEnabled()));
                security.setUnknownSourcesEnabled(Boolean.TRUE.equals(settings.getUnknownSourcesEnabled()));
                security.setDeviceEncrypted(Boolean.TRUE.equals(settings.getIsEncrypted()));
                security.setPasscodePresent(Boolean.TRUE.equals(settings.getIsDeviceSecure()));
                security.setPlayProtectEnabled(Boolean.TRUE.equals(settings.getVerifyAppsEnabled()));
            }
            // Integrity passes unless the posture is exactly POTENTIALLY_COMPROMISED, so a missing
            // posture or any other posture value counts as passing.
            security.setBasicIntegrity(device.getSecurityPosture() == null || !"POTENTIALLY_COMPROMISED".equals(device.getSecurityPosture().getDevicePosture()));
            inventory.put("SecurityDetails", security.toJSON());
        } catch (Exception ex) {
            // The exception is logged with the device name and customer and is not rethrown.
            LOGGER.log(Level.SEVERE, "Cannot map the inventory of device " + device.getName() + " of customer " + customerId, ex);
        }
        return inventory;
    }
}
