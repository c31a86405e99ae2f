package com.me.dc.uac.core.aduserprovision;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A one-to-one map between keys and values (for example AD group resource IDs and their GUIDs):
 * putting a pair replaces any earlier pair that held the key or the value.
 */
public class BiDirectionalMap<K, V> {

    private final Map<K, V> keyToValue = new HashMap<>();
    private final Map<V, K> valueToKey = new HashMap<>();

    public void put(K key, V value) {
        V oldValue = keyToValue.remove(key);
        if (oldValue != null) {
            valueToKey.remove(oldValue);
        }
        K oldKey = valueToKey.remove(value);
        if (oldKey != null) {
            keyToValue.remove(oldKey);
        }
        keyToValue.put(key, value);
        valueToKey.put(value, key);
    }

    public V getValue(K key) {
        return keyToValue.get(key);
    }

    public Set<K> keySet() {
        return keyToValue.keySet();
    }
}
