package com.me.devicemanagement.framework.server.security;

import org.apache.commons.codec.binary.Base32;

/**
 * The text form of the shared secrets of time-based one-time passwords (RFC 6238): Base32 (RFC 4648), as
 * authenticator applications take them.
 */
public class SecretKeyEncoder {

    /** The secret's bytes from its Base32 text; spaces and letter case are ignored. */
    public static byte[] decode(String secretKey) {
        return new Base32().decode(secretKey.replace(" ", "").toUpperCase(java.util.Locale.ENGLISH));
    }
}
