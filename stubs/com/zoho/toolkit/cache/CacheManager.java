// Stand-in for the maker's platform library: named caches kept in memory while the server runs.
package com.zoho.toolkit.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private static final CacheManager DEFAULT = new CacheManager();

    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static CacheManager defaultManager() {
        return DEFAULT;
    }

    /** The cache of that name, made empty on first use; it holds no null keys or values. */
    public Map<Object, Object> getCache(String name) {
        return caches.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }
}
