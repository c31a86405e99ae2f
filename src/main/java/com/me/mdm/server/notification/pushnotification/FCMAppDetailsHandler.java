package com.me.mdm.server.notification.pushnotification;

import java.util.HashMap;

/**
 * The apps whose notifications go through an FCM project, by app code (UEMSAppToFCMProjectRel
 * UEMS_APP_CODE): 101 the iOS app (FCM-IOS), 201 the Android agent (FCM-Android). The value is the
 * app's key name, the prefix of its key sets in the secrets request (FCMOPSecretsHandler).
 */
public class FCMAppDetailsHandler {

    public static HashMap<Integer, String> getAppDetails() {
        HashMap<Integer, String> appDetails = new HashMap<Integer, String>();
        appDetails.put(101, "FCM_IOS");
        appDetails.put(201, "FCM_ANDROID");
        return appDetails;
    }
}
