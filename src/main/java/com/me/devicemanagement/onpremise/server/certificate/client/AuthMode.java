/*
 * Two authentication modes, each carrying a fixed integer code (1 or 2) that getAuthMode returns.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

public enum AuthMode {

    CLIENT_CERT_VERIFICATION(1),AUTH_TOKEN(2);

    private final int authMode;

    AuthMode(int s) {
        authMode = s;
    }

    public int getAuthMode() { return authMode; }

}
