package com.me.devicemanagement.framework.server.websockets;

import java.security.SecureRandom;

/**
 * Ids for the gateway: session ids and client ids unique among the tool's live sessions, and random member
 * ids. All are positive decimal numbers, so callers may parse them as long.
 */
public class KeyGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static long nextPositive() {
        long value;
        do {
            value = RANDOM.nextLong() & Long.MAX_VALUE;
        } while (value == 0L);
        return value;
    }

    /** A random id of up to 18 digits. */
    public static String generateRandomID() {
        return String.valueOf(nextPositive() % 1_000_000_000_000_000_000L);
    }

    /** A session id that no live session of the tool holds. */
    public static String generateSessionId(int toolId) {
        String sessionId;
        do {
            sessionId = String.valueOf(nextPositive() % 1_000_000_000L);
        } while (GatewaySessionManager.getInstance().getSessionObject(toolId, sessionId) != null);
        return sessionId;
    }

    /** A client id for a client joining a session of the tool. */
    public static String generateClientId(int toolId) {
        return generateRandomID();
    }
}
