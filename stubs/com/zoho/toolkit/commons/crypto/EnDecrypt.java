// Stand-in for the maker's platform library: a cipher that encrypts text with a key into text.
package com.zoho.toolkit.commons.crypto;

public interface EnDecrypt {

    String encrypt(String plainText, String key) throws Exception;

    String decrypt(String cipherText, String key) throws Exception;
}
