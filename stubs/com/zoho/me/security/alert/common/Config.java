// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): what the service knows of a mail address. Without
// the service, every address is still pending its confirmation.
package com.zoho.me.security.alert.common;

public class Config {

    private static final Config INSTANCE = new Config();

    public static Config getInstance() {
        return INSTANCE;
    }

    public String getEmailVerificationStatus(String emailID) {
        return "Pending";
    }
}
