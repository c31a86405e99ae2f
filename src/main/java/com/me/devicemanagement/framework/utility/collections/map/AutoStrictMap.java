/*
 * Builds StrictMap entries from one input object, with keyProvider and valueProvider each mapping
 * the input to the key or the value. put derives both and delegates to StrictMap.put, so an input
 * whose derived key is already present raises IllegalArgumentException.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.function.Function;

public class AutoStrictMap<INPUT, K, V> extends StrictMap<K, V> {

	private final Function<INPUT, K> keyProvider;
	private final Function<INPUT, V> valueProvider;

	public AutoStrictMap(Function<INPUT, K> keyProvider, Function<INPUT, V> valueProvider) {
		this.keyProvider = keyProvider;
		this.valueProvider = valueProvider;
	}

	protected K getKey(INPUT input) {
		return keyProvider.apply(input);
	}

	protected V getValue(INPUT input) {
		return valueProvider.apply(input);
	}

	public V put(INPUT input) {
		return super.put(getKey(input), getValue(input));
	}

	public boolean containKey(INPUT input) {
		return super.containsKey(getKey(input));
	}

	/**
	 * The value is derived afresh from the input and compared with the stored values by equals.
	 */
	public boolean containValue(INPUT input) {
		return super.containsValue(getValue(input));
	}

	public V autoRemove(INPUT input) {
		return remove(getKey(input));
	}
}
