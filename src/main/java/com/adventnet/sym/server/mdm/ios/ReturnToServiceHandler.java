package com.adventnet.sym.server.mdm.ios;

import com.adventnet.sym.server.mdm.ios.payload.IosPayloadConstants;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi profile an Apple device gets with a Return to Service erase: the device joins that network by itself
 * after the wipe, so the profile may hold only the Wi-Fi payload and the certificate payloads it authenticates
 * with, and its Wi-Fi payloads join automatically.
 */
public class ReturnToServiceHandler {

    private static final List<String> RTS_WIFI_PROFILE_PAYLOAD_TYPES = Arrays.asList("com.apple.wifi.managed",
            "com.apple.security.root", "com.apple.security.pkcs1", "com.apple.security.pem", "com.apple.security.pkcs12",
            "com.apple.security.scep", "com.apple.security.acme");

    /** The payload types kept in a Return to Service Wi-Fi profile. */
    public List<String> getAllowedPayloadListInRTSWiFiProfile() {
        return RTS_WIFI_PROFILE_PAYLOAD_TYPES;
    }

    /** The configuration with AutoJoin set on each of its Wi-Fi payloads. */
    public NSDictionary setAutoJoinInWifiProfile(NSDictionary configuration) {
        NSObject content = configuration.objectForKey("PayloadContent");
        if (content instanceof NSArray) {
            for (NSObject payload : ((NSArray) content).getArray()) {
                if (payload instanceof NSDictionary && "com.apple.wifi.managed".equals(String.valueOf(((NSDictionary) payload).objectForKey("PayloadType")))) {
                    ((NSDictionary) payload).put(IosPayloadConstants.WIFI_AUTO_JOIN, true);
                }
            }
        }
        return configuration;
    }
}
