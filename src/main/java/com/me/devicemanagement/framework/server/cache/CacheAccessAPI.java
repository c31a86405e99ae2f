package com.me.devicemanagement.framework.server.cache;

import java.util.List;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The server's cache: values under a name, in one of the cache types (1 static ... 8 summary, see CacheAccess),
 * optionally for a time; and named maps whose entries are kept one by one.
 */
public interface CacheAccessAPI {

    /** Makes the cache ready for use; whether it is. */
    boolean initializeCache();

    Object getCache(String cacheName);

    Object getCache(String cacheName, int cacheType);

    Object putCache(String cacheName, Object value);

    /** Keeps the value (default cache type), noting the tables it was read from. */
    Object putCache(String cacheName, Object value, List tableNames);

    Object putCache(String cacheName, Object value, int cacheType);

    Object putCache(String cacheName, Object value, int cacheType, int expiryInSeconds);

    Object putCache(String cacheName, Object value, List affectedTables, int cacheType);

    void removeCache(String cacheName);

    void removeCache(String cacheName, int cacheType);

    /** Drops every cached value. */
    void clearCachedData();

    /** Each cache name kept with the tables it was read from, to those tables. */
    Hashtable<String, Set<String>> getSegmentToTableMapping();

    /** Adds one to the number kept under the name (a missing one counts from 0); the new number. */
    int incrementCache(String cacheName, int cacheType) throws Exception;

    /** Takes one from the number kept under the name, which must be there; the new number. */
    int decrementCache(String cacheName, int cacheType) throws Exception;

    /**
     * Replaces the value under the name by what the handler makes of it, while no other such update of
     * the name runs. Waits for a running one up to numRetries times, sleepDuration seconds each, then
     * fails.
     */
    void putCacheWithLock(String keyName, CacheSynchronisedUpdateHandler cacheUpdater, int cacheType, HashMap<String, Object> additionalInputMap, Integer numRetries, Integer sleepDuration) throws Exception;

    Object getFromHashMap(String mapName, int cacheType);

    Object getFromHashMap(String mapName, String key, int cacheType);

    Object putIntoHashMap(String mapName, HashMap entries, int cacheType);

    Object putIntoHashMap(String mapName, HashMap entries, int cacheType, int expirySeconds);

    Object putIntoHashMap(String mapName, String key, Object value, int cacheType);

    Object putIntoHashMap(String mapName, String key, Object value, int cacheType, int expirySeconds);

    void removeMapKeyFromHashMap(String mapName, String key, int cacheType);

    void removeMapKeyFromHashMap(String mapName, List<String> keys, int cacheType);

    void removeHashMap(String mapName, int cacheType);

    /**
     * Keeps the typed values (getLongImpl ...) as they are instead of in a serialized form; a cache that
     * keeps objects as they are has nothing to turn off.
     */
    default void disableSerialization() {
    }

    CacheAccess<CacheDataType<Long>> getLongImpl();

    CacheAccess<CacheDataType<Integer>> getIntegerImpl();

    CacheAccess<CacheDataType<Boolean>> getBooleanImpl();

    CacheAccess<CacheDataType<String>> getStringImpl();

    CacheAccess<MapCacheInterface<Map<String, String>>> getMapImpl();

    CacheAccess<ListCacheInterface<List<String>>> getListImpl();

    CacheAccess<SetCacheInterface<Set<String>>> getSetImpl();

    /** Makes the new value of a cached one (null when there is none) in putCacheWithLock. */
    interface CacheSynchronisedUpdateHandler {
        Object processMessage(Object cachedValue, HashMap<String, Object> additionalInputMap);
    }
}
