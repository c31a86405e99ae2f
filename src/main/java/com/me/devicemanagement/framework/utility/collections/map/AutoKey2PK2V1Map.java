/*
 * Lets callers give only the first key of a two-key map: each put derives the second key by
 * applying key2Provider to the first and stores the value under both. Lookups check the first-key
 * map and then fall back to the derived second key; entrySet and forEach cover only first-key
 * entries.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AutoKey2PK2V1Map<K1, K2, V> extends PK2V1Map<K1, K2, V> {

	private final Function<K1, K2> key2Provider;

	public AutoKey2PK2V1Map(Supplier<Map<?, ?>> map, Function<K1, K2> key2Provider) {
		super(map);
		this.key2Provider = key2Provider;
	}

	public AutoKey2PK2V1Map(Function<K1, K2> key2Provider) {
		this.key2Provider = key2Provider;
	}

	public void put(K1 key1, V value) {
		super.put(key1, key2Provider.apply(key1), value);
	}

	/**
	 * A value stored as null under key1 also triggers the fallback to the second-key map.
	 */
	public V get(K1 key) {
		V val = super.get1(key);
		if (val == null) {
			return super.get2(key2Provider.apply(key));
		}
		return val;
	}

	public boolean containsKey(K1 key) {
		return super.containsKey1(key) || super.containsKey2(key2Provider.apply(key));
	}

	public Set<Map.Entry<K1, V>> entrySet() {
		return super.entrySet1();
	}

	public void forEach(BiConsumer<K1, V> doit) {
		super.forEach1(doit);
	}
}
