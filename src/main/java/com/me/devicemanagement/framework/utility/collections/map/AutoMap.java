package com.me.devicemanagement.framework.utility.collections.map;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map whose entries are made from inputs: put(input) stores the value valueProvider makes from the input under the
 * key keyProvider makes from it. The entries live in the given map (insertion order by default).
 */
public class AutoMap<I, K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;
    private final Function<I, K> keyProvider;
    private final Function<I, V> valueProvider;

    public AutoMap(Map<K, V> map, Function<I, K> keyProvider, Function<I, V> valueProvider) {
        this.map = map;
        this.keyProvider = keyProvider;
        this.valueProvider = valueProvider;
    }

    public AutoMap(Function<I, K> keyProvider, Function<I, V> valueProvider) {
        this(new LinkedHashMap<>(), keyProvider, valueProvider);
    }

    /** Stores the entry made from the input; the value it replaces, or null. */
    public V put(I input) {
        return map.put(keyProvider.apply(input), valueProvider.apply(input));
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
