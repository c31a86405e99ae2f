package com.me.devicemanagement.framework.server.cache;

import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The server's cache: values under a name, in one of the cache types (1 static ... 8 summary, see CacheAccess),
 * optionally for a time; and named maps whose entries are kept one by one.
 */
public interface CacheAccessAPI {

    Object getCache(String cacheName);

    Object getCache(String cacheName, int cacheType);

    Object putCache(String cacheName, Object value);

    Object putCache(String cacheName, Object value, int cacheType);

    Object putCache(String cacheName, Object value, int cacheType, int expiryInSeconds);

    Object putCache(String cacheName, Object value, List affectedTables, int cacheType);

    void removeCache(String cacheName);

    void removeCache(String cacheName, int cacheType);

    Object getFromHashMap(String mapName, int cacheType);

    Object getFromHashMap(String mapName, Object key, int cacheType);

    void putIntoHashMap(String mapName, Map entries, int cacheType);

    void putIntoHashMap(String mapName, Object key, Object value, int cacheType);

    void removeMapKeyFromHashMap(String mapName, Object key, int cacheType);

    void disableSerialization();

    CacheAccess<CacheDataType<Long>> getLongImpl();

    CacheAccess<CacheDataType<Integer>> getIntegerImpl();

    CacheAccess<CacheDataType<Boolean>> getBooleanImpl();

    CacheAccess<CacheDataType<String>> getStringImpl();

    CacheAccess<MapCacheInterface<HashMap<String, String>>> getMapImpl();

    CacheAccess<ListCacheInterface<List<String>>> getListImpl();

    CacheAccess<SetCacheInterface<Set<String>>> getSetImpl();
}
