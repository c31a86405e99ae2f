/*
 * Implements Map as a write-once wrapper over a backing map, a LinkedHashMap unless a supplier
 * gives another. put rejects a key already present, update replaces only a present key, and
 * remove, clear, merge, both replace methods and the standard putIfAbsent throw
 * UnsupportedOperationException. Each put or update that succeeds notifies registered listeners
 * with the key and value. Reads, views and the compute methods delegate to the backing map, and
 * the iteration helpers come from an EnhancedForEach over this map.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.collections.CollectionX;
import com.me.devicemanagement.framework.utility.collections.LinkedListX;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.function.ThrowableBiConsumer;
import com.me.devicemanagement.framework.utility.function.ThrowableTriConsumer;
import com.me.devicemanagement.framework.utility.function.TriConsumer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class StrictMap<K, V> implements Map<K, V> {

	private final Map<K, V> instance;

	/**
	 * Gets this before a constructor sets instance. EnhancedForEach only stores the reference and
	 * reads entrySet when an iteration method runs, by which point instance is set.
	 */
	private final EnhancedForEach<StrictMap<K,V>,K, V> enhancedForEach = new EnhancedForEach<>(this);

	/**
	 * Listeners are called in the order they were registered.
	 */
	private final List<BiConsumer<K, V>> listeners = new LinkedList<>();

	public StrictMap(int i, float v) {
		this.instance = new LinkedHashMap<>(i, v);
	}

	public StrictMap(int i) {
		this.instance = new LinkedHashMap<>(i);
	}

	public StrictMap() {
		this.instance = new LinkedHashMap<>();
	}

	public StrictMap(Map<? extends K, ? extends V> map) {
		this.instance = new LinkedHashMap<>(map);
	}

	public StrictMap(int i, float v, boolean b) {
		this.instance = new LinkedHashMap<>(i, v, b);
	}

	public StrictMap(Supplier<Map<K, V>> map) {
		this.instance = map.get();
	}

	/**
	 * Writes first, then notifies, so a listener already sees the new value in the map. Returns
	 * the previous value, null for a new key. It is reached only after put or update has checked
	 * the key.
	 */
	private V forcePut(K k, V v) {
		V r =  this.instance.put(k, v);
		eventOccurred(k, v);
		return  r;
	}

	@Override
	public int size() {
		return this.instance.size();
	}

	@Override
	public boolean isEmpty() {
		return this.instance.isEmpty();
	}

	@Override
	public boolean containsKey(Object o) {
		return this.instance.containsKey(o);
	}

	@Override
	public boolean containsValue(Object o) {
		return this.instance.containsValue(o);
	}

	@Override
	public V get(Object o) {
		return this.instance.get(o);
	}

	/**
	 * put("a", 1) returns null. A second put("a", 2) throws IllegalArgumentException, the map
	 * still holds 1, and no listener runs.
	 */
	@Override
	public V put(K k, V v) {
		if (this.instance.containsKey(k)) {
			throw new IllegalArgumentException("Key already present : " + k);
		}
		return forcePut(k, v);
	}

	@Override
	public V remove(Object o) {
		throw new UnsupportedOperationException("Remove operation not supported");
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Entries go in the source map's order; a duplicate key stops the call at that entry,
		// while earlier entries stay added and their listeners have already run.
		map.forEach(this::put);
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Clear operation not supported");
	}

	@Override
	public Set<K> keySet() {
		return this.instance.keySet();
	}

	@Override
	public Collection<V> values() {
		return this.instance.values();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return this.instance.entrySet();
	}

	/**
	 * Requires the exact same class, so a StrictMap never equals a plain Map with the same
	 * entries, nor an instance of a subclass such as AutoStrictMap.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o.getClass() == getClass()) {
			return this.instance.equals(((StrictMap<?, ?>) o).instance);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.instance.hashCode();
	}

	@Override
	public V getOrDefault(Object o, V v) {
		return this.instance.getOrDefault(o, v);
	}

	@Override
	public void forEach(BiConsumer<? super K, ? super V> biConsumer) {
		this.instance.forEach(biConsumer);
	}

	@Override
	public void replaceAll(BiFunction<? super K, ? super V, ? extends V> biFunction) {
		this.instance.replaceAll(biFunction);
	}

	@Override
	public V putIfAbsent(K k, V v) {
		throw new UnsupportedOperationException("PutIfAbsent operation not supported");
	}

	@Override
	public boolean remove(Object o, Object o1) {
		throw new UnsupportedOperationException("Remove operation not supported");
	}

	@Override
	public boolean replace(K k, V v, V v1) {
		throw new UnsupportedOperationException("Replace operation not supported");
	}

	@Override
	public V replace(K k, V v) {
		throw new UnsupportedOperationException("Replace operation not supported");
	}

	/**
	 * The compute methods write straight to the backing map: they skip the duplicate check and
	 * notify no listener.
	 */
	@Override
	public V computeIfAbsent(K k, Function<? super K, ? extends V> function) {
		return this.instance.computeIfAbsent(k, function);
	}

	@Override
	public V computeIfPresent(K k, BiFunction<? super K, ? super V, ? extends V> biFunction) {
		return this.instance.computeIfPresent(k, biFunction);
	}

	@Override
	public V compute(K k, BiFunction<? super K, ? super V, ? extends V> biFunction) {
		return this.instance.compute(k, biFunction);
	}

	@Override
	public V merge(K k, V v, BiFunction<? super V, ? super V, ? extends V> biFunction) {
		throw new UnsupportedOperationException("Merge operation not supported");
	}

	/**
	 * update("a", 2) replaces the value under an existing "a", returns the old one and notifies
	 * listeners; for a missing key it throws IllegalArgumentException.
	 */
	public V update(K k, V v) {
		if (!this.instance.containsKey(k)) {
			throw new IllegalArgumentException("Key not present : " + k);
		}
		return forcePut(k, v);
	}

	/**
	 * The supplier is called only when the key is absent. The result is null both when the value
	 * is added, since put returns null for a new key, and when the key was present.
	 */
	public V putIfAbsent(K k, Supplier<V> v) {
		if (!containsKey(k)) {
			return put(k, v.get());
		}
		return null;
	}

	public <X extends Exception> void forEachx(ThrowableBiConsumer<K, V, X> consumer) throws X {
		this.enhancedForEach.forEachx(consumer);
	}

	public void enhancedForEach(TriConsumer<K, V, ForEachController> consumer) {
		this.enhancedForEach.enhancedForEach(consumer);
	}

	public <X extends Exception> void enhancedForEachx(ThrowableTriConsumer<K, V, ForEachController, X> consumer) throws X {
		this.enhancedForEach.enhancedForEachx(consumer);
	}

	public void as(Consumer<StrictMap<K, V>> consumer) {
		consumer.accept(this);
	}

	public void onPut(BiConsumer<K, V> listener) {
		this.listeners.add(listener);
	}

	/**
	 * Registers a new lambda around the Consumer and keeps no handle to it, so removeListener
	 * cannot be given this wrapper.
	 */
	public void onPut(Consumer<V> listener) {
		this.listeners.add((k, v) -> listener.accept(v));
	}

	/**
	 * Matches by equals and removes only the first matching registration.
	 */
	public void removeListener(BiConsumer<K, V> listener) {
		this.listeners.remove(listener);
	}

	private void eventOccurred(K k, V v) {
		this.listeners.forEach(listener -> listener.accept(k, v));
	}

	public CollectionX<V> valuesX() {
		return new LinkedListX<>(this.instance.values());
	}

	public StrictSet<K> keys() {
		return new StrictSet<>(this.instance.keySet());
	}
}
