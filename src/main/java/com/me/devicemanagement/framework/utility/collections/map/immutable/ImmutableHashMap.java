/*
 * Provides a HashMap that is filled once from another HashMap and then turns away every change.
 * Each mutating Map method throws UnsupportedOperationException, built by one shared helper. The
 * key, value and entry views are wrapped as unmodifiable, so changes cannot slip in through them
 * either. Reads fall through to the inherited HashMap code.
 */
package com.me.devicemanagement.framework.utility.collections.map.immutable;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Still a HashMap, so callers that expect a HashMap can take it, but any write made through it
 * throws.
 */
public class ImmutableHashMap<K,V> extends HashMap<K,V> implements ImmutableMap<K,V> {
    // unmodifiable hash map
    public ImmutableHashMap(HashMap<K, V> map){
        // Copies the mappings of the passed map into this one, so later changes to that map do not
        // show here.
        super(map);
    }
    @Override
    public void clear() {
        throw throwException();
    }

    @Override
    public V put(K key, V value) {
        throw throwException();
    }

    @Override
    public V remove(Object key) {
        throw throwException();
    }

    @Override
    public V replace(K key, V value) {
        throw throwException();
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        throw throwException();
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        throw throwException();
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        throw throwException();
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        throw throwException();
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        throw throwException();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        throw throwException();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        throw throwException();
    }

    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        throw throwException();
    }

    @Override
    public Set<K> keySet() {
        // Wrapping the view blocks Set.remove and Iterator.remove, which would otherwise delete
        // from the map.
        return Collections.unmodifiableSet(super.keySet());
    }

    @Override
    public Collection<V> values() {
        return Collections.unmodifiableCollection(super.values());
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // Wrapping this set in unmodifiableSet alone would still let Map.Entry.setValue change
        // values; the unmodifiable map's entry set also wraps each entry, so setValue throws.
        final Set<Map.Entry<K, V>> entries = super.entrySet();
        // The throwaway AbstractMap only exposes the live entry set, so the result is a read-only
        // view and not a copy.
        return Collections.unmodifiableMap(new AbstractMap<K, V>() {
            @Override
            public Set<Map.Entry<K, V>> entrySet() {
                return entries;
            }
        }).entrySet();
    }



    @Override
    public boolean remove(Object key, Object value) {
        throw throwException();
    }
    /**
     * Returns the exception rather than throwing it, so each caller writes "throw
     * throwException()" and the compiler accepts the method as never returning.
     */
    private UnsupportedOperationException throwException(){
        return new UnsupportedOperationException("This map is immutable");
    }
}
