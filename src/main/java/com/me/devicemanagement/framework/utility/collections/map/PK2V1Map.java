/*
 * Makes values reachable by either of two independent keys. It keeps one map per key type, both
 * from the same supplier, and the no-argument constructor uses LinkedHashMap. The two maps are not
 * linked; each is read and written by key alone.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class PK2V1Map<K1, K2, V> {

    private final Map<K1, V> map1;
    private final Map<K2, V> map2;

    public PK2V1Map() {
        this(LinkedHashMap::new);
    }

    public PK2V1Map(Supplier<Map<?, ?>> map) {
        this.map1 = (Map<K1, V>) map.get();
        this.map2 = (Map<K2, V>) map.get();
    }

    /**
     * Writes both maps. Replacing key1 with a new key2 leaves the old key2 entry in map2.
     */
    public void put(K1 key1, K2 key2, V value) {
        this.map1.put(key1, value);
        this.map2.put(key2, value);
    }

    public V get1(K1 key1) {
        return this.map1.get(key1);
    }

    public V get2(K2 key2) {
        return this.map2.get(key2);
    }

    public boolean containsKey1(K1 key1) {
        return this.map1.containsKey(key1);
    }

    public boolean containsKey2(K2 key2) {
        return this.map2.containsKey(key2);
    }

    /**
     * The maps can differ in size: put(a, x, 1) then put(a, y, 2) leaves map1 at 1 entry and map2
     * at 2, so size is 2.
     */
    public int size() {
        return Math.max(this.map1.size(), this.map2.size());
    }

    public Set<Map.Entry<K1, V>> entrySet1() {
        return this.map1.entrySet();
    }

    public Set<Map.Entry<K2, V>> entrySet2() {
        return this.map2.entrySet();
    }

    public void forEach1(BiConsumer<K1, V> doit) {
        this.map1.forEach(doit);
    }

    public void forEach2(BiConsumer<K2, V> doit) {
        this.map2.forEach(doit);
    }
}
