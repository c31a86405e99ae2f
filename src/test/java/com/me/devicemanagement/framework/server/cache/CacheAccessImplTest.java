/*
 * Checks the cache API on one CacheAccessImpl per test. Plain values and named maps are keyed by
 * name plus a numeric cache type, and entries can carry a lifetime. The typed views from
 * getLongImpl and getMapImpl pick a cache field, then a key, then read or write.
 */
package com.me.devicemanagement.framework.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CacheAccessImplTest {

    private final CacheAccessAPI cache = new CacheAccessImpl();

    @Test
    void valuesAreKeptByNameAndCacheTypeAndExpire() throws Exception {
        cache.putCache("CacheAccessImplTest.value", "org", 2);
        // The same name under types 2 and 1 keeps two separate values, and getCache with no type
        // reads the type 1 one.
        cache.putCache("CacheAccessImplTest.value", "static", 1);
        assertEquals("org", cache.getCache("CacheAccessImplTest.value", 2));
        assertEquals("static", cache.getCache("CacheAccessImplTest.value"));

        // The fourth argument gives the entry a lifetime of 1. The read after an 1100 ms sleep,
        // just past one second, finds nothing.
        cache.putCache("CacheAccessImplTest.expiring", Boolean.TRUE, 2, 1);
        assertEquals(Boolean.TRUE, cache.getCache("CacheAccessImplTest.expiring", 2));
        Thread.sleep(1100);
        assertNull(cache.getCache("CacheAccessImplTest.expiring", 2));

        cache.removeCache("CacheAccessImplTest.value", 2);
        assertNull(cache.getCache("CacheAccessImplTest.value", 2));
        // Removing under type 2 leaves the type 1 value of the same name in place.
        assertEquals("static", cache.getCache("CacheAccessImplTest.value", 1));
    }

    @Test
    void namedMapKeepsEntriesOneByOne() {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("a", 1);
        cache.putIntoHashMap("CacheAccessImplTest.map", settings, 2);
        // Adding one key to an existing named map merges into it, so the map now holds both a and
        // b.
        cache.putIntoHashMap("CacheAccessImplTest.map", "b", 2, 2);
        assertEquals(2, cache.getFromHashMap("CacheAccessImplTest.map", "b", 2));
        assertEquals(2, ((Map) cache.getFromHashMap("CacheAccessImplTest.map", 2)).size());
        cache.removeMapKeyFromHashMap("CacheAccessImplTest.map", "a", 2);
        assertNull(cache.getFromHashMap("CacheAccessImplTest.map", "a", 2));
        assertNull(cache.getFromHashMap("CacheAccessImplTest.other", 2));
    }

    @Test
    void typedAccessGoesToTheLastKeyChosen() {
        CacheAccess<CacheDataType<Long>> longs = cache.getLongImpl();
        longs.OrgCache.key("CacheAccessImplTest.count").set(5L);
        assertEquals(5L, longs.OrgCache.key("CacheAccessImplTest.count").get());
        // OrgCache and StaticCache keep separate entries for the same key, so the value set
        // through OrgCache is not seen here.
        assertNull(longs.StaticCache.key("CacheAccessImplTest.count").get());
        CacheAccess<MapCacheInterface<Map<String, String>>> maps = cache.getMapImpl();
        maps.UserCache.key("CacheAccessImplTest.userMap").put("k", "v");
        assertEquals("v", maps.UserCache.key("CacheAccessImplTest.userMap").get("k"));
    }

    /** Callers of CacheAccess.getMapImpl() read the maps as HashMaps, whatever map they were set from. */
    @Test
    void mapsSetFromAnyMapComeBackAsHashMaps() {
        Map<String, String> sorted = new java.util.TreeMap<>();
        sorted.put("k", "v");
        CacheAccess.getMapImpl().OrgCache.key("CacheAccessImplTest.sorted").set(sorted);
        // The value is assigned to a HashMap, so this read gives a cast error unless the TreeMap
        // set above comes back as a HashMap.
        HashMap<String, String> back = CacheAccess.getMapImpl().OrgCache.key("CacheAccessImplTest.sorted").get();
        assertEquals("v", back.get("k"));
    }
}
