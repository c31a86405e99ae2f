// Stand-in for the maker's platform library: encrypts settings with the server's key. The key
// is in server.home/conf/crypto.key, made at random the first time it is needed.
package com.zoho.framework.utils.crypto;

import com.zoho.toolkit.commons.crypto.EnDecrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

public class CryptoUtil {

    private static volatile EnDecrypt instance = new EnDecryptAES256Impl();
    private static String serverKey;

    /** The cipher that later calls use. */
    public static void setEnDecryptInstance(EnDecrypt enDecrypt) {
        instance = enDecrypt;
    }

    static synchronized String getServerKey() throws Exception {
        if (serverKey == null) {
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "crypto.key");
            if (!file.exists()) {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), Base64.getEncoder().encode(key));
            }
            serverKey = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }
        return serverKey;
    }

    public static String encrypt(String plainText) {
        try {
            return plainText == null ? null : instance.encrypt(plainText, getServerKey());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt with the server key", e);
        }
    }

    /** Decrypts with the server's key; null and "" stay as they are. */
    public static String decrypt(String cipherText) {
        try {
            return cipherText == null || cipherText.isEmpty() ? cipherText : instance.decrypt(cipherText, getServerKey());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt with the server key", e);
        }
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        return cipherText == null || cipherText.isEmpty() ? cipherText : instance.decrypt(cipherText, key);
    }

    /** Decrypts with the server's key; the kind of value (for example 2, a database password) does not change how. */
    public static String decrypt(String cipherText, int kind) throws Exception {
        return decrypt(cipherText);
    }
}
