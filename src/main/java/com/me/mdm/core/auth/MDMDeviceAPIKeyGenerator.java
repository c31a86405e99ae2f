package com.me.mdm.core.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The keys a device's agent sends with its requests (encapiKey): each is the token kept for the
 * device's enrollment request (DeviceToken: ENROLLMENT_REQUEST_ID, TOKEN_ENCRYPTED), and a
 * request is the device's when the key it sends is that token.
 */
public class MDMDeviceAPIKeyGenerator {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceDataLogger");

    private static MDMDeviceAPIKeyGenerator instance = null;

    public static synchronized MDMDeviceAPIKeyGenerator getInstance() {
        if (instance == null) {
            instance = new MDMDeviceAPIKeyGenerator();
        }
        return instance;
    }

    /** The key details a request's parameters carry: the key version and the key received (RECEIVED_TOKEN, from encapiKey). */
    public Map fetchAPIKeyDetails(String version, Map requestParams) {
        Map details = new HashMap();
        details.put("API_KEY_VERSION", version);
        Object key = requestParams.get("encapiKey");
        if (key != null) {
            details.put("RECEIVED_TOKEN", String.valueOf(key));
        }
        return details;
    }

    /** Whether the key received (RECEIVED_TOKEN) is the token of the enrollment request (ENROLLMENT_REQUEST_ID). */
    public boolean validateAPIKey(JSONObject keyDetails) {
        if (!keyDetails.has("ENROLLMENT_REQUEST_ID")) {
            return false;
        }
        return isValidApiKeyForEnrollmentRequestId(keyDetails.optLong("ENROLLMENT_REQUEST_ID"), keyDetails.optString("RECEIVED_TOKEN", null));
    }

    /** Whether the key is the token kept for the enrollment request. */
    public boolean isValidApiKeyForEnrollmentRequestId(Long enrollmentRequestId, String encapiKey) {
        if (enrollmentRequestId == null || encapiKey == null || encapiKey.isEmpty()) {
            return false;
        }
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("DeviceToken",
                    new Criteria(Column.getColumn("DeviceToken", "ENROLLMENT_REQUEST_ID"), enrollmentRequestId, QueryConstants.EQUAL));
            Object token = dataObject.isEmpty() ? null : dataObject.getFirstValue("DeviceToken", "TOKEN_ENCRYPTED");
            return token != null && MessageDigest.isEqual(String.valueOf(token).getBytes(StandardCharsets.UTF_8), encapiKey.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the device token of enrollment request " + enrollmentRequestId, ex);
            return false;
        }
    }
}
