/*
 * Builds an AutoMap from the identity function v -> v and a key function of the value. The
 * Supplier forms wrap the supplier in a function that ignores the value, and the bare-Supplier
 * form uses a LinkedHashMap.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class AutoKeyMap<K, V> extends AutoMap<V, K, V> {

	public AutoKeyMap(Map<K, V> map, Function<V, K> keyProvider) {
		super(map, keyProvider, v -> v);
	}

	public AutoKeyMap(Function<V, K> keyProvider) {
		super(keyProvider, v -> v);
	}

	public AutoKeyMap(Map<K, V> map, Supplier<K> keyProvider) {
		this(map, k -> keyProvider.get());
	}

	public AutoKeyMap(Supplier<K> keyProvider) {
		this(new LinkedHashMap<>(), keyProvider);
	}
}
