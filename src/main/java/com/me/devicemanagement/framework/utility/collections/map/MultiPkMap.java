/*
 * Stores values under one primary key and lets extra alias keys of any type resolve to it through
 * pkmaps, which maps each alias to its primary key. Lookups check the primary map first and then
 * follow an alias.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.anno.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MultiPkMap<K, V> {

    private final Map<K, V> map;

    private final Map<Object, K> pkmaps;


    /**
     * With no alias-map supplier, aliases are held in a HashMap.
     */
    public MultiPkMap(Supplier<Map<K, V>> map) {
        this.map = map.get();
        this.pkmaps = new HashMap<>();
    }

    public MultiPkMap(Supplier<Map<K, V>> map, Supplier<Map<Object, K>> pkmaps) {
        this.map = map.get();
        this.pkmaps = pkmaps.get();
    }

    /**
     * Registers no aliases; only putx adds them.
     */
    public void put(@NotNull K key, V value) {
        this.map.put(key, value);
    }

    /**
     * Each alias maps to key. An alias reused in a later putx then points to the newer key, and
     * the old value stays under its primary key.
     */
    public void putx(V value, @NotNull K key, @NotNull Object... keys) {
        this.map.put(key, value);
        for (Object o1 : keys) {
            this.pkmaps.put(o1, key);
        }
    }


    public V get(K key) {
        return getx(key);
    }

    @Nullable
    public V getx(Object o) {
        // Primary keys win: if an object is both a primary key and an alias, the value stored
        // directly under it is returned.
        if (this.map.containsKey(o)) {
            return this.map.get(o);
        } else if (this.pkmaps.containsKey(o)) {
            return this.map.get(this.pkmaps.get(o));
        }
        return null;
    }

    public boolean contains(K key) {
        return containx(key);
    }

    public boolean containx(Object key) {
        return this.map.containsKey(key) || this.pkmaps.containsKey(key);
    }
}
