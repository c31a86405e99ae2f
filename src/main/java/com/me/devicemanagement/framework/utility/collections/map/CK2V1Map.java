/*
 * Indexes each value twice: map1 maps key1 to an inner map of key2 to value, and map2 maps key2 to
 * key1 to value. A value can then be read by the key pair, or all values sharing one key can be
 * read. mapSupplier supplies both outer maps and each inner map on the first put for a key.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

public class CK2V1Map<K1, K2, V> {

    private final Supplier<Map<?, ?>> mapSupplier;
    private final Map<K1, Map<K2, V>> map1;
    private final Map<K2, Map<K1, V>> map2;

    public CK2V1Map(Supplier<Map<?, ?>> map) {
        this.mapSupplier = map;
        this.map1 = (Map<K1, Map<K2, V>>) map.get();
        this.map2 = (Map<K2, Map<K1, V>>) map.get();
    }

    public void put(K1 key1, K2 key2, V value) {
        if (!map1.containsKey(key1)) {
            map1.put(key1, (Map<K2, V>) mapSupplier.get());
        }
        map1.get(key1).put(key2, value);

        if (!map2.containsKey(key2)) {
            map2.put(key2, (Map<K1, V>) mapSupplier.get());
        }
        map2.get(key2).put(key1, value);
    }


    /**
     * key1 must have been put before; an unknown key1 has no inner map to read from.
     */
    public V get(K1 key1, K2 key2) {
        return map1.get(key1).get(key2);
    }

    public Collection<V> get1(K1 key) {
        return map1.get(key).values();
    }

    public Collection<V> get2(K2 key) {
        return map2.get(key).values();
    }

}
