// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: the region and product this installation uses.
// Whatever needs the platform fails with RTCPException.
package com.zohocorp.onpremise.rtcplatform.api;

import com.zohocorp.onpremise.rtcplatform.api.common.RTCPModule;

public class RTCP {

    private static Region region;
    private static String productCode;

    public static synchronized void initialize(Region region, String productCode, String productSecretCode) {
        RTCP.region = region;
        RTCP.productCode = productCode;
    }

    public static synchronized Region getRegion() {
        return region;
    }

    /** Registers this installation with the platform; the platform is not reachable, so it fails. */
    public static RTCPConfig createNewInstallation(String productSecretCode, String otp) throws RTCPException {
        throw new RTCPException("The push platform (" + region + ", " + productCode + ") is not reachable from this server");
    }

    /** The page where an administrator links the installation; the platform is not reachable, so it fails. */
    public static String getLandingURL(RTCPModule.Module module, String product, String edition, String productName) throws RTCPException {
        throw new RTCPException("The push platform (" + region + ") is not reachable from this server");
    }
}
