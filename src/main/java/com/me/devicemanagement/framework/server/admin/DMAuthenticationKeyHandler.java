package com.me.devicemanagement.framework.server.admin;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The framework's API key handler. A key is stored encrypted with AES-128-CBC whose IV is derived
 * from the key itself (HMAC-SHA-256 of service type and key), so the same key always gives the
 * same stored form (lookups compare stored forms) and the stored form can be decrypted
 * (getOrAddAuthToken hands the key back). The stored form is "v2:" + Base64(IV + ciphertext).
 *
 * <p>The secret behind the encryption is 32 random bytes kept in conf/apikey-store.key under the
 * server home, made on first use (readable by the owner only where the file system allows).
 * Losing it makes the stored keys unusable; users then generate new keys. The older scheme
 * ({@link #getEncryptedAuthToken}) is the same construction under a separate sub-key with an
 * MD5-derived IV and the prefix "v1:"; it is only used to recognise and re-store old keys.
 */
public class DMAuthenticationKeyHandler extends AuthenticationKeyHandler {

    private static final Logger LOGGER = Logger.getLogger(DMAuthenticationKeyHandler.class.getName());
    public static final String SECRET_FILE = "apikey-store.key";
    private static byte[] secret;

    @Override
    public String getSHA256EncryptedAuthToken(String authKey, Integer serviceType) {
        return encrypt("v2:", authKey, serviceType, "HmacSHA256");
    }

    @Override
    public String getEncryptedAuthToken(String authKey, Integer serviceType) {
        return encrypt("v1:", authKey, serviceType, "HmacMD5");
    }

    @Override
    public String getDecryptedAuthToken(String encryptedAuthToken, Integer serviceType) {
        if (encryptedAuthToken == null || encryptedAuthToken.length() < 4) {
            return null;
        }
        try {
            String version = encryptedAuthToken.substring(0, 3);
            byte[] data = Base64.getDecoder().decode(encryptedAuthToken.substring(3));
            byte[] iv = Arrays.copyOfRange(data, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(subKey(version, "enc"), "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot decrypt a stored API key", ex);
            return null;
        }
    }

    private static String encrypt(String version, String authKey, Integer serviceType, String ivMac) {
        if (authKey == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(ivMac);
            mac.init(new SecretKeySpec(subKey(version, "iv"), ivMac));
            mac.update(String.valueOf(serviceType).getBytes(StandardCharsets.UTF_8));
            mac.update((byte) 0);
            byte[] iv = Arrays.copyOf(mac.doFinal(authKey.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(subKey(version, "enc"), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(authKey.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return version + Base64.getEncoder().encodeToString(out);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot encrypt the API key", ex);
        }
    }

    /** A 16-byte key for the purpose, derived from the secret with SHA-256. */
    private static byte[] subKey(String version, String purpose) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(secret());
        sha.update((version + purpose).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(sha.digest(), 16);
    }

    private static synchronized byte[] secret() throws Exception {
        if (secret != null) {
            return secret;
        }
        com.me.devicemanagement.framework.server.general.UtilAccessAPI utilAccess = ApiFactoryProvider.getUtilAccessAPI();
        String home = utilAccess != null ? utilAccess.getServerHome() : System.getProperty("server.home", "home");
        File file = new File(home + File.separator + "conf" + File.separator + SECRET_FILE);
        if (file.isFile()) {
            byte[] stored = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
            if (stored.length >= 32) {
                secret = stored;
                return secret;
            }
            LOGGER.log(Level.WARNING, "{0} is too short; making a new secret", file);
        }
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getEncoder().encodeToString(fresh).getBytes(StandardCharsets.US_ASCII));
        try {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ex) {
            LOGGER.log(Level.FINE, "No POSIX permissions for {0}", file);
        }
        secret = fresh;
        return secret;
    }
}
