/*
 * Hashes files and strings with the platform's MessageDigest and renders the digest as lower-case
 * hex. Each public method names a fixed type and delegates to fileChecksum or textChecksum, which
 * share digestName and hex; ValidateFileCheckSum compares a file's hash with an expected one. A
 * file marked static is hashed once per path and modification time, in a map held by the single
 * shared instance.
 */
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checksums of files and text, as lower-case hex: MD5, SHA1 and SHA256. A file that cannot be read gives "--".
 * The checksum of a static file (one the server does not change once written) is kept, by path and time of last
 * change, and not computed again.
 */
public class ChecksumProvider {

    private static final Logger LOGGER = Logger.getLogger(ChecksumProvider.class.getName());

    /**
     * Each value's getValue string is one of the spellings digestName accepts, so it can be passed
     * as the type argument.
     */
    public enum ChecksumType {
        MD5("MD5"), SHA1("SHA1"), SHA_256("SHA256");

        private final String value;

        ChecksumType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static ChecksumProvider checksumProvider = null;

    /**
     * Keyed by type, absolute path and last-modified time, so a rewritten file gets a new key and
     * is hashed again instead of returning a stale entry.
     */
    private final Map<String, String> staticFileChecksums = new ConcurrentHashMap<>();

    public static synchronized ChecksumProvider getInstance() {
        if (checksumProvider == null) {
            checksumProvider = new ChecksumProvider();
        }
        return checksumProvider;
    }

    /**
     * Maps the accepted spellings, case ignored, to the JCA algorithm names; for example "sha256"
     * gives "SHA-256". Any other type throws IllegalArgumentException, which both callers catch
     * and turn into "--".
     */
    private static String digestName(String type) {
        if ("MD5".equalsIgnoreCase(type)) {
            return "MD5";
        }
        if ("SHA1".equalsIgnoreCase(type) || "SHA-1".equalsIgnoreCase(type)) {
            return "SHA-1";
        }
        if ("SHA256".equalsIgnoreCase(type) || "SHA-256".equalsIgnoreCase(type)) {
            return "SHA-256";
        }
        throw new IllegalArgumentException("Checksum type not supported: " + type);
    }

    private static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking turns the signed byte into 0..255, so byte -1 prints as "ff" rather than
            // "ffffffff", and every byte gives exactly two digits.
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private String fileChecksum(String filePath, String type, boolean isStaticFile) {
        File file = new File(filePath);
        // A missing file has lastModified 0, so a key is still built; the open below then fails
        // and "--" is returned.
        String key = type + ":" + file.getAbsolutePath() + ":" + file.lastModified();
        if (isStaticFile && staticFileChecksums.containsKey(key)) {
            return staticFileChecksums.get(key);
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(digestName(type));
            // The file is streamed in 64 KiB blocks, so a large file is never held whole in
            // memory.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            String checksum = hex(digest.digest());
            // Only a successful hash is cached; "--" is never stored, so an unreadable file is
            // tried again on the next call.
            if (isStaticFile) {
                staticFileChecksums.put(key, checksum);
            }
            return checksum;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to compute the " + type + " checksum of " + filePath, ex);
            return "--";
        }
    }

    private static String textChecksum(String text, String type) {
        try {
            // The text is encoded as UTF-8 before hashing, so the same string gives the same hash
            // whatever the platform's default charset.
            return hex(MessageDigest.getInstance(digestName(type)).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to compute the " + type + " checksum of a text", ex);
            return "--";
        }
    }

    public String GetMD5HashFromFile(String filePath) {
        return fileChecksum(filePath, "MD5", false);
    }

    public String GetMD5HashFromFile(String filePath, boolean isStaticFile) {
        return fileChecksum(filePath, "MD5", isStaticFile);
    }

    public String getSHA1CheckSum(String filePath) {
        return fileChecksum(filePath, "SHA1", false);
    }

    public String GetSHA256CheckSum(String filePath) {
        return fileChecksum(filePath, "SHA256", false);
    }

    public String GetSHA256CheckSum(String filePath, boolean isStaticFile) {
        return fileChecksum(filePath, "SHA256", isStaticFile);
    }

    public String GetSHA256HashFromFile(String filePath) {
        return GetSHA256CheckSum(filePath);
    }

    public String GetMD5hashFromString(String text) {
        return textChecksum(text, "MD5");
    }

    public String GetSHA256hashFromString(String text) {
        return textChecksum(text, "SHA256");
    }

    /**
     * Whether the file's checksum of the given type (MD5, SHA1 or SHA256) is the one expected, case ignored.
     */
    public boolean ValidateFileCheckSum(String filePath, String expectedChecksum, String checksumType) {
        // A null expected value fails at once, without reading the file.
        if (expectedChecksum == null) {
            return false;
        }
        String actual = fileChecksum(filePath, checksumType, false);
        // The "--" check keeps a failed read from matching; the expected value is trimmed and
        // compared case-insensitively against the lower-case hex.
        return !"--".equals(actual) && actual.equalsIgnoreCase(expectedChecksum.trim());
    }
}
