/*
 * Keeps cache values in one static ConcurrentHashMap shared by every instance, each under a key
 * built from cache type and name. Each value has an optional absolute expiry that is checked
 * lazily when the value is read. Counters and the creation of named maps synchronize on the store
 * itself, so two such read-modify-write blocks cannot interleave. putCacheWithLock orders updates
 * of one key with a ReentrantLock, held while a caller-supplied handler computes the new value.
 * The typed accessors return wrappers that read their key from their KeyMeta on every call, not
 * once when they are built.
 */
package com.me.devicemanagement.framework.server.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CacheAccessAPI in this server's memory. Entries of different cache types never meet; an entry given an expiry
 * is gone once the time has passed. The store is shared by every instance.
 */
public class CacheAccessImpl implements CacheAccessAPI {

    /**
     * Cache type used by the overloads that take no type; with storeKey, getCache("x") reads the
     * key "1:x".
     */
    private static final int DEFAULT_CACHE_TYPE = 1;

    /**
     * Keyed by storeKey, and each Entry pairs a value with its expiry. An expired entry stays here
     * until a read finds it, the key is overwritten or removed, or the store is cleared.
     */
    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    /** Each cache name given tables, to those tables. */
    private static final Hashtable<String, Set<String>> SEGMENT_TO_TABLES = new Hashtable<>();

    /** The locks of putCacheWithLock, by store key. */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Immutable pair of a value and an absolute expiry in epoch milliseconds, where 0 means no
     * expiry; changing either one means storing a new Entry.
     */
    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        /**
         * A non-positive expiresAt never expires; otherwise the entry counts as expired from that
         * millisecond on, so expiresAt 5000 is already expired at time 5000.
         */
        private boolean isExpired() {
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }
    }

    /**
     * The type goes first so equal names of different types never collide: name "a" gives "2:a"
     * with type 2 and "1:a" with type 1.
     */
    private static String storeKey(String cacheName, int cacheType) {
        return cacheType + ":" + cacheName;
    }

    private static Object read(String key) {
        Entry entry = STORE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            // The two-argument remove drops the entry only if it is still this same Entry, so a
            // fresh value written by another thread after the get is not lost.
            STORE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * A null value removes the key instead of storing it, since ConcurrentHashMap rejects null
     * values. A positive expiryMillis becomes now plus that span, and 0 or less stores no expiry.
     * The value given is returned, null included.
     */
    private static Object write(String key, Object value, long expiryMillis) {
        if (value == null) {
            STORE.remove(key);
        } else {
            STORE.put(key, new Entry(value, expiryMillis > 0 ? System.currentTimeMillis() + expiryMillis : 0));
        }
        return value;
    }

    /**
     * Replaces the value but copies the old absolute expiry, so a counter keeps the deadline it
     * had; with no current entry the new one never expires. This get does not check expiry, but
     * both callers call read first, which has already removed an expired entry.
     */
    private static void writeKeepingExpiry(String key, Object value) {
        Entry entry = STORE.get(key);
        STORE.put(key, new Entry(value, entry == null ? 0 : entry.expiresAt));
    }

    /** The store is this server's memory, always ready. */
    @Override
    public boolean initializeCache() {
        return true;
    }

    @Override
    public Object getCache(String cacheName) {
        return getCache(cacheName, DEFAULT_CACHE_TYPE);
    }

    @Override
    public Object getCache(String cacheName, int cacheType) {
        // Goes through read, so an expired entry is removed here and null is returned.
        return read(storeKey(cacheName, cacheType));
    }

    @Override
    public Object putCache(String cacheName, Object value) {
        return putCache(cacheName, value, DEFAULT_CACHE_TYPE);
    }

    @Override
    public Object putCache(String cacheName, Object value, List tableNames) {
        return putCache(cacheName, value, tableNames, DEFAULT_CACHE_TYPE);
    }

    @Override
    public Object putCache(String cacheName, Object value, int cacheType) {
        // Stores with no expiry, which replaces any deadline this key had before.
        return write(storeKey(cacheName, cacheType), value, 0);
    }

    @Override
    public Object putCache(String cacheName, Object value, int cacheType, int expiryInSeconds) {
        // Seconds are widened to long before multiplying, so 3,000,000 seconds gives 3,000,000,000
        // ms without int overflow; 0 or less means no expiry.
        return write(storeKey(cacheName, cacheType), value, expiryInSeconds * 1000L);
    }

    /**
     * Keeps the value like putCache(name, value, type) and notes the tables it was read from
     * (getSegmentToTableMapping).
     */
    @Override
    public Object putCache(String cacheName, Object value, List affectedTables, int cacheType) {
        // A null or empty table list leaves any earlier mapping of the name as it was. Otherwise
        // the name's tables are replaced, each element in its String form, with duplicates dropped
        // and first order kept.
        if (affectedTables != null && !affectedTables.isEmpty()) {
            Set<String> tables = new LinkedHashSet<>();
            for (Object table : affectedTables) {
                tables.add(String.valueOf(table));
            }
            SEGMENT_TO_TABLES.put(cacheName, tables);
        }
        return putCache(cacheName, value, cacheType);
    }

    @Override
    public void clearCachedData() {
        STORE.clear();
        SEGMENT_TO_TABLES.clear();
    }

    @Override
    public Hashtable<String, Set<String>> getSegmentToTableMapping() {
        // Returns the shared table itself, so changes a caller makes to it are seen by every
        // instance.
        return SEGMENT_TO_TABLES;
    }

    @Override
    public int incrementCache(String cacheName, int cacheType) throws Exception {
        String key = storeKey(cacheName, cacheType);
        // Synchronized on STORE so two increments, or an increment and a decrement, cannot read
        // the same old number. Plain puts do not take this monitor.
        synchronized (STORE) {
            Object value = read(key);
            // A missing or expired key starts at 1. Otherwise the stored value's text is parsed,
            // so Integer 4 and String "4" both give 5, and text that is not an int throws
            // NumberFormatException.
            int number = value == null ? 1 : Integer.parseInt(value.toString()) + 1;
            writeKeepingExpiry(key, number);
            return number;
        }
    }

    @Override
    public int decrementCache(String cacheName, int cacheType) throws Exception {
        String key = storeKey(cacheName, cacheType);
        synchronized (STORE) {
            Object value = read(key);
            // Unlike increment, a missing or expired counter is an error rather than a start from
            // 0.
            if (value == null) {
                throw new Exception("Cannot decrement the cache " + cacheName + ": it does not exist");
            }
            int number = Integer.parseInt(value.toString()) - 1;
            writeKeepingExpiry(key, number);
            return number;
        }
    }

    @Override
    public void putCacheWithLock(String keyName, CacheSynchronisedUpdateHandler cacheUpdater, int cacheType, HashMap<String, Object> additionalInputMap, Integer numRetries, Integer sleepDuration) throws Exception {
        String key = storeKey(keyName, cacheType);
        // One lock per store key, created on first use; the map is static, so these locks order
        // updates only within this server process.
        ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        // Null retries or sleep mean no waiting rounds and zero wait. For example, numRetries 3
        // and sleepDuration 2 give one immediate try, then up to three waits of 2 seconds each,
        // about 6 seconds in all.
        int tries = numRetries == null ? 0 : numRetries;
        long waitSeconds = sleepDuration == null ? 0 : sleepDuration;
        boolean locked = lock.tryLock();
        // Post-decrement, so tries 3 allows exactly three timed attempts after the first try.
        while (!locked && tries-- > 0) {
            locked = lock.tryLock(waitSeconds, TimeUnit.SECONDS);
        }
        if (!locked) {
            throw new Exception("The cache " + keyName + " is being updated; not updated");
        }
        try {
            // The handler gets the current value (null if absent or expired), and its result is
            // stored with no expiry; a null result removes the key. An exception from the handler
            // propagates after the finally block has released the lock.
            write(key, cacheUpdater.processMessage(read(key), additionalInputMap), 0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeCache(String cacheName) {
        removeCache(cacheName, DEFAULT_CACHE_TYPE);
    }

    @Override
    public void removeCache(String cacheName, int cacheType) {
        STORE.remove(storeKey(cacheName, cacheType));
    }

    /**
     * A copy of the named map; null when nothing was put in it.
     */
    @Override
    public Object getFromHashMap(String mapName, int cacheType) {
        // The cast expects the name to hold a Map; any other stored value throws
        // ClassCastException.
        Map map = (Map) read(storeKey(mapName, cacheType));
        if (map == null) {
            return null;
        }
        // The copy is made while holding the map's monitor, the same one the put and remove
        // methods take, so it never sees a putAll half done.
        synchronized (map) {
            return new HashMap(map);
        }
    }

    @Override
    public Object getFromHashMap(String mapName, String key, int cacheType) {
        Map map = (Map) read(storeKey(mapName, cacheType));
        if (map == null) {
            return null;
        }
        synchronized (map) {
            return map.get(key);
        }
    }

    @Override
    public Object putIntoHashMap(String mapName, HashMap entries, int cacheType) {
        return putIntoHashMap(mapName, entries, cacheType, 0);
    }

    /** Adds the entries to the named map; a map made by this call is gone after the expiry (0: never). */
    @Override
    public Object putIntoHashMap(String mapName, HashMap entries, int cacheType, int expirySeconds) {
        Map map = namedMap(mapName, cacheType, expirySeconds);
        synchronized (map) {
            map.putAll(entries);
        }
        // Returns the entries argument, not the stored map.
        return entries;
    }

    @Override
    public Object putIntoHashMap(String mapName, String key, Object value, int cacheType) {
        return putIntoHashMap(mapName, key, value, cacheType, 0);
    }

    @Override
    public Object putIntoHashMap(String mapName, String key, Object value, int cacheType, int expirySeconds) {
        Map map = namedMap(mapName, cacheType, expirySeconds);
        synchronized (map) {
            map.put(key, value);
        }
        return value;
    }

    @Override
    public void removeMapKeyFromHashMap(String mapName, String key, int cacheType) {
        removeMapKeyFromHashMap(mapName, java.util.Collections.singletonList(key), cacheType);
    }

    @Override
    public void removeMapKeyFromHashMap(String mapName, List<String> keys, int cacheType) {
        Map map = (Map) read(storeKey(mapName, cacheType));
        if (map != null) {
            synchronized (map) {
                // Removing keys through keySet removes their entries; keys not present are
                // ignored, and a missing map makes this a no-op.
                map.keySet().removeAll(keys);
            }
        }
    }

    @Override
    public void removeHashMap(String mapName, int cacheType) {
        removeCache(mapName, cacheType);
    }

    /**
     * Check-and-create runs under the STORE monitor, so two first writers get the same map instead
     * of each storing its own and losing the other's entries. Callers then lock the returned map
     * itself while they change it.
     */
    private static Map namedMap(String mapName, int cacheType, int expirySeconds) {
        String key = storeKey(mapName, cacheType);
        synchronized (STORE) {
            Map map = (Map) read(key);
            if (map == null) {
                map = new HashMap();
                write(key, map, expirySeconds > 0 ? expirySeconds * 1000L : 0);
            }
            return map;
        }
    }

    @Override
    public CacheAccess<CacheDataType<Long>> getLongImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<CacheDataType<Long>>(new ValueData<Long>(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<CacheDataType<Integer>> getIntegerImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<CacheDataType<Integer>>(new ValueData<Integer>(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<CacheDataType<Boolean>> getBooleanImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<CacheDataType<Boolean>>(new ValueData<Boolean>(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<CacheDataType<String>> getStringImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<CacheDataType<String>>(new ValueData<String>(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<MapCacheInterface<Map<String, String>>> getMapImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<MapCacheInterface<Map<String, String>>>(new MapData(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<ListCacheInterface<List<String>>> getListImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<ListCacheInterface<List<String>>>(new ListData(keyMeta), keyMeta);
    }

    @Override
    public CacheAccess<SetCacheInterface<Set<String>>> getSetImpl() {
        KeyMeta keyMeta = new KeyMeta();
        return new CacheAccess<SetCacheInterface<Set<String>>>(new SetData(keyMeta), keyMeta);
    }

    /** A value under the key and cache type that the KeyMeta holds at the time of the call. */
    private static class ValueData<T> implements CacheDataType<T> {
        protected final KeyMeta keyMeta;

        ValueData(KeyMeta keyMeta) {
            this.keyMeta = keyMeta;
        }

        /**
         * The key is rebuilt on every call, so after the KeyMeta's key or type changes, later
         * calls on the same wrapper use the new key.
         */
        protected String key() {
            return storeKey(keyMeta.getCacheKey(), keyMeta.getCacheType());
        }

        @Override
        public T set(T data) {
            return (T) write(key(), data, 0);
        }

        @Override
        public T set(T data, int expiryInMins) {
            // Minutes are turned into milliseconds as a long, so 90 minutes gives 5,400,000 ms; 0
            // or less means no expiry.
            return (T) write(key(), data, expiryInMins * 60000L);
        }

        @Override
        public T get() {
            return (T) read(key());
        }

        @Override
        public void remove() {
            // Removes the entry whether or not it has expired.
            STORE.remove(key());
        }
    }

    /** A map kept as a HashMap, whatever map it is set from. */
    private static class MapData extends ValueData<Map<String, String>> implements MapCacheInterface<Map<String, String>> {
        MapData(KeyMeta keyMeta) {
            super(keyMeta);
        }

        /**
         * The same check-and-create as namedMap, for typed maps; the expiry is applied only when
         * the map is created here.
         */
        private Map<String, String> map(int expiryInMins) {
            synchronized (STORE) {
                Map<String, String> map = get();
                if (map == null) {
                    map = new HashMap<>();
                    write(key(), map, expiryInMins * 60000L);
                }
                return map;
            }
        }

        private static HashMap<String, String> asHashMap(Map<String, String> data) {
            // A HashMap, or null, is stored as it is, so later changes the caller makes to that
            // HashMap show in the cache. Any other Map is copied, so a TreeMap becomes a new
            // HashMap.
            return data == null || data instanceof HashMap ? (HashMap<String, String>) data : new HashMap<>(data);
        }

        @Override
        public String put(String key, String data) {
            return put(key, data, 0);
        }

        @Override
        public String get(String key) {
            // Read under STORE, because MapData's writers change the map while holding STORE, not
            // the map's own monitor.
            synchronized (STORE) {
                Map<String, String> map = get();
                return map == null ? null : map.get(key);
            }
        }

        @Override
        public String put(String key, String data, int expiryInMins) {
            synchronized (STORE) {
                map(expiryInMins).put(key, data);
            }
            return data;
        }

        @Override
        public Map<String, String> set(Map<String, String> data) {
            return super.set(asHashMap(data));
        }

        @Override
        public Map<String, String> set(Map<String, String> data, int expiryInMins) {
            return super.set(asHashMap(data), expiryInMins);
        }

        @Override
        public void removeCache(String key) {
            synchronized (STORE) {
                Map<String, String> map = get();
                if (map != null) {
                    map.remove(key);
                }
            }
        }
    }

    private static class ListData extends ValueData<List<String>> implements ListCacheInterface<List<String>> {
        ListData(KeyMeta keyMeta) {
            super(keyMeta);
        }

        @Override
        public String put(String data) {
            return put(data, 0);
        }

        @Override
        public String get(long index) {
            // Reads take the list's own monitor, as put and removeCache do. An index outside 0 to
            // size minus 1 gives null, not an exception.
            List<String> list = get();
            if (list == null) {
                return null;
            }
            synchronized (list) {
                return index >= 0 && index < list.size() ? list.get((int) index) : null;
            }
        }

        @Override
        public String put(String data, int expiryInMins) {
            List<String> list;
            // The list is created under STORE so that concurrent first puts share one list; the
            // add that follows locks only the list.
            synchronized (STORE) {
                list = get();
                if (list == null) {
                    list = new ArrayList<>();
                    write(key(), list, expiryInMins * 60000L);
                }
            }
            synchronized (list) {
                list.add(data);
            }
            return data;
        }

        @Override
        public void removeCache(String data) {
            List<String> list = get();
            if (list != null) {
                synchronized (list) {
                    // remove(Object) drops only the first element equal to data.
                    list.remove(data);
                }
            }
        }
    }

    private static class SetData extends ValueData<Set<String>> implements SetCacheInterface<Set<String>> {
        SetData(KeyMeta keyMeta) {
            super(keyMeta);
        }

        @Override
        public String put(String data) {
            return put(data, 0);
        }

        @Override
        public String put(String data, int expiryInMins) {
            Set<String> set;
            // The same create-under-STORE step as the list. The LinkedHashSet keeps insertion
            // order and ignores duplicates, but put still returns data when the value was already
            // present.
            synchronized (STORE) {
                set = get();
                if (set == null) {
                    set = new LinkedHashSet<>();
                    write(key(), set, expiryInMins * 60000L);
                }
            }
            synchronized (set) {
                set.add(data);
            }
            return data;
        }

        @Override
        public void removeCache(String value) {
            Set<String> set = get();
            if (set != null) {
                synchronized (set) {
                    set.remove(value);
                }
            }
        }
    }
}
