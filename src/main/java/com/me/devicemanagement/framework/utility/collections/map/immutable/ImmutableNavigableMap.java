/*
 * Joins NavigableMap and ImmutableMap so sorted immutable maps share one type.
 */
package com.me.devicemanagement.framework.utility.collections.map.immutable;

import java.util.NavigableMap;

public interface ImmutableNavigableMap<K,V> extends NavigableMap<K,V>, ImmutableMap<K,V> {

}
