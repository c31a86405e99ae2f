package com.me.dc.solaris.agent.crypto;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AES-256 encryption of the texts the server and the Unix agents exchange, as Base64 text. With a
 * key the text is encrypted with that key; without one, with the server's default key (the
 * server's crypto API). A text that cannot be decrypted gives the empty text, which the servlets
 * answer as an invalid request.
 */
public class UnixEnDecryptAES256Impl implements UnixEnDecrypt {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");

    private static final EnDecryptAES256Impl AES = new EnDecryptAES256Impl();

    @Override
    public String encrypt(String plainText) {
        return ApiFactoryProvider.getCryptoAPI().encrypt(plainText);
    }

    @Override
    public String decrypt(String base64EncodedEncryptedData) {
        try {
            return ApiFactoryProvider.getCryptoAPI().decrypt(base64EncodedEncryptedData);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to decrypt with the default key", ex);
            return "";
        }
    }

    @Override
    public String encrypt(String plainText, String sKey) {
        try {
            return AES.encrypt(plainText, sKey);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to encrypt", ex);
        }
    }

    @Override
    public String decrypt(String base64EncodedEncryptedData, String sKey) {
        try {
            return AES.decrypt(base64EncodedEncryptedData, sKey);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to decrypt with the given key", ex);
            return "";
        }
    }
}
