/*
 * Builds an AutoMap from the identity function k -> k and a value function of the key. The
 * Supplier forms wrap the supplier in a function that ignores the key, and the bare-Supplier form
 * uses a LinkedHashMap.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class AutoValueMap<K, V> extends AutoMap<K, K, V> {

	public AutoValueMap(Map<K, V> map, Function<K, V> valueProvider) {
		super(map, k -> k, valueProvider);
	}

	public AutoValueMap(Function<K, V> valueProvider) {
		super(k -> k, valueProvider);
	}

	public AutoValueMap(Map<K, V> map, Supplier<V> valueProvider) {
		this(map, k -> valueProvider.get());
	}

	public AutoValueMap(Supplier<V> valueProvider) {
		this(new LinkedHashMap<>(), valueProvider);
	}
}
