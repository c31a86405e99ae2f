/*
 * Keeps a fixed number of untyped value slots per key: each key maps to an Object array of length
 * valueCount, created empty on the first write for that key. Callers address slots by index and
 * cast on read. The plain forEach uses the map directly; the other iteration forms, with early
 * exit and checked exceptions, go through an EnhancedForEach over the same map.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.function.ThrowableBiConsumer;
import com.me.devicemanagement.framework.utility.function.ThrowableTriConsumer;
import com.me.devicemanagement.framework.utility.function.TriConsumer;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class MultiValueMap<K> {

    private final int valueCount;
    private final Map<K, Object[]> map;
    private final EnhancedForEach<Map<K, Object[]>,K,Object[]> enhancedForEach;

    public MultiValueMap(Supplier<Map<K, ?>> map, int valueCount) {
        this.valueCount = valueCount;
        this.map = (Map<K, Object[]>) map.get();
        // The helper holds the same map instance, so it sees every later put.
        this.enhancedForEach = new EnhancedForEach<>(this.map);
    }

    /**
     * An absent key gives null, and so does a slot never written. index must lie in
     * 0..valueCount-1, or array access throws ArrayIndexOutOfBoundsException. The cast is
     * unchecked, so the caller's V must match what was stored.
     */
    public <V> V get(K key, int index) {
        Object[] values = this.map.get(key);
        return values == null ? null : (V) values[index];
    }

    /**
     * With valueCount 2, put(k, 1, x) on a new key creates [null, null] and then sets it to [null,
     * x]; a later put(k, 0, y) gives [y, x].
     */
    public <V> void put(K key, int index, V value) {
        if (!this.map.containsKey(key)) {
            this.map.put(key, new Object[this.valueCount]);
        }
        this.map.get(key)[index] = value;
    }

    /**
     * The consumer gets the stored arrays themselves, so writing into them changes the map's
     * slots.
     */
    public void forEach(BiConsumer<K, Object[]> consumer) {
        this.map.forEach(consumer);
    }

    public <X extends Exception> void forEachx(ThrowableBiConsumer<K, Object[], X> consumer) throws X {
        this.enhancedForEach.forEachx(consumer);
    }

    public <X extends Exception> void enhancedForEachx(ThrowableTriConsumer<K, Object[], ForEachController, X> consumer) throws X {
        this.enhancedForEach.enhancedForEachx(consumer);
    }
    public  void enhancedForEach(TriConsumer<K, Object[], ForEachController> consumer) {
        this.enhancedForEach.enhancedForEach(consumer);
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
