package com.me.devicemanagement.framework.server.downloadmgr;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

/**
 * Answers an HTTP server's or proxy's request for credentials with the user name and password it was given, in
 * place of asking a person.
 */
public class DCAuthorizationPrompter implements AuthorizationPrompter {

    private final String userName;
    private final String password;

    public DCAuthorizationPrompter(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy) {
        return new NVPair(userName, password);
    }
}
