package com.me.devicemanagement.framework.server.security;

import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

/**
 * The server's crypto API: the default key of CommonCryptoImpl, and for the password-based forms AES with the
 * password and salt as the key (no password means the default key); the encryption types share the default key.
 */
public class DMCryptoImpl extends CommonCryptoImpl {

    private static final EnDecryptAES256Impl AES = new EnDecryptAES256Impl();

    @Override
    public String encrypt(String plainText, Integer crEncType) {
        return encrypt(plainText);
    }

    @Override
    public String decrypt(String cipherText, Integer crEncType) {
        return decrypt(cipherText);
    }

    @Override
    public String encrypt(String plainText, String password, String salt) {
        if (password == null) {
            return encrypt(plainText);
        }
        try {
            return AES.encrypt(plainText, password + (salt == null ? "" : salt));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to encrypt", ex);
        }
    }

    @Override
    public String encryptEX(String plainText, String password, String salt) {
        return encrypt(plainText, password, salt);
    }

    @Override
    public String decrypt(String cipherText, String password, String salt) {
        if (password == null) {
            return decrypt(cipherText);
        }
        try {
            return AES.decrypt(cipherText, password + (salt == null ? "" : salt));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to decrypt", ex);
        }
    }
}
