package com.me.dc.solaris.agent.crypto;

public interface UnixEnDecrypt
{    
    /** The constant AES128.*/
    public static final int AES128     = 1;
    /** The constant AES256.*/
    public static final int AES256     = 2;
    /** The constant BLOWFISH.*/
    public static final int BLOWFISH     = 3;

    /**
     * Encrypt encrypted string.
     *
     * @param plainText the plain text
     * @return the encrypted string
     */
    public String encrypt(String plainText);

    /**
     * Decrypt string.
     *
     * @param base64EncodedEncryptedData the base 64 encoded encrypted data
     * @return the string
     */
    public String decrypt(String base64EncodedEncryptedData);

    /**
     * Encrypt encrypted string.
     *
     * @param plainText the plain text
     * @param sKey the s key
     * @return the encrypted string
     */
    public String encrypt(String plainText, String sKey);

    /**
     * Decrypt string.
     *
     * @param base64EncodedEncryptedData the base 64 encoded encrypted data
     * @param sKey the s key
     * @return the string
     */
    public String decrypt(String base64EncodedEncryptedData, String sKey);

}
