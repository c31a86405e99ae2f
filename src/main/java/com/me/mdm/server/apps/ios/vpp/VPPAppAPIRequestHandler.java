package com.me.mdm.server.apps.ios.vpp;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Requests to Apple's volume purchase service, original (V1) API. The service is outside this program: no request
 * is sent from here, and each is answered with the service's error form ({"errorNumber", "errorMessage"}), as a call
 * that failed. What the service configuration stored (its URLs, when they were last fetched) is read from the server
 * parameters under the key given.
 */
public class VPPAppAPIRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /** The services of the V1 API. */
    public static final String[] SERVICES = {"serviceConfig", "clientConfig", "getAssets", "getUsers", "registerUser", "retireUser",
            "manageVPPLicensesByAdamIdSrv", "getVPPAssetsSrv"};

    /** The stored service value of the key (e.g. VppV2ServiceUrlsLastSyncTime); null when none is stored. */
    public static String getServiceUrl(String key) {
        return SyMUtil.getSyMParameter(key);
    }

    /** One request (command: its body) to the V1 service; the service's answer. */
    public static JSONObject processVPPRequestAndGetResponse(String command, String service, String sToken) {
        LOGGER.log(Level.WARNING, "VPP service {0} is outside this server; no request sent", service);
        JSONObject error = new JSONObject();
        error.put("errorNumber", VPPV2APIRequestHandler.SERVICE_NOT_REACHABLE);
        error.put("errorMessage", "mdm.vpp.sync.failureCommonMessage");
        return error;
    }
}
