/*
 * Declares the operations a persistable cache must offer, keyed by a string and, in many
 * overloads, an int cache type. Each inherited CacheAccessAPI method for get, put, remove,
 * clearing, counters and locked updates is declared again here as abstract, so every implementer
 * must supply it. The hash-map operations get default bodies that touch no storage: getters and
 * putters hand back a fresh Object, and removers return at once. A class that needs real hash-map
 * storage has to override those defaults.
 */
package com.me.devicemanagement.onpremise.server.cache;

import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Cache access contract for persistable caches. The hash-map operations have
 * placeholder default implementations.
 */
public interface PersistableCacheAPI extends CacheAccessAPI {

  @Override
  boolean initializeCache();

  @Override
  Object getCache(String cacheKey);

  @Override
  Object putCache(String cacheKey, Object value, List tableNames);

  @Override
  Object putCache(String cacheKey, Object value);

  @Override
  Object getCache(String cacheKey, int cacheType);

  @Override
  Object putCache(String cacheKey, Object value, List tableNames, int cacheType);

  @Override
  Object putCache(String cacheKey, Object value, int cacheType);

  @Override
  Object putCache(String cacheKey, Object value, int cacheType, int expirySeconds);

  @Override
  void removeCache(String cacheKey, int cacheType);

  @Override
  void removeCache(String cacheKey);

  @Override
  void clearCachedData();

  @Override
  Hashtable<String, Set<String>> getSegmentToTableMapping();

  /**
   * Declared to throw Exception, so callers of both counter methods must handle or propagate a
   * failure.
   */
  @Override
  int incrementCache(String cacheKey, int cacheType) throws Exception;

  @Override
  int decrementCache(String cacheKey, int cacheType) throws Exception;

  /**
   * The retry count and sleep duration are boxed Integer parameters, so a caller can pass null for
   * either.
   */
  @Override
  void putCacheWithLock(String keyName, CacheAccessAPI.CacheSynchronisedUpdateHandler cacheUpdater, int cacheType, HashMap<String, Object> additionalInputMap, Integer numRetries, Integer sleepDuration) throws Exception;

  @Override
  default Object putIntoHashMap(String cacheKey, HashMap value, int cacheType) {
    // The returned Object is new on each call. It never equals a value held in the cache or the
    // result of another call.
    return new Object();
  }

  @Override
  default Object putIntoHashMap(String cacheKey, HashMap value, int cacheType, int expirySeconds) {
    return new Object();
  }

  @Override
  default Object putIntoHashMap(String cacheKey, String mapKey, Object value, int cacheType, int expirySeconds) {
    return new Object();
  }

  @Override
  default Object putIntoHashMap(String cacheKey, String mapKey, Object value, int cacheType) {
    return new Object();
  }

  @Override
  default Object getFromHashMap(String cacheKey, String mapKey, int cacheType) {
    return new Object();
  }

  @Override
  default Object getFromHashMap(String cacheKey, int cacheType) {
    return new Object();
  }

  @Override
  default void removeMapKeyFromHashMap(String cacheKey, List<String> mapKeys, int cacheType) {
    //do nothing
  }

  @Override
  default void removeMapKeyFromHashMap(String cacheKey, String mapKey, int cacheType) {
    //do nothing
  }

  @Override
  default void removeHashMap(String cacheName, int cacheType) {
    //do nothing
  }

  /**
   * Callback contract whose processMessage receives the currently cached value with the caller's
   * extra inputs. Its type is distinct from CacheAccessAPI.CacheSynchronisedUpdateHandler, which
   * putCacheWithLock takes.
   */
  public interface CacheSynchronisedUpdateHandler {
    Object processMessage(Object cachedValue, HashMap<String, Object> additionalInputMap);
  }
}
