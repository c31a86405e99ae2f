package com.me.galderel.server.nsserver;

import com.me.dc.server.factory.DCApiFactoryProvider;

import java.io.IOException;

/**
 * Which agents hold a live connection to the notification server, as the notification server
 * tells it.
 */
public class NSLiveResourceUtil {

    private static NSLiveResourceUtil nsLiveResourceUtil = null;

    public static synchronized NSLiveResourceUtil getInstance() {
        if (nsLiveResourceUtil == null) {
            nsLiveResourceUtil = new NSLiveResourceUtil();
        }
        return nsLiveResourceUtil;
    }

    /** Whether the agent of the resource is connected to the notification server now. */
    public boolean getLiveStatusFromNS(Long resourceID) throws IOException {
        return DCApiFactoryProvider.getNotificationServiceAPI().getLiveStatusFromNS(resourceID);
    }
}
