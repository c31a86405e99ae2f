/*
 * Static helpers that wrap a HashMap or TreeMap in the matching immutable map type, plus builders
 * that create and fill a map before wrapping it.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.collections.map.immutable.ImmutableHashMap;
import com.me.devicemanagement.framework.utility.collections.map.immutable.ImmutableTreeMap;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Mapz {

	/**
	 * A map that is already an ImmutableHashMap is rejected with IllegalArgumentException rather
	 * than wrapped again.
	 */
	public static <K, V> ImmutableHashMap<K, V> immutable(HashMap<K, V> map) {
		if (map instanceof ImmutableHashMap) {
			throw new IllegalArgumentException("Map is already unmodifiable");
		}
		return new ImmutableHashMap<>(map);
	}
	public static <K, V> ImmutableTreeMap<K, V> immutable(TreeMap<K, V> map) {
		if (map instanceof ImmutableTreeMap) {
			throw new IllegalArgumentException("Map is already unmodifiable");
		}
		return new ImmutableTreeMap<>(map);
	}

	/**
	 * The consumer fills the freshly supplied map before it is wrapped. A supplier that returns an
	 * ImmutableHashMap makes immutable throw.
	 */
	public static <M extends HashMap<K,V>,K,V> ImmutableHashMap<K,V> createImmutableHashMap(Supplier<M> map, Consumer<M> consumer){
		M newMap = map.get();
		consumer.accept(newMap);
		return  immutable(newMap);
	}

	public static <M extends TreeMap<K,V>,K,V> ImmutableTreeMap<K,V> createImmutableTreeMap(Supplier<M> map, Consumer<M> consumer){
		M newMap = map.get();
		consumer.accept(newMap);
		return  immutable(newMap);
	}
}
