// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: the keys of this installation on the platform.
package com.zohocorp.onpremise.rtcplatform.api;

public class RTCPConfig {

    private final String apiKey;
    private final String refreshToken;
    private final String activationKey;

    public RTCPConfig(String apiKey, String refreshToken, String activationKey) {
        this.apiKey = apiKey;
        this.refreshToken = refreshToken;
        this.activationKey = activationKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getActivationKey() {
        return activationKey;
    }
}
