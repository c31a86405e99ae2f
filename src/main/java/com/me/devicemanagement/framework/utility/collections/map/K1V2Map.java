/*
 * Associates each key with two values of different types, kept in a MultiValueMap with two slots
 * per key: slot 0 holds the V1 value and slot 1 the V2 value. Getters and both iteration methods
 * cast the slots back to V1 and V2; the rest pass straight to the backing map.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.function.ThrowableTriConsumer;
import com.me.devicemanagement.framework.utility.function.TriConsumer;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class K1V2Map<K, V1, V2> {

    private final MultiValueMap<K> map;

    public K1V2Map(Supplier<Map<K, ?>> map) {
        this.map = new MultiValueMap<>(map, 2);
    }

    /**
     * Both slots are written on each call, so a second put for the same key replaces both values.
     */
    public void put(K key, V1 val1, V2 val2) {
        this.map.put(key, 0, val1);
        this.map.put(key, 1, val2);
    }

    /**
     * An unknown key gives null, because MultiValueMap.get returns null when no array exists.
     */
    public V1 get1(K key) {
        return this.map.get(key, 0);
    }

    public V2 get2(K key) {
        return this.map.get(key, 1);
    }

    public void forEach(TriConsumer<K, V1, V2> consumer) {
        this.map.forEach((k, vs) -> consumer.accept(k, (V1) vs[0], (V2) vs[1]));
    }

    public <X extends Exception> void forEachx(ThrowableTriConsumer<K, V1, V2, X> consumer) throws X {
        this.map.forEachx((k, vs) -> consumer.accept(k, (V1) vs[0], (V2) vs[1]));
    }

    public boolean containsKey(K key) {
        return this.map.containsKey(key);
    }

    public int size() {
        return this.map.size();
    }

    public Set<K> keySet() {
        return this.map.keySet();
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    public void clear() {
        this.map.clear();
    }
}
