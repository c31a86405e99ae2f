package com.me.mdm.server.apps.ios.vpp;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Requests to Apple's volume purchase service, original (V1) API. The service is outside this program: no request
 * is sent from here. What the service configuration stored for it (its URLs, when they were last fetched) is read
 * from the server parameters under the key given.
 */
public class VPPAppAPIRequestHandler {

    /** The stored service value of the key (e.g. VppV2ServiceUrlsLastSyncTime); null when none is stored. */
    public static String getServiceUrl(String key) {
        return SyMUtil.getSyMParameter(key);
    }
}
