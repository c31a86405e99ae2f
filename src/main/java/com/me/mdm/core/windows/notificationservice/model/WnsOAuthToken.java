package com.me.mdm.core.windows.notificationservice.model;

/**
 * The access token the Windows push notification service's authentication answers: the token, its
 * type (bearer) and its lifetime in seconds.
 */
public class WnsOAuthToken {

    private String access_token;
    private String token_type;
    private Integer expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public Integer getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(Integer expires_in) {
        this.expires_in = expires_in;
    }
}
