package com.me.mdm.server.factory;

import org.json.JSONObject;

/**
 * The keys MDM needs for outside services.
 */
public interface SecureKeyProviderAPI {

    /**
     * The service account details of the push notification project of the app (101 the iOS app, 201 the
     * Android agent); empty when none are stored.
     */
    JSONObject getFCMProjectDetails(int appCode);

    /**
     * The secret stored under the name.
     */
    String getSecret(String secretName);
}
