/*
 * Delegates the single-argument encrypt and decrypt to CryptoUtil; every overload taking an
 * encryption type or a password and salt throws UnsupportedOperationException, so callers of this
 * implementation must use the one-argument forms.
 */
package com.me.devicemanagement.framework.server.security;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class CommonCryptoImpl implements CryptoAPI
{

    @Override
    public String encrypt(String plainText) {
        // Passes the text straight through, so null handling and the cipher format are whatever
        // CryptoUtil provides.
        return CryptoUtil.encrypt(plainText);
    }

    @Override
    public String decrypt(String cipherText) {
        return CryptoUtil.decrypt(cipherText);
    }

    @Override
    public String encrypt(String plainText, Integer crEncType) {
        // Throws for any input, including null.
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String decrypt(String cipherText, Integer crEncType) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String encrypt(String plainText, String password, String salt) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String encryptEX(String plainText, String password, String salt) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String decrypt(String cipherText, String password, String salt) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

}
