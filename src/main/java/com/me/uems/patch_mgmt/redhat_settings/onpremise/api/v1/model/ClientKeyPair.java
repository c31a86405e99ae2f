/*
 * Immutable holder that groups an alias with the paths of a client certificate and its key;
 * instances come only from the static of factory because the constructor is private.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

public class ClientKeyPair {

    private final String alias;
    private final String clientCertPath;
    private final String clientKeyPath;

    private ClientKeyPair(String alias, String clientCert, String clientKey) {
        this.alias = alias;
        this.clientCertPath = clientCert;
        this.clientKeyPath = clientKey;
    }

    /**
     * Stores the arguments unchanged, with clientCert and clientKey becoming the two path fields.
     */
    public static ClientKeyPair of(String alias, String clientCert, String clientKey) {
        return new ClientKeyPair(alias, clientCert, clientKey);
    }

    public String getAlias() {
        return alias;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public String getClientKeyPath() {
        return clientKeyPath;
    }
}
