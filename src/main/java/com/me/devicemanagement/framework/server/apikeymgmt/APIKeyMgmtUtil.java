package com.me.devicemanagement.framework.server.apikeymgmt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the API key management of every edition (the on-premise edition extends this
 * class with its database work).
 */
public class APIKeyMgmtUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /** The operation type of the key check for each request method (the permissions of a key's scope). */
    private static final Map<String, String> OPERATION_TYPES = Map.of("GET", "read", "HEAD", "read", "POST", "create", "PUT", "update", "DELETE", "delete");

    /** A new random key of the given number of random bytes, as lower-case hexadecimal text. */
    public static String generateSecureKey(int byteCount) {
        if (byteCount <= 0) {
            throw new IllegalArgumentException("A key needs at least one byte");
        }
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        char[] text = new char[byteCount * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            text[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(text);
    }

    /**
     * Whether a key valid until the given time (milliseconds since the epoch) has expired at now;
     * a key without a validity (null) or with -1 never expires.
     */
    public static boolean isKeyExpired(Long validTill, long now) {
        return validTill != null && validTill != -1L && validTill <= now;
    }

    /**
     * The key check of the request: its API key, the address it came from, its URI, the OAuth scope that the servlet
     * answering it names (its init parameter "oauthscope" in web.xml) and the operation type of its method (GET read,
     * POST create, PUT update, DELETE delete).
     */
    public static AuthUserDOModel setAuthDoModel(String apiKey, HttpServletRequest request) {
        AuthUserDOModel authUserDOModel = new AuthUserDOModel();
        AuthFWDOModel authFWDOModel = authUserDOModel.getAuthFWDOModel();
        authFWDOModel.setApiKey(apiKey);
        authFWDOModel.setRemoteAddr(request.getRemoteAddr());
        authFWDOModel.setRequestURI(request.getRequestURI());
        ServletRegistration servlet = request.getServletContext().getServletRegistration(request.getHttpServletMapping().getServletName());
        String scope = servlet == null ? null : servlet.getInitParameter("oauthscope");
        if (scope != null) {
            authFWDOModel.setoAuthScopes(new ArrayList<>(Collections.singletonList(scope)));
        }
        authFWDOModel.setOperationType(OPERATION_TYPES.get(request.getMethod()));
        return authUserDOModel;
    }
}
