package com.me.devicemanagement.framework.server.cache;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Text values and hashes (named maps of text fields) kept in the server's cache, in one of its cache types: the
 * store that event-based summaries keep their counts in.
 */
public class RedisHashMap {

    private static CacheAccessAPI cache() {
        return ApiFactoryProvider.getCacheAccessAPI();
    }

    /** The value under the key; null when none. */
    public String get(String key, int cacheType) {
        Object value = cache().getCache(key, cacheType);
        return value == null ? null : value.toString();
    }

    public void put(String key, String value, int cacheType) {
        cache().putCache(key, value, cacheType);
    }

    /** The field of the hash; null when either is missing. */
    public String get(String hashName, String field, int cacheType) {
        Object value = cache().getFromHashMap(hashName, field, cacheType);
        return value == null ? null : value.toString();
    }

    public void put(String hashName, String field, String value, int cacheType) {
        cache().putIntoHashMap(hashName, field, value, cacheType);
    }

    public boolean containsKey(String hashName, String field, int cacheType) {
        return cache().getFromHashMap(hashName, field, cacheType) != null;
    }

    /** The fields of the hash; empty when it is missing. */
    public Set<String> keySet(String hashName, int cacheType) {
        Set<String> fields = new HashSet<>();
        Map hash = (Map) cache().getFromHashMap(hashName, cacheType);
        if (hash != null) {
            for (Object field : hash.keySet()) {
                fields.add(String.valueOf(field));
            }
        }
        return fields;
    }

    public void remove(String hashName, String field, int cacheType) {
        cache().removeMapKeyFromHashMap(hashName, field, cacheType);
    }
}
