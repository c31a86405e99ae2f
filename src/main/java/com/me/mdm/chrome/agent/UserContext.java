package com.me.mdm.chrome.agent;

import org.json.JSONObject;

/**
 * The context of a Google user of the customer's domain: the user of the given email address, or
 * the domain's administrator (DOMAIN_ADMIN_EMAIL_ID of the settings) when none is given.
 */
public class UserContext extends Context {

    private final String userEmail;

    public UserContext(String userEmail, JSONObject googleSettings) {
        super(googleSettings);
        this.userEmail = userEmail;
    }

    @Override
    public String getUserEmail() {
        return userEmail != null ? userEmail : googleSettings.optString("DOMAIN_ADMIN_EMAIL_ID", null);
    }
}
