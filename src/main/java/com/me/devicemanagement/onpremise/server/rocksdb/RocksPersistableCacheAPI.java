/*
 * Stores and reads objects in one named cache from the default CacheManager, keeping each value as
 * a Base64 string of its Java serialization: putCache runs serialize before the write, and
 * getCache runs deserialize after the read. The overloads that take a cache type or expiry time
 * pass through to these paths without using those values. Counters and hash maps are built on top
 * as read-modify-write sequences: the whole Integer or HashMap is fetched, changed in memory and
 * written back under the same key. initializeCache passes setup to
 * RocksDBServerUtil.initCacheStore.
 */
package com.me.devicemanagement.onpremise.server.rocksdb;

import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.cache.CacheDataType;
import com.me.devicemanagement.framework.server.cache.ListCacheInterface;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.cache.SetCacheInterface;
import com.me.devicemanagement.onpremise.server.cache.PersistableCacheAPI;
import com.zoho.toolkit.cache.CacheManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RocksPersistableCacheAPI implements PersistableCacheAPI{
    private static Logger rocksLogger = Logger.getLogger("RocksLogger");
    /**
     * Every read, write and remove in this class uses this one cache name, so all keys share one
     * namespace whatever cacheType a caller passes.
     */
    private static final String OP_CACHE = "OP_CACHE";

    @Override
    public boolean initializeCache() {
        return RocksDBServerUtil.initCacheStore();
    }

    @Override
    public Object getCache(String key) {
       
        try {
            // The stored value is the Base64 text written by putCache, and toString turns it back
            // into a String before decoding.
            Object cached = CacheManager.defaultManager().getCache(OP_CACHE).get(key);
            if (cached == null) {
                return null;
            }
            String obj = cached.toString();
            // If decoding fails, deserialize logs and returns null, so a corrupt entry looks the
            // same to callers as a missing key.
            return deserialize(obj);
        } catch (Exception ex) {
            rocksLogger.log(Level.SEVERE, "Exception in getCache for key {0} : {1}", new Object[]{key, ex});
            // The exception is logged with its key and then rethrown unchanged, so callers still
            // see the failure.
            throw ex;
        }
    }

    @Override
    public Object putCache(String key, Object obj, List tableList) {
        return obj;
    }

    @Override
    public Object putCache(String key, Object value) {
        try {
            // serialize logs and returns null for a value it cannot write, for example one that is
            // not Serializable, and that null is what is handed to put.
            CacheManager.defaultManager().getCache(OP_CACHE).put(key, (serialize(value)));
            return value;
        } catch (Exception ex) {
            rocksLogger.log(Level.SEVERE, "Exception in putCache for key {0} - value {1} : {2}", new Object[]{key, value, ex});
            throw ex;
        }
    }

    @Override
    public Object getCache(String key, int cacheType) {
        // cacheType is not used; every type maps to the same cache.
        return getCache(key);
    }

    @Override
    public Object putCache(String key, Object value, List tableList, int cacheType) {
        putCache(key, value, tableList);
        return value;
    }

    @Override
    public Object putCache(String key, Object value, int cacheType) {
        return putCache(key, value);
    }

    @Override
    public Object putCache(String key, Object value, int cacheType, int expiryTime) {
        // expiryTime is not passed on, so no expiry is set through this path.
        return putCache(key, value, cacheType);
    }

    @Override
    public void removeCache(String key) {
        try {
            CacheManager.defaultManager().getCache(OP_CACHE).remove(key);
        } catch (Exception ex) {
            rocksLogger.log(Level.SEVERE, "Exception in removeCache for key {0} : {1}", new Object[]{key, ex});
            throw ex;
        }
    }

    @Override
    public Hashtable<String, Set<String>> getSegmentToTableMapping() {
        return null;
    }

    @Override
    public void removeCache(String key, int cacheType) {
        removeCache(key);
    }

    @Override
    public void clearCachedData() {
    }

    @Override
    public int incrementCache(String key, int incrementBy) {
        // An absent key starts from incrementBy, so absent with 3 stores 3, and a stored 4 with 3
        // stores 7. A stored value that is not an Integer fails the cast with ClassCastException.
        // The read and the write are two separate cache calls with no lock between them.
        Integer cacheValue = (Integer) getCache(key);
        if (cacheValue != null) {
            cacheValue = cacheValue + incrementBy;
        } else {
            cacheValue = incrementBy;
        }
        putCache(key, cacheValue);
        return cacheValue;
    }

    @Override
    public int decrementCache(String key, int decrementBy) throws Exception {
        // Unlike incrementCache, a missing key is an error here: the exception thrown below is
        // caught by this method's own catch, logged and rethrown. With a stored 5 and decrementBy
        // 2, it stores and returns 3.
        String exceptionMessage = "InvalidCacheNameException : Cannot decrement cache which does not exist : " + key;
        try {
            Integer cacheValueInt = (Integer) getCache(key);
            if (cacheValueInt == null) {
                throw new Exception(exceptionMessage);
            }
            cacheValueInt = cacheValueInt - decrementBy;
            putCache(key, cacheValueInt);
            return Integer.valueOf(cacheValueInt.toString());
        } catch (Exception e) {
            rocksLogger.log(Level.SEVERE, "Exception in decrementCache : {0}", new Object[]{e});
            throw e;
        }
    }

    @Override
    public void putCacheWithLock(String key, CacheAccessAPI.CacheSynchronisedUpdateHandler updateHandler, int cacheType, HashMap<String, Object> criteria, Integer retryCount, Integer seconds) {        
    }

    @Override
    public Object putIntoHashMap(String hashMapKey, HashMap map, int cacheType) {
        // Passes -1 as the expiry time, which the four-argument overload does not use.
        return putIntoHashMap(hashMapKey, map, cacheType, -1);
    }

    @Override
    public Object putIntoHashMap(String hashMapKey, HashMap map, int cacheType, int expiryTime) {
        // The whole map is stored as one serialized value under hashMapKey and replaces any
        // earlier map; nothing is merged.
        return putCache(hashMapKey, map, cacheType);
    }

    @Override
    public Object putIntoHashMap(String hashMapKey, String mapKey, Object obj, int cacheType, int expiryTime) {
      // Fetches the whole map, creates one if absent, sets mapKey and writes the full map back. An
      // absent hashMapKey with ("a", 1) stores {a=1}, and an existing mapKey is overwritten. Each
      // call serializes the entire map again.
      HashMap tempHashMap = (HashMap) getCache(hashMapKey, cacheType);
        if (tempHashMap == null) {
            tempHashMap = new HashMap();
        }
        tempHashMap.put(mapKey, obj);
        return putCache(hashMapKey, tempHashMap, cacheType);
    }

    @Override
    public Object putIntoHashMap(String hashMapKey, String mapKey, Object obj, int cacheType) {        
        return putIntoHashMap(hashMapKey, mapKey, obj, cacheType, -1);
    }

    @Override
    public Object getFromHashMap(String hashMapKey, String mapKey, int cacheType) {
        HashMap tempHashMap = (HashMap) getCache(hashMapKey, cacheType);
        if (tempHashMap != null) {
            // The map is a fresh deserialized copy, so changing the returned value does not change
            // the cache.
            return tempHashMap.get(mapKey);
        }
        return null;
    }

    @Override
    public Object getFromHashMap(String hashMapKey, int cacheType) {
        return getCache(hashMapKey, cacheType);
    }

    @Override
    public void removeMapKeyFromHashMap(String hashMapKey, List<String> mapKeyList, int cacheType) {
        HashMap tempHashMap = (HashMap) getCache(hashMapKey, cacheType);
        // When no map is stored, nothing is written. Keys not in the map are skipped by
        // HashMap.remove, and the map is still written back.
        if (tempHashMap != null) {
            for (String mapKey : mapKeyList) {
                tempHashMap.remove(mapKey);
            }
            putCache(hashMapKey, tempHashMap, cacheType);
        }
    }

    @Override
    public void removeMapKeyFromHashMap(String hashMapKey, String mapKey, int cacheType) {
        // Arrays.asList wraps the single key into a one-element list for the list overload.
        removeMapKeyFromHashMap(hashMapKey,Arrays.asList(mapKey), cacheType);
    }

    @Override
    public void removeHashMap(String hashMapKey, int cacheType) {
        removeCache(hashMapKey, cacheType);
    }

    /**
     * Writes the object with Java serialization into bytes, then encodes them as Base64 text. On
     * any failure it logs SEVERE and returns null instead of throwing. At FINEST it logs the whole
     * object and the encoded string.
     */
    public String serialize(Object object) {
        String encryptedObject = null;
        try {
            rocksLogger.log(Level.FINEST, "Object to be serialized: {0}", new Object[]{object});
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
            so.flush();
            // Base64 output is ASCII only, so building the String with the default charset keeps
            // the text intact.
            encryptedObject = new String(Base64.getEncoder().encode(bo.toByteArray()));
            rocksLogger.log(Level.FINEST, "String after serialization: {0}", new Object[]{encryptedObject});                                    
        } catch (Exception e) {
            rocksLogger.log(Level.SEVERE, "Exception in serialize: ", e);                      
        }
        return encryptedObject;
    }

    /**
     * Reverses serialize: Base64 text to bytes, then readObject. Any failure returns null after
     * logging, including a null argument, whose NullPointerException from getBytes is caught here.
     */
    public Object deserialize(String st) {
        Object obj = null;
        try {
            rocksLogger.log(Level.FINEST, "String to be deserialized: {0}", new Object[]{st});
            byte b[] = Base64.getDecoder().decode(st.getBytes());
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            ObjectInputStream si = new ObjectInputStream(bi);
            obj = si.readObject();
            rocksLogger.log(Level.FINEST, "Object after deserialization: {0}", new Object[]{obj});
        } catch (Exception e) {
            rocksLogger.log(Level.SEVERE, "Exception in deserialize: ", e);            
        }
        return obj;
    }

    @Override
    public CacheAccess<CacheDataType<String>> getStringImpl() {
        return null;
    }

    @Override
    public CacheAccess<CacheDataType<Boolean>> getBooleanImpl() {
        return null;
    }

    @Override
    public CacheAccess<CacheDataType<Integer>> getIntegerImpl() {
        return null;
    }

    @Override
    public CacheAccess<CacheDataType<Long>> getLongImpl() {
        return null;
    }

    @Override
    public CacheAccess<MapCacheInterface<Map<String, String>>> getMapImpl() {
        return null;
    }

    @Override
    public CacheAccess<ListCacheInterface<List<String>>> getListImpl() {
        return null;
    }

    @Override
    public CacheAccess<SetCacheInterface<Set<String>>> getSetImpl() {
        return null;
    }
}
