/*
 * Provides a TreeMap that is copied once from another TreeMap and then turns away every change,
 * polls included. Each mutating method throws UnsupportedOperationException. Each view method
 * (entries, keys, values, descending map, sub, head and tail maps) is answered from a fresh
 * read-only NavigableMap built over this tree, so the views stay sorted and navigable but cannot
 * write back.
 */
package com.me.devicemanagement.framework.utility.collections.map.immutable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Still a TreeMap, so it keeps the copied map's ordering and navigation for reads.
 */
public class ImmutableTreeMap<K,V> extends TreeMap<K,V> implements ImmutableNavigableMap<K,V> {

    public ImmutableTreeMap(TreeMap<K,V> treeMap){
        // Takes over the passed map's mappings into a new tree; later changes to that map are not
        // seen here.
        super(treeMap);
    }
    @Override
    public void clear() {
        throw throwException();
    }

    @Override
    public Entry<K, V> pollFirstEntry() {
        throw throwException();
    }

    @Override
    public Entry<K, V> pollLastEntry() {
        throw throwException();
    }

    @Override
    public V put(K key, V value) {
        throw throwException();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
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
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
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
    public V putIfAbsent(K key, V value) {
        throw throwException();
    }

    @Override
    public boolean remove(Object key, Object value) {
        throw throwException();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Each call builds a new read-only view, and every view reads the live tree rather than a
        // snapshot.
        return readOnlyView().entrySet();
    }

    @Override
    public NavigableSet<K> navigableKeySet() {
        return readOnlyView().navigableKeySet();
    }

    @Override
    public Collection<V> values() {
        return readOnlyView().values();
    }

    @Override
    public NavigableMap<K, V> descendingMap() {
        return readOnlyView().descendingMap();
    }

    @Override
    public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        // Range views come from the read-only map, so a put or remove made through them throws
        // instead of reaching this tree.
        return readOnlyView().subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    @Override
    public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
        return readOnlyView().headMap(toKey, inclusive);
    }

    @Override
    public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
        return readOnlyView().tailMap(fromKey, inclusive);
    }

    private NavigableMap<K, V> readOnlyView() {
        // Calls super.descendingMap twice to get an ascending view straight from TreeMap. Going
        // through the overridden descendingMap would call readOnlyView again and never return.
        // Wrapping "this" would also loop, because the wrapper would call back into these
        // overrides.
        return Collections.unmodifiableNavigableMap(super.descendingMap().descendingMap());
    }
    private UnsupportedOperationException throwException(){
        // Returned rather than thrown, so callers can use "throw throwException()".
        return new UnsupportedOperationException("This is an immutable properties object");
    }
}
