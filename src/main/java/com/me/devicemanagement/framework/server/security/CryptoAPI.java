/*
 * Contract for string encryption and decryption: a default form, a form selected by an integer
 * encryption type, and password-and-salt forms, including a separate encryptEX variant.
 */
package com.me.devicemanagement.framework.server.security;

public interface CryptoAPI
{
    public String encrypt(String plainText);
    
    public String decrypt(String cipherText);
    
    public String encrypt(String plainText, Integer crEncType);
    
    public String decrypt(String cipherText, Integer crEncType);
    
    public String encrypt(String plainText, String password, String salt);
    
    public String encryptEX(String plainText, String password, String salt);
    
    public String decrypt(String cipherText, String password, String salt);
}
