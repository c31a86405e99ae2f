// Stand-in for the maker's sign-in library: the key pair with which the sign-in page encrypts the
// password it sends.
package com.zoho.authentication;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAUtil {

    private static KeyPair keyPair;

    /** Makes a new key pair; what the old public key encrypted can no longer be read. */
    public static synchronized void init() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    private static synchronized KeyPair keyPair() throws Exception {
        if (keyPair == null) {
            init();
        }
        return keyPair;
    }

    /** The public key, Base64 of its X.509 encoding. */
    public static String getPublicKey() {
        try {
            return getPublicKeyChecked();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getPublicKeyChecked() throws Exception {
        return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
    }

    /** Decrypts what the page encrypted with the public key (RSA, PKCS#1 v1.5, Base64). */
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
