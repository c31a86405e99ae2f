package com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority.zerotrust;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stands in for the zero-trust certificate service: that outside service hands out, for a device and its user, the
 * SCEP challenge password and subject alternative name a profile's %zerotrust_password% and %zerotrust_san% take.
 * The tree holds neither the service nor its address or keys, so every lookup answers 503 (service unavailable)
 * with no values, and callers leave the placeholders as they are.
 */
public class ZeroTrustAPIHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");
    private static ZeroTrustAPIHandler instance;

    public static synchronized ZeroTrustAPIHandler getInstance() {
        if (instance == null) {
            instance = new ZeroTrustAPIHandler();
        }
        return instance;
    }

    /** The service's answer for the device and user: http_response_code, and on 200 ZEROTRUST_PASSWORD and ZEROTRUST_SAN. */
    public JSONObject getSANandPasswordFromZeroTrust(Long resourceId, Long userId) {
        LOGGER.log(Level.INFO, "No zero-trust service is available; no SCEP values for device {0} of user {1}", new Object[]{resourceId, userId});
        JSONObject response = new JSONObject();
        response.put("http_response_code", 503);
        return response;
    }
}
