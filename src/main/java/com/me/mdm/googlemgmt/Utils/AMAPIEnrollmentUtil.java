package com.me.mdm.googlemgmt.Utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;

import org.json.JSONObject;

/**
 * Reads what the Android Management API tells of an enrolled device: the data the server put in
 * the enrollment token it enrolled with, and how it is managed.
 */
public class AMAPIEnrollmentUtil {

    /** The JSON text (e.g. a device's enrollment token data) as the model class; unknown keys are skipped. */
    public <T> T parseJSONString(String json, Class<T> modelClass) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json, modelClass);
    }

    /**
     * The device's provisioning mode: 1 fully managed (device owner), 2 a work profile on a
     * company owned device, 3 a work profile on a personal device; 0 when the API does not say.
     */
    public int getEnrollmentType(Device device) {
        if ("DEVICE_OWNER".equals(device.getManagementMode())) {
            return 1;
        }
        if ("PROFILE_OWNER".equals(device.getManagementMode())) {
            return "COMPANY_OWNED".equals(device.getOwnership()) ? 2 : 3;
        }
        return 0;
    }

    /**
     * The admin enrollment solicitation of an Android device that signs in to Google with the
     * enrollment template's token: the device as Google's provisioning information for the id it
     * enrolls with tells it (serial number, IMEI, MEID, brand, model, API level, management mode,
     * ownership, the signed-in user's email), as the message the admin enrollment handler
     * processes (MsgRequestType AdminEnrollAgentSolicitation, DevicePlatform android, MsgRequest).
     */
    public JSONObject buildAdminSolicitationMsg(Long customerId, String provisioningId, String templateToken) throws Exception {
        JSONObject provisioningInfo = new AndroidMgmtRequestProcessor(customerId).getProvisioningInfo(provisioningId);
        JSONObject msgRequest = new JSONObject();
        msgRequest.put("TemplateToken", templateToken);
        msgRequest.put("CUSTOMER_ID", customerId);
        msgRequest.put("ProvisioningID", provisioningId);
        msgRequest.put("SerialNumber", provisioningInfo.optString("serialNumber", null));
        msgRequest.put("IMEI", provisioningInfo.optString("imei", null));
        msgRequest.put("MEID", provisioningInfo.optString("meid", null));
        msgRequest.put("Brand", provisioningInfo.optString("brand", null));
        msgRequest.put("Model", provisioningInfo.optString("model", null));
        msgRequest.put("APILevel", provisioningInfo.optInt("apiLevel"));
        msgRequest.put("ManagementMode", provisioningInfo.optString("managementMode", null));
        msgRequest.put("Ownership", provisioningInfo.optString("ownership", null));
        msgRequest.put("EmailAddress", provisioningInfo.optString("authenticatedUserEmail", null));
        JSONObject solicitation = new JSONObject();
        solicitation.put("MsgRequestType", "AdminEnrollAgentSolicitation");
        solicitation.put("DevicePlatform", "android");
        solicitation.put("MsgRequest", msgRequest);
        return solicitation;
    }
}
