package com.me.dmj.core.delta;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The delta-token of a list request. A token carries the time of the request that was given it; a
 * request without one counts from now. {@link #getDeltaToken()} is the token for this request, to be
 * sent back so the client can ask later for what changed since.
 */
public class DeltaTokenUtil {

    private final long requestTimestamp;
    private final long currentTimestamp = System.currentTimeMillis();

    public DeltaTokenUtil(String requestUri) {
        String token = requestUri == null ? null : queryParam(requestUri, "delta-token");
        this.requestTimestamp = token == null || token.isEmpty() ? currentTimestamp : decode(token);
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getDeltaToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(currentTimestamp).getBytes(StandardCharsets.UTF_8));
    }

    private static long decode(String token) {
        return Long.parseLong(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
    }

    private static String queryParam(String uri, String name) {
        String query = URI.create(uri).getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
