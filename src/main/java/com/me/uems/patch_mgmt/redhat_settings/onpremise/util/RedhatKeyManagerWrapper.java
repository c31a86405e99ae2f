/*
 * Wraps a JDK key manager so that every TLS client handshake, over a Socket or an SSLEngine,
 * presents the entry fixed at construction. Server-side choices, alias lists, certificate chains
 * and private keys are all answered by the wrapped manager. Because the chain and key for the
 * chosen alias come from that manager, the alias must name a key entry it holds.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A key manager that always presents one client entry of the keystore (the customer's Red Hat
 * entitlement certificate), whatever the server asks for; everything else is the wrapped one's.
 */
public class RedhatKeyManagerWrapper extends X509ExtendedKeyManager {

    private final X509ExtendedKeyManager keyManager;
    /**
     * Returned unchanged from both client choosers, without looking at keyType or issuers, so a
     * server's list of accepted issuers never changes which certificate is sent.
     */
    private final String clientAlias;

    public RedhatKeyManagerWrapper(X509ExtendedKeyManager keyManager, String clientAlias) {
        this.keyManager = keyManager;
        this.clientAlias = clientAlias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return clientAlias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return clientAlias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Still the wrapped manager's full list, so it can differ from the single alias the
        // choosers return.
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return keyManager.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }
}
